/*
 * Probes a URL with one HTTP request on a new background thread and reports through
 * ReachabilityCallback whether it answered with a success or redirect status.
 */
package com.bribetra.qupu;

import java.net.HttpURLConnection;
import java.net.URL;

final class NetworkChecker {

    interface ReachabilityCallback {
        void onResult(boolean isReachable);
    }

    private NetworkChecker() {
    }

    // One request off the main thread; a status of 200 to 399 counts as reachable.
    static void checkUrlReachability(final String url, final ReachabilityCallback callback) {
        new Thread(() -> {
            boolean reachable;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                int status = connection.getResponseCode();
                connection.disconnect();
                reachable = status >= 200 && status < 400;
            } catch (Exception e) {
                reachable = false;
            }
            // The callback runs on the background thread, so callers must post any UI work to the
            // main thread themselves.
            callback.onResult(reachable);
        }).start();
    }
}
