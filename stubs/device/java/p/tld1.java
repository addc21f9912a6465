/* Stand-in for host build 9.1.80.2221's p.tld1, padding (inline.padding). */
package p;

final class tld1 {
    public static wmg0 y(float horizontal, float vertical, int mask, wmg0 modifier) {
        return modifier;
    }
}
