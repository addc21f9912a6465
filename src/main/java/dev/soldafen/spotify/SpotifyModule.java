package dev.soldafen.spotify;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import dev.soldafen.core.IvLyricsBridge;

import java.util.List;
import java.util.function.Consumer;

/**
 * The module's start, called by the host's module loader: {@link #load} once per host process, then
 * {@link #onActivityCreated} for the host's fullscreen lyrics activity. Nothing else of the host is
 * touched.
 */
public final class SpotifyModule {
    static final String TAG = "SpotifyModule";

    /** The host's sing-along service, as the loader reaches it; the module's only seam to it. */
    public interface SingAlong {
        /** Starts singing along at the low level; done gets null once it runs, else a reason code. */
        void start(Consumer<String> done);

        /** Sets the vocals of a running session to the high level, or back to low. */
        void setHigh(boolean high);

        /** Stops the session, or a start still pending; done runs once it has stopped. */
        void stop(Runnable done);
    }

    /** The host build's mapping once it passed the check; null leaves the host untouched. */
    private static volatile SpotifyMapping mapping;

    private SpotifyModule() {}

    /**
     * Takes the host build named versionName, whose classes hostLoader loads: a listed build that
     * passes the mapping check gets the WebView backend. Returns false, logged, otherwise.
     */
    public static boolean load(String versionName, ClassLoader hostLoader) {
        SpotifyMapping m = SpotifyMapping.of(versionName);
        if (m == null) {
            Log.w(TAG, "host " + versionName + " is not a mapped build; left untouched");
            return false;
        }
        List<String> problems = SpotifyMappingCheck.problems(m, hostLoader);
        if (!problems.isEmpty()) {
            Log.w(TAG, "host " + versionName + " does not match its mapping: " + problems + "; left untouched");
            return false;
        }
        SpotifyWebViewSupport.install();
        mapping = m;
        return true;
    }

    /**
     * For an activity the host has just created (before it resumes), with its player root: on the
     * fullscreen lyrics activity of a loaded build, covers the player surfaces while the root rests
     * and adds the sing-along toolbar, which reaches the host's service through singAlong.
     */
    public static void onActivityCreated(Activity activity, ViewGroup playerRoot, SingAlong singAlong) {
        SpotifyMapping m = mapping;
        if (m == null || !SpotifyMapping.FULLSCREEN.equals(activity.getClass().getName())) return;
        PlayerSurfaceCover cover = new PlayerSurfaceCover(activity);
        playerRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The first layout: the page is open and its root rests.
                playerRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                cover.settledOpen(playerRoot);
            }
        });
        // The window leaves with the activity when it is destroyed.
        playerRoot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {}

            @Override
            public void onViewDetachedFromWindow(View view) {
                cover.release();
            }
        });
        SpotifyKaraokeController controller = new SpotifyKaraokeController(m, singAlong);
        SpotifyKaraokeToolbar toolbar = new SpotifyKaraokeToolbar(activity, controller, IvLyricsBridge.texts(activity));
        controller.attach(toolbar);
        playerRoot.addView(toolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }
}
