/*
 * Builds the System page with a network region choice and a network check. Picking a region stores
 * it and at once reapplies that region's preset to the lyrics page settings. The check button
 * probes every endpoint on a single daemon thread and posts the results to the main thread, where
 * each becomes a row. The button stays disabled from the click until the results are shown, so
 * checks never overlap.
 */
package dev.soldafen.core;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The System page: the network region preset and the network check (NetworkRegion). */
final class SystemPage {
    /**
     * Probes block on the network, so they run on this daemon thread and not on the main thread.
     */
    private static final ExecutorService CHECK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "network-check");
        thread.setDaemon(true);
        return thread;
    });

    private SystemPage() {}

    static View build(SettingsActivity activity) {
        SettingsKit kit = activity.kit;
        LinearLayout page = kit.vertical();
        LinearLayout region = kit.group();
        SettingsKit.Choice choice = kit.segmented(Arrays.asList(
                new SettingsKit.Option(NetworkRegion.GLOBAL, activity.t("network.region_global")),
                new SettingsKit.Option(NetworkRegion.CN, activity.t("network.region_cn"))),
                NetworkRegion.region(activity), value -> {
                    NetworkRegion.setRegion(activity, value);
                    // Reapplied on every pick, so choosing a region updates the dependent lyrics
                    // settings with no separate step.
                    NetworkRegion.applyPreset(activity, new LyricsPageSettings(activity));
                });
        region.addView(kit.stackRow(activity.t("network.region"), null, choice.view));
        page.addView(region);

        Button check = kit.button(activity.t("network.check"), SettingsKit.BUTTON_PRIMARY, null);
        page.addView(check, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(16)));
        LinearLayout results = kit.group();
        page.addView(results, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(16)));
        check.setOnClickListener(v -> {
            check.setEnabled(false);
            results.removeAllViews();
            TextView status = new TextView(activity);
            status.setText(activity.t("network.checking"));
            results.addView(kit.statusLine(status));
            // View changes after the probe must happen on the main thread, which this handler
            // posts to.
            Handler main = new Handler(Looper.getMainLooper());
            CHECK.execute(() -> {
                List<NetworkRegion.Result> found = NetworkRegion.probeAll();
                main.post(() -> {
                    // Removes the "checking" line before the result rows are added.
                    results.removeAllViews();
                    for (NetworkRegion.Result result : found) results.addView(row(activity, result));
                    check.setEnabled(true);
                });
            });
        });
        return page;
    }

    /** One endpoint: its name, what is lost when it is down, and the outcome with its time. */
    private static View row(SettingsActivity activity, NetworkRegion.Result result) {
        // Locale.ROOT keeps the latency digits the same whatever the device locale; the latency
        // fills both the reachable and unreachable formats.
        String outcome = String.format(Locale.ROOT, activity.t(result.reachable
                ? "network.reachable_format" : "network.unreachable_format"), result.latencyMs);
        TextView pill = activity.kit.pill(outcome, result.reachable ? SettingsKit.TONE_OK : SettingsKit.TONE_DANGER);
        // The loss description appears only for an unreachable endpoint.
        return activity.kit.inlineRow(activity.t(result.endpoint.labelKey),
                result.reachable ? null : activity.t(result.endpoint.lossWhenDown), pill);
    }
}
