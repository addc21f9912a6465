/*
 * Checks AppI18n against the language tables: tag turns forms such as zh_CN, zh-cn and zh-Hant
 * into table tags, drops a region the tables lack (pt-BR gives pt), and gives en for an unknown
 * language, while auto and null follow the default locale.
 */
package dev.soldafen.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppI18nTest {
    @Test
    public void languageFormsMapToTheTableTags() {
        assertEquals("zh-CN", AppI18n.tag("zh_CN"));
        assertEquals("zh-CN", AppI18n.tag("zh-cn"));
        assertEquals("zh-TW", AppI18n.tag("zh-Hant"));
        assertEquals("pt", AppI18n.tag("pt-BR"));
        assertEquals("en", AppI18n.tag("xx"));
        // The default locale is restored in finally, so setting JAPAN here cannot leak into later
        // tests.
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            assertEquals("ja", AppI18n.tag("auto"));
            assertEquals("ja", AppI18n.tag(null));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void textFallsBackToEnglishThenToTheKey() {
        // A key the Korean table gives, one only English gives, and one no table gives.
        assertEquals("가사 파일 불러오기", AppI18n.t("ko", "lyrics.local.import"));
        assertEquals("Current track", AppI18n.t("ko", "menu.current_track"));
        assertEquals("no.such.key", AppI18n.t("ko", "no.such.key"));
    }
}
