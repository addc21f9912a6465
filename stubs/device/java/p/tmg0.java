/* Stand-in for host build 9.1.80.2221's p.tmg0, the empty Modifier (inline.emptyModifier). */
package p;

public final class tmg0 implements wmg0 {
    public static final tmg0 a = new tmg0();

    private tmg0() {}
}
