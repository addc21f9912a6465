package dev.soldafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import dev.soldafen.device.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheThemedHome() throws Exception {
        Activity activity = StandInDevice.launch();
        assertTrue(activity instanceof SettingsActivity);
        List<String> texts = StandInDevice.texts(activity.getWindow().getDecorView());
        assertEquals("Soldafen", texts.get(0));
    }
}
