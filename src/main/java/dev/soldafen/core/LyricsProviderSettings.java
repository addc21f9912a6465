package dev.soldafen.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** Preference store for the lyrics providers: their order, on/off state and LRCLIB's endpoint. */
final class LyricsProviderSettings {
    static final String PREFS = "lyrics_provider_settings";

    private static final String KEY_ORDER = "provider_order";
    private static final String KEY_ENABLED_PREFIX = "provider_enabled_";
    private static final String KEY_LRCLIB_ENDPOINT = "lrclib_endpoint";

    /** The providers, in their default order. */
    enum Provider {
        LOCAL("local", "Local"),
        LRCRED("lrcred", "lrc.red"),
        LRCLIB("lrclib", "LRCLIB");

        final String id;
        final String label;

        Provider(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /** One provider with its on/off state. */
    static final class ProviderConfig {
        final Provider provider;
        final boolean enabled;

        ProviderConfig(Provider provider, boolean enabled) {
            this.provider = provider;
            this.enabled = enabled;
        }
    }

    private final SharedPreferences prefs;

    LyricsProviderSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Every provider in the user's order; ids the store does not know are skipped and providers
     * it does not list follow in their default order. All are on by default.
     */
    List<ProviderConfig> providers() {
        List<Provider> order = new ArrayList<>();
        for (String id : prefs.getString(KEY_ORDER, "").split(",")) {
            for (Provider provider : Provider.values()) {
                if (provider.id.equals(id) && !order.contains(provider)) order.add(provider);
            }
        }
        for (Provider provider : Provider.values()) if (!order.contains(provider)) order.add(provider);
        List<ProviderConfig> configs = new ArrayList<>();
        for (Provider provider : order) {
            configs.add(new ProviderConfig(provider, prefs.getBoolean(KEY_ENABLED_PREFIX + provider.id, true)));
        }
        return configs;
    }

    /** The providers that are on, in the user's order. */
    List<ProviderConfig> enabledProviders() {
        List<ProviderConfig> enabled = new ArrayList<>();
        for (ProviderConfig config : providers()) if (config.enabled) enabled.add(config);
        return enabled;
    }

    void setEnabled(Provider provider, boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED_PREFIX + provider.id, enabled).apply();
    }

    /** Moves provider by delta places (-1 up, +1 down); a move past either end does nothing. */
    void move(Provider provider, int delta) {
        List<ProviderConfig> configs = providers();
        int from = -1;
        for (int i = 0; i < configs.size(); i++) if (configs.get(i).provider == provider) from = i;
        int to = from + delta;
        if (from < 0 || to < 0 || to >= configs.size()) return;
        configs.add(to, configs.remove(from));
        StringBuilder order = new StringBuilder();
        for (ProviderConfig config : configs) {
            if (order.length() > 0) order.append(',');
            order.append(config.provider.id);
        }
        prefs.edit().putString(KEY_ORDER, order.toString()).apply();
    }

    /** The LRCLIB endpoint as saved: "" for the official one. */
    String lrclibEndpoint() {
        return prefs.getString(KEY_LRCLIB_ENDPOINT, "");
    }

    /** Saves an endpoint that LrclibEndpoint.normalize accepted ("" for the official one). */
    void setLrclibEndpoint(String endpoint) {
        prefs.edit().putString(KEY_LRCLIB_ENDPOINT, endpoint == null ? "" : endpoint).apply();
    }
}
