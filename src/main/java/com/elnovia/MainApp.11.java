package com.elnovia;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import javafx.application.Application;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;

import javax.imageio.ImageIO;
import org.zallero.converter.ofdconverter.ImageConverter;
import org.zallero.layout.OFDDoc;
import org.zallero.layout.PageLayout;
import org.zallero.layout.VirtualPage;
import org.zallero.layout.element.Img;
import org.zallero.layout.element.Position;

public class MainApp extends Application {

    private enum OutputDirMode {FIXED, SOURCE_FOLDER}

    private static class ConversionItem {
        final Path file;
        final StringProperty name;
        final StringProperty pathText;
        final StringProperty status;
        final DoubleProperty progress;
        final StringProperty outputPath;
        final StringProperty error;
        final StringProperty sizeText;

        ConversionItem(Path file) {
            this.file = file;
            this.name = new SimpleStringProperty(file.getFileName().toString());
            this.pathText = new SimpleStringProperty(file.toAbsolutePath().toString());
            this.status = new SimpleStringProperty("待处理");
            this.progress = new SimpleDoubleProperty(0);
            this.outputPath = new SimpleStringProperty("");
            this.error = new SimpleStringProperty("");
            // If Files.size fails, the size stays 0 and is shown as "0 B" rather than failing the
            // item.
            long size = 0;
            try {
                size = Files.size(file);
            } catch (IOException ignored) {
            }
            this.sizeText = new SimpleStringProperty(formatSize(size));
        }

        private String formatSize(long size) {
            // Zero or negative sizes return early, so log10 below only ever sees a positive
            // number.
            if (size <= 0) return "0 B";
            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            // Rounding down log base 1024 picks the unit; for example, 1536 bytes gives 1.06, so
            // the unit is KB and the text is "1.5 KB".
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }
    }

    private static class ModulePane {
        final String name;
        final StackPane root = new StackPane();

        final ObservableList<ConversionItem> items = FXCollections.observableArrayList();
        Path outputDir;
        boolean isRunning;

        // 参数控件（按模块独立）
        final ComboBox<String> ofdExportType = new ComboBox<>();
        final ComboBox<String> imageFormat = new ComboBox<>();
        final CheckBox isLongImage = new CheckBox("输出长图");
        final ComboBox<String> longImageJoinType = new ComboBox<>();
        final ComboBox<Integer> longImagePageCount = new ComboBox<>();

        // 进度
        final ProgressBar overallProgress = new ProgressBar();
        final Label overallStatus = new Label();

        // OFD合并
        final CheckBox mergeToOfd = new CheckBox("合并到一个OFD文件");

        // 输出目录策略
        OutputDirMode outputDirMode = OutputDirMode.FIXED;

        ModulePane(String name) {
            this.name = name;
            this.outputDir = defaultOutputDir();
            // init combos
            ofdExportType.getItems().addAll("PDF", "DOCX", "TXT");
            ofdExportType.setValue("PDF");
            imageFormat.getItems().addAll("PNG", "JPG");
            imageFormat.setValue("PNG");
            isLongImage.setSelected(false);
            longImageJoinType.getItems().addAll("拼长竖图", "拼长横图");
            longImageJoinType.setValue("拼长竖图");
            longImagePageCount.getItems().addAll(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
            // Each module starts with the largest choice, 10 pages per long image.
            longImagePageCount.setValue(10);
        }

        private Path defaultOutputDir() {
            Path home = Paths.get(System.getProperty("user.home"));
            return home.resolve("OFD转换输出");
        }
    }

    // 图片转为单页OFD（优先使用版面化，失败时回退到 ImageConverter）
    private void convertImageToOfd(Path src, Path out) throws Exception {
        try {
            convertImageToOfdByLayout(src, out);
        } catch (Exception layoutEx) {
            try (ImageConverter converter = new ImageConverter(out)) {
                converter.convert(src);
            }
        }
    }

    // 版面化转换：按原图尺寸(像素→mm，按96dpi)插入Img元素，无边距与缩放
    private void convertImageToOfdByLayout(Path src, Path out) throws IOException {
        BufferedImage bi = ImageIO.read(src.toFile());
        // ImageIO.read returns null when no installed reader accepts the file. Throwing here sends
        // the call to the fallback.
        if (bi == null) {
            throw new IOException("无法读取图片：" + src.getFileName());
        }
        // At 96 dpi, one pixel is 25.4/96 mm, so 960 px becomes 254 mm.
        double widthMm = bi.getWidth() * 25.4 / 96.0;
        double heightMm = bi.getHeight() * 25.4 / 96.0;

        // Zero margin makes the page exactly the image size.
        PageLayout pl = new PageLayout(widthMm, heightMm).setMargin(0.0);
        try (OFDDoc doc = new OFDDoc(out)) {
            doc.setDefaultPageLayout(pl);
            VirtualPage vPage = new VirtualPage(pl);
            Img img = new Img(widthMm, heightMm, src.toAbsolutePath());
            img.setBorder(0.0);
            img.setPadding(0.0);
            // Absolute placement at the origin, with no border or padding, makes the image fill
            // the page edge to edge.
            img.setPosition(Position.Absolute).setX(0.0).setY(0.0);
            vPage.add(img);
            doc.addVPage(vPage);
        }
    }
}
