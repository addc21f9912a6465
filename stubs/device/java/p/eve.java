/* Stand-in for host build 9.1.80.2221's p.eve, the karaoke response (karaoke.response). */
package p;

final class eve {}
