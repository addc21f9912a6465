/* Stand-in for host build 9.1.80.2221's p.jy81 (compose.renderOwner). */
package p;

import kotlin.jvm.functions.Function1;

final class jy81 {
    static void b(Function1<?, ?> factory, wmg0 modifier, Function1<?, ?> update, ryz composer,
            int changed, int defaults) {}
}
