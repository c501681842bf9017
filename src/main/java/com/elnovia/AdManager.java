/*
 * Fetches the ad for a position through VendorService, reduced to null whenever there is nothing
 * to show.
 */
package com.elnovia;

import java.util.concurrent.CompletableFuture;

/**
 * 侧边栏广告位的广告数据（GET /api/ad?position=...，协议见 VendorService）。
 */
public class AdManager {

    public static class AdInfo {
        /** 广告图片地址 */
        public String advUrl;
        /** 点击后打开的页面 */
        public String targetUrl;
    }

    /**
     * Null when the position has no ad, or the server gives one without an image.
     */
    public CompletableFuture<AdInfo> fetchAd(String position) {
        // A 404 or a failed request already arrives as null, and an ad with a blank image is
        // turned into null too.
        return VendorService.get("/api/ad?position=" + VendorService.encode(position), null, AdInfo.class)
                .thenApply(ad -> ad == null || ad.advUrl == null || ad.advUrl.isBlank() ? null : ad);
    }
}
