/*
 * Builds two kinds of dialog from SettingsKit views: showCustom stacks an optional title, message
 * and caller-supplied view above up to two buttons, and showSingleChoice lists choices as tappable
 * rows with the selected one highlighted. Both fill a vertical body, set it as content, call
 * show() and only then hand the dialog to styleWindow, which sets the dim, gravity and width of
 * the window. Tapping an action or a row dismisses the dialog before any callback runs.
 */
package dev.soldafen.core;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Miuix-styled dialogs built from SettingsKit views. */
final class MiuixDialogs {
    /**
     * Only static builders are offered, so no instance is ever created.
     */
    private MiuixDialogs() {}

    /**
     * Receives the zero-based position in the choices array of the row that was tapped.
     */
    interface IndexListener { void onSelected(int index); }

    /**
     * Title and message are added only when non-blank, but the buttons are checked for null only,
     * so an empty label still produces a button; the shown dialog is returned so the caller can
     * dismiss it later.
     */
    static Dialog showCustom(Context context, SettingsKit kit, String title, String message,
            View content, String negative, String positive, boolean destructive,
            Runnable confirm) {
        Dialog dialog = new Dialog(context);
        // Android requires window features to be requested before setContentView, so this must
        // stay ahead of the content step.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = kit.vertical();
        body.setPadding(kit.dp(24), kit.dp(24), kit.dp(24), kit.dp(22));
        body.setBackground(kit.rect(kit.p.card, 28));
        if (title != null && !title.trim().isEmpty()) {
            TextView heading = kit.text(title, 19, kit.p.text, kit.semi);
            heading.setGravity(Gravity.CENTER);
            heading.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            heading.setLineSpacing(kit.dp(2), 1f);
            body.addView(heading, SettingsKit.matchWrap());
        }
        if (message != null && !message.trim().isEmpty()) {
            TextView copy = kit.text(message, 14, kit.p.text3, kit.regular);
            copy.setGravity(Gravity.CENTER);
            copy.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            copy.setLineSpacing(kit.dp(3), 1f);
            body.addView(copy, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(8)));
        }
        if (content != null) {
            body.addView(content, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(16)));
        }
        if (negative != null || positive != null) {
            LinearLayout actions = kit.horizontal();
            if (negative != null) {
                Button cancel = kit.button(negative, SettingsKit.BUTTON_NORMAL, null);
                cancel.setOnClickListener(v -> dialog.dismiss());
                // Zero width with weight 1 splits the row evenly when both buttons exist and lets
                // a single button fill it.
                LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                        0, kit.dp(48), 1f);
                // The 12dp gap is only needed when a second button follows.
                if (positive != null) cancelParams.setMarginEnd(kit.dp(12));
                actions.addView(cancel, cancelParams);
            }
            if (positive != null) {
                Button apply = kit.button(positive,
                        destructive ? SettingsKit.BUTTON_DANGER : SettingsKit.BUTTON_PRIMARY, null);
                // The dialog is closed first and confirm runs afterwards; with a null confirm the
                // button only dismisses.
                apply.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (confirm != null) confirm.run();
                });
                actions.addView(apply, new LinearLayout.LayoutParams(0, kit.dp(48), 1f));
            }
            body.addView(actions, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(20)));
        }
        dialog.setContentView(body);
        dialog.show();
        // Width is capped at 396dp, the same cap showSingleChoice uses.
        styleWindow(context, dialog, kit.p.dark, 396);
        return dialog;
    }

    /**
     * choices must not be null; a selected value that matches no index, such as -1, highlights no
     * row.
     */
    static Dialog showSingleChoice(Context context, SettingsKit kit, String title,
            CharSequence[] choices, int selected, String cancel, IndexListener listener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = kit.vertical();
        body.setPadding(kit.dp(20), kit.dp(24), kit.dp(20), kit.dp(20));
        body.setBackground(kit.rect(kit.p.card, 28));
        if (title != null && !title.trim().isEmpty()) {
            TextView heading = kit.text(title, 19, kit.p.text, kit.semi);
            heading.setGravity(Gravity.CENTER);
            heading.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            heading.setLineSpacing(kit.dp(2), 1f);
            body.addView(heading, SettingsKit.matchWrap());
        }

        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout options = kit.vertical();
        scroll.addView(options, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        for (int index = 0; index < choices.length; index++) {
            final int choiceIndex = index;
            final boolean isSelected = index == selected;
            TextView row = kit.text(choices[index], 15.5f,
                    isSelected ? kit.p.accentText : kit.p.text,
                    isSelected ? kit.semi : kit.regular);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(kit.dp(48));
            row.setPaddingRelative(kit.dp(16), kit.dp(12), kit.dp(16), kit.dp(12));
            // Unselected rows pass colour 0, which is fully transparent in ARGB, so only the
            // pressed state shows.
            row.setBackground(kit.pressable(kit.rect(isSelected ? kit.p.accentSoft : 0, 14), 14));
            if (isSelected) {
                row.setCompoundDrawablePadding(kit.dp(10));
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        kit.icon("check", kit.p.accentText, 18), null);
            }
            row.setClickable(true);
            row.setFocusable(true);
            // choiceIndex is a per-row final copy, so each lambda reports its own position rather
            // than the loop's final value.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) listener.onSelected(choiceIndex);
            });
            LinearLayout.LayoutParams rowParams = SettingsKit.matchWrap();
            // The 4dp gap goes between rows, never above the first.
            if (index > 0) rowParams.topMargin = kit.dp(4);
            options.addView(row, rowParams);
        }
        // The list may use at most 48% of the screen height; on a 2000px-tall screen that is
        // 960px.
        int maxHeight = Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.48f);
        // Each row is estimated at 54dp. At density 3 that is 162px, so 6 choices (972px) exceed
        // 960px and the list is fixed at that height and scrolls, while 5 choices (810px) wrap
        // their content.
        boolean scrollable = choices.length * kit.dp(54) > maxHeight;
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                scrollable ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = kit.dp(16);
        body.addView(scroll, scrollParams);
        // Cancel only dismisses; the listener is not called, so callers get no notice of a
        // cancelled choice.
        if (cancel != null) {
            Button close = kit.button(cancel, SettingsKit.BUTTON_NORMAL, null);
            close.setOnClickListener(v -> dialog.dismiss());
            body.addView(close, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(16)));
        }
        dialog.setContentView(body);
        dialog.show();
        styleWindow(context, dialog, kit.p.dark, 396);
        return dialog;
    }

    /**
     * Centers the dialog in landscape and anchors it to the bottom with a 14dp
     * inset otherwise. The width is capped at maxWidthDp and leaves 24dp of
     * horizontal screen space free.
     */
    static void styleWindow(Context context, Dialog dialog, boolean dark, int maxWidthDp) {
        Window window = dialog.getWindow();
        // Without a window there is nothing to style, and the dialog keeps its default look.
        if (window == null) return;
        float density = context.getResources().getDisplayMetrics().density;
        // A transparent window background leaves only the body's own background visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.dimAmount = dark ? 0.60f : 0.35f;
        boolean portrait = context.getResources().getConfiguration().orientation !=
                Configuration.ORIENTATION_LANDSCAPE;
        attrs.gravity = portrait ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
        // In portrait, y lifts the dialog 14dp above the bottom edge, converted to pixels.
        attrs.y = portrait ? Math.round(14 * density) : 0;
        window.setAttributes(attrs);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int requested = Math.round(maxWidthDp * density);
        // Example: at density 2.75, 396dp is 1089px; on a 1080px screen the free-space limit is
        // 1080 − 66 = 1014px, so the width is 1014. Math.max keeps the width at least 1 on very
        // narrow screens.
        window.setLayout(Math.min(requested, Math.max(1, screenWidth - Math.round(24 * density))),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
