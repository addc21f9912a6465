/* Stand-in for host build 9.1.80.2221's p.vja0, a karaoke service type (karaoke.services). */
package p;

final class vja0 {}
