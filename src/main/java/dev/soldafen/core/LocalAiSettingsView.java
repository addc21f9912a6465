/*
 * Builds a settings panel for an on-device translation model: a status line, a download progress
 * bar, action buttons, a test translation result, a quality tier slider with per-tier labels,
 * idle-unload choices and a privacy note. The constructor creates every fixed view once, and
 * render() refreshes their text and colours and rebuilds the dynamic children from the current
 * settings snapshot and runtime status. While the view is attached, a runtime listener posts
 * render to the main thread and drops any render already pending, so a burst of status changes
 * collapses into one queued render. User actions write to settings, push tier and idle minutes to
 * the runtime through applySettings, then render. A test translation runs as a future, and its
 * result is dropped if a token counter has moved on or if the tier or languages changed meanwhile.
 */
package dev.soldafen.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

final class LocalAiSettingsView extends LinearLayout {
    private static final String TAG = "ivLyricsLocalAi";
    private final AiLyricsSettings settings;
    private final SettingsPalette palette;
    private final LocalAiRuntime runtime;
    /**
     * Runtime callbacks and future completions are posted through this handler, so views are only
     * touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so removeCallbacks can match and remove a render that is
     * already queued.
     */
    private final Runnable render = this::render;
    /**
     * Given to the runtime as its change listener. Removing before posting keeps at most one
     * render in the queue at a time.
     */
    private final Runnable listener = () -> {
        main.removeCallbacks(render);
        main.post(render);
    };
    private final TextView status;
    private final ProgressBar progress;
    private final LinearLayout actions;
    private final TextView testResult;
    private final TextView qualityTitle;
    private final SeekBar quality;
    private final LinearLayout tierLabels;
    private final TextView tierHint;
    private final TextView idleTitle;
    private final LinearLayout idleChoices;
    private final TextView privacy;
    /**
     * True from touch start to touch stop on the slider. While it is set, the slider only previews
     * labels, and render leaves the thumb position alone.
     */
    private boolean draggingQuality;
    /**
     * Removal takes two taps: the first sets this flag and relabels the button, the second
     * deletes. Changing tier resets it.
     */
    private boolean confirmRemove;

    private boolean testRunning;
    private boolean testSucceeded;
    private CompletableFuture<LocalAiRuntime.TestResult> testFuture;
    /**
     * Incremented by every clearTest. A completing test compares its captured copy against this,
     * so results of cancelled or superseded tests are ignored.
     */
    private int testToken;
    /**
     * The tier and languages a test was started with. A non-null testTier marks a test as present,
     * which lets render discard it once settings drift.
     */
    private String testTier, testLanguage, testUiLanguage;
    private String testText;
    /**
     * The last error string written to the log, so repeated renders of the same error log it only
     * once.
     */
    private String loggedError;

    LocalAiSettingsView(Context context, AiLyricsSettings settings) { this(context, settings, null); }
    LocalAiSettingsView(Context context, AiLyricsSettings settings, SettingsPalette palette) {
        super(context);
        this.settings = settings;
        this.palette = palette;
        runtime = LocalAiProvider.runtime(context);
        setOrientation(VERTICAL);
        status = text(13, secondaryColor(), AppFonts.regular(context));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(status, matchWrap(0));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Scale of 0..1000; render maps the loaded/total fraction onto it.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(accentColor()));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(controlColor()));
        LayoutParams progressParams = new LayoutParams(-1, dp(6));
        progressParams.topMargin = dp(8);
        addView(progress, progressParams);
        actions = new LinearLayout(context);
        actions.setOrientation(VERTICAL);
        addView(actions, matchWrap(10));
        testResult = text(12.5f, secondaryColor(), AppFonts.regular(context));
        testResult.setLineSpacing(dp(2), 1);
        testResult.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(testResult, matchWrap(8));

        qualityTitle = text(14, textColor(), AppFonts.semiBold(context));
        addView(qualityTitle, matchWrap(18));
        quality = new SeekBar(context);
        // One slider step per tier, so the progress value is an index into TIERS.
        quality.setMax(LocalAiModels.TIERS.size() - 1);
        if (palette == null) SettingsAppearance.styleSlider(quality);
        else {
            SettingsKit.styleMiuixSeekBar(quality, palette, dp(26));
            quality.setMinimumHeight(dp(48));
        }
        quality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { draggingQuality = true; }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean byUser) {
                // Calls to setProgress from render also fire this callback. Ignoring changes not
                // made by the user stops render from writing settings.
                if (!byUser) return;
                // During a drag only the labels follow the thumb. The tier is committed once, on
                // stop, so the runtime is not reconfigured at every step.
                if (draggingQuality) {
                    LocalAiModels.Tier tier = LocalAiModels.tierAt(progress);
                    renderTierLabels(tier, runtime.status());
                    return;
                }
                // User changes made without a drag, such as key or accessibility adjustments, are
                // committed immediately.
                selectTier(progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                draggingQuality = false;
                selectTier(bar.getProgress());
            }
        });
        LayoutParams qualityParams = new LayoutParams(-1, dp(44));
        qualityParams.topMargin = dp(4);
        addView(quality, qualityParams);
        tierLabels = new LinearLayout(context);
        tierLabels.setOrientation(HORIZONTAL);
        addView(tierLabels, matchWrap(0));
        tierHint = text(12, mutedColor(), AppFonts.regular(context));
        tierHint.setLineSpacing(dp(2), 1);
        addView(tierHint, matchWrap(10));

        idleTitle = text(14, textColor(), AppFonts.semiBold(context));
        addView(idleTitle, matchWrap(18));
        idleChoices = new LinearLayout(context);
        idleChoices.setOrientation(VERTICAL);
        addView(idleChoices, matchWrap(8));
        privacy = text(smallSize(11.5f), mutedColor(), AppFonts.regular(context));
        privacy.setLineSpacing(dp(2), 1);
        addView(privacy, matchWrap(16));
        // Gives the views text before attach. Settings are not pushed to the runtime until
        // onAttachedToWindow.
        render();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while attached. Settings are reapplied because they may
        // have changed while the view was detached.
        runtime.addListener(listener);
        applySettings();
        render();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels any test and bumps the token so a late completion is discarded, then stops
        // status callbacks and drops any queued render.
        clearTest();
        runtime.removeListener(listener);
        main.removeCallbacks(render);
        super.onDetachedFromWindow();
    }

    private void applySettings() {
        // Tier and idle minutes are always sent together, whichever of them changed.
        runtime.configure(LocalAiModels.tier(settings.localAiTier()), settings.localAiIdleMinutes());
    }

    private void selectTier(int index) {
        LocalAiModels.Tier tier = LocalAiModels.tierAt(index);
        // Choosing the same tier writes nothing. The render below still runs, which snaps the
        // slider back to the status tier.
        if (!tier.id.equals(settings.localAiTier())) {
            settings.setLocalAiTier(tier.id);
            confirmRemove = false;
            // A result measured on the previous tier no longer applies, so it is discarded.
            clearTest();
            applySettings();
        }
        render();
    }

    private void render() {
        AiLyricsSettings.Snapshot model = settings.snapshot();
        // Drops a test result when the tier, the resolved target language or the UI language no
        // longer match what runTest captured. runTest sets testLanguage before testTier, so it is
        // non-null here.
        if (testTier != null && (!testTier.equals(settings.localAiTier())
                || !testLanguage.equals(model.resolveTargetLanguage("")) || !testUiLanguage.equals(model.uiLang)))
            clearTest();
        LocalAiRuntime.Status state = runtime.status();
        boolean supported = state.unsupportedReason == null;
        qualityTitle.setText(ui("local_ai.quality"));
        tierHint.setText(ui("local_ai.tier_hint"));
        idleTitle.setText(ui("local_ai.idle_unload"));
        privacy.setText(ui("local_ai.privacy"));
        // Logs the error only when it differs from the last one logged.
        logError(state.error);

        status.setText(statusText(state));
        status.setTextColor(state.phase == LocalAiRuntime.Phase.ERROR ? errorColor()
                : state.phase == LocalAiRuntime.Phase.READY ? okColor() : secondaryColor());
        boolean downloading = state.phase == LocalAiRuntime.Phase.DOWNLOADING;
        progress.setVisibility(downloading ? VISIBLE : GONE);
        // The fraction is capped at 1 so the bar never passes its max. For example, 300 of 1200
        // bytes gives 0.25, which becomes 250. With both values at 0 the result is NaN, and
        // Math.round turns it into 0.
        progress.setProgress((int) Math.round(Math.min(1,
                (double) state.loadedBytes / state.totalBytes) * 1000));

        renderActions(state, supported);
        testResult.setVisibility(testText == null ? GONE : VISIBLE);
        testResult.setText(testText);
        testResult.setTextColor(testSucceeded ? okColor() : errorColor());
        // The slider position follows the runtime status tier, not settings, and is left alone
        // while the user drags.
        if (!draggingQuality) quality.setProgress(LocalAiModels.TIERS.indexOf(state.tier));
        // Tier changes are blocked on unsupported devices and while the runtime is busy.
        quality.setEnabled(supported && !state.isBusy());
        quality.setAlpha(quality.isEnabled() ? 1f : 0.5f);
        quality.setContentDescription(ui("local_ai.quality") + ", " + ui(state.tier.labelKey));
        // During a drag the labels highlight the tier under the thumb rather than the active one.
        renderTierLabels(draggingQuality ? LocalAiModels.tierAt(quality.getProgress()) : state.tier, state);
        renderIdleChoices();
    }

    private void renderActions(LocalAiRuntime.Status state, boolean supported) {
        // Buttons are rebuilt on every render because which buttons appear depends on phase and
        // download state.
        actions.removeAllViews();
        // Unsupported devices get no buttons; the status line shows the reason instead.
        if (!supported) return;
        boolean busy = state.isBusy();
        boolean downloaded = state.isDownloaded(state.tier);
        // While downloading, Cancel is the only action offered.
        if (state.phase == LocalAiRuntime.Phase.DOWNLOADING) {
            actions.addView(button(ui("local_ai.cancel"), false, true, runtime::cancelDownload), matchWrap(0));
            return;
        }
        if (!downloaded) {
            actions.addView(button(LocalAiModels.format(ui("local_ai.download"), "size",
                            LocalAiModels.formatGigabytes(state.tier.sizeBytes)), true, true,
                    () -> {
                        // Pushes the current tier first so the download fetches the tier that is
                        // selected now.
                        clearTest();
                        applySettings();
                        runtime.startDownload();
                    }),
                    matchWrap(0));
            return;
        }
        // Disabled while the runtime is busy or a test is in flight. While the test runs, its
        // label becomes an ellipsis.
        actions.addView(button(testRunning ? "…" : ui("local_ai.test"), true, !busy && !testRunning,
                this::runTest), matchWrap(0));
        LinearLayout row = new SettingsControlRow(getContext());
        row.setOrientation(HORIZONTAL);
        row.setBaselineAligned(false);
        actions.addView(row, matchWrap(8));
        // Unload appears only when the model is loaded (READY).
        if (state.phase == LocalAiRuntime.Phase.READY)
            row.addView(button(ui("local_ai.unload"), false, true, () -> {
                clearTest();
                runtime.unload();
            }), weighted(0));
        // weighted(getChildCount()) gives a left margin only when the Unload button sits before
        // this one.
        row.addView(button(ui(confirmRemove ? "local_ai.confirm_remove" : "local_ai.remove"),
                false, !busy, () -> {
                    if (!confirmRemove) {
                        confirmRemove = true;
                        render();
                        return;
                    }
                    confirmRemove = false;
                    clearTest();
                    // Deletes the tier taken from the status this render used.
                    runtime.delete(state.tier);
                }), weighted(row.getChildCount()));
    }

    private void runTest() {
        if (testRunning) return;
        // Cancels any earlier test and bumps the token. The token is captured after that, so it
        // matches only this run.
        clearTest();
        int token = testToken;
        testRunning = true;
        testText = null;
        // Makes sure the runtime uses the current tier before translating.
        applySettings();
        AiLyricsSettings.Snapshot model = settings.snapshot();
        String language = model.resolveTargetLanguage("");
        String uiLanguage = model.uiLang;
        testLanguage = language;
        testUiLanguage = uiLanguage;
        // The tier object is kept for the smaller-tier hint in performanceText.
        LocalAiModels.Tier tier = LocalAiModels.tier(testTier = settings.localAiTier());
        testFuture = runtime.testTranslation(language, LocalAiProvider.messages(uiLanguage));
        // The completion hops to the main thread. It can still arrive after cancellation, and the
        // token check then ignores it.
        testFuture.whenComplete((result, error) -> main.post(() -> {
            if (token != testToken) return;
            AiLyricsSettings.Snapshot now = settings.snapshot();
            // Settings that changed during the test make the result stale, even when no clearTest
            // has run.
            if (!testTier.equals(settings.localAiTier()) || !language.equals(now.resolveTargetLanguage(""))
                    || !uiLanguage.equals(now.uiLang)) {
                clearTest();
                render();
                return;
            }
            testFuture = null;
            testRunning = false;
            testSucceeded = error == null;
            if (error != null) Log.w(TAG, "Local AI test translation failed", cause(error));
            // On success the text shows sample → line, then total time to one decimal (3.26 s
            // shows as "3.3"), then the speed lines. On failure it shows a localized message for
            // the unwrapped cause.
            testText = error == null
                    ? "✓ " + result.sample + " → " + result.line + "\n"
                    + LocalAiModels.format(ui("local_ai.test_total_time"), "seconds",
                    String.format(Locale.ROOT, "%.1f", result.seconds)) + "\n"
                    + performanceText(result, tier)
                    : "✗ " + LocalAiProvider.userMessage(cause(error), uiLanguage);
            render();
        }));
        render();
    }

    private void clearTest() {
        // Bumping the token invalidates any completion that is still pending.
        testToken++;
        CompletableFuture<LocalAiRuntime.TestResult> future = testFuture;
        testFuture = null;
        testRunning = false;
        testText = null;
        testTier = null;
        // The future is cancelled after the fields are cleared. Its completion may then run, but
        // the posted callback sees a different token.
        if (future != null) future.cancel(true);
    }

    private String performanceText(LocalAiRuntime.TestResult result, LocalAiModels.Tier tier) {
        LocalAiTranslator.Performance performance = result.performance;
        // Without performance data, or when it gives no rate, the speed-unavailable text is used.
        Double tokensPerSecond = performance == null ? null : performance.tokensPerSecond();
        String text = tokensPerSecond == null
                ? ui("local_ai.test_speed_unavailable")
                : LocalAiModels.format(ui("local_ai.test_speed"), "speed",
                        String.format(Locale.ROOT, "%.1f", tokensPerSecond),
                        "tokens", String.valueOf(performance.tokens),
                        "seconds", String.format(Locale.ROOT, "%.2f", performance.seconds))
                + "\n" + ui("local_ai.test_speed_scope");
        // For any tier except the first, the hint names the tier just before it in TIERS.
        int index = LocalAiModels.TIERS.indexOf(tier);
        return index > 0 ? text + "\n" + LocalAiModels.format(ui("local_ai.test_smaller_hint"),
                "tier", ui(LocalAiModels.TIERS.get(index - 1).labelKey)) : text;
    }

    private void renderTierLabels(LocalAiModels.Tier selected, LocalAiRuntime.Status state) {
        tierLabels.removeAllViews();
        int count = LocalAiModels.TIERS.size();
        for (int i = 0; i < count; i++) {
            LocalAiModels.Tier tier = LocalAiModels.TIERS.get(i);
            // The first label aligns to the start and the last to the end, so they sit under the
            // slider ends; labels in between are centred.
            int gravity = i == 0 ? Gravity.START : i == count - 1 ? Gravity.END : Gravity.CENTER_HORIZONTAL;
            LinearLayout label = new LinearLayout(getContext());
            label.setOrientation(VERTICAL);
            label.setGravity(gravity);
            boolean isSelected = tier == selected;
            label.addView(text(12.5f, isSelected ? textColor() : secondaryColor(),
                    isSelected ? AppFonts.semiBold(getContext()) : AppFonts.regular(getContext()),
                    ui(tier.labelKey)));
            label.addView(text(smallSize(11.5f), mutedColor(), AppFonts.regular(getContext()),
                            LocalAiModels.formatGigabytes(tier.sizeBytes)),
                    matchWrap(2));
            // A tier already on the device gets an extra "downloaded" line.
            if (state.isDownloaded(tier)) label.addView(text(smallSize(11), okColor(),
                            AppFonts.semiBold(getContext()), ui("local_ai.tier_downloaded")), matchWrap(2));
            // Equal weights give each tier a column of the same width.
            tierLabels.addView(label, new LayoutParams(0, -2, 1));
        }
    }

    private void renderIdleChoices() {
        idleChoices.removeAllViews();
        int selected = settings.localAiIdleMinutes();
        LinearLayout row = null;
        for (int i = 0; i < LocalAiModels.IDLE_UNLOAD_MINUTES.length; i++) {
            // Two choices per row, with a new row at each even index. Index 0 always creates one,
            // so row is never null when used.
            int column = i % 2;
            if (column == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                idleChoices.addView(row, matchWrap(i == 0 ? 0 : 8));
            }
            int minutes = LocalAiModels.IDLE_UNLOAD_MINUTES[i];
            // 0 shows as "never", whole hours use the hours form (120 → 2 hours), and any other
            // value uses minutes (90 → 90 minutes).
            String label = minutes == 0 ? ui("local_ai.idle_never")
                    : minutes % 60 == 0
                    ? LocalAiModels.format(ui("local_ai.idle_after_hours"),
                    "hours", String.valueOf(minutes / 60))
                    : LocalAiModels.format(ui("local_ai.idle_after"),
                    "minutes", String.valueOf(minutes));
            boolean isSelected = minutes == selected;
            TextView choice = choice(label, isSelected);
            choice.setOnClickListener(view -> {
                settings.setLocalAiIdleMinutes(minutes);
                applySettings();
                render();
            });
            LayoutParams params = new LayoutParams(0, dp(44), 1);
            // Only the second column gets a gap on its left.
            params.leftMargin = column == 0 ? 0 : dp(8);
            row.addView(choice, params);
        }
    }

    private String statusText(LocalAiRuntime.Status state) {
        switch (state.phase) {
            case DOWNLOADING:
                // Percent comes from LocalAiModels; the loaded and total sizes are shown in
                // megabytes.
                int percent = LocalAiModels.percent(state.loadedBytes, state.totalBytes);
                return LocalAiModels.format(ui("local_ai.status_downloading"),
                        "percent", String.valueOf(percent),
                        "loaded", String.valueOf(LocalAiModels.megabytes(state.loadedBytes)),
                        "total", String.valueOf(LocalAiModels.megabytes(state.totalBytes)));
            case DOWNLOADED:
                return ui("local_ai.status_downloaded");
            case LOADING:
                return ui("local_ai.status_loading");
            case READY:
                return LocalAiModels.format(ui("local_ai.status_ready"), "device", state.device);
            case ERROR:
                // An unsupported-device reason takes precedence. Otherwise the runtime's error key
                // is used, falling back to the generic translate error, together with the error
                // status.
                String reason = state.unsupportedReason != null ? ui(state.unsupportedReason)
                    : LocalAiProvider.failureText(state.errorKey == null
                    ? "local_ai.error_translate" : state.errorKey, state.errorStatus,
                    settings.snapshot().uiLang);
                return LocalAiModels.format(ui("local_ai.status_error"),
                        "error", reason);
            default:
                return ui("local_ai.status_not_downloaded");
        }
    }

    private void logError(String error) {
        if (error != null && !error.equals(loggedError))
            Log.w(TAG, "Local AI: " + error);
        loggedError = error;
    }

    private TextView button(String label, boolean primary, boolean enabled, Runnable action) {
        TextView button = text(13.5f, textColor(), AppFonts.semiBold(getContext()), label);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(false);
        button.setMaxLines(4);
        button.setEllipsize(null);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setFocusable(true);
        // Without a palette, styling is delegated through a role tag. With a palette, a ripple is
        // drawn over a rounded background, and 48dp minimums keep the button large enough to tap.
        if (palette == null) {
            button.setTag(primary ? "settings-primary-action" : "settings-secondary-action");
            SettingsAppearance.styleControls(button);
        } else {
            GradientDrawable back = new GradientDrawable();
            back.setCornerRadius(dp(8));
            if (primary) {
                back.setColor(palette.ink);
                button.setTextColor(palette.inkText);
            } else {
                back.setColor(palette.surface2);
                // The stroke is at least 1 pixel even when 1dp rounds to less.
                back.setStroke(Math.max(1, dp(1)), palette.line2);
                button.setTextColor(palette.text);
            }
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(palette.ripple), back, null));
            button.setTextSize(14.5f);
            button.setMinHeight(dp(48));
            button.setMinimumHeight(dp(48));
            button.setMinWidth(dp(48));
            button.setMinimumWidth(dp(48));
        }
        // Disabled buttons stay visible but are dimmed to half opacity.
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.5f);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView choice(String label, boolean selected) {
        // The fallback colours apply when there is no palette. Selected choices get the stronger
        // text colour.
        TextView choice = text(13.5f,
                palette == null
                        ? selected ? 0xFF000000 : 0xFF8A8A93
                        : selected ? palette.text : palette.text3,
                AppFonts.semiBold(getContext()), label);
        choice.setGravity(Gravity.CENTER);
        choice.setSelected(selected);
        choice.setSingleLine(true);
        choice.setEllipsize(TextUtils.TruncateAt.END);
        choice.setFocusable(true);
        choice.setPadding(dp(6), 0, dp(6), 0);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        if (palette == null) background.setColor(selected ? 0xFFFFFFFF : 0xFF1A1A1D);
        else {
            background.setColor(selected ? palette.raise : palette.surface2);
            background.setStroke(Math.max(1, dp(1)), selected ? palette.line3 : palette.line);
        }
        choice.setBackground(background);
        return choice;
    }

    private int textColor() { return palette == null ? 0xFFFFFFFF : palette.text; }
    private int secondaryColor() { return palette == null ? 0xFF8A8A93 : palette.text2; }
    private int mutedColor() { return palette == null ? 0xFFB6B6BE : palette.text3; }
    private int errorColor() { return palette == null ? 0xFFF72727 : palette.danger; }
    private int okColor() { return palette == null ? 0xFF32D74B : palette.ok; }
    private int accentColor() { return palette == null ? 0xFF3482FF : palette.accent; }
    private int controlColor() { return palette == null ? 0xFF1A1A1D : palette.surface4; }
    /**
     * With a palette, small sizes are raised to at least 12sp: 11 becomes 12, and so does 11.5.
     */
    private float smallSize(float compact) {
        return palette == null ? compact : Math.max(12f, compact);
    }
    private TextView text(float size, int color, Typeface type) {
        TextView view = new TextView(getContext());
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(type);
        view.setIncludeFontPadding(false);
        return view;
    }
    private TextView text(float size, int color, Typeface type, String value) {
        TextView view = text(size, color, type);
        view.setText(value);
        return view;
    }
    private LayoutParams matchWrap(int topMargin) {
        LayoutParams params = new LayoutParams(-1, -2);
        params.topMargin = dp(topMargin);
        return params;
    }
    private LayoutParams weighted(int index) {
        // Zero width with weight 1 splits the row evenly among the buttons.
        LayoutParams params = new LayoutParams(0, -2, 1);
        params.leftMargin = index == 0 ? 0 : dp(8);
        return params;
    }
    private int dp(float value) { return SettingsAppearance.dp(getContext(), value); }
    /**
     * The UI language is read from a fresh snapshot on every call, so a language change shows up
     * on the next render.
     */
    private String ui(String key) { return AppI18n.t(settings.snapshot().uiLang, key); }
    /**
     * Unwraps CompletionException and ExecutionException layers down to the underlying failure,
     * stopping at any wrapper that has no cause.
     */
    private static Throwable cause(Throwable error) {
        while ((error instanceof CompletionException || error instanceof ExecutionException)
                && error.getCause() != null) error = error.getCause();
        return error;
    }
}
