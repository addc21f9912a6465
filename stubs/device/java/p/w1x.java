/* Stand-in for host build 9.1.80.2221's p.w1x, the metadata client (metadata.client). */
package p;

final class w1x {
    public void b(yh request) {}
}
