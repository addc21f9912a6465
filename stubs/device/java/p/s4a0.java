/* Stand-in for host build 9.1.80.2221's p.s4a0, the availability model (availability.model). */
package p;

final class s4a0 {
    public s4a0(Boolean state, String a, String b, String c, String d, String e) {}
}
