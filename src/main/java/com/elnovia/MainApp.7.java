package com.elnovia;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import org.zallero.converter.ofdconverter.PDFConverter;
import org.zallero.layout.OFDDoc;
import org.zallero.layout.PageLayout;
import org.zallero.layout.VirtualPage;
import org.zallero.layout.element.Img;
import org.zallero.layout.element.Position;

public class MainApp extends Application {

    private BorderPane root;


    /**
     * Pool size is half the processors, kept between 2 and 4: 16 cores gives 8, capped to 4; 2
     * cores gives 1, raised to 2.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(
            Math.min(4, Math.max(2, Runtime.getRuntime().availableProcessors() / 2)),
            r -> {
                Thread t = new Thread(r, "converter-worker");
                // Daemon threads let the JVM exit while conversions are still queued or running.
                t.setDaemon(true);
                return t;
            }
    );

    private enum OutputDirMode {
        FIXED,
        SOURCE_FOLDER
    }

    private VBox createDropZone(String functionName) {
        VBox dropZone = new VBox(20);
        dropZone.setAlignment(Pos.CENTER);
        dropZone.getStyleClass().add("drop-zone");
        dropZone.setMinWidth(0);
        dropZone.setPrefHeight(400);
        dropZone.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        SVGPath uploadIcon = new SVGPath();
        uploadIcon.setContent("M 12 18 V 4 M 7 9 L 12 4 L 17 9 M 5 18 H 19");
        uploadIcon.setFill(javafx.scene.paint.Color.TRANSPARENT);
        uploadIcon.setStroke(javafx.scene.paint.Color.web("#2b7cd3"));
        uploadIcon.setStrokeWidth(1.8);
        uploadIcon.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
        uploadIcon.setStrokeLineJoin(javafx.scene.shape.StrokeLineJoin.ROUND);
        uploadIcon.setScaleX(5.0);
        uploadIcon.setScaleY(5.0);

        Label dropText = new Label("点击或拖拽文件到此处开始转换");
        dropText.setFont(javafx.scene.text.Font.font("System", FontWeight.BOLD, 20));
        dropText.setTextFill(javafx.scene.paint.Color.web("#333333"));
        VBox.setMargin(dropText, new Insets(40, 0, 0, 0));

        String formatInfo = "";
        // The display name is mapped to a function id. An unmatched id leaves the format hint
        // empty.
        switch (toFunctionId(functionName)) {
            case "ofd_to_other": formatInfo = "支持 OFD 格式批量转 PDF、Word、TXT"; break;
            case "other_to_ofd": formatInfo = "支持 PDF、Word、Excel、PPT、TXT、图片批量转 OFD"; break;
            case "ofd_to_image": formatInfo = "支持 OFD 批量转 PNG、JPG"; break;
            case "image_to_ofd": formatInfo = "支持 PNG、JPG、BMP、TIFF 批量转 OFD"; break;
        }
        Label formatLabel = new Label(formatInfo);
        formatLabel.setFont(javafx.scene.text.Font.font("System", 14));
        formatLabel.setTextFill(javafx.scene.paint.Color.web("#666666"));
        formatLabel.setStyle("-fx-background-color: #f1f5f9; -fx-padding: 8 20; -fx-background-radius: 20;");

        dropZone.getChildren().addAll(uploadIcon, dropText, formatLabel);
        return dropZone;
    }

    private void installDragAndDrop(Node node, String functionName, ModulePane pane) {
        node.setOnDragOver(e -> {
            Dragboard db = e.getDragboard();
            // Only drags that carry files are accepted, and only as a copy.
            if (db.hasFiles()) e.acceptTransferModes(TransferMode.COPY);
            e.consume();
        });
        node.setOnDragDropped(e -> {
            Dragboard db = e.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                addFiles(functionName, pane, db.getFiles());
                success = true;
            }
            // A drop without files is reported as not completed.
            e.setDropCompleted(success);
            e.consume();
        });
    }

    private void chooseFiles(String functionName, ModulePane pane) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(I18n.t("dialog.select_files", "选择文件"));
        applyExtensionFilters(chooser, functionName);
        List<File> selected = chooser.showOpenMultipleDialog(root.getScene().getWindow());
        if (selected == null || selected.isEmpty()) return;
        addFiles(functionName, pane, selected);
    }

    private void chooseFolder(String functionName, ModulePane pane) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(I18n.t("dialog.select_folder", "选择文件夹"));
        File folder = chooser.showDialog(root.getScene().getWindow());
        if (folder == null) return;
        List<File> files = new ArrayList<>();
        try {
            // The walk recurses into subfolders and keeps only regular files. A read error shows
            // an alert and adds nothing.
            Files.walk(folder.toPath())
                    .filter(Files::isRegularFile)
                    .forEach(p -> files.add(p.toFile()));
        } catch (IOException ex) {
            showAlert(Alert.AlertType.ERROR, "读取失败", ex.getMessage());
            return;
        }
        addFiles(functionName, pane, files);
    }

    /**
     * These filters list the same extensions that isSupported accepts; the two must be kept in
     * step.
     */
    private void applyExtensionFilters(FileChooser chooser, String functionName) {
        if ("ofd_to_other".equals(functionName) || "ofd_to_image".equals(functionName)) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("OFD 文件 (*.ofd)", "*.ofd"));
        } else if ("image_to_ofd".equals(functionName)) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("图片文件 (*.png, *.jpg, *.jpeg, *.bmp, *.tif, *.tiff)", "*.png", "*.jpg", "*.jpeg", "*.bmp", "*.tif", "*.tiff"));
        } else {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("支持文件 (*.pdf, *.docx, *.xlsx, *.pptx, *.txt, 图片)", "*.pdf", "*.docx", "*.xlsx", "*.pptx", "*.txt", "*.png", "*.jpg", "*.jpeg", "*.bmp", "*.tif", "*.tiff"));
        }
    }

    private void addFiles(String function, ModulePane pane, List<File> files) {
        Set<String> seen = new HashSet<>();
        // Files are deduplicated by absolute, normalized path, both against the items already in
        // the pane and within this batch.
        for (ConversionItem it : pane.items) seen.add(it.file.toAbsolutePath().normalize().toString());
        List<Path> expanded = new ArrayList<>();
        for (File f : files) {
            if (f == null) continue;
            Path p = f.toPath();
            if (Files.isDirectory(p)) {
                try {
                    Files.walk(p)
                            .filter(Files::isRegularFile)
                            .forEach(expanded::add);
                } catch (IOException ignored) {
                    // Ignore subfolder iteration errors
                }
            } else {
                expanded.add(p);
            }
        }
        int added = 0;
        int ignored = 0;
        for (Path p : expanded) {
            String abs = p.toAbsolutePath().normalize().toString();
            // Duplicates are neither added nor counted as ignored, so a batch of only duplicates
            // triggers the "no files added" alert.
            if (seen.contains(abs)) continue;
            
            if (!isSupported(function, p)) { ignored++; continue; }
            
            ConversionItem item = new ConversionItem(p);
            pane.items.add(item);
            seen.add(abs);
            added++;
        }
        if (ignored > 0) {
            showAlert(Alert.AlertType.INFORMATION, "已忽略部分文件", "不支持的文件数量：" + ignored);
        }
        // This alert covers an empty selection and a selection made up entirely of duplicates.
        if (added == 0 && ignored == 0) {
            showAlert(Alert.AlertType.INFORMATION, "未添加文件", "未选择任何可用文件。");
        }
    }

    /**
     * Any function id other than the three named ones is treated as other_to_ofd.
     */
    private boolean isSupported(String function, Path p) {
        String ext = getExt(p);
        if ("ofd_to_other".equals(function) || "ofd_to_image".equals(function)) {
            return ext.equals("ofd");
        } else if ("image_to_ofd".equals(function)) {
            return isImageExt(ext);
        } else {
            // other_to_ofd
            return ext.equals("pdf") || ext.equals("txt") || ext.equals("docx") || ext.equals("xlsx") || ext.equals("pptx") || isImageExt(ext);
        }
    }

    private boolean isImageExt(String ext) {
        return ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("bmp") || ext.equals("tif") || ext.equals("tiff");
    }

    /**
     * Takes the text after the last dot, lowercased with Locale.ROOT. "scan.TIFF" gives "tiff" and
     * "a.b.pdf" gives "pdf"; a name with no dot gives "", which no function accepts.
     */
    private String getExt(Path p) {
        String name = p.getFileName().toString();
        int idx = name.lastIndexOf('.');
        if (idx < 0) return "";
        return name.substring(idx + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Only the last extension is removed: "report.v2.pdf" gives "report.v2", and a name with no
     * dot is returned unchanged.
     */
    private String baseName(Path p) {
        String name = p.getFileName().toString();
        int idx = name.lastIndexOf('.');
        if (idx < 0) return name;
        return name.substring(0, idx);
    }

    private void convertItem(String functionId, ModulePane pane, ConversionItem item) {
        // Items already marked as in progress are not submitted again.
        if (item.status.get().equals("转换中")) return;

        executeWithAuth(() -> executor.submit(() -> {
            // Item properties are bound to the UI, so every update is posted to the FX thread
            // rather than made from the worker.
            Platform.runLater(() -> {
                item.status.set("转换中");
                // In JavaFX, -1 shows an indeterminate progress bar.
                item.progress.set(-1.0);
                item.error.set("");
            });
            try {
                Path output = convertOne(functionId, pane, item.file);
                Platform.runLater(() -> {
                    item.status.set("已完成");
                    item.progress.set(1.0);
                    item.outputPath.set(output == null ? "" : output.toString());
                    item.pathText.set(item.file.toAbsolutePath().toString());
                    item.error.set("");
                    // When convertOne returns null there is no output path, so the folder from
                    // resolveOpenDir is opened.
                    showSuccessDialog(output != null ? output.getParent() : resolveOpenDir(pane));
                });
                
                // Force GC for heavy conversions
                if (functionId.contains("Word") || functionId.contains("PPT") || functionId.contains("Excel")) {
                    System.gc();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Throwable rootCause = ex;
                // Follow the cause chain to the deepest exception; the self-cause check stops the
                // loop on a cause that points to itself.
                while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
                    rootCause = rootCause.getCause();
                }
                String msg = rootCause.getMessage() == null ? rootCause.getClass().getSimpleName() : rootCause.getMessage();
                
                // Friendly error message for common OFD issues
                if (msg.contains("Character reference") || msg.contains("invalid XML")) {
                    msg = "OFD文档内部XML损坏或包含非法字符: " + msg;
                }
                
                String finalMsg = msg;
                Platform.runLater(() -> {
                    item.status.set("失败");
                    item.progress.set(0);
                    item.outputPath.set("");
                    item.error.set(finalMsg);
                });
            }
        }));
    }

    private void startConversion(String functionId, ModulePane pane) {
        // isRunning is set only inside the callback passed to executeWithAuth. It is cleared on
        // the FX thread once the batch or merge ends.
        if (pane.isRunning) return;
        if (pane.items.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "提示", "请先添加文件。");
            return;
        }
        // Only FIXED mode needs the output directory created up front; a failure here stops the
        // batch before any work starts.
        if (pane.outputDirMode == OutputDirMode.FIXED) {
            try {
                Files.createDirectories(pane.outputDir);
            } catch (IOException ex) {
                showAlert(Alert.AlertType.ERROR, "输出目录不可用", ex.getMessage());
                return;
            }
        }

        executeWithAuth(() -> {
            pane.isRunning = true;
            pane.overallProgress.setProgress(-1.0);
            pane.overallStatus.setText("转换中...");

            executor.submit(() -> {
                // Merging applies only to image_to_ofd with the checkbox ticked; all items then go
                // into one OFD instead of one file each.
                boolean merge = pane.mergeToOfd.isSelected() && "image_to_ofd".equals(functionId);

                if (merge) {
                    Platform.runLater(() -> {
                        pane.overallStatus.setText("正在合并转换中...");
                        for (ConversionItem item : pane.items) {
                            item.status.set("转换中");
                        }
                    });
                    try {
                        Path output = mergeToOfd(pane);
                        Platform.runLater(() -> {
                            for (ConversionItem item : pane.items) {
                                item.status.set("已完成");
                                item.progress.set(1.0);
                                item.outputPath.set(output.toString());
                                item.error.set("");
                            }
                            pane.overallProgress.setProgress(1.0);
                            pane.overallStatus.setText("已完成");
                            pane.isRunning = false;
                            // If the output has no parent, pane.outputDir is opened instead.
                            showSuccessDialog(output.getParent() == null ? pane.outputDir : output.getParent());
                        });
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        Throwable rootCause = ex;
                        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
                            rootCause = rootCause.getCause();
                        }
                        String finalMsg = rootCause.getMessage() == null ? rootCause.getClass().getSimpleName() : rootCause.getMessage();
                        Platform.runLater(() -> {
                            for (ConversionItem item : pane.items) {
                                item.status.set("失败");
                                item.error.set(finalMsg);
                            }
                            pane.overallProgress.setProgress(0);
                            pane.overallStatus.setText("合并失败: " + finalMsg);
                            pane.isRunning = false;
                        });
                    }
                    return;
                }

                // total is read once, and overall progress is reported as finished / total.
                int total = pane.items.size();
                AtomicInteger ok = new AtomicInteger(0);
                AtomicInteger fail = new AtomicInteger(0);
                AtomicInteger finished = new AtomicInteger(0);

                List<CompletableFuture<Void>> futures = new ArrayList<>();

                for (ConversionItem item : pane.items) {
                    CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                        Platform.runLater(() -> {
                            item.status.set("转换中");
                            item.progress.set(-1.0);
                        });
                        try {
                            Path output = convertOne(functionId, pane, item.file);
                            ok.incrementAndGet();
                            Platform.runLater(() -> {
                                item.status.set("已完成");
                                item.progress.set(1.0);
                                item.outputPath.set(output == null ? "" : output.toString());
                                item.pathText.set(item.file.toAbsolutePath().toString());
                                item.error.set("");
                            });
                        } catch (Throwable ex) {
                            fail.incrementAndGet();
                            ex.printStackTrace();
                            Throwable rootCause = ex;
                            while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
                                rootCause = rootCause.getCause();
                            }
                            String msg = rootCause.getMessage() == null ? rootCause.getClass().getSimpleName() : rootCause.getMessage();
                            
                            if (msg.contains("Character reference") || msg.contains("invalid XML")) {
                                msg = "OFD文档内部XML损坏或包含非法字符: " + msg;
                            }
                            String finalMsg = msg;
                            Platform.runLater(() -> {
                                item.status.set("失败");
                                item.progress.set(0);
                                item.outputPath.set("");
                                item.error.set(finalMsg);
                            });
                        } finally {
                            // The counter runs in finally, so failures advance progress too. Each
                            // callback shows the count it captured: with 4 items, the third to
                            // finish shows 0.75 and "(3/4)".
                            int currentFinished = finished.incrementAndGet();
                            Platform.runLater(() -> {
                                pane.overallProgress.setProgress((double) currentFinished / total);
                                pane.overallStatus.setText("转换中... (" + currentFinished + "/" + total + ")");
                            });
                        }
                    }, executor);
                    futures.add(future);
                }

                // allOf completes only after every item has either succeeded or failed. thenRun
                // may run on a worker thread, so the final UI update is posted to the FX thread.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
                    int finalOk = ok.get();
                    int finalFail = fail.get();
                    Platform.runLater(() -> {
                        pane.isRunning = false;
                        pane.overallProgress.setProgress(1.0);
                        // The success dialog appears only when nothing failed; otherwise an alert
                        // shows the counts.
                        if (finalFail == 0) {
                            pane.overallStatus.setText("已完成");
                            showSuccessDialog(resolveOpenDir(pane));
                        } else {
                            pane.overallStatus.setText("完成：成功 " + finalOk + "，失败 " + finalFail);
                            showAlert(Alert.AlertType.INFORMATION, "转换完成", "成功：" + finalOk + "\n失败：" + finalFail + "\n输出目录：" + pane.outputDir);
                        }
                    });
                });
            });
        });
    }

    private Path mergeToOfd(ModulePane pane) throws Exception {
        Path out = resolveUniqueFile(pane.outputDir.resolve("合并文档.ofd"));
        // The document is closed by try-with-resources before its path is returned.
        try (OFDDoc ofdDoc = new OFDDoc(out)) {
            for (ConversionItem item : pane.items) {
                Path src = item.file;
                String ext = getExt(src);
                // One non-image item aborts the whole merge, and no file path is returned.
                if (!isImageExt(ext)) {
                    throw new IllegalArgumentException("合并仅支持图片转OFD");
                }

                if (isImageExt(ext)) {
                    BufferedImage bi = ImageIO.read(src.toFile());
                    // ImageIO returns null for files it cannot decode; these are skipped with no
                    // page and no error.
                    if (bi != null) {
                        // Pixels become millimetres at 96 DPI, so the page matches the image size:
                        // 960 px gives 960 × 25.4 / 96 = 254 mm.
                        double widthMm = bi.getWidth() * 25.4 / 96.0;
                        double heightMm = bi.getHeight() * 25.4 / 96.0;
                        
                        PageLayout pageLayout = new PageLayout(widthMm, heightMm).setMargin(0.0);
                        VirtualPage vPage = new VirtualPage(pageLayout);
                        Img img = new Img(widthMm, heightMm, src.toAbsolutePath());
                        img.setPosition(Position.Absolute).setX(0.0).setY(0.0);
                        vPage.add(img);
                        ofdDoc.addVPage(vPage);
                    }
                }
            }
        }
        return out;
    }

    private void convertPdfToOfd(Path src, Path out) throws Exception {
        // If PDFConverter throws, it has already been closed when the catch runs, and the fallback
        // writes to the same output path.
        try (PDFConverter converter = new PDFConverter(out)) {
            converter.convert(src);
        } catch (Exception e) {
            System.err.println("PDF 直接转换失败，切换到图像渲染模式: " + e.getMessage());
            convertPdfToOfdByRendering(src, out);
        }
    }

}
