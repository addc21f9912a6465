/* Stand-in for host build 9.1.80.2221's p.yca0 (availability.owner). */
package p;

import com.spotify.player.model.ContextTrack;
import io.reactivex.rxjava3.core.Maybe;

final class yca0 {
    Maybe<Object> d(ContextTrack track, String uri) {
        return Maybe.empty();
    }
}
