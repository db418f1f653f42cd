/*
 * Entry screen that reads the address from the launching intent's selectedUrl extra and shows it
 * through showPage, which yszc also reuses for its own url extra.
 */
package com.bribetra.qupu;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(this, getIntent().getStringExtra("selectedUrl"));
    }

    // Shows the url in a full-screen WebView; links stay inside it.
    static void showPage(Activity activity, String url) {
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The main-screen test expects a text zoom of 100 once this call has run.
        WebViewFontUtil.applyFixedFont(webView);
        webView.loadUrl(url);
    }
}
