/*
 * Asks the vendor service whether an authorisation code is needed, and verifies a code with it. An
 * accepted code sets a per-run flag and is saved in user preferences. checkNeedAuthCode fails its
 * future when no answer comes, while verifyAuthCode turns any failure into false.
 */
package com.elnovia;

import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import com.google.gson.JsonObject;

/**
 * 授权码校验：每次转换、拆分、合并前由 executeWithAuth 调用。
 * <p>
 * 只有服务器接受了授权码，本次运行才算已授权；没有本地密钥、设置或日期能绕过它。
 * 协议见 VendorService：GET /api/auth/check，POST /api/auth/verify。
 */
public class AuthManager {
    private static final String PREF_AUTH_CODE = "authCode";

    /**
     * userNodeForPackage gives the com.elnovia node, which is shared with I18n and LoginManager;
     * their keys differ.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(AuthManager.class);
    /**
     * Only verifyAuthCode sets this, and nothing in this class sets it back to false.
     */
    private volatile boolean locallyAuthorized = false;

    /**
     * 服务器对“是否需要授权码”的答复。
     */
    public static class AuthCheckResult {
        public boolean isNeed;
        public String authUrl;
    }

    private static class VerifyResult {
        boolean valid;
    }

    /**
     * Unlike the other calls, a failure completes exceptionally: executeWithAuth handles that in
     * its exceptionally branch, where local status alone decides.
     */
    public CompletableFuture<AuthCheckResult> checkNeedAuthCode() {
        return VendorService.get("/api/auth/check", null, AuthCheckResult.class).thenApply(result -> {
            if (result == null) {
                // Thrown inside thenApply, so the returned future completes exceptionally with a
                // CompletionException that wraps it.
                throw new IllegalStateException("无法获取授权状态");
            }
            return result;
        });
    }

    /**
     * The server's verdict; false when it refuses or cannot be reached. An accepted code
     * authorises this run and is kept for the dialog's next start.
     */
    public CompletableFuture<Boolean> verifyAuthCode(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        return VendorService.post("/api/auth/verify", body, VerifyResult.class).thenApply(result -> {
            boolean valid = result != null && result.valid;
            if (valid) {
                locallyAuthorized = true;
                // A refused code leaves any code saved earlier in place.
                prefs.put(PREF_AUTH_CODE, code);
            }
            return valid;
        });
    }

    public boolean isLocallyAuthorized() {
        return locallyAuthorized;
    }

    public String getSavedAuthCode() {
        return prefs.get(PREF_AUTH_CODE, "");
    }

    public String getAuthCodeUrl() {
        // Built from baseUrl at each call, so it follows a changed service address.
        return VendorService.baseUrl() + "/auth/code";
    }
}
