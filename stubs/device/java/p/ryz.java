/* Stand-in for host build 9.1.80.2221's p.ryz (card.composer, inline.composer). */
package p;

interface ryz {}
