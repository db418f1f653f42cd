/*
 * Robolectric tests for the consent splash flow, mirror selection and the two WebView screens.
 * Each test starts a loopback HttpServer that acts as the JVM's HTTP proxy, so requests to the
 * example mirror hosts never leave the machine. SplashScreen's JavaScript bridge is fetched from
 * its WebView and called directly, and selectedUrl waits until SplashScreen launches MainActivity.
 * The proxy properties and the security manager are JVM-wide, so restoreJvm must reset them after
 * every test.
 */
package com.bribetra.qupu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QupuTest {

    private HttpServer server;

    // The JVM's HTTP proxy points at this loopback server, where only mirror-b answers 200.
    @Before
    public void startMirrors() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Because requests come through the proxy, the Host header names the intended mirror;
            // length -1 sends the headers with no body.
            exchange.sendResponseHeaders(exchange.getRequestHeaders().getFirst("Host").startsWith("mirror-b") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void restoreJvm() {
        server.stop(0);
        // Removes the exit-blocking manager installed by disagreeToastsAndExits, so later tests
        // can run normally.
        System.setSecurityManager(null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static SplashScreen splash() {
        return Robolectric.setupActivity(SplashScreen.class);
    }

    private static WebView web(Activity activity) {
        // The first child of the content frame is the view given to setContentView, here the
        // WebView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static SplashScreen.WebAppInterface bridge(SplashScreen splash) {
        // Returns the object that SplashScreen registered under the JavaScript name android.
        return (SplashScreen.WebAppInterface) shadowOf(web(splash)).getJavascriptInterface("android");
    }

    private static String selectedUrl(SplashScreen splash) throws Exception {
        // Up to 200 rounds: each sleeps 10 ms to let the background probes run, then advances the
        // main looper 100 ms so that posted results are delivered. The loop stops once an activity
        // start is recorded.
        for (int i = 0; i < 200 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(splash.isFinishing());
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("selectedUrl");
    }

    @Test
    public void firstStartShowsConsentPageWithBridge() {
        SplashScreen splash = splash();
        // A first start loads the consent page asset into the layout's WebView.
        assertEquals("file:///android_asset/yszc.html", shadowOf((WebView) splash.findViewById(R.id.qidongweb)).getLastLoadedUrl());
        assertNotNull(bridge(splash));
    }

    @Test
    public void agreeStoresConsentAndFallsBackToFirstMirror() throws Exception {
        // With the server stopped every probe fails, so the first mirror is expected as the
        // fallback.
        server.stop(0);
        SplashScreen splash = splash();
        bridge(splash).onAgree();
        assertTrue(splash.getSharedPreferences("privacy_policy_pref", 0).getBoolean("privacy_policy_agreed", false));
        assertEquals("http://mirror-a.example/", selectedUrl(splash));
    }

    @Test
    public void disagreeToastsAndExits() {
        SplashScreen splash = splash();
        // This manager allows every permission but vetoes System.exit, which turns the exit into a
        // SecurityException the test can catch.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) { }

            @Override
            public void checkExit(int status) { throw new SecurityException(); }
        });
        bridge(splash).onDisagree();
        assertEquals("您必须同意服务协议和隐私政策才能使用本应用", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // Advancing the looper 3.5 seconds runs the pending tasks, including the exit that the
        // manager vetoes.
        assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500)));
    }

    @Test
    public void openWebViewShowsTheLinkedDocument() {
        SplashScreen splash = splash();
        bridge(splash).openWebView("http://mirror-a.example/privacy.html");
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(yszc.class.getName(), intent.getComponent().getClassName());
        yszc page = Robolectric.buildActivity(yszc.class, intent).setup().get();
        assertEquals("http://mirror-a.example/privacy.html", shadowOf(web(page)).getLastLoadedUrl());
    }

    @Test
    public void laterStartShowsSplashPageAndOpensFirstAnsweringMirror() throws Exception {
        // Setting the consent flag in advance skips the consent page; only mirror-b answers 200,
        // so it is the expected pick.
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy_pref", 0)
                .edit().putBoolean("privacy_policy_agreed", true).commit();
        SplashScreen splash = splash();
        assertEquals("http://mirror-b.example/", selectedUrl(splash));
        assertEquals("file:///android_asset/qidong.html", shadowOf(web(splash)).getLastLoadedUrl());
    }

    @Test
    public void mainScreenLoadsSelectedUrlWithFixedTextZoom() {
        Intent intent = new Intent().putExtra("selectedUrl", "http://mirror-b.example/");
        WebView webView = web(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        assertEquals("http://mirror-b.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    // A configuration change after start makes the override show as on a device.
    @Test
    @Config(fontScale = 1.6f)
    public void baseActivitiesKeepFontScaleOne() {
        // The system fontScale stays 1.6 through this change.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(RuntimeEnvironment.getApplication() instanceof QupuApplication);
        // MainActivity's resources report 1 despite the system scale of 1.6.
        assertEquals(1f, Robolectric.setupActivity(MainActivity.class).getResources().getConfiguration().fontScale, 0f);
        // SplashScreen is expected to keep the system scale unchanged.
        assertEquals(1.6f, splash().getResources().getConfiguration().fontScale, 0f);
    }
}
