/*
 * Sets a WebView's text zoom to 100 percent; a null view is skipped.
 */
package com.bribetra.qupu;

import android.webkit.WebView;

final class WebViewFontUtil {

    private WebViewFontUtil() {
    }

    static void applyFixedFont(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.getSettings().setTextZoom(100);
    }
}
