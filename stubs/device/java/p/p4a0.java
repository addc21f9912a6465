/* Stand-in for host build 9.1.80.2221's p.p4a0 (karaoke.supportShape). */
package p;

final class p4a0 {}
