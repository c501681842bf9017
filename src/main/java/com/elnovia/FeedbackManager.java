/*
 * Fetches the feedback link; the future yields null when the request fails or the answer has no
 * url.
 */
package com.elnovia;

import java.util.concurrent.CompletableFuture;

/**
 * “问题反馈”的地址（GET /api/link/feedback）；null 时 MainApp 使用内置地址。
 */
public class FeedbackManager {

    public CompletableFuture<String> fetchFeedbackUrl() {
        return VendorService.fetchUrl("/api/link/feedback");
    }
}
