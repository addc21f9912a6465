package dev.soldafen.spotify;

import android.os.Handler;
import android.os.Looper;

/**
 * Drives the host's sing-along service from the toolbar's pill: OFF, LOADING, LOW, HIGH, STOPPING
 * and back to OFF, with ERROR when the service cannot start. Main thread only.
 */
final class SpotifyKaraokeController {

    enum State { OFF, LOW, HIGH, LOADING, STOPPING, ERROR }

    private final boolean visible;
    private final SpotifyModule.SingAlong service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SpotifyKaraokeToolbar toolbar;
    private State state = State.OFF;
    /** The reason code of the last failed start; "" while nothing failed. */
    private String reason = "";
    /** Counts starts, so the answer of a cancelled start is ignored. */
    private int startGeneration;

    SpotifyKaraokeController(SpotifyMapping mapping, SpotifyModule.SingAlong service) {
        this.visible = mapping.karaoke != null;
        this.service = service;
    }

    /** Whether the build has sing-along at all: its mapping declares a karaoke section. */
    boolean visible() {
        return visible;
    }

    /** Renders into toolbar from now on, starting with the current state. */
    void attach(SpotifyKaraokeToolbar toolbar) {
        this.toolbar = toolbar;
        set(state);
    }

    /** The pill's tap: moves to the next state. STOPPING waits for the service. */
    void cycle() {
        switch (state) {
            case OFF:
                int mine = ++startGeneration;
                set(State.LOADING);
                service.start(failure -> main.post(() -> started(mine, failure)));
                break;
            case LOW:
                service.setHigh(true);
                set(State.HIGH);
                break;
            case HIGH:
                set(State.STOPPING);
                service.stop(() -> main.post(() -> set(State.OFF)));
                break;
            case LOADING:
                startGeneration++;
                service.stop(() -> { });
                set(State.OFF);
                break;
            case ERROR:
                reason = "";
                set(State.OFF);
                break;
            default:
                break;
        }
    }

    private void started(int request, String failure) {
        if (request != startGeneration || state != State.LOADING) return;
        if (failure == null) {
            set(State.LOW);
        } else {
            reason = failure;
            set(State.ERROR);
        }
    }

    private void set(State next) {
        state = next;
        if (toolbar != null) toolbar.render(next, reason.isEmpty(), reason);
    }
}
