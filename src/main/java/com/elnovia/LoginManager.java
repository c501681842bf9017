/*
 * Runs a browser login: a random nonce is appended to the login page address, and then one daemon
 * thread polls the service with that nonce. Polling ends when a token arrives, when the deadline
 * passes or when it is stopped. The token is kept in a volatile field and in preferences, and
 * fetchUserInfo sends it as a bearer token. pollTask and pollCallback are guarded by this object's
 * lock.
 */
package com.elnovia;

import java.awt.Desktop;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

/**
 * 网页登录：在浏览器中打开登录页（带随机 nonce），再轮询服务器，直到该 nonce 登录成功拿到令牌。
 * <p>
 * 协议见 VendorService：GET /api/login/url，GET /api/login/poll?nonce=...，GET /api/user/info。
 * 令牌保存在用户偏好中，下次启动沿用。
 */
public class LoginManager {
    private static final String PREF_TOKEN = "token";
    private static final long POLL_INTERVAL_SECONDS = 2;
    private static final long POLL_TIMEOUT_SECONDS = 300;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Preferences prefs = Preferences.userNodeForPackage(LoginManager.class);
    /**
     * A daemon thread, so an unfinished poll never keeps the JVM from exiting.
     */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "login-poller");
        t.setDaemon(true);
        return t;
    });

    /**
     * Starts with the token saved by an earlier run, or with null.
     */
    private volatile String currentToken = prefs.get(PREF_TOKEN, null);
    private volatile UserInfo currentUserInfo;
    private ScheduledFuture<?> pollTask;
    private PollingCallback pollCallback;

    public static class UserInfo {
        public String nickname;
        /** 头像图片地址 */
        public String avatar;
    }

    public interface PollingCallback {
        void onSuccess(String token);

        void onTimeout();

        void onCancel();
    }

    private static class PollResult {
        String token;
    }

    /**
     * 16 random bytes in URL-safe Base64, so the nonce goes into a query string unchanged.
     */
    public String generateEncodedNonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // Sixteen bytes encode to 22 characters once the padding is dropped.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public CompletableFuture<String> fetchWebLoginUrl() {
        return VendorService.fetchUrl("/api/login/url");
    }

    public void openLoginBrowser(String url, String nonce) throws Exception {
        // An address that already has a query, such as one ending in ?from=app, gets &nonce=
        // instead of ?nonce=.
        String separator = url.contains("?") ? "&" : "?";
        Desktop.getDesktop().browse(new URI(url + separator + "nonce=" + VendorService.encode(nonce)));
    }

    /**
     * Polls every two seconds. A token ends the polling with onSuccess, 300 seconds without one
     * with onTimeout; a new call replaces the polling that runs.
     */
    public synchronized void startPolling(String nonce, PollingCallback callback) {
        if (pollTask != null) {
            // The replaced callback gets none of onSuccess, onTimeout or onCancel, because
            // pollCallback no longer matches it.
            pollTask.cancel(false);
        }
        // The deadline is compared by subtraction below, which stays correct even if nanoTime
        // wraps.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(POLL_TIMEOUT_SECONDS);
        pollCallback = callback;
        // The delay is fixed: each poll starts two seconds after the previous one has finished,
        // including its blocking join. The first poll runs at once, so 300 seconds allow about 150
        // polls at most, and fewer when requests are slow.
        pollTask = poller.scheduleWithFixedDelay(() -> {
            if (System.nanoTime() - deadline > 0) {
                if (finishPolling(callback)) callback.onTimeout();
                return;
            }
            // join does not throw here, because VendorService turns every error into null; it
            // blocks this thread until the request answers or fails.
            PollResult result = VendorService.get("/api/login/poll?nonce=" + VendorService.encode(nonce), null, PollResult.class).join();
            // finishPolling is checked last, so a token that arrives after stopPolling or after a
            // newer startPolling is dropped and not stored.
            if (result != null && result.token != null && !result.token.isEmpty() && finishPolling(callback)) {
                currentToken = result.token;
                prefs.put(PREF_TOKEN, result.token);
                // This runs on the login-poller thread, as does onTimeout; onCancel runs on the
                // thread that calls stopPolling.
                callback.onSuccess(result.token);
            }
        }, 0, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public void stopPolling() {
        PollingCallback callback;
        synchronized (this) {
            // The callback is read under the lock but called outside it, so onCancel runs without
            // this object's lock held.
            callback = pollCallback;
        }
        if (callback != null && finishPolling(callback)) {
            callback.onCancel();
        }
    }

    /**
     * True only for the caller that ends the polling of this callback, so exactly one of
     * onSuccess, onTimeout and onCancel runs.
     */
    private synchronized boolean finishPolling(PollingCallback callback) {
        if (pollCallback != callback) {
            return false;
        }
        // Cancelled without interrupting, since the caller may be the poll task itself.
        pollTask.cancel(false);
        pollTask = null;
        pollCallback = null;
        return true;
    }

    public String getCurrentToken() {
        return currentToken;
    }

    /**
     * Null when there is no token, the server refuses it, or it cannot be reached.
     */
    public CompletableFuture<UserInfo> fetchUserInfo() {
        String token = currentToken;
        if (token == null) {
            return CompletableFuture.completedFuture(null);
        }
        return VendorService.get("/api/user/info", token, UserInfo.class).thenApply(info -> {
            // A refused or failed request stores null, which clears any earlier user info.
            currentUserInfo = info;
            return info;
        });
    }

    public UserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public void logout() {
        currentToken = null;
        currentUserInfo = null;
        prefs.remove(PREF_TOKEN);
    }
}
