package dev.soldafen.spotify;

import android.webkit.WebView;

import dev.soldafen.core.WebViewSupport;
import dev.soldafen.core.privateapi.androidx.webkit.WebViewCompat;
import dev.soldafen.core.privateapi.androidx.webkit.WebViewFeature;

import java.util.Set;

/**
 * WebView backend that adds document-start scripts through androidx.webkit
 * when the feature is supported.
 */
public final class SpotifyWebViewSupport implements WebViewSupport.Backend {

    /**
     * Single stateless instance; install() hands this same object to WebViewSupport every time.
     */
    private static final SpotifyWebViewSupport INSTANCE = new SpotifyWebViewSupport();

    private SpotifyWebViewSupport() {}

    /** Registers this backend with {@link WebViewSupport}. */
    public static void install() {
        WebViewSupport.install(INSTANCE);
    }

    @Override
    public boolean addDocumentStartJavaScript(WebView webView, String script, Set<String> originRules) {
        // Returning false lets the caller know no script was added; WebViewCompat is called only
        // after the feature check passes.
        if (!WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            return false;
        }
        WebViewCompat.addDocumentStartJavaScript(webView, script, originRules);
        return true;
    }
}
