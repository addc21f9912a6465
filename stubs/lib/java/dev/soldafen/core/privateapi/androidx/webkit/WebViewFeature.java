/*
 * Stand-in for the app's private copy of androidx.webkit's WebViewFeature, which no registry here
 * serves. The framework WebView has no document-start scripts, so every feature is reported
 * unsupported, as the library does for a WebView that lacks it.
 */
package dev.soldafen.core.privateapi.androidx.webkit;

public final class WebViewFeature {
    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
