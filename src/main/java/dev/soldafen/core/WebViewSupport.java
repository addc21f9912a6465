package dev.soldafen.core;

import android.webkit.WebView;

import java.util.Set;

/**
 * Holds the WebView backend that the host module installs, so the app's WebView code can add
 * document-start scripts without depending on the private androidx.webkit copy.
 */
public final class WebViewSupport {

    /** Adds document-start scripts to a WebView, as far as the device's WebView can. */
    public interface Backend {
        /** Returns false when the WebView cannot add document-start scripts; nothing is added then. */
        boolean addDocumentStartJavaScript(WebView webView, String script, Set<String> originRules);
    }

    /** The installed backend; null until one is installed. */
    static volatile Backend backend;

    private WebViewSupport() {}

    /** Makes backend the one the app uses; the last install wins. */
    public static void install(Backend backend) {
        WebViewSupport.backend = backend;
    }
}
