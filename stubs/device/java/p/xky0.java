/* Stand-in for host build 9.1.80.2221's p.xky0, the karaoke settings (karaoke.settings). */
package p;

final class xky0 {
    boolean a;
}
