/* Stand-in for host build 9.1.80.2221's p.dh, the video lyrics renderer (video.renderer). */
package p;

import android.view.View;

final class dh {
    void a(Object model, o9t context) {}

    View getView() {
        return null;
    }
}
