/* Stand-in for host build 9.1.80.2221's p.nba0, the inline lyrics renderer (inline.renderer). */
package p;

final class nba0 {
    public int a;

    void c1(Object a, Object b, Object c, Object d, Object e) {}
}
