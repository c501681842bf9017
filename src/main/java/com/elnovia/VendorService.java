/*
 * Sends every vendor request through one shared HttpClient. baseUrl is recomputed for each call,
 * get and post both go through send, and Gson parses each answer into the caller's class. No
 * failure escapes: send always returns a future that yields null instead, so callers need no
 * exception handling unless they throw on null themselves.
 */
package com.elnovia;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 厂商 Web 服务的公共请求（授权、登录、广告、链接、更新各管理器共用）。
 * <p>
 * 服务地址优先级：环境变量 VENDOR_SERVICE_URL，其次 JVM 系统属性 vendor.service.url，最后默认
 * https://www.softvendor.example。每次请求都重新读取，stubs/VendorServer.java 即按此协议应答。
 * <p>
 * 协议（HTTP，应答均为 JSON 对象，非 200 视为失败）：
 * <ul>
 *   <li>GET  /api/auth/check → {"isNeed": true/false, "authUrl": "获取授权码的页面"}</li>
 *   <li>POST /api/auth/verify，请求体 {"code": "..."} → {"valid": true/false}</li>
 *   <li>GET  /api/login/url → {"url": "网页登录地址"}；浏览器打开 url?nonce=...</li>
 *   <li>GET  /api/login/poll?nonce=... → {"token": null}，登录完成后 {"token": "..."}</li>
 *   <li>GET  /api/user/info，请求头 Authorization: Bearer 令牌 → {"nickname": "...", "avatar": "头像图片地址"}；无效令牌 401</li>
 *   <li>GET  /api/ad?position=adv_position_04 → {"advUrl": "图片地址", "targetUrl": "点击打开的页面"}；无广告 404</li>
 *   <li>GET  /api/link/custom、/api/link/feedback → {"url": "..."}</li>
 *   <li>GET  /api/update/latest → {"version": "1.1.0", "downloadUrl": "下载页面"}</li>
 * </ul>
 * 请求失败（连不上、超时、非 200、JSON 无法解析）时结果为 null，不向界面抛出异常。
 */
final class VendorService {
    static final String DEFAULT_BASE_URL = "https://www.softvendor.example";

    private static final Gson GSON = new Gson();
    /**
     * The limit for a whole request, on top of the connect limit below.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * Connects within five seconds and follows redirects, except from https to http, as
     * Redirect.NORMAL specifies.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private VendorService() {
    }

    /**
     * Trailing slashes are dropped, so "http://127.0.0.1:8765/" and "http://127.0.0.1:8765" name
     * the same service.
     */
    static String baseUrl() {
        // firstNonBlank never returns null here because the default is never blank, and the value
        // it picks is trimmed.
        String url = firstNonBlank(System.getenv("VENDOR_SERVICE_URL"), System.getProperty("vendor.service.url"), DEFAULT_BASE_URL);
        return url.replaceAll("/+$", "");
    }

    static String encode(String value) {
        // Form encoding turns a space into +, and null is sent as an empty value.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * GET path (with its query); a non-null token goes in the Authorization header.
     */
    static <T> CompletableFuture<T> get(String path, String token, Class<T> type) {
        return send(path, token, null, type);
    }

    static <T> CompletableFuture<T> post(String path, JsonObject body, Class<T> type) {
        return send(path, null, body, type);
    }

    /**
     * The address in {"url": ...}; null when the server gives none.
     */
    static CompletableFuture<String> fetchUrl(String path) {
        // A failed request and an answer without url both give null.
        return get(path, null, Link.class).thenApply(link -> link == null ? null : link.url);
    }

    private static <T> CompletableFuture<T> send(String path, String token, JsonObject body, Class<T> type) {
        try {
            // path is appended to the base address as given, so it must start with a slash.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path)).timeout(TIMEOUT);
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            // A body switches the request to POST; without one, the builder's default GET is used.
            if (body != null) {
                request.header("Content-Type", "application/json; charset=utf-8")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
            }
            // Any status other than 200 gives null without parsing. A literal null body also
            // parses to null. A malformed body makes thenApply throw, and exceptionally turns that
            // into null, just like a timeout or a refused connection.
            return CLIENT.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .thenApply(response -> response.statusCode() == 200 ? GSON.fromJson(response.body(), type) : null)
                    .exceptionally(e -> null);
        } catch (Exception e) {
            // A malformed base address fails here, before any request is sent.
            return CompletableFuture.completedFuture(null);
        }
    }

    private static String firstNonBlank(String... candidates) {
        for (String c : candidates) {
            // Returns the first usable candidate, trimmed, and returns null only when every
            // candidate is null or blank.
            if (c != null && !c.isBlank()) return c.trim();
        }
        return null;
    }

    private static final class Link {
        String url;
    }
}
