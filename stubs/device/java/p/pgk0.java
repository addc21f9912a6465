/* Stand-in for host build 9.1.80.2221's p.pgk0, the karaoke optional (karaoke.optional). */
package p;

final class pgk0 {
    public Object c() {
        return null;
    }

    public boolean b() {
        return false;
    }
}
