/* Stand-in for host build 9.1.80.2221's p.o131 (karaoke.stateFlow). */
package p;

final class o131 {
    public Object e() {
        return null;
    }
}
