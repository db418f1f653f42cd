/*
 * Gates entry to the app on a privacy-consent flag kept in SharedPreferences, then forwards the
 * first reachable of three candidate URLs to MainActivity. If consent is stored, it probes the
 * URLs in order through NetworkChecker, shows a local asset page and starts MainActivity three
 * seconds after a URL is chosen. Otherwise it loads a local policy page whose script calls
 * WebAppInterface: agreeing stores the flag and runs the same probe-and-forward path, while
 * refusing exits. urlyc is written by the probe callback and read later by the delayed launch.
 */
package com.bribetra.qupu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

public class SplashScreen extends AppCompatActivity {

    private static final String PRIVACY_PREF_NAME = "privacy_policy_pref";
    private static final String KEY_PRIVACY_POLICY_AGREED = "privacy_policy_agreed";

    private WebView webView;
    /**
     * Set inside the probe callback before the delayed Runnable is posted, so the Intent extra
     * always sees the chosen URL.
     */
    private String urlyc;

    // 候选网址，按顺序检查可用性
    private String url1 = "http://mirror-a.example/";
    private String url2 = "http://mirror-b.example/";
    private String url3 = "http://mirror-c.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // 检查是否已经同意隐私政策
        SharedPreferences preferences = getSharedPreferences(PRIVACY_PREF_NAME, MODE_PRIVATE);
        boolean agreed = preferences.getBoolean(KEY_PRIVACY_POLICY_AGREED, false);

        if (agreed) {
            // 如果已同意，直接检查和加载URL并跳转到MainActivity
            checkAndLoadUrl(url1, url2, url3, new UrlCheckCallback() {
                @Override
                public void onUrlChecked(String workingUrl) {
                    urlyc = workingUrl;

                    // 显示启动页WebView
                    webView = findViewById(R.id.qidongweb);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new WebViewClient());
                    webView.loadUrl("file:///android_asset/qidong.html");

                    // 延迟三秒跳转到MainActivity
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                            intent.putExtra("selectedUrl", urlyc);
                            startActivity(intent);
                            finish();
                        }
                    }, 3000); // 3000毫秒后跳转
                }
            });
        } else {
            // 如果未同意，加载隐私政策页面
            webView = findViewById(R.id.qidongweb);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            // Page script must use this name, for example android.onAgree().
            webView.addJavascriptInterface(new WebAppInterface(), "android");
            webView.loadUrl("file:///android_asset/yszc.html");
        }
    }

    private void checkAndLoadUrl(String url1, String url2, String url3, final UrlCheckCallback callback) {
        // List order fixes the probe order: url1 first, url3 last.
        List<String> urls = Arrays.asList(url1, url2, url3);
        checkUrlRecursively(urls, 0, callback);
    }

    private void checkUrlRecursively(final List<String> urls, final int index, final UrlCheckCallback callback) {
        // Fallback case: if all three fail, indices 0, 1 and 2 are tried, index 3 lands here, and
        // url1 is used anyway, so the callback always fires exactly once.
        if (index >= urls.size()) {
            callback.onUrlChecked(urls.get(0)); // 所有 URL 都不可用，加载第一个 URL
            return;
        }

        final String url = urls.get(index);
        // Each reachability result is moved to the UI thread before branching, so both the next
        // probe and the final callback start from the main thread.
        NetworkChecker.checkUrlReachability(url, isReachable -> runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isReachable) {
                    callback.onUrlChecked(url);
                } else {
                    // Only an unreachable URL advances the index; the first reachable one ends the
                    // chain without checking the rest.
                    checkUrlRecursively(urls, index + 1, callback);
                }
            }
        }));
    }

    private interface UrlCheckCallback {
        void onUrlChecked(String workingUrl);
    }

    public class WebAppInterface {
        /**
         * Calls arrive on a WebView binder thread rather than the UI thread, which is safe here
         * because checkUrlRecursively hops back through runOnUiThread before the callback creates
         * its Handler.
         */
        @JavascriptInterface
        public void onAgree() {
            // 记录用户同意隐私政策状态
            SharedPreferences preferences = getSharedPreferences(PRIVACY_PREF_NAME, MODE_PRIVATE);
            // apply persists the flag asynchronously, so the next launch takes the agreed branch
            // in onCreate.
            preferences.edit().putBoolean(KEY_PRIVACY_POLICY_AGREED, true).apply();

            // 检查可用URL后跳转
            checkAndLoadUrl(url1, url2, url3, new UrlCheckCallback() {
                @Override
                public void onUrlChecked(String workingUrl) {
                    urlyc = workingUrl;

                    // 延迟三秒跳转到MainActivity
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                            intent.putExtra("selectedUrl", urlyc);
                            startActivity(intent);
                            finish();
                        }
                    }, 3000); // 3000毫秒后跳转
                }
            });
        }

        @JavascriptInterface
        public void onDisagree() {
            // 用户不同意隐私政策，退出应用
            Toast.makeText(SplashScreen.this, "您必须同意服务协议和隐私政策才能使用本应用", Toast.LENGTH_LONG).show();
            finish();
            // finish alone would leave the process alive; the delay lets the long Toast finish
            // before System.exit ends it.
            new Handler().postDelayed(() -> System.exit(0), 3500); // 提示显示完再退出
        }

        // 打开新页面查看指定网址
        @JavascriptInterface
        public void openWebView(String url) {
            // The splash is not finished here, so returning from the yszc screen comes back to the
            // policy page.
            Intent intent = new Intent(SplashScreen.this, yszc.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }
}
