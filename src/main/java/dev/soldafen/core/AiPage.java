package dev.soldafen.core;

import android.view.View;
import android.widget.LinearLayout;

/** The AI page: Local AI's model panel, acting on the app's shared Local AI runtime. */
final class AiPage {
    private AiPage() {
    }

    static View build(SettingsActivity activity) {
        SettingsKit kit = activity.kit;
        LinearLayout root = kit.vertical();
        root.addView(kit.sectionHeader(activity.t("local_ai.title"), activity.t("provider.desc.local-ai")));
        LinearLayout card = kit.card();
        card.setPadding(kit.dp(16), kit.dp(16), kit.dp(16), kit.dp(16));
        card.addView(new LocalAiSettingsView(activity, new AiLyricsSettings(activity), kit.p));
        root.addView(card);
        return root;
    }
}
