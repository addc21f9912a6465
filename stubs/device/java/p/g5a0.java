/* Stand-in for host build 9.1.80.2221's p.g5a0 (card.owner). */
package p;

final class g5a0 {
    static void a(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h,
            ryz composer, int changed) {}
}
