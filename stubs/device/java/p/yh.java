/* Stand-in for host build 9.1.80.2221's p.yh (metadata.request, karaoke.mapper). */
package p;

import kotlin.jvm.functions.Function1;

final class yh {
    public Object c;

    public yh(String uri, boolean cached, Function1<?, ?> parse) {}
}
