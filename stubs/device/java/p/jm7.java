/* Stand-in for host build 9.1.80.2221's p.jm7 (inline.availability). */
package p;

final class jm7 {
    Object invokeSuspend(Object result) {
        return result;
    }
}
