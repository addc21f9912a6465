/*
 * Builds the providers page: one group per lyrics provider, read from LyricsProviderSettings, and
 * a group for LRCLIB's endpoint. Switches and move buttons write straight to the settings. After a
 * move the whole list is rebuilt from the stored order, so positions and button states match it.
 * The endpoint field is stored only when Save is pressed and LrclibEndpoint.normalize accepts the
 * text.
 */
package dev.soldafen.core;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

/**
 * The providers page: each lyrics provider in the user's order with its on/off switch and move
 * up / move down, and LRCLIB's endpoint, checked by LrclibEndpoint ("" for the official one).
 */
final class ProvidersPage {
    /**
     * Not instantiable; the page comes only from the static build.
     */
    private ProvidersPage() {}

    static View build(SettingsActivity activity) {
        SettingsKit kit = activity.kit;
        LyricsProviderSettings settings = new LyricsProviderSettings(activity);
        LinearLayout root = kit.vertical();
        root.addView(kit.sectionHeader(activity.t("section.lyrics_providers"),
                activity.t("section.lyrics_providers_desc")));
        LinearLayout list = kit.vertical();
        showProviders(activity, settings, list);
        root.addView(list);

        EditText endpoint = kit.field(LrclibEndpoint.OFFICIAL, false, false);
        endpoint.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        endpoint.setText(settings.lrclibEndpoint());
        TextView status = new TextView(activity);
        Button save = kit.button(activity.t("lrclib.endpoint_save"), SettingsKit.BUTTON_PRIMARY, null);
        save.setOnClickListener(view -> {
            try {
                // normalize throws IllegalArgumentException for text it rejects; the exception's
                // message goes to the status line and nothing is stored.
                String normalized = LrclibEndpoint.normalize(endpoint.getText().toString());
                settings.setLrclibEndpoint(normalized);
                // The field is rewritten with the normalized text so it shows exactly what was
                // saved.
                endpoint.setText(normalized);
                status.setText(activity.t("toast.settings_saved"));
            } catch (IllegalArgumentException e) {
                status.setText(e.getMessage());
            }
        });
        LinearLayout group = kit.group();
        group.addView(kit.stackRow(activity.t("lrclib.endpoint"), activity.t("lrclib.endpoint_desc"), endpoint));
        // The Save button is inset 16dp on both sides within the group.
        LinearLayout.LayoutParams inset = SettingsKit.matchWrap();
        inset.setMarginsRelative(kit.dp(16), 0, kit.dp(16), 0);
        group.addView(save, inset);
        group.addView(kit.statusLine(status));
        root.addView(group, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(16)));
        return root;
    }

    /** Fills list with one group per provider, again after each move. */
    private static void showProviders(SettingsActivity activity, LyricsProviderSettings settings, LinearLayout list) {
        SettingsKit kit = activity.kit;
        // Clearing first lets this run again after each move without doubling the groups.
        list.removeAllViews();
        List<LyricsProviderSettings.ProviderConfig> providers = settings.providers();
        for (int i = 0; i < providers.size(); i++) {
            LyricsProviderSettings.Provider provider = providers.get(i).provider;
            Switch enabled = kit.switchToggle();
            enabled.setChecked(providers.get(i).enabled);
            enabled.setContentDescription(activity.t("lyrics_provider.enabled"));
            // The switch saves at once, and the listener holds the provider rather than its index,
            // so it stays correct after a reorder.
            enabled.setOnCheckedChangeListener((view, on) -> settings.setEnabled(provider, on));
            LinearLayout group = kit.group();
            group.addView(kit.inlineRow(provider.label, null, enabled));
            LinearLayout moves = kit.horizontal();
            moves.setPaddingRelative(kit.dp(16), 0, kit.dp(8), kit.dp(12));
            for (int delta = -1; delta <= 1; delta += 2) {
                // A final copy of the loop variable for the lambdas; -1 means up and +1 means
                // down.
                int step = delta;
                Button move = kit.button(activity.t(step < 0 ? "lyrics_provider.move_up" : "lyrics_provider.move_down"),
                        SettingsKit.BUTTON_NORMAL, step < 0 ? "up" : "down");
                // The first provider cannot move up and the last cannot move down: with three
                // providers, index 0's up and index 2's down are disabled and dimmed to 0.4 alpha.
                move.setEnabled(step < 0 ? i > 0 : i < providers.size() - 1);
                move.setAlpha(move.isEnabled() ? 1f : 0.4f);
                move.setOnClickListener(view -> {
                    // After settings.move shifts the provider by step, the list is rebuilt so
                    // every group's index and enabled buttons follow the new order.
                    settings.move(provider, step);
                    showProviders(activity, settings, list);
                });
                // Width 0 with weight 1 splits the row evenly between the two buttons.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.setMarginEnd(kit.dp(8));
                moves.addView(move, params);
            }
            group.addView(moves);
            list.addView(group, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(8)));
        }
    }
}
