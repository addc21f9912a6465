/* Stand-in for host build 9.1.80.2221's p.eda0, the karaoke repository (karaoke.repository). */
package p;

final class eda0 {
    public Object d;
}
