/* Stand-in for host build 9.1.80.2221's p.dvi0, the lyrics page section type (presence.section). */
package p;

interface dvi0 {}
