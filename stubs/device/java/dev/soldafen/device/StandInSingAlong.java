/*
 * Stand-in for the host's sing-along service: starts and stops after a short delay on the main
 * thread, and fails its starts with a reason code while one is set. The stand-in loader hands it to
 * the module as its seam to the service.
 */
package dev.soldafen.device;

import android.os.Handler;
import android.os.Looper;

import dev.soldafen.spotify.SpotifyModule;

import java.util.function.Consumer;

public final class StandInSingAlong implements SpotifyModule.SingAlong {
    /** How long starting and stopping take. */
    public static final long DELAY_MS = 400;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable pending;
    /** The reason code starts fail with; null lets them succeed. */
    public String failure;
    public boolean running;
    public boolean high;

    @Override
    public void start(Consumer<String> done) {
        later(() -> {
            running = failure == null;
            done.accept(failure);
        });
    }

    @Override
    public void setHigh(boolean high) {
        this.high = high;
    }

    @Override
    public void stop(Runnable done) {
        later(() -> {
            running = false;
            high = false;
            done.run();
        });
    }

    /** Runs step after the delay; a new step drops one still pending, as a stop cancels a start. */
    private void later(Runnable step) {
        if (pending != null) main.removeCallbacks(pending);
        pending = step;
        main.postDelayed(step, DELAY_MS);
    }
}
