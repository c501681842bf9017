/*
 * Fetches the latest version from the vendor service, compares it with CURRENT_VERSION and shows
 * the matching dialog on the JavaFX thread. A newer version offers a download page that opens in
 * the browser. An automatic check stays silent unless something newer is found.
 */
package com.elnovia;

import java.awt.Desktop;
import java.net.URI;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * 检查更新：向服务器查询最新版本（GET /api/update/latest），与本程序版本比较。
 * 启动时静默检查，只在有新版本时提示；手动检查时“已是最新”和“无法连接”也会提示。
 */
public final class UpdateManager {
    /** 与首页显示的“版本: v1.0.0”一致 */
    static final String CURRENT_VERSION = "1.0.0";

    private UpdateManager() {
    }

    private static class LatestVersion {
        String version;
        String downloadUrl;
    }

    /**
     * Completes once the answer's dialog, if any, has been posted to the FX thread.
     */
    public static CompletableFuture<Void> checkUpdate(boolean manual) {
        // Dialogs must be created on the JavaFX application thread, so the whole answer is handled
        // inside runLater.
        return VendorService.get("/api/update/latest", null, LatestVersion.class).thenAccept(latest -> Platform.runLater(() -> {
            // A failed request and an answer without a version are both reported as no connection,
            // and only on a manual check.
            if (latest == null || latest.version == null || latest.version.isBlank()) {
                if (manual) {
                    showAlert(Alert.AlertType.WARNING, "无法连接更新服务器，请检查网络连接后重试。");
                }
            } else if (compareVersions(latest.version, CURRENT_VERSION) > 0) {
                // Only a strictly newer version triggers the offer; an older version from the
                // server counts as up to date.
                showNewVersion(latest);
            } else if (manual) {
                showAlert(Alert.AlertType.INFORMATION, "当前已是最新版本（v" + CURRENT_VERSION + "）。");
            }
        }));
    }

    private static void showNewVersion(LatestVersion latest) {
        ButtonType download = new ButtonType("前往下载", ButtonBar.ButtonData.OK_DONE);
        ButtonType later = new ButtonType("稍后再说", ButtonBar.ButtonData.CANCEL_CLOSE);
        // A leading v is stripped, so an answer of v1.1.0 is not shown as vv1.1.0.
        Alert alert = new Alert(Alert.AlertType.INFORMATION,
                "发现新版本 v" + latest.version.replaceFirst("^[vV]", "") + "（当前版本 v" + CURRENT_VERSION + "），是否前往下载？",
                download, later);
        alert.setTitle("检查更新");
        alert.setHeaderText(null);
        // Reacts when the dialog closes. Only the download button opens the page, and nothing
        // happens when there is no downloadUrl.
        alert.setOnHidden(e -> {
            if (alert.getResult() == download && latest.downloadUrl != null) {
                // Off the FX thread: on Linux, Desktop.browse from it can freeze the window.
                CompletableFuture.runAsync(() -> {
                    try {
                        Desktop.getDesktop().browse(new URI(latest.downloadUrl));
                    } catch (Exception ex) {
                        // Browser failures are only printed.
                        ex.printStackTrace();
                    }
                });
            }
        });
        // show is used instead of showAndWait, so the runLater task returns at once.
        alert.show();
    }

    private static void showAlert(Alert.AlertType type, String content) {
        Alert alert = new Alert(type, content);
        alert.setTitle("检查更新");
        alert.setHeaderText(null);
        alert.show();
    }

    /**
     * Compares dotted versions part by part, a leading "v" ignored: "1.10.0" is newer than
     * "1.9", and "v1.0" equals "1.0.0". A part that is not a number counts as 0.
     */
    private static int compareVersions(String a, String b) {
        // A part with a suffix counts as 0: 1.0.0-beta splits into 1, 0 and 0-beta, so it compares
        // equal to 1.0.0.
        String[] pa = a.trim().replaceFirst("^[vV]", "").split("\\.");
        String[] pb = b.trim().replaceFirst("^[vV]", "").split("\\.");
        // Parts missing from the shorter version count as 0 through versionPart.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Integer.compare(versionPart(pa, i), versionPart(pb, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
