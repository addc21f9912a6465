package dev.soldafen.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Styling for controls built without a SettingsPalette: the fixed dark look that
 * LocalAiSettingsView falls back to when it is given no palette.
 */
final class SettingsAppearance {

    private SettingsAppearance() {}

    /** Rounds to the nearest pixel, as SettingsKit.dp does. */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Tints the slider's track and thumb with the accent. */
    static void styleSlider(SeekBar slider) {
        slider.setProgressTintList(ColorStateList.valueOf(SettingsPalette.DARK.accent));
        slider.setProgressBackgroundTintList(ColorStateList.valueOf(SettingsPalette.DARK.line3));
        slider.setThumbTintList(ColorStateList.valueOf(SettingsPalette.DARK.text));
    }

    /**
     * Paints view and every view under it that carries the settings-primary-action (accent fill)
     * or settings-secondary-action (control fill with a hairline) tag; other views are left as
     * they are.
     */
    static void styleControls(View view) {
        Object tag = view.getTag();
        boolean primary = "settings-primary-action".equals(tag);
        if (primary || "settings-secondary-action".equals(tag)) {
            GradientDrawable back = new GradientDrawable();
            back.setCornerRadius(dp(view.getContext(), 8));
            back.setColor(primary ? SettingsPalette.DARK.accent : SettingsPalette.DARK.surface2);
            if (!primary) back.setStroke(Math.max(1, dp(view.getContext(), 1)), SettingsPalette.DARK.line3);
            view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), back, null));
            if (view instanceof TextView) ((TextView) view).setTextColor(SettingsPalette.DARK.text);
            view.setMinimumHeight(dp(view.getContext(), 48));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) styleControls(group.getChildAt(i));
        }
    }
}
