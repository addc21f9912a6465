/*
 * Stores the dark theme under SettingsActivity.PREFS, launches the app through
 * StandInDevice.launch and checks three things: the launched activity is a SettingsActivity, the
 * window shows exactly these six texts in this order, and the first child of the content view is
 * painted with the dark palette's background colour.
 */
package dev.soldafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import dev.soldafen.device.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheThemedHome() throws Exception {
        // commit() writes synchronously, so the theme is stored before the activity is launched.
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingsActivity.PREFS, 0).edit()
                .putString("theme", SettingsPalette.THEME_DARK).commit();
        Activity activity = StandInDevice.launch();
        assertTrue(activity instanceof SettingsActivity);
        View root = activity.getWindow().getDecorView();
        assertEquals(List.of("Soldafen", "Current track", "Lyrics providers", "AI", "Data", "System"),
                StandInDevice.texts(root));
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The cast expects a plain colour background; any other drawable type throws
        // ClassCastException here.
        assertEquals(SettingsPalette.DARK.bg, ((ColorDrawable) screen.getBackground()).getColor());
    }
}
