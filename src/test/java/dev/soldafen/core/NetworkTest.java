/*
 * Tests the network settings through the UI. Choosing the mainland China region stores the CN
 * region and switches the song meaning translation engine to the asserted engine id. The network
 * check lists every endpoint from NetworkRegion.endpoints(). An endpoint is checked against the
 * hosts the web server reports as down, and its outcome text must start with "Reachable · " or
 * "Unreachable · ".
 */
package dev.soldafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import dev.soldafen.device.StandInDevice;
import dev.soldafen.device.StandInWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Test
    public void choosingCnSetsTheMeaningEngineToBing() throws Exception {
        Activity activity = StandInDevice.launch();
        View root = activity.getWindow().getDecorView();
        StandInDevice.tap(root, "System");
        StandInDevice.tap(root, "Mainland China");
        assertEquals(NetworkRegion.CN, NetworkRegion.region(activity));
        assertEquals("bing-translate", new LyricsPageSettings(activity).meaningTranslationEngine());
    }

    @Test
    public void checkListsEveryEndpointWithItsOutcome() throws Exception {
        StandInWeb.start();
        // The hosts the web server reports as down decide which outcome each endpoint should show.
        Set<String> down = StandInWeb.catalogue().down;
        Activity activity = StandInDevice.launch();
        View root = activity.getWindow().getDecorView();
        StandInDevice.tap(root, "System");
        StandInDevice.tap(root, "Check network");
        // Polls up to 200 times at 50 ms each, about ten seconds, idling the main looper until the
        // results appear.
        for (int i = 0; i < 200 && StandInDevice.find(root, "GitHub") == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        List<String> texts = StandInDevice.texts(root);
        for (NetworkRegion.Endpoint endpoint : NetworkRegion.endpoints()) {
            // Texts come in view order; at is the index of the endpoint's label.
            int at = texts.indexOf(AppI18n.t("en", endpoint.labelKey));
            boolean up = !down.contains(Uri.parse(endpoint.url).getHost());
            // A down endpoint shows its loss text right after the label, which pushes the outcome
            // to at + 2 instead of at + 1.
            if (!up) assertEquals(AppI18n.t("en", endpoint.lossWhenDown), texts.get(at + 1));
            String outcome = texts.get(at + (up ? 1 : 2));
            assertTrue(endpoint.id + ": " + outcome, outcome.startsWith(up ? "Reachable · " : "Unreachable · "));
        }
    }
}
