package dev.soldafen.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's start: the settings home, built with SettingsKit on the palette of the user's theme.
 * Each page opens in this activity in place of the home, and Back returns home.
 */
public final class SettingsActivity extends Activity {
    static final String PREFS = "settings_ui";
    private static final String KEY_THEME = "theme";

    /** Builds one page's content. */
    interface Page {
        View build(SettingsActivity activity);
    }

    /** Receives the data of an activity that a page started for its result. */
    interface ResultHandler {
        void onResult(Intent data);
    }

    /** The pages by their menu key, in home order. */
    private final Map<String, Page> pages = new LinkedHashMap<>();
    private final Map<Integer, ResultHandler> pendingResults = new LinkedHashMap<>();
    private int nextRequestCode = 1;
    private String openPage;
    SettingsKit kit;
    String uiLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pages.put("menu.current_track", CurrentTrackPage::build);
        pages.put("menu.providers", ProvidersPage::build);
        pages.put("menu.ai", AiPage::build);
        pages.put("menu.data", DataPage::build);
        pages.put("menu.system", SystemPage::build);
        show(null);
    }

    String t(String key) {
        return AppI18n.t(uiLanguage, key);
    }

    /** Shows the page with this key, or the home for null, with the current theme and language. */
    void show(String pageKey) {
        String theme = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_THEME, SettingsPalette.THEME_SYSTEM);
        SettingsPalette palette = SettingsPalette.resolve(this, theme, false, 0);
        kit = new SettingsKit(this, palette);
        uiLanguage = new AiLyricsSettings(this).snapshot().uiLang;
        openPage = pages.containsKey(pageKey) ? pageKey : null;
        LinearLayout content = kit.vertical();
        content.setPadding(kit.dp(12), kit.dp(24), kit.dp(12), kit.dp(24));
        if (openPage == null) {
            content.addView(kit.brandTitle());
            LinearLayout list = kit.group();
            for (String key : pages.keySet()) {
                LinearLayout item = kit.homeItem(key, t(key), null);
                item.setOnClickListener(view -> show(key));
                list.addView(item);
            }
            content.addView(list);
        } else {
            content.addView(kit.largeTitle(t(openPage)));
            content.addView(pages.get(openPage).build(this));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(palette.bg);
        scroll.addView(content);
        setContentView(scroll);
    }

    /** Starts intent and hands its result data to handler when it comes back with RESULT_OK. */
    void startForResult(Intent intent, ResultHandler handler) {
        int requestCode = nextRequestCode++;
        pendingResults.put(requestCode, handler);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = pendingResults.remove(requestCode);
        if (handler != null && resultCode == RESULT_OK && data != null) handler.onResult(data);
    }

    @Override
    public void onBackPressed() {
        if (openPage != null) show(null);
        else super.onBackPressed();
    }
}
