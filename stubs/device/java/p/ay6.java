/* Stand-in for host build 9.1.80.2221's p.ay6, the video lyrics button (video.button). */
package p;

final class ay6 {}
