/* Stand-in for host build 9.1.80.2221's p.o9t (video.updateContext). */
package p;

final class o9t {}
