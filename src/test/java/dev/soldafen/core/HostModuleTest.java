/*
 * Runs the module's load and onActivityCreated against StandInLoader's host classes. Each test
 * loads the module, and StandInLoader.openLyrics then opens the fullscreen lyrics page with a
 * StandInSingAlong service, so the cover and the sing-along toolbar are added. The tests read the
 * player surface's visibility and the pill's content description, and idle for the service's delay
 * so that its posted answers reach the controller.
 */
package dev.soldafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;

import com.spotify.lyrics.fullscreenview.page.LyricsFullscreenPageActivity;

import dev.soldafen.device.StandInDevice;
import dev.soldafen.device.StandInLoader;
import dev.soldafen.device.StandInSingAlong;
import dev.soldafen.spotify.SpotifyModule;
import dev.soldafen.spotify.SpotifyWebViewSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The host module on the stand-in host: its start, the player surface cover, sing along. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostModuleTest {
    @Test
    public void startTakesTheStandInBuildAndRefusesOthers() {
        // backend is static, so it is cleared first to show that a refused load installs nothing.
        WebViewSupport.backend = null;
        // A version with no mapping is refused before any class check.
        assertFalse(SpotifyModule.load("9.0.0.1", getClass().getClassLoader()));
        // Hides the single class p.xky0 from the host loader, which makes the mapping check report
        // karaoke.settings.
        ClassLoader withoutKaraokeSettings = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals("p.xky0")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        // A mapped version still fails when its mapping check finds a problem.
        assertFalse(SpotifyModule.load(StandInLoader.VERSION, withoutKaraokeSettings));
        assertNull(WebViewSupport.backend);
        String log = ShadowLog.getLogsForTag("SpotifyModule").toString();
        assertTrue(log, log.contains("9.0.0.1 is not a mapped build"));
        // The log lists the problems as a bracketed list.
        assertTrue(log, log.contains("does not match its mapping: [karaoke.settings]"));

        // Only a load that passes both checks installs the module's WebView backend.
        assertTrue(StandInLoader.loadModule());
        assertTrue(WebViewSupport.backend instanceof SpotifyWebViewSupport);
    }

    @Test
    public void playerSurfacesHideWhileTheRootRestsAndShowOnPause() {
        StandInLoader.loadModule();
        ActivityController<LyricsFullscreenPageActivity> page = StandInLoader.openLyrics(new StandInSingAlong());
        SurfaceView video = StandInLoader.surface(page.get().getWindow().getDecorView());
        // Once the opened page's root has rested, the cover hides the player surface.
        assertEquals(View.INVISIBLE, video.getVisibility());
        page.pause();
        assertEquals(View.VISIBLE, video.getVisibility());
        page.resume();
        // After resuming, a frame is run so the root can rest again before the surface is checked.
        StandInLoader.frame(page.get());
        assertEquals(View.INVISIBLE, video.getVisibility());
    }

    @Test
    public void pillCyclesTheSingAlongAndShowsAFailure() {
        StandInLoader.loadModule();
        StandInSingAlong service = new StandInSingAlong();
        View root = StandInLoader.openLyrics(service).get().getWindow().getDecorView();
        // The toolbar's pill is found by its tag, and its content description shows the controller
        // state.
        View pill = root.findViewWithTag("ivLyricsKaraokeToggle");
        // Idling for the service's own delay lets its answer be posted and handled on the main
        // thread.
        Duration delay = Duration.ofMillis(StandInSingAlong.DELAY_MS);
        assertEquals("Sing along - Off", pill.getContentDescription());
        StandInDevice.tap(root, "Sing along");
        // While loading, the pill offers Cancel, because a tap in this state would cancel the
        // start.
        assertEquals("Sing along - Cancel", pill.getContentDescription());
        StandInLoader.idle(delay);
        assertEquals("Sing along - Low", pill.getContentDescription());
        assertTrue(service.running);
        StandInDevice.tap(root, "Sing along");
        assertEquals("Sing along - High", pill.getContentDescription());
        assertTrue(service.high);
        StandInDevice.tap(root, "Sing along");
        assertEquals("Sing along - Stopping", pill.getContentDescription());
        StandInLoader.idle(delay);
        assertEquals("Sing along - Off", pill.getContentDescription());
        assertFalse(service.running);

        // With a failure code set, the start answers with it and the controller moves to ERROR.
        service.failure = "OFFLINE";
        StandInDevice.tap(root, "Sing along");
        StandInLoader.idle(delay);
        assertEquals("Sing along needs a connection", ShadowToast.getTextOfLatestToast());
        // The error state reads Off followed by the reason's message, and the next tap clears the
        // reason back to plain Off.
        assertEquals("Sing along - Off: Sing along needs a connection", pill.getContentDescription());
        StandInDevice.tap(root, "Sing along");
        assertEquals("Sing along - Off", pill.getContentDescription());
    }
}
