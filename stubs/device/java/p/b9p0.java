/* Stand-in for host build 9.1.80.2221's p.b9p0, the inline lyrics menu (inline.menu). */
package p;

final class b9p0 {
    Object apply(Object item) {
        return item;
    }
}
