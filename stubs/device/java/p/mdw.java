/* Stand-in for host build 9.1.80.2221's p.mdw, the track event (presence.event). */
package p;

import com.spotify.player.model.ContextTrack;
import java.util.List;

final class mdw {
    mdw(ContextTrack track, String uri, List<?> sections, List<?> extras, mk61 extra) {}
}
