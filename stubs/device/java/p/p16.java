/* Stand-in for host build 9.1.80.2221's p.p16, the aspect-ratio modifier (compose.aspect). */
package p;

final class p16 {
    p16(float ratio, boolean matchHeightFirst) {}
}
