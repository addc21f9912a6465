/* Stand-in for host build 9.1.80.2221's p.q4a0, the karaoke lyrics shape (karaoke.lyricsShape). */
package p;

final class q4a0 {}
