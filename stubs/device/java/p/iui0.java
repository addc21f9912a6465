/* Stand-in for host build 9.1.80.2221's p.iui0 (availability.card, presence.lyrics). */
package p;

final class iui0 implements dvi0 {
    public iui0(s4a0 model) {}
}
