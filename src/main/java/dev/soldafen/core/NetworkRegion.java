/*
 * Keeps the user's network region in private shared preferences and checks whether a fixed list of
 * remote services answers. region and setRegion read and write one key, and a missing, null or
 * empty value counts as the global region. applyPreset reads that value to pick a translation
 * engine on a settings object. probeAll builds the endpoint list and sends one HEAD request per
 * endpoint on a worker pool. It returns one Result per endpoint in list order, and a probe that
 * did not finish becomes a timeout result.
 */
package dev.soldafen.core;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Stored network region preference and reachability checks for built-in endpoints. */
final class NetworkRegion {
    static final String GLOBAL = "global";
    static final String CN = "cn";
    /**
     * CUSTOM is stored like any other value, but applyPreset leaves the settings untouched for it.
     */
    static final String CUSTOM = "custom";

    private static final String PREFS = "network_region";
    private static final String KEY_REGION = "region";
    /**
     * Serves as both the connect and the read timeout of each probe, and as the latency reported
     * for probes that never finished.
     */
    private static final int TIMEOUT_MS = 3000;

    private NetworkRegion() {}

    /**
     * Returns GLOBAL when there is no context, no stored value or an empty stored value, so
     * callers always get a non-empty string.
     */
    static String region(Context context) {
        if (context == null) return GLOBAL;
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_REGION, GLOBAL);
        return value == null || value.isEmpty() ? GLOBAL : value;
    }

    static void setRegion(Context context, String region) {
        if (context == null) return;
        // A null region is stored as GLOBAL, so region() then reads back GLOBAL.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_REGION, region == null ? GLOBAL : region).apply();
    }

    static void applyPreset(Context context, LyricsPageSettings settings) {
        if (context == null || settings == null) return;
        final String region = region(context);
        // Only CN and GLOBAL change the engine; CUSTOM or any other stored value keeps whatever
        // engine the settings already hold.
        if (CN.equals(region)) {
            settings.setMeaningTranslationEngine("bing-translate");
        } else if (GLOBAL.equals(region)) {
            settings.setMeaningTranslationEngine(LyricsPageSettings.MEANING_ENGINE_AUTO);
        }
    }

    /**
     * Builds a fresh list on each call. Its order fixes the order of probeAll's results, and
     * probeOne reads only the url of each entry.
     */
    static List<Endpoint> endpoints() {
        List<Endpoint> list = new ArrayList<>();
        list.add(new Endpoint("netease", "network.ep_netease", "https://music.163.com", "network.loss_translation"));
        list.add(new Endpoint("qq", "network.ep_qq", "https://y.qq.com", "network.loss_translation"));
        list.add(new Endpoint("kugou", "network.ep_kugou", "https://www.kugou.com", "network.loss_translation"));
        list.add(new Endpoint("lrclib", "network.ep_lrclib", "https://lrclib.net", "network.loss_timeline"));
        list.add(new Endpoint("lrc_red", "network.ep_lrc_red", "https://lrc.red", "network.loss_timeline"));
        list.add(new Endpoint("unison", "network.ep_unison", "https://unison.boidu.dev", "network.loss_timeline"));
        list.add(new Endpoint("genius", "network.ep_genius", "https://genius.com", "network.loss_meaning"));
        list.add(new Endpoint("google", "network.ep_google", "https://translate.googleapis.com", "network.loss_google"));
        list.add(new Endpoint("github", "network.ep_github", "https://github.com", "network.loss_update"));
        return list;
    }

    static List<Result> probeAll() {
        final List<Endpoint> eps = endpoints();
        final Result[] results = new Result[eps.size()];
        // With nine endpoints, min yields nine threads, so every probe runs at once.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(9, eps.size()));
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < eps.size(); i++) {
            final int index = i;
            final Endpoint endpoint = eps.get(i);
            // Each task writes only its own slot; a slot stays null if its task did not complete.
            futures.add(pool.submit(() -> results[index] = probeOne(endpoint)));
        }
        for (Future<?> future : futures) {
            // Waits on each future in turn for up to 4500 ms. A timeout or task failure is ignored
            // and leaves that slot null.
            try { future.get(4500, TimeUnit.MILLISECONDS); }
            catch (Exception ignored) {}
        }
        // Requests interruption of any probes still running, so the pool's threads are not kept
        // after results are gathered.
        pool.shutdownNow();
        List<Result> out = new ArrayList<>();
        for (int i = 0; i < results.length; i++) {
            // A null slot becomes an unreachable result with latency 3000 and error "timeout",
            // which keeps the output index-aligned with endpoints().
            out.add(results[i] != null ? results[i] : new Result(eps.get(i), false, TIMEOUT_MS, "timeout"));
        }
        return out;
    }

    /**
     * Latency is wall-clock time from before opening the connection until after disconnect, so
     * failed probes report time too. An IOException leaves ok false and records the exception's
     * simple class name.
     */
    private static Result probeOne(Endpoint endpoint) {
        long started = System.currentTimeMillis();
        boolean ok = false;
        String error = "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            // HEAD asks for status and headers only, so no page body is downloaded.
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Any status from 1 to 499 counts as reachable, so 403 or 404 still means the host
            // answered, and 5xx counts as down. code > 0 excludes -1, which getResponseCode
            // returns for a reply that is not valid HTTP.
            ok = code > 0 && code < 500;
        } catch (IOException e) {
            error = e.getClass().getSimpleName();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return new Result(endpoint, ok, System.currentTimeMillis() - started, error);
    }

    /**
     * Holds four strings as given; only url is read in this file, by probeOne.
     */
    static final class Endpoint {
        final String id;
        final String labelKey;
        final String url;
        final String lossWhenDown;
        Endpoint(String id, String labelKey, String url, String lossWhenDown) {
            this.id = id; this.labelKey = labelKey; this.url = url; this.lossWhenDown = lossWhenDown;
        }
    }

    /**
     * error is never null and is empty when the probe threw nothing. latencyMs is the measured
     * time, or TIMEOUT_MS for a probe that never finished.
     */
    static final class Result {
        final Endpoint endpoint;
        final boolean reachable;
        final long latencyMs;
        final String error;
        Result(Endpoint endpoint, boolean reachable, long latencyMs, String error) {
            this.endpoint = endpoint; this.reachable = reachable; this.latencyMs = latencyMs;
            this.error = error == null ? "" : error;
        }
    }
}
