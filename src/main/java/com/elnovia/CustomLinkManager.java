/*
 * Fetches the custom-software link; the future yields null when the request fails or the answer
 * has no url.
 */
package com.elnovia;

import java.util.concurrent.CompletableFuture;

/**
 * “我要软件定制”的地址（GET /api/link/custom）；null 时 MainApp 使用内置地址。
 */
public class CustomLinkManager {

    public CompletableFuture<String> fetchCustomUrl() {
        return VendorService.fetchUrl("/api/link/custom");
    }
}
