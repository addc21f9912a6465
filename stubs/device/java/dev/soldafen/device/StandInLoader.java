/*
 * Stand-in for the host's module loader, in a host process on Robolectric: it starts the module with
 * the stand-in build's version and class loader, then hands it the host's fullscreen lyrics activity
 * as the host creates it. As a JUnit class it is the README's run command for the module: it prints
 * what the module did to the host's screen and taps the sing-along pill through one cycle.
 */
package dev.soldafen.device;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.spotify.lyrics.fullscreenview.page.LyricsFullscreenPageActivity;

import dev.soldafen.spotify.SpotifyModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StandInDevice.SCREEN)
public class StandInLoader {
    /** The mapped build the stand-in host's classes (stubs/device/java/p) belong to. */
    public static final String VERSION = "9.1.80.2221";

    /** Starts the module, as the loader does once per host process. */
    public static boolean loadModule() {
        return SpotifyModule.load(VERSION, LyricsFullscreenPageActivity.class.getClassLoader());
    }

    /** Opens the host's fullscreen lyrics, handing the created activity to the module before it resumes. */
    public static ActivityController<LyricsFullscreenPageActivity> openLyrics(StandInSingAlong service) {
        ActivityController<LyricsFullscreenPageActivity> page =
                Robolectric.buildActivity(LyricsFullscreenPageActivity.class).create();
        Activity activity = page.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        SpotifyModule.onActivityCreated(activity, (ViewGroup) content.getChildAt(0), service);
        page.start().postCreate(null).resume().visible();
        frame(activity);
        return page;
    }

    /**
     * One display frame of activity's window: Robolectric's window has no surface and skips its
     * draw pass, so the stand-in dispatches the window's draw listeners, then runs a frame's time.
     */
    public static void frame(Activity activity) {
        idle(Duration.ofMillis(17));
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        idle(Duration.ofMillis(17));
    }

    /** Lets the host's main thread run for duration: frames, posts and the service's delays. */
    public static void idle(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** The host's video surface under root. */
    public static SurfaceView surface(View root) {
        if (root instanceof SurfaceView) return (SurfaceView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = surface(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void start() {
        System.out.println("module loaded: " + loadModule());
        ActivityController<LyricsFullscreenPageActivity> page = openLyrics(new StandInSingAlong());
        View root = page.get().getWindow().getDecorView();
        View pill = root.findViewWithTag("ivLyricsKaraokeToggle");
        System.out.println("screen: " + StandInDevice.texts(root));
        System.out.println("video surface shown: " + surface(root).isShown());
        System.out.println("pill: " + pill.getContentDescription());
        for (int tap = 0; tap < 3; tap++) {
            pill.performClick();
            System.out.println("tap; pill: " + pill.getContentDescription());
            idle(Duration.ofMillis(StandInSingAlong.DELAY_MS));
            System.out.println("pill: " + pill.getContentDescription());
        }
        page.pause();
        System.out.println("paused; video surface shown: " + surface(root).isShown());
        page.stop().destroy();
    }
}
