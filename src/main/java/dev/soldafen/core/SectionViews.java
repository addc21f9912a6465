package dev.soldafen.core;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of a section of the current-track page: its action button, a status line that shows
 * once the section has something to say, and the section's content under it.
 */
final class SectionViews {
    final LinearLayout root;
    final LinearLayout content;
    private final TextView state;

    SectionViews(CurrentTrackPage page, String titleKey, Runnable action) {
        SettingsKit kit = page.kit;
        root = kit.vertical();
        Button button = kit.button(page.activity.t(titleKey), SettingsKit.BUTTON_NORMAL, null);
        button.setOnClickListener(view -> action.run());
        root.addView(button);
        state = new TextView(page.activity);
        root.addView(kit.statusLine(state));
        ((View) state.getParent()).setVisibility(View.GONE);
        content = kit.vertical();
        content.setPaddingRelative(kit.dp(14), 0, kit.dp(14), kit.dp(8));
        root.addView(content);
    }

    void say(String text) {
        state.setText(text);
        ((View) state.getParent()).setVisibility(View.VISIBLE);
    }
}
