/*
 * Tests the settings backup round trip through the Data page. Export goes through a
 * CREATE_DOCUMENT picker and writes JSON that includes the network region but leaves out the
 * api_keys preference and the key stored inside the provider profiles. Import goes through an
 * OPEN_DOCUMENT picker and shows a dialog that says no keys are included. Restore then brings back
 * the exported region and leaves the keys already on the device as they were.
 */
package dev.soldafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import dev.soldafen.device.StandInDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportThenRestoreBringsAChangedPreferenceBackAndLeavesSecretsOut() throws Exception {
        Activity activity = StandInDevice.launch();
        SharedPreferences ai = activity.getSharedPreferences("ai_lyrics_settings", 0);
        SharedPreferences region = activity.getSharedPreferences("network_region", 0);
        // Profile JSON with an apiKey field, used to check that the key inside it never reaches
        // the file.
        String profiles = "{\"main\":{\"model\":\"m1\",\"apiKey\":\"profile-key\"}}";
        ai.edit().putString("api_keys", "my-key").putString("ai_provider_profiles_v1", profiles).apply();
        region.edit().putString("region", NetworkRegion.CN).apply();
        View root = activity.getWindow().getDecorView();
        StandInDevice.tap(root, "Data");
        File file = folder.newFile("backup.json");

        StandInDevice.tap(root, "Export settings");
        // Answers the picker with the temporary file, which the export then writes.
        pick(activity, Intent.ACTION_CREATE_DOCUMENT, file);
        assertEquals("Settings exported", ShadowToast.getTextOfLatestToast());
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains("network_region"));
        assertFalse(json.contains("api_keys"));
        assertFalse(json.contains("profile-key"));

        // Changing the region after the export gives the restore something to bring back.
        region.edit().putString("region", NetworkRegion.GLOBAL).apply();
        StandInDevice.tap(root, "Import settings");
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, file);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog's second text ends with the note that the backup holds no API keys or tokens.
        assertTrue(StandInDevice.texts(dialog).get(1).endsWith("No API keys or tokens"));
        StandInDevice.tap(dialog, "Restore");
        assertEquals(NetworkRegion.CN, region.getString("region", null));
        // The key preferences are unchanged after the restore, since the backup did not contain
        // them.
        assertEquals("my-key", ai.getString("api_keys", null));
        assertEquals(profiles, ai.getString("ai_provider_profiles_v1", null));
    }

    /** Answers the system picker the page opened with this file. */
    private static void pick(Activity activity, String action, File file) {
        // Fails if the page started a picker with a different action before returning RESULT_OK
        // with the file's Uri.
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
