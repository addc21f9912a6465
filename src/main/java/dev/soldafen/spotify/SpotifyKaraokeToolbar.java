/*
 * A compact toggle pill in a FrameLayout shows the sing-along state passed to render and hands
 * taps to the controller's cycle and long presses to an optional listener. render caches the last
 * state, availability and reason, and the click handler reads that cache to choose between cycling
 * and showing a reason toast; the constructor calls render once to seed the initial look. All
 * labels come through the text function by key. While controller.visible() is false, render hides
 * the view and taps do nothing.
 */
package dev.soldafen.spotify;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Function;

final class SpotifyKaraokeToolbar extends FrameLayout {

    private static final int ACCENT = 0xFF1ED760;
    private static final int PILL_BG = 0x22FFFFFF;
    private static final int ACTIVE_BG = 0x331ED760;
    private final SpotifyKaraokeController controller;
    private final Function<String, String> text;
    private final TextView pill;
    /**
     * These four fields hold the arguments of the latest render call, except lastError, which
     * keeps the reason of the last error toast so repeated ERROR renders with the same reason stay
     * quiet.
     */
    private SpotifyKaraokeController.State state = SpotifyKaraokeController.State.OFF;
    private String reason = "WAITING";
    private boolean available;
    private String lastError = "";
    private Runnable onLongPress;

    SpotifyKaraokeToolbar(
            Context context,
            SpotifyKaraokeController controller,
            Function<String, String> text
    ) {
        super(context);
        this.controller = controller;
        this.text = text;
        setTag("ivLyricsKaraokeToolbar");
        pill = new TextView(context);
        pill.setTag("ivLyricsKaraokeToggle");
        pill.setTextSize(11);
        pill.setTypeface(pill.getTypeface(), Typeface.BOLD);
        pill.setTextColor(0xE8FFFFFF);
        pill.setPadding(dp(10), dp(5), dp(10), dp(5));
        pill.setGravity(Gravity.CENTER);
        pill.setSingleLine(true);
        pill.setIncludeFontPadding(true);
        pill.setBackground(ripple(PILL_BG));
        pill.setText(text.apply("sing_along.button"));
        addView(pill, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));
        pill.setOnClickListener(view -> {
            if (!controller.visible()) {
                return;
            }
            // When unavailable, a tap still cycles from LOW, HIGH, LOADING or ERROR so an active
            // or pending mode can be left; from OFF with reason "OFFLINE" it instead toasts the
            // sing_along.offline text.
            if (!available && state != SpotifyKaraokeController.State.LOW
                    && state != SpotifyKaraokeController.State.HIGH
                    && state != SpotifyKaraokeController.State.LOADING
                    && state != SpotifyKaraokeController.State.ERROR) {
                Toast.makeText(context, reasonText(reason), Toast.LENGTH_SHORT).show();
                return;
            }
            controller.cycle();
        });
        pill.setOnLongClickListener(view -> {
            // Returning false when no listener is set leaves the long press unconsumed, so default
            // long-press handling such as the tooltip can still run.
            Runnable listener = onLongPress;
            if (listener == null) {
                return false;
            }
            listener.run();
            return true;
        });
        // Seeds the look from the defaults: OFF, unavailable and WAITING give a dimmed off label.
        render(state, false, "WAITING");
    }

    void setOnLongPressListener(Runnable listener) {
        onLongPress = listener;
    }

    void render(SpotifyKaraokeController.State state, boolean available, String reason) {
        this.state = state;
        this.available = available;
        this.reason = reason;
        if (!controller.visible()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        boolean active = state == SpotifyKaraokeController.State.LOW
                || state == SpotifyKaraokeController.State.HIGH;
        boolean loading = state == SpotifyKaraokeController.State.LOADING
                || state == SpotifyKaraokeController.State.STOPPING;
        pill.setTextColor(active ? ACCENT : 0xE8FFFFFF);
        pill.setBackground(ripple(active ? ACTIVE_BG : PILL_BG));
        // For example, OFF while unavailable gives 0.45, LOADING or STOPPING gives 0.6, and LOW
        // while unavailable still gives 1 because active wins.
        pill.setAlpha(loading ? 0.6f : !available && !active ? 0.45f : 1f);
        // A disabled pill receives no clicks or long clicks, so input is ignored until a later
        // render leaves STOPPING.
        pill.setEnabled(state != SpotifyKaraokeController.State.STOPPING);
        // ERROR and OFF share the off label, and LOADING shows the cancel label.
        String stateKey = state == SpotifyKaraokeController.State.LOW
                ? "sing_along.state_low"
                : state == SpotifyKaraokeController.State.HIGH
                ? "sing_along.state_high"
                : state == SpotifyKaraokeController.State.LOADING
                ? "sing_along.cancel"
                : state == SpotifyKaraokeController.State.STOPPING
                ? "sing_along.stopping"
                : "sing_along.state_off";
        String description = text.apply("sing_along.button")
                + " - "
                + text.apply(stateKey);
        // The reason is appended only for an idle, unavailable pill, giving for example "<button>
        // - <off>: <offline text>".
        if (!available && !active && !loading && reason != null && !reason.isEmpty()) {
            description += ": " + reasonText(reason);
        }
        pill.setContentDescription(description);
        pill.setTooltipText(description);
        // The long toast fires once per distinct error reason; any non-error render clears
        // lastError, so the same reason can toast again after a later failure.
        if (state == SpotifyKaraokeController.State.ERROR
                && !reason.equals(lastError)) {
            lastError = reason;
            Toast.makeText(
                    getContext(),
                    reasonText(reason),
                    Toast.LENGTH_LONG
            ).show();
        } else if (state != SpotifyKaraokeController.State.ERROR) {
            lastError = "";
        }
    }

    void revealTemporarily() {
        // Only turns visibility on; the cached state and the pill's look are left as the last
        // render set them.
        if (!controller.visible() || getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
    }

    private String reasonText(String reason) {
        // Null maps to the empty string, which, like any unlisted reason, falls through to the
        // waiting text.
        String key = switch (reason == null ? "" : reason) {
            case "UNSUPPORTED" -> "sing_along.version";
            case "REMOTE" -> "sing_along.remote";
            case "NO_TRACK" -> "sing_along.no_track";
            case "OFFLINE" -> "sing_along.offline";
            case "LOW_QUALITY" -> "sing_along.quality";
            case "TIMEOUT" -> "sing_along.timeout";
            case "MASK_ERROR" -> "sing_along.mask_error";
            case "RESET_FAILED" -> "sing_along.reset_failed";
            case "SERVICE_ERROR" -> "sing_along.error";
            case "UNSUPPORTED_TRACK" ->
                    "sing_along.unsupported_track";
            case "UNSUPPORTED_ACCOUNT" ->
                    "sing_along.unsupported_account";
            default -> "sing_along.waiting";
        };
        return text.apply(key);
    }

    /**
     * Background and mask share the same corner radius, so the ripple stays clipped to the rounded
     * pill.
     */
    private RippleDrawable ripple(int color) {
        var background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(11));
        var mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(dp(11));
        return new RippleDrawable(
                ColorStateList.valueOf(0x24FFFFFF),
                background,
                mask
        );
    }

    /**
     * Scales by display density and rounds, e.g. 10 at density 2.75 gives 27.5, which rounds to 28
     * pixels.
     */
    private int dp(int value) {
        return Math.round(
                value
                        * getResources().getDisplayMetrics().density
        );
    }
}
