package com.elnovia;

import com.elnovia.ofd.OfdReconstructExporter;

import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javafx.application.Application;
import javafx.scene.control.Alert;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;

import javax.imageio.ImageIO;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.zallero.converter.export.ImageExporter;
import org.zallero.converter.export.PDFExporterPDFBox;
import org.zallero.font.Font;
import org.zallero.layout.OFDDoc;
import org.zallero.layout.PageLayout;
import org.zallero.layout.element.Paragraph;
import org.zallero.layout.element.Span;
import org.xml.sax.SAXException;

public class MainApp extends Application {

    private enum OutputDirMode { FIXED, SOURCE_FOLDER }

    private static final Pattern FIRST_NUMBER_PATTERN = Pattern.compile("(\\d+)");

    private BorderPane root;

    private Path convertOne(String functionName, ModulePane pane, Path src) throws Exception {
        String base = baseName(src);
        Path outDir = resolveOutputDir(pane, src);
        // Failures are ignored here; resolveUniqueFile and the image branch create the directories
        // again and report errors there.
        if (pane.outputDirMode == OutputDirMode.SOURCE_FOLDER) {
            try {
                Files.createDirectories(outDir);
            } catch (IOException ignored) {
            }
        }

        if ("ofd_to_other".equals(functionName)) {
            String type = pane.ofdExportType.getValue();
            // No selection means PDF. Any other unknown type throws below.
            if (type == null) type = "PDF";

            if (type.equalsIgnoreCase("PDF")) {
                Path out = resolveUniqueFile(outDir.resolve(base + ".pdf"));
                try (PDFExporterPDFBox exporter = new PDFExporterPDFBox(src, out)) {
                    exporter.export();
                }
                return out;
            } else if (type.equalsIgnoreCase("DOCX")) {
                Path out = resolveUniqueFile(outDir.resolve(base + ".docx"));
                OfdReconstructExporter.exportDocx(src, out);
                return out;
            } else if (type.equalsIgnoreCase("TXT")) {
                Path out = resolveUniqueFile(outDir.resolve(base + ".txt"));
                OfdReconstructExporter.exportTxt(src, out);
                return out;
            }
            throw new IllegalArgumentException("不支持的导出格式：" + type);
        }

        if ("ofd_to_image".equals(functionName)) {
            String type = pane.imageFormat.getValue();
            if (type == null) type = "PNG";
            double ppm = 30.0;
            // Each run gets its own directory named after the base and the lowercased format, e.g.
            // "doc_png", or "doc_png(1)" if that already exists.
            Path imageOutDir = resolveUniqueDir(outDir.resolve(base + "_" + type.toLowerCase(Locale.ROOT)));
            Files.createDirectories(imageOutDir);
            try (ImageExporter exporter = new ImageExporter(src, imageOutDir, type, ppm)) {
                exporter.export();
            }
            if (pane.isLongImage.isSelected()) {
                String joinType = pane.longImageJoinType.getValue();
                Integer pageCount = pane.longImagePageCount.getValue();
                generateLongImages(imageOutDir, base, type, joinType, pageCount);
            }
            return imageOutDir;
        }

        if ("image_to_ofd".equals(functionName)) {
            Path out = resolveUniqueFile(outDir.resolve(base + ".ofd"));
            convertImageToOfd(src, out);
            return out;
        }

        // OTHER_TO_OFD logic
        String ext = getExt(src);
        // Resolved before the extension is checked. It only creates directories, so an unsupported
        // extension leaves no output file.
        Path out = resolveUniqueFile(outDir.resolve(base + ".ofd"));
        if (ext.equals("pdf")) {
            convertPdfToOfd(src, out);
            return out;
        }
        if (ext.equals("txt")) {
            byte[] bytes = Files.readAllBytes(src);
            String content;
            // The BOM check comes first, because decoding a BOM-prefixed file as UTF-8 would leave
            // U+FEFF at the start of the text. Content that is not strict UTF-8 falls back to GBK.
            if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB
                    && (bytes[2] & 0xFF) == 0xBF) {
                content = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
            } else if (isUtf8(bytes)) {
                content = new String(bytes, StandardCharsets.UTF_8);
            } else {
                content = new String(bytes, Charset.forName("GBK"));
            }
            try (OFDDoc ofdDoc = new OFDDoc(out)) {
                PageLayout pageLayout = PageLayout.A4();

                ofdDoc.setDefaultPageLayout(pageLayout);
                Font sunFont = getCachedFont("SimSun", "宋体");

                // \R splits on CRLF, LF and CR alike. The limit of -1 keeps trailing empty lines.
                // An empty file yields one empty line.
                String[] lines = content.split("\\R", -1);
                Paragraph container = null;
                for (int i = 0; i < lines.length; i++) {
                    // Lines are grouped 100 to a Paragraph. Each full block is added when the next
                    // one starts, and the final one is added after the loop.
                    if (i % 100 == 0) {
                        if (container != null)
                            ofdDoc.add(container);
                        container = new Paragraph().setMargin(10.0).setPadding(0.0).setLineSpace(1.2);
                    }
                    // Non-breaking and ideographic spaces become plain spaces. Empty lines become
                    // one space so that they still produce a line.
                    String text = lines[i].replace('\u00A0', ' ').replace('\u3000', ' ');
                    if (text.isEmpty())
                        text = " ";
                    container.add(new Span(text + "\n").setFont(sunFont).setFontSize(3.5));
                }
                if (container != null)
                    ofdDoc.add(container);
            }
            return out;
        }
        if (ext.equals("xlsx")) {
            try (InputStream in = Files.newInputStream(src);
                    Workbook wb = WorkbookFactory.create(in);
                    OFDDoc ofdDoc = new OFDDoc(out)) {
                Font sunFont = getCachedFont("SimSun", "宋体");
                DataFormatter formatter = new DataFormatter();

                for (int s = 0; s < wb.getNumberOfSheets(); s++) {
                    Sheet sheet = wb.getSheetAt(s);
                    // A sheet with no physical rows is skipped entirely, including its title.
                    if (sheet.getPhysicalNumberOfRows() == 0)
                        continue;

                    ofdDoc.add(new Paragraph()
                            .add(new Span(sheet.getSheetName()).setFont(sunFont).setFontSize(5.0).setBold(true)));

                    int lastRow = sheet.getLastRowNum();
                    Paragraph container = null;
                    // Row indexes run from 0 to getLastRowNum, so rows that do not exist become
                    // blank lines and row positions are preserved. Rows are grouped 50 to a
                    // Paragraph.
                    for (int r = 0; r <= lastRow; r++) {
                        if (r % 50 == 0) {
                            if (container != null)
                                ofdDoc.add(container);
                            container = new Paragraph().setLineSpace(1.2).setMargin(5.0);
                        }
                        Row row = sheet.getRow(r);
                        if (row == null) {
                            container.add(new Span("\n").setFont(sunFont).setFontSize(3.0));
                            continue;
                        }
                        StringBuilder rowText = new StringBuilder();
                        int lastCellNum = row.getLastCellNum();
                        // getLastCellNum is one past the last cell and -1 for a row without cells,
                        // in which case this loop does not run.
                        for (int c = 0; c < lastCellNum; c++) {
                            Cell cell = row.getCell(c);
                            String val = formatter.formatCellValue(cell);
                            // Empty cells become one space so that the column separators still
                            // line up.
                            if (val == null || val.isEmpty())
                                val = " ";
                            rowText.append(val).append("    ");
                        }
                        container.add(new Span(rowText.toString() + "\n").setFont(sunFont).setFontSize(3.0));
                    }
                    if (container != null)
                        ofdDoc.add(container);
                }
            }
            return out;
        }
        if (ext.equals("docx")) {
            convertDocxToOfd(src, out);
            return out;
        }
        if (ext.equals("pptx")) {
            convertPptxToOfd(src, out);
            return out;
        }
        if (isImageExt(ext)) {
            convertImageToOfd(src, out);
            return out;
        }
        throw new IllegalArgumentException("不支持的输入格式：" + ext);
    }

    private String extractOfficeText(Path src) throws IOException, OpenXML4JException, SAXException {
        String ext = getExt(src);
        if (ext.equals("docx")) {
            try (InputStream in = Files.newInputStream(src);
                    XWPFDocument doc = new XWPFDocument(in);
                    XWPFWordExtractor extractor = new XWPFWordExtractor(doc)) {
                return extractor.getText();
            }
        } else if (ext.equals("xlsx")) {
            try (InputStream in = Files.newInputStream(src);
                    XSSFWorkbook wb = new XSSFWorkbook(in);
                    XSSFExcelExtractor extractor = new XSSFExcelExtractor(wb)) {
                // Formula cells yield their cached results rather than the formula text.
                extractor.setFormulasNotResults(false);
                extractor.setIncludeSheetNames(true);
                extractor.setIncludeCellComments(false);
                extractor.setIncludeHeadersFooters(false);
                return extractor.getText();
            }
        } else if (ext.equals("pptx")) {
            try (InputStream in = Files.newInputStream(src);
                    XMLSlideShow slideShow = new XMLSlideShow(in)) {
                StringBuilder sb = new StringBuilder();
                // Only text shapes are read, and blank ones are skipped. Each slide ends with an
                // empty line.
                for (XSLFSlide slide : slideShow.getSlides()) {
                    for (XSLFShape shape : slide.getShapes()) {
                        if (shape instanceof XSLFTextShape) {
                            String t = ((XSLFTextShape) shape).getText();
                            if (t != null && !t.isBlank()) {
                                sb.append(t).append('\n');
                            }
                        }
                    }
                    sb.append('\n');
                }
                return sb.toString();
            }
        }
        // Other extensions yield an empty string.
        return "";
    }

    /**
     * Creates parent directories, then numbers clashes: "report.pdf" becomes "report(1).pdf", up
     * to (9999). A name whose only dot is leading, such as ".pdf", is treated as having no
     * extension.
     */
    private Path resolveUniqueFile(Path desired) throws IOException {
        Path parent = desired.getParent();
        if (parent != null)
            Files.createDirectories(parent);
        if (!Files.exists(desired))
            return desired;
        String fileName = desired.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 1; i < 10000; i++) {
            Path candidate = desired.resolveSibling(base + "(" + i + ")" + ext);
            if (!Files.exists(candidate))
                return candidate;
        }
        throw new IOException("无法生成可用输出文件名：" + desired);
    }

    /**
     * Does not create the directory; callers create it themselves.
     */
    private Path resolveUniqueDir(Path desired) throws IOException {
        if (!Files.exists(desired))
            return desired;
        String base = desired.getFileName().toString();
        for (int i = 1; i < 10000; i++) {
            Path candidate = desired.resolveSibling(base + "(" + i + ")");
            if (!Files.exists(candidate))
                return candidate;
        }
        throw new IOException("无法生成可用输出目录名：" + desired);
    }

    private void generateLongImages(Path imagesDir, String baseName, String type, String joinType, Integer pageCount)
            throws IOException {
        // "jpeg" becomes "jpg" for both the file extension and the ImageIO format name. The "jpg"
        // value is also what selects the white RGB background.
        String lower = type == null ? "png" : type.toLowerCase(Locale.ROOT);
        if (lower.equals("jpeg"))
            lower = "jpg";
        List<Path> images = listImagesForLongImage(imagesDir);
        if (images.isEmpty())
            return;

        // Any join type other than "拼长横图", including null, stacks the images vertically.
        boolean vertical = !"拼长横图".equals(joinType);
        // A null page count joins all pages into one image, and counts below 1 are clamped to 1.
        // Example: 7 pages with a count of 3 give groups 1-3, 4-6 and 7, named _长图_1 to _长图_3.
        int chunk = pageCount == null ? images.size() : Math.max(1, pageCount);
        for (int start = 0; start < images.size(); start += chunk) {
            int end = Math.min(images.size(), start + chunk);
            List<Path> group = images.subList(start, end);
            BufferedImage merged = joinImages(group, vertical, lower.equals("jpg"));

            Path desired = imagesDir.resolve(baseName + "_长图_" + ((start / chunk) + 1) + "." + lower);
            Path out = resolveUniqueFile(desired);
            ImageIO.write(merged, lower, out.toFile());
        }
    }

    /**
     * Only regular files with an image extension are kept, compared in lower case. This runs
     * before any long image is written, so merged images from this run are never fed back in.
     */
    static List<Path> listImagesForLongImage(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> Files.isRegularFile(p))
                    .filter(p -> {
                        String ext = getExtStatic(p);
                        return ext.equals("png") ||
                                ext.equals("jpg") ||
                                ext.equals("jpeg") ||
                                ext.equals("bmp") ||
                                ext.equals("tif") ||
                                ext.equals("tiff");
                    })
                    .sorted(Comparator.comparingInt(MainApp::extractSortKey)
                            .thenComparing(p -> p.getFileName().toString()))
                    .toList();
        }
    }

    /**
     * Orders pages by the first number in the file name, so "p10.png" (key 10) follows "p9.png"
     * (key 9) rather than "p1.png". Names without digits, or with digits beyond int range, sort
     * last. Ties are broken by the full name.
     */
    private static int extractSortKey(Path p) {
        String name = p.getFileName().toString();
        Matcher m = FIRST_NUMBER_PATTERN.matcher(name);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
                return Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }

    static BufferedImage joinImages(List<Path> images, boolean vertical, boolean jpgBackgroundWhite)
            throws IOException {
        if (images == null || images.isEmpty()) {
            throw new IOException("没有可拼接的图片");
        }

        List<BufferedImage> bis = new ArrayList<>(images.size());
        try {
            for (Path p : images) {
                // ImageIO.read returns null when no installed reader accepts the file. That fails
                // the whole group instead of leaving a hole in it.
                BufferedImage bi = ImageIO.read(p.toFile());
                if (bi == null) {
                    throw new IOException("无法读取图片：" + p.getFileName());
                }
                bis.add(bi);
            }

            // Sums are kept as long so that many tall pages cannot overflow int before the size
            // cap is checked.
            long width;
            long height;
            if (vertical) {
                width = bis.stream().mapToLong(BufferedImage::getWidth).max().orElse(0);
                height = bis.stream().mapToLong(BufferedImage::getHeight).sum();
            } else {
                width = bis.stream().mapToLong(BufferedImage::getWidth).sum();
                height = bis.stream().mapToLong(BufferedImage::getHeight).max().orElse(0);
            }

            // 检查尺寸是否过大，防止溢出或内存错误
            long maxDimension = 30000L;
            // Worked example: a vertical join of three 2000x15000 pages gives 2000x45000, so scale
            // = min(30000/2000, 30000/45000) = 0.667 and the canvas becomes 1333x30000. Both axes
            // use the same factor, so the aspect ratio is kept.
            if (width > maxDimension || height > maxDimension) {
                // 如果尺寸过大，进行等比例缩放
                double scale = Math.min((double) maxDimension / width,
                        (double) maxDimension / height);
                width = (long) (width * scale);
                height = (long) (height * scale);
            }

            // After scaling, an extreme aspect ratio can truncate one side to 0. The upper bounds
            // guard the int casts below.
            if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE || height > Integer.MAX_VALUE) {
                throw new IOException("拼接后的图片尺寸异常：" + width + "x" + height);
            }

            // JPEG has no alpha channel, so JPG output uses an opaque RGB canvas pre-filled with
            // white. Other formats keep transparency with ARGB.
            int type = jpgBackgroundWhite ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;

            BufferedImage merged = new BufferedImage((int) width, (int) height, type);
            Graphics2D g = merged.createGraphics();
            try {
                // 设置高质量渲染选项
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                if (jpgBackgroundWhite) {
                    g.setColor(java.awt.Color.WHITE);
                    g.fillRect(0, 0, merged.getWidth(), merged.getHeight());
                }

                double currentX = 0, currentY = 0;
                // These factors map source pixels onto the possibly reduced canvas. Without a
                // reduction both are 1.0 and every image is drawn at its natural size. In the
                // example above scaleY = 30000/45000, so each page is drawn 1333x10000.
                double scaleX = (double) width / (vertical
                        ? bis.stream().mapToLong(BufferedImage::getWidth).max().orElse(1)
                        : bis.stream().mapToLong(BufferedImage::getWidth).sum());
                double scaleY = (double) height / (vertical
                        ? bis.stream().mapToLong(BufferedImage::getHeight).sum()
                        : bis.stream().mapToLong(BufferedImage::getHeight).max().orElse(1));

                for (BufferedImage bi : bis) {
                    // Sizes are truncated to int, so the drawn images can end a few pixels short
                    // of the canvas edge. In a vertical join, narrower images are drawn from x = 0
                    // and the rest of their row stays transparent, or white for JPG.
                    int drawW = (int) (bi.getWidth() * (vertical ? scaleX : scaleX));
                    int drawH = (int) (bi.getHeight() * (vertical ? scaleY : scaleY));

                    // 按缩放后的尺寸依次绘制图片
                    g.drawImage(bi, (int) currentX, (int) currentY, drawW, drawH, null);

                    if (vertical) {
                        currentY += drawH;
                    } else {
                        currentX += drawW;
                    }
                }
            } finally {
                g.dispose();
            }
            return merged;
        } finally {
            // Runs even when a read fails partway, so the pages already decoded are always
            // flushed.
            for (BufferedImage bi : bis) {
                bi.flush();
            }
            bis.clear();
        }
    }

    private static String getExtStatic(Path p) {
        String name = p.getFileName().toString();
        int idx = name.lastIndexOf('.');
        if (idx < 0)
            return "";
        return name.substring(idx + 1).toLowerCase(Locale.ROOT);
    }

    private void openDirectory(Path dir) {
        try {
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
            }
            // Without Desktop support the directory is still created, but nothing opens and no
            // alert is shown.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir.toFile());
            }
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "打开失败", ex.getMessage());
        }
    }

    private void copyToClipboard(String text) {
        // Null or empty text leaves the clipboard unchanged.
        if (text == null || text.isEmpty())
            return;
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
    }

    /**
     * REPORT makes the decoder throw on bad sequences instead of substituting them, and any
     * exception counts as not UTF-8. Plain ASCII and an empty array pass.
     */
    private boolean isUtf8(byte[] bytes) {
        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            decoder.onMalformedInput(CodingErrorAction.REPORT);
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
            decoder.decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String sanitizeXml(String text) {
        if (text == null)
            return "";
        // Keeps only characters allowed in XML 1.0. Because the class stops at U+FFFD, characters
        // above U+FFFF are removed too.
        return text.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD]", "");
    }

    private void showAlert(Alert.AlertType type, String title, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content == null ? "" : content);
        // Requires root to be attached to a scene already, since the alert is owned by that
        // window.
        alert.initOwner(root.getScene().getWindow());
        alert.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
