package dev.soldafen.spotify;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
        // The cover follows the activity's pre- and post-lifecycle callbacks, which start at API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) cover(activity, playerRoot);
        SpotifyKaraokeController controller = new SpotifyKaraokeController(m, singAlong);
        SpotifyKaraokeToolbar toolbar = new SpotifyKaraokeToolbar(activity, controller, IvLyricsBridge.texts(activity));
        controller.attach(toolbar);
        playerRoot.addView(toolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /** Covers the player surfaces once playerRoot rests, until the activity is destroyed. */
    private static void cover(Activity activity, ViewGroup playerRoot) {
        PlayerSurfaceCover cover = new PlayerSurfaceCover(activity);
        playerRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The first layout: the page is open and its root rests.
                playerRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                cover.settledOpen(playerRoot);
            }
        });
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                cover.release();
                activity.unregisterActivityLifecycleCallbacks(this);
            }

            @Override public void onActivityCreated(Activity a, Bundle state) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
        });
    }
}
