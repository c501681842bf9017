package com.elnovia;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import org.zallero.reader.OFDReader;
import org.zallero.tool.merge.OFDMerger;

public class MainApp extends Application {

    private BorderPane root;
    private VBox homeView;
    private HBox functionalView;
    private HBox backButton;

    private final Map<String, ModulePane> modulePanes = new HashMap<>();

    private String currentFunctionName = null;

    private CustomLinkManager customLinkManager = new CustomLinkManager();
    private FeedbackManager feedbackManager = new FeedbackManager();

    /**
     * Pool size is half the cores, clamped to 2..4, so 2 cores gives 2, 8 cores gives 4 and 32
     * cores still gives 4. Daemon threads do not keep the JVM alive after the window closes.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(
            Math.min(4, Math.max(2, Runtime.getRuntime().availableProcessors() / 2)),
            r -> {
                Thread t = new Thread(r, "converter-worker");
                t.setDaemon(true);
                return t;
            }
    );

    private enum OutputDirMode {
        FIXED,
        SOURCE_FOLDER
    }

    /**
     * Tries the .ico first and falls back to the .png. Returns null when neither loads.
     */
    private Image loadWindowIcon() {
        Image ico = loadWindowIconFromResource("elnovia_logo.ico");
        if (ico != null) {
            return ico;
        }
        return loadWindowIconFromResource("elnovia_logo.png");
    }

    private Image loadWindowIconFromResource(String resourceName) {
        try (InputStream in = getClass().getResourceAsStream(resourceName)) {
            if (in == null) {
                return null;
            }
            Image img = new Image(in);
            // A stream that opens but holds no decodable image is treated as missing.
            if (img.isError()) {
                return null;
            }
            return img;
        } catch (IOException e) {
            return null;
        }
    }

    private void splitOfd(ModulePane pane, TableView<ConversionItem> table) {
        if (pane.isRunning) {
            return;
        }
        // The selection list is copied because the worker thread iterates it later, away from the
        // FX thread. An empty selection means every item in the pane.
        List<ConversionItem> targets = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (targets.isEmpty()) {
            targets.addAll(pane.items);
        }
        if (targets.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "提示", "请先添加文件。");
            return;
        }

        executeWithAuth(() -> {
            pane.isRunning = true;
            pane.overallProgress.setProgress(-1);
            pane.overallStatus.setText("正在拆分...");

            executor.submit(() -> {
                int ok = 0;
                int fail = 0;
                // A failing file is counted and marked, and the loop moves on, so one bad file
                // never stops the rest.
                for (ConversionItem item : targets) {
                    try {
                        Platform.runLater(() -> {
                            item.status.set("拆分中");
                            item.progress.set(-1);
                        });

                        Path src = item.file;
                        String ext = getExt(src);
                        if (!ext.equals("ofd")) {
                            throw new IllegalArgumentException("仅支持 OFD 文件拆分");
                        }

                        Path outDir = resolveOutputDir(pane, src);
                        if (pane.outputDirMode == OutputDirMode.SOURCE_FOLDER) {
                            try {
                                // A failure here is ignored, but creating splitOutDir below then
                                // throws and the item is marked failed.
                                Files.createDirectories(outDir);
                            } catch (IOException ignored) {
                            }
                        }
                        String baseName = baseName(src);

                        Path splitOutDir = resolveUniqueFile(outDir.resolve(baseName + "_拆分"));
                        Files.createDirectories(splitOutDir);

                        // One output file per page
                        try (OFDReader reader = new OFDReader(src)) {
                            int pages = reader.getNumberOfPages();
                            // Page numbers are 1-based and inclusive. Each pass writes one page,
                            // so a 3-page file gives base_1.ofd, base_2.ofd and base_3.ofd.
                            for (int i = 1; i <= pages; i++) {
                                Path pageOut = splitOutDir.resolve(baseName + "_" + i + ".ofd");
                                try (OFDMerger merger = new OFDMerger(pageOut)) {
                                    merger.add(src, i, i);
                                }
                            }
                        }

                        ok++;
                        Platform.runLater(() -> {
                            item.status.set("已完成");
                            item.progress.set(1);
                        });
                    } catch (Exception e) {
                        fail++;
                        e.printStackTrace();
                        // The message is read here so the FX-thread lambda only captures a plain
                        // string.
                        String msg = e.getMessage();
                        Platform.runLater(() -> {
                            item.status.set("失败");
                            item.error.set(msg);
                        });
                    }
                }

                // Copies are needed because the counters change inside the loop and cannot be
                // captured by the lambda.
                int finalOk = ok;
                int finalFail = fail;
                Platform.runLater(() -> {
                    // The running flag is cleared on the FX thread only after the last item is
                    // done, which keeps a second split from starting before then.
                    pane.isRunning = false;
                    pane.overallProgress.setProgress(1);
                    pane.overallStatus.setText("拆分完成：成功 " + finalOk + "，失败 " + finalFail);

                    // The success dialog opens only when no file failed. Any failure shows the
                    // counts instead.
                    if (finalFail == 0) {
                        showSuccessDialog(resolveOpenDir(pane));
                    } else {
                        showAlert(Alert.AlertType.INFORMATION, "拆分完成", "成功：" + finalOk + "\n失败：" + finalFail);
                    }
                });
            });
        });
    }

    private void mergeOfd(ModulePane pane, TableView<ConversionItem> table) {
        if (pane.isRunning) {
            return;
        }
        List<ConversionItem> targets = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (targets.isEmpty()) {
            targets.addAll(pane.items);
        }
        // A merge needs two inputs. With no selection this counts all items in the pane.
        if (targets.size() < 2) {
            showAlert(Alert.AlertType.INFORMATION, "提示", "请至少选择两个 OFD 文件进行合并。");
            return;
        }

        executeWithAuth(() -> {
            pane.isRunning = true;
            pane.overallProgress.setProgress(-1);
            pane.overallStatus.setText("正在合并...");

            executor.submit(() -> {
                try {
                    Platform.runLater(() -> {
                        for (ConversionItem item : targets) {
                            item.status.set("合并中");
                            item.progress.set(-1);
                        }
                    });

                    // The output folder follows the first target, whether it came from the
                    // selection or the full list.
                    Path firstFile = targets.get(0).file;
                    Path outDir = resolveOutputDir(pane, firstFile);
                    if (pane.outputDirMode == OutputDirMode.SOURCE_FOLDER) {
                        Files.createDirectories(outDir);
                    }
                    baseName(firstFile);
                    Path outPath = resolveUniqueFile(outDir.resolve("合并文档.ofd"));

                    try (OFDMerger merger = new OFDMerger(outPath)) {
                        // Documents are added in target order, which sets their order in the
                        // output. A non-OFD file throws partway through, and the merger is still
                        // closed by try-with-resources.
                        for (ConversionItem item : targets) {
                            String ext = getExt(item.file);
                            if (!ext.equals("ofd")) {
                                throw new IllegalArgumentException("仅支持 OFD 文件合并: " + item.file.getFileName());
                            }
                            merger.add(item.file);
                        }
                    }

                    Platform.runLater(() -> {
                        for (ConversionItem item : targets) {
                            item.status.set("已合并");
                            item.progress.set(1);
                        }
                        pane.isRunning = false;
                        pane.overallProgress.setProgress(1);
                        pane.overallStatus.setText("合并完成");
                        showSuccessDialog(outDir);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    // The whole merge is one job, so every target is marked failed with the same
                    // message.
                    Platform.runLater(() -> {
                        for (ConversionItem item : targets) {
                            item.status.set("失败");
                            item.error.set(msg);
                        }
                        pane.isRunning = false;
                        pane.overallStatus.setText("合并失败");
                        showAlert(Alert.AlertType.ERROR, "合并失败", msg);
                    });
                }
            });
        });
    }

    /**
     * Always an information alert. It blocks until closed, so it must run on the FX thread.
     */
    private void showAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    @Override
    public void stop() {
        // Interrupts any split or merge still running so shutdown does not wait on them.
        executor.shutdownNow();
    }

    private VBox createHomeView() {
        GridPane grid = new GridPane();
        grid.setHgap(30);
        grid.setVgap(30);
        grid.setPadding(new Insets(40));
        grid.setAlignment(Pos.CENTER);

        // Grid positions are (column, row), which places the four cards in a 2x2 layout.
        grid.add(createCard(
                I18n.t("home.card.ofd_to_other.title", "OFD转其他"),
                I18n.t("home.card.ofd_to_other.desc", "支持OFD格式转PDF、Word、Txt格式"),
                "PPT", "DOC", "PDF"
        ), 0, 0);
        grid.add(createCard(
                I18n.t("home.card.other_to_ofd.title", "其他转OFD"),
                I18n.t("home.card.other_to_ofd.desc", "支持PDF、Word、Excel、PPT、TXT格式转OFD格式"),
                "OFD"
        ), 1, 0);
        grid.add(createCard(
                I18n.t("home.card.ofd_to_image.title", "OFD转图片"),
                I18n.t("home.card.ofd_to_image.desc", "支持OFD转PNG、JPG格式"),
                "IMG"
        ), 0, 1);
        grid.add(createCard(
                I18n.t("home.card.image_to_ofd.title", "图片转OFD"),
                I18n.t("home.card.image_to_ofd.desc", "支持PNG、JPG、BMP、TIFF格式转OFD格式"),
                "OFD"
        ), 1, 1);

        StackPane centerArea = new StackPane(grid);
        centerArea.setAlignment(Pos.CENTER);

        HBox bottomBar = new HBox(12);
        bottomBar.setAlignment(Pos.CENTER_LEFT);
        bottomBar.setPadding(new Insets(0, 40, 20, 40));

        HBox leftBox = new HBox(12);
        leftBox.setAlignment(Pos.CENTER_LEFT);
        leftBox.getChildren().addAll(
                createCustomServiceLink()
        );

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox rightBox = new HBox(8);
        rightBox.setAlignment(Pos.CENTER_RIGHT);

        Label versionLabel = new Label("版本: v1.0.0");
        versionLabel.getStyleClass().add("version-label");

        HBox updateBtn = new HBox(4);
        updateBtn.getStyleClass().add("custom-link-item");
        updateBtn.setAlignment(Pos.CENTER_LEFT);
        updateBtn.setCursor(Cursor.HAND);

        SVGPath updateIcon = new SVGPath();
        updateIcon.setContent("M12 4V1L8 5l4 4V6c3.31 0 6 2.69 6 6 0 1.01-.25 1.97-.7 2.8l1.46 1.46C19.54 15.03 20 13.57 20 12c0-4.42-3.58-8-8-8zm0 14c-3.31 0-6-2.69-6-6 0-1.01.25-1.97.7-2.8L5.24 7.74C4.46 8.97 4 10.43 4 12c0 4.42 3.58 8 8 8v3l4-4-4-4v3z");
        updateIcon.setScaleX(0.7);
        updateIcon.setScaleY(0.7);
        updateIcon.setStyle("-fx-fill: #999999;");

        Label updateLabel = new Label("检查更新");
        updateLabel.getStyleClass().add("custom-link-text");

        updateBtn.getChildren().addAll(updateIcon, updateLabel);
        updateBtn.setOnMouseClicked(e -> UpdateManager.checkUpdate(true));
        updateBtn.setOnMouseEntered(e -> updateIcon.setStyle("-fx-fill: #4086ff;"));
        updateBtn.setOnMouseExited(e -> updateIcon.setStyle("-fx-fill: #999999;"));

        rightBox.getChildren().addAll(
                versionLabel
        );

        bottomBar.getChildren().addAll(leftBox, spacer, rightBox);

        VBox container = new VBox(centerArea, bottomBar);
        container.setAlignment(Pos.TOP_LEFT);
        container.setFillWidth(true);

        // The card area takes all spare height, which keeps the bottom bar pinned to the bottom.
        VBox.setVgrow(centerArea, Priority.ALWAYS);

        return container;
    }

    private void showHomeView() {
        // Opacity is set back to 1 before the view is shown again, so a lowered value does not
        // carry over.
        homeView.setOpacity(1);
        root.setCenter(homeView);
        backButton.setVisible(false);
    }

    private HBox createCustomServiceLink() {
        HBox customLinkBox = new HBox(6);
        customLinkBox.getStyleClass().add("custom-link-item");
        customLinkBox.setAlignment(Pos.CENTER_LEFT);
        customLinkBox.setCursor(Cursor.HAND);

        SVGPath customIcon = new SVGPath();
        customIcon.setContent("M20 18c1.1 0 1.99-.9 1.99-2L22 6c0-1.1-.9-2-2-2H4c-1.1 0-2 .9-2 2v10c0 1.1.9 2 2 2H0v2h24v-2h-4zM4 6h16v10H4v-10z");
        customIcon.getStyleClass().add("custom-link-icon");

        Label customLinkLabel = new Label(I18n.t("custom.service", "我要软件定制"));
        customLinkLabel.getStyleClass().add("custom-link-text");

        customLinkBox.getChildren().addAll(customIcon, customLinkLabel);

        // The built-in target is set first, so the link works before the remote lookup finishes or
        // if it fails.
        customLinkBox.setOnMouseClicked(e -> {
            try {
                Desktop.getDesktop().browse(new URI("https://www.softvendor.example/soft_desktop/custom_service"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // Replace the default target once the remote URL is known
        customLinkManager.fetchCustomUrl().thenAccept(url -> {
            if (url != null && !url.isEmpty()) {
                Platform.runLater(() -> {
                    customLinkBox.setOnMouseClicked(e -> {
                        try {
                            Desktop.getDesktop().browse(new URI(url));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                });
            }
        });

        return customLinkBox;
    }

    private HBox createFeedbackLink() {
        HBox feedbackLinkBox = new HBox(6);
        feedbackLinkBox.getStyleClass().add("custom-link-item");
        feedbackLinkBox.setAlignment(Pos.CENTER_LEFT);
        feedbackLinkBox.setCursor(Cursor.HAND);

        SVGPath feedbackIcon = new SVGPath();
        feedbackIcon.setContent("M20 2H4c-1.1 0-1.99.9-1.99 2L2 22l4-4h14c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zm-7 12h-2v-2h2v2zm0-4h-2V6h2v4z");
        feedbackIcon.getStyleClass().add("custom-link-icon");

        Label feedbackLinkLabel = new Label(I18n.t("feedback.title", "问题反馈"));
        feedbackLinkLabel.getStyleClass().add("custom-link-text");

        feedbackLinkBox.getChildren().addAll(feedbackIcon, feedbackLinkLabel);

        // The built-in target is set first, so the link works before the remote lookup finishes or
        // if it fails.
        feedbackLinkBox.setOnMouseClicked(e -> {
            try {
                Desktop.getDesktop().browse(new URI("https://www.softvendor.example/feedback?soft_number=10022"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // Replace the default target once the remote URL is known
        feedbackManager.fetchFeedbackUrl().thenAccept(url -> {
            if (url != null && !url.isEmpty()) {
                Platform.runLater(() -> {
                    feedbackLinkBox.setOnMouseClicked(e -> {
                        try {
                            Desktop.getDesktop().browse(new URI(url));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                });
            }
        });

        return feedbackLinkBox;
    }

    private void requestSwitchFunction(String functionName) {
        if (functionName == null) {
            return;
        }
        String id = toFunctionId(functionName);
        // currentFunctionName holds the converted id, so both sides here are ids. Leaving a
        // function whose list still has files asks for confirmation first. Reopening the same
        // function or leaving an empty one switches directly.
        if (currentFunctionName != null && !currentFunctionName.equals(id)) {
            ModulePane currentPane = modulePanes.get(currentFunctionName);
            if (currentPane != null && !currentPane.items.isEmpty()) {
                showSwitchConfirmDialog(() -> {
                    // The old list is cleared only after the user confirms. Cancelling leaves both
                    // the files and the current view as they are.
                    currentPane.items.clear();
                    showFunctionalView(id);
                });
                return;
            }
        }
        showFunctionalView(id);
    }

    private void showFunctionalView(String functionName) {
        String id = toFunctionId(functionName);

        functionalView.setOpacity(1);
        root.setCenter(functionalView);
        backButton.setVisible(true);

        updateSidebarSelection(id);
        updateContentArea(id);

        // Recorded last, after the sidebar and content area have been updated for the new id.
        currentFunctionName = id;
    }
}
