/*
 * Drives platform translation through the UI, opening tracks with FindLyricsTest.openTrack. With
 * the default English target, the button reports that there is nothing to do. With the UI language
 * set to zh-CN, it uses the first source that has translations and names it in the status text.
 * With mix_sources on, the first source's gaps are filled from the next one, and each source
 * reports how many lines it gave.
 */
package dev.soldafen.core;

import static dev.soldafen.core.FindLyricsTest.openTrack;
import static dev.soldafen.device.StandInDevice.tap;
import static dev.soldafen.device.StandInDevice.texts;
import static dev.soldafen.device.StandInDevice.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformTranslationTest {
    /**
     * Writes a Boolean or a String; commit is synchronous, so the next tap already reads the new
     * value.
     */
    private static void setPreference(View root, String file, String key, Object value) {
        SharedPreferences.Editor editor = root.getContext().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    @Test
    public void aChineseTargetGetsTheFirstSourceThatHasTranslations() throws Exception {
        View root = openTrack("Quiet Hours", "Mira Stone", "176", "");
        waitFor(root, "LRCLIB synced", 20_000);
        tap(root, "Platform translation");
        // The status text reports that the target is en-US, so nothing is translated.
        waitFor(root, "The platforms translate into Chinese and the target language is en-US: nothing to do.", 20_000);

        // Switching the UI language to zh-CN makes Chinese the target for the next run.
        setPreference(root, AiLyricsSettings.PREFS, "ui_language", "zh-CN");
        tap(root, "Platform translation");
        // For this track the first two sources report "not found", and the third supplies all four
        // lines.
        waitFor(root, "4 of 4 lines translated · 酷狗音乐", 20_000);
        List<String> texts = texts(root);
        assertTrue(texts.toString(), texts.containsAll(List.of("在安静的时光里我是自由的",
                "网易云音乐: not found", "QQ音乐: not found", "酷狗音乐: 4 lines used")));
    }

    @Test
    public void mixingFillsTheFirstSourcesGapsFromTheNext() throws Exception {
        View root = openTrack("Northern Lights", "Aurora Vale", "184", "USAV12400001");
        waitFor(root, "Chasing the colours of a frozen sun", 20_000);
        setPreference(root, AiLyricsSettings.PREFS, "ui_language", "zh-CN");
        tap(root, "Platform translation");
        // Without mixing, only the first source is used and covers 4 of the 6 lines.
        waitFor(root, "4 of 6 lines translated · 网易云音乐", 20_000);

        setPreference(root, PlatformTranslationSettings.PREFS, "mix_sources", true);
        tap(root, "Platform translation");
        // With mixing, the second source fills the two missing lines, and the third adds none.
        waitFor(root, "6 of 6 lines translated · 网易云音乐 + QQ音乐", 20_000);
        List<String> texts = texts(root);
        assertTrue(texts.toString(), texts.containsAll(List.of("抓紧这光芒",
                "网易云音乐: 4 lines used", "QQ音乐: 2 lines used", "酷狗音乐: 0 lines used")));
    }
}
