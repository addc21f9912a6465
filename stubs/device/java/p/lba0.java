/* Stand-in for host build 9.1.80.2221's p.lba0, the inline lyrics model (inline.model). */
package p;

final class lba0 {}
