/* Stand-in for host build 9.1.80.2221's p.bo01, fillMaxWidth (inline.fillMaxWidth). */
package p;

final class bo01 {
    public static wmg0 f(float fraction, wmg0 modifier) {
        return modifier;
    }
}
