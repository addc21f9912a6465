/* Stand-in for host build 9.1.80.2221's p.f5a0 (availability.state). */
package p;

public final class f5a0 {
    public static final f5a0 j = new f5a0(Boolean.FALSE);

    public final Boolean a;

    private f5a0(Boolean a) {
        this.a = a;
    }
}
