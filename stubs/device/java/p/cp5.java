/* Stand-in for host build 9.1.80.2221's p.cp5 (inline.visibility). */
package p;

final class cp5 {
    Object invokeSuspend(Object result) {
        return result;
    }
}
