/* Stand-in for host build 9.1.80.2221's p.fzi0, the karaoke player pool (karaoke.pool). */
package p;

final class fzi0 {
    public Object c() {
        return null;
    }
}
