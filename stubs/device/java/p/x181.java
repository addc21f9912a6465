/* Stand-in for host build 9.1.80.2221's p.x181, the Kotlin unit (mapping unit). */
package p;

public final class x181 {
    public static final x181 a = new x181();

    private x181() {}
}
