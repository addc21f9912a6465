/* Stand-in for host build 9.1.80.2221's p.gx21, the lyrics page state (order.state). */
package p;

interface gx21 {}
