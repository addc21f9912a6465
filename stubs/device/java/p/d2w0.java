/* Stand-in for host build 9.1.80.2221's p.d2w0, the inline track gate (inline.trackGate). */
package p;

import com.spotify.player.model.ContextTrack;

final class d2w0 {
    boolean e(ContextTrack track) {
        return false;
    }
}
