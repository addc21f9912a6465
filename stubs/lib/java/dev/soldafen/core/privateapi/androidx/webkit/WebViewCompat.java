/*
 * Stand-in for the app's private copy of androidx.webkit's WebViewCompat, which no registry here
 * serves. The framework WebView has no document-start scripts, so the call throws
 * UnsupportedOperationException, as the library does when the feature is unsupported.
 */
package dev.soldafen.core.privateapi.androidx.webkit;

import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {}

    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> originRules) {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }
}
