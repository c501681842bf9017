package com.elnovia;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javafx.application.Application;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFBackground;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.zallero.font.FontName;
import org.zallero.layout.OFDDoc;
import org.zallero.layout.PageLayout;
import org.zallero.layout.VirtualPage;
import org.zallero.layout.element.AFloat;
import org.zallero.layout.element.Clear;
import org.zallero.layout.element.Div;
import org.zallero.layout.element.Img;
import org.zallero.layout.element.Paragraph;
import org.zallero.layout.element.Span;
import org.zallero.layout.element.TextAlign;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;

public class MainApp extends Application {

    private void convertPdfToOfdByRendering(Path src, Path out) throws Exception {
        // PDFBox buffers the document in temporary files instead of the heap, which keeps memory
        // bounded for large PDFs.
        MemoryUsageSetting memSetting = MemoryUsageSetting.setupTempFileOnly();
        try (PDDocument doc = PDDocument.load(src.toFile(), memSetting);
             OFDDoc ofdDoc = new OFDDoc(out)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            int pageCount = doc.getNumberOfPages();

            for (int i = 0; i < pageCount; i++) {
                BufferedImage bi = renderer.renderImageWithDPI(i, 120);
                Path tempImg = Files.createTempFile("pdf-page-", ".png");
                try {
                    ImageIO.write(bi, "png", tempImg.toFile());
                    // Pixels are converted back to millimetres at the same 120 DPI used for
                    // rendering, so 992 px gives about 210 mm.
                    double widthMm = (bi.getWidth() * 25.4) / 120.0;
                    double heightMm = (bi.getHeight() * 25.4) / 120.0;
                    PageLayout pageLayout = new PageLayout(widthMm, heightMm).setMargin(0d);
                    VirtualPage vPage = new VirtualPage(pageLayout);
                    Img img = new Img(widthMm, heightMm, tempImg.toAbsolutePath());
                    vPage.add(img);
                    ofdDoc.addVPage(vPage);
                } finally {
                    // Image memory is released on every page instead of being held across the
                    // whole document.
                    bi.flush();
                    Files.deleteIfExists(tempImg);
                }
            }
        }
    }

    private void convertDocxToOfd(Path src, Path out) throws Exception {
        List<Path> tempFiles = new ArrayList<>();
        try (InputStream in = Files.newInputStream(src);
             XWPFDocument doc = new XWPFDocument(in);
             OFDDoc ofdDoc = new OFDDoc(out)) {

            PageLayout pageLayout = PageLayout.A4();
            ofdDoc.setDefaultPageLayout(pageLayout);
            boolean hasContent = false;

            for (IBodyElement element : doc.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    XWPFParagraph para = (XWPFParagraph) element;
                    processDocxParagraph(para, ofdDoc, pageLayout, tempFiles);
                    hasContent = true;
                } else if (element instanceof XWPFTable) {
                    processDocxTable((XWPFTable) element, ofdDoc, pageLayout);
                    hasContent = true;
                }
            }
            // An empty body still gets one paragraph, so at least one element is written.
            if (!hasContent) {
                ofdDoc.add(new Paragraph(" "));
            }
        } finally {
            // This runs after try-with-resources has closed ofdDoc, so image files referenced by
            // Img elements still exist while the document is written.
            for (Path tempFile : tempFiles) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException ignored) {}
            }
        }
    }

    private void processDocxParagraph(XWPFParagraph para, OFDDoc ofdDoc, PageLayout pageLayout, List<Path> tempFiles) throws Exception {
        Paragraph ofdPara = new Paragraph().setMargin(10d).setLineSpace(1.2d);

        ParagraphAlignment align = para.getAlignment();
        if (align == ParagraphAlignment.CENTER) {
            ofdPara.setTextAlign(TextAlign.center);
        } else if (align == ParagraphAlignment.RIGHT) {
            ofdPara.setTextAlign(TextAlign.right);
        } else if (align == ParagraphAlignment.DISTRIBUTE || align == ParagraphAlignment.BOTH) {
            try {
                // valueOf throws if TextAlign has no "justify" constant, and the catch then falls
                // back to left. Other alignments keep the paragraph default.
                ofdPara.setTextAlign(TextAlign.valueOf("justify"));
            } catch(Exception e) {
                ofdPara.setTextAlign(TextAlign.left);
            }
        }

        double spacingBetween = para.getSpacingBetween();
        if (spacingBetween > 0) {
            // Values at or below zero, including unset spacing, keep the 1.2 default. Otherwise
            // the value is divided by 240, so 360 gives 1.5.
            ofdPara.setLineSpace(spacingBetween / 240.0);
        }

        int firstLineIndent = para.getIndentationFirstLine();
        if (firstLineIndent > 0) {
            // Indentation is in twips, 1440 per inch, so 720 gives 12.7 mm.
            ofdPara.setFirstLineIndentWidth(firstLineIndent * 25.4 / 1440.0);
        }

        boolean paraHasContent = false;
        StringBuilder accumulatedText = new StringBuilder();
        XWPFRun lastRun = null;
        List<XWPFRun> runs = para.getRuns();

        // The loop runs one step past the last run. The null run on that final pass is a sentinel
        // that flushes any remaining text.
        for (int i = 0; i <= runs.size(); i++) {
            XWPFRun run = (i < runs.size()) ? runs.get(i) : null;
            boolean shouldFlush = false;
            if (run == null) {
                shouldFlush = true;
            } else if (lastRun != null && !isSameFormatting(lastRun, run)) {
                shouldFlush = true;
            }

            if (shouldFlush && accumulatedText.length() > 0) {
                addSpanToOfdPara(ofdPara, lastRun, accumulatedText.toString());
                paraHasContent = true;
                accumulatedText.setLength(0);
            }

            if (run != null) {
                // Only the first text element of the run is read.
                String text = run.getText(0);
                if (text != null && !text.isEmpty()) {
                    accumulatedText.append(text);
                }

                List<XWPFPicture> pictures = run.getEmbeddedPictures();
                if (!pictures.isEmpty()) {
                    // Text buffered so far, including this run's own text, is written before the
                    // pictures so reading order is kept.
                    if (accumulatedText.length() > 0) {
                        addSpanToOfdPara(ofdPara, run, accumulatedText.toString());
                        paraHasContent = true;
                        accumulatedText.setLength(0);
                    }

                    for (XWPFPicture pic : pictures) {
                        String ext = pic.getPictureData().suggestFileExtension();
                        Path tempImg = Files.createTempFile("docx_img_", "." + (ext != null ? ext : "png"));
                        // The file is registered before it is filled, so the caller deletes it
                        // even if the copy below fails.
                        tempFiles.add(tempImg);
                        try (InputStream is = pic.getPictureData().getPackagePart().getInputStream();
                             OutputStream os = Files.newOutputStream(tempImg)) {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = is.read(buffer)) != -1) {
                                os.write(buffer, 0, bytesRead);
                            }
                        }

                        try {
                            double widthPt = 0, heightPt = 0;
                            if (pic.getCTPicture() != null && pic.getCTPicture().getSpPr() != null && pic.getCTPicture().getSpPr().getXfrm() != null && pic.getCTPicture().getSpPr().getXfrm().getExt() != null) {
                                // Units.toPoints converts EMU to points at 12700 EMU per point,
                                // for example 914400 EMU gives 72 pt.
                                widthPt = Units.toPoints(pic.getCTPicture().getSpPr().getXfrm().getExt().getCx());
                                heightPt = Units.toPoints(pic.getCTPicture().getSpPr().getXfrm().getExt().getCy());
                            } else {
                                widthPt = 100; heightPt = 100;
                            }
                            // A missing or non-positive extent falls back to 100 pt, about 35.3
                            // mm.
                            if (widthPt <= 0) widthPt = 100;
                            if (heightPt <= 0) heightPt = 100;

                            // A point is about 0.3527 mm (25.4 / 72), so 72 pt gives about 25.4
                            // mm.
                            double wMm = widthPt * 0.3527;
                            double hMm = heightPt * 0.3527;

                            // Images are added to the document, not to the paragraph. Any pending
                            // paragraph text is written first so that it stays ahead of the
                            // picture.
                            if (paraHasContent) {
                                ofdDoc.add(ofdPara);
                                // The right-hand side is evaluated before the assignment, so
                                // getLineSpace() reads the paragraph that was just added. Only
                                // margin and line spacing carry over to the new paragraph.
                                ofdPara = new Paragraph().setMargin(10d).setLineSpace(ofdPara.getLineSpace());
                                paraHasContent = false;
                            }

                            Img img = new Img(wMm, hMm, tempImg.toAbsolutePath());
                            ParagraphAlignment paraAlign = para.getAlignment();
                            if (paraAlign == ParagraphAlignment.RIGHT) img.setFloat(AFloat.right);
                            else if (paraAlign == ParagraphAlignment.CENTER) img.setFloat(AFloat.center);

                            // Scaling keeps the aspect ratio. For example, 300 x 200 mm with 170
                            // mm available gives a scale of 0.567 and an image of 170 x 113.3 mm.
                            double maxPageWidth = pageLayout.getWidth() - pageLayout.getMarginLeft() - pageLayout.getMarginRight();
                            if (wMm > maxPageWidth) {
                                double scale = maxPageWidth / wMm;
                                img.setWidth(maxPageWidth);
                                img.setHeight(hMm * scale);
                            }
                            ofdDoc.add(img);
                        } catch (Exception imgEx) {
                            System.err.println("DOCX 图片处理失败: " + imgEx.getMessage());
                        }
                    }
                    // After pictures the buffer is empty, so the next run starts a fresh group
                    // without a formatting comparison.
                    lastRun = null;
                } else {
                    lastRun = run;
                }
            }
        }

        if (paraHasContent) {
            ofdDoc.add(ofdPara);
        }
    }

    /**
     * 辅助方法：比较两个 Run 的格式
     */
    private boolean isSameFormatting(XWPFRun r1, XWPFRun r2) {
        // A null run is treated as different formatting, which forces a flush.
        if (r1 == null || r2 == null) return false;
        if (!Objects.equals(r1.getFontFamily(), r2.getFontFamily())) return false;
        // Objects.equals handles a null size on either side.
        if (!Objects.equals(r1.getFontSizeAsDouble(), r2.getFontSizeAsDouble())) return false;
        if (r1.isBold() != r2.isBold()) return false;
        if (r1.isItalic() != r2.isItalic()) return false;
        if (r1.getUnderline() != r2.getUnderline()) return false;
        if (!Objects.equals(r1.getColor(), r2.getColor())) return false;
        if (r1.getCharacterSpacing() != r2.getCharacterSpacing()) return false;
        return true;
    }

    /**
     * 辅助方法：将文本组装为 Span 加入段落
     */
    private void addSpanToOfdPara(Paragraph ofdPara, XWPFRun run, String text) {
        if (text == null || text.isEmpty()) return;

        Span span = new Span(sanitizeXml(text));

        // === 字体匹配 ===
        String fontFamily = run.getFontFamily();
        // The checks run in order and the first match wins, so a family containing "仿宋" never
        // reaches the 宋体 branch.
        if (fontFamily != null && !fontFamily.isEmpty()) {
            // [检查 1] 指定名称匹配 (微软雅黑/中文名)
            if (fontFamily.contains("微软雅黑") || fontFamily.contains("Microsoft YaHei")) {
                span.setFont(getCachedFont("微软雅黑", "Microsoft YaHei"));
            }
            // [检查 2] 黑体匹配
            else if (fontFamily.contains("黑体") || fontFamily.contains("SimHei")) {
                span.setFont(getCachedFont("黑体", "SimHei"));
            }
            // [检查 3] 楷体匹配
            else if (fontFamily.contains("楷体") || fontFamily.contains("KaiTi")) {
                span.setFont(getCachedFont("楷体", "KaiTi"));
            }
            // [检查 4] 仿宋匹配
            else if (fontFamily.contains("仿宋") || fontFamily.contains("FangSong")) {
                span.setFont(getCachedFont("仿宋", "FangSong"));
            }
            // [检查 5] 宋体匹配
            else if (fontFamily.contains("宋体") || fontFamily.contains("SimSun")) {
                span.setFont(FontName.SimSun.font());
            }
            // [检查 6] 默认/未知字体
            else {
                // 如果未匹配上方特定字体，直接使用原字体名称。
                span.setFont(getCachedFont(fontFamily, fontFamily));
            }
        } else {
            // 空字体兜底 -> 宋体
            span.setFont(FontName.SimSun.font());
        }

        Double fontSize = run.getFontSizeAsDouble();
        // A missing or non-positive size falls back to 10.5 pt, about 3.70 mm.
        if (fontSize == null || fontSize <= 0) {
            fontSize = 10.5;
        }
        span.setFontSize(fontSize * 0.3527);

        if (run.isBold()) span.setBold(true);
        if (run.isItalic()) span.setItalic(true);
        if (run.getUnderline() != UnderlinePatterns.NONE) span.setUnderline(true);

        int characterSpacing = run.getCharacterSpacing();
        if (characterSpacing > 0) {
            // Spacing is in twentieths of a point, so 40 gives 2 pt, about 0.705 mm. Zero or
            // negative spacing is left unset.
            span.setLetterSpacing((characterSpacing / 20.0) * 0.3527);
        }

        String colorHex = run.getColor();
        // Only six-character hex values are parsed. Other values, or parse failures, keep the
        // default colour.
        if (colorHex != null && colorHex.length() == 6) {
            try {
                int r = Integer.parseInt(colorHex.substring(0, 2), 16);
                int g = Integer.parseInt(colorHex.substring(2, 4), 16);
                int b = Integer.parseInt(colorHex.substring(4, 6), 16);
                span.setColor(r, g, b);
            } catch (Exception ignored) {}
        }

        ofdPara.add(span);
    }

    /**
     * 内部方法，处理 DOCX 表格
     * 需要接收 pageLayout 来计算表格宽度
     */
    private void processDocxTable(XWPFTable table, OFDDoc ofdDoc, PageLayout pageLayout) throws Exception {
        double maxPageWidth = pageLayout.getWidth() - pageLayout.getMarginLeft() - pageLayout.getMarginRight();

        List<Double> colWidthsList = new ArrayList<>();
        if (table.getCTTbl() != null && table.getCTTbl().getTblGrid() != null) {
            for (CTTblGridCol col : table.getCTTbl().getTblGrid().getGridColList()) {
                Object wObj = col.getW();
                double w = 0;
                if (wObj instanceof BigInteger) {
                    // Grid widths are in twips, so 2880 gives 50.8 mm. Zero or non-numeric widths
                    // are not added to the list.
                    w = ((BigInteger) wObj).doubleValue() * 25.4 / 1440.0;
                } else if (wObj instanceof Number) {
                    w = ((Number) wObj).doubleValue() * 25.4 / 1440.0;
                }
                if (w > 0) colWidthsList.add(w);
            }
        }

        for (XWPFTableRow row : table.getRows()) {
            List<XWPFTableCell> cells = row.getTableCells();
            if (cells.isEmpty()) continue;

            for (int i = 0; i < cells.size(); i++) {
                XWPFTableCell cell = cells.get(i);
                double cellWidth;
                // Cells beyond the known grid columns share the printable width equally across the
                // row's cells.
                if (i < colWidthsList.size()) {
                    cellWidth = colWidthsList.get(i);
                } else {
                    cellWidth = maxPageWidth / cells.size();
                }

                Paragraph cellPara = new Paragraph()
                        .setWidth(cellWidth)
                        .setMargin(0d)
                        .setBorder(0.1)
                        .setPadding(1.0);

                // Cells float left so the cells of one row sit side by side.
                cellPara.setFloat(AFloat.left);

                String bgColor = cell.getColor();
                // Only six-character hex fills are applied, and parse failures leave the cell
                // without a background.
                if (bgColor != null && bgColor.length() == 6) {
                    try {
                        int r = Integer.parseInt(bgColor.substring(0, 2), 16);
                        int g = Integer.parseInt(bgColor.substring(2, 4), 16);
                        int b = Integer.parseInt(bgColor.substring(4, 6), 16);
                        cellPara.setBackgroundColor(r, g, b);
                    } catch (Exception ignored) {}
                }

                boolean firstPara = true;
                for (XWPFParagraph p : cell.getParagraphs()) {
                    if (!firstPara) {
                        // Paragraphs after the first in a cell are separated by a newline span.
                        cellPara.add(new Span("\n"));
                    }
                    for (XWPFRun run : p.getRuns()) {
                        String text = run.getText(0);
                        if (text != null && !text.isEmpty()) {
                            Span span = new Span(sanitizeXml(text));

                            String fontFamily = run.getFontFamily();
                            if (fontFamily != null && !fontFamily.isEmpty()) {
                                if (fontFamily.contains("微软雅黑") || fontFamily.contains("Microsoft YaHei")) {
                                    span.setFont(getCachedFont("微软雅黑", "Microsoft YaHei"));
                                } else if (fontFamily.contains("黑体") || fontFamily.contains("SimHei")) {
                                    span.setFont(getCachedFont("黑体", "SimHei"));
                                } else if (fontFamily.contains("楷体") || fontFamily.contains("KaiTi")) {
                                    span.setFont(getCachedFont("楷体", "KaiTi"));
                                } else if (fontFamily.contains("仿宋") || fontFamily.contains("FangSong")) {
                                    span.setFont(getCachedFont("仿宋", "FangSong"));
                                } else if (fontFamily.contains("宋体") || fontFamily.contains("SimSun")) {
                                    span.setFont(FontName.SimSun.font());
                                } else {
                                    span.setFont(getCachedFont(fontFamily, fontFamily));
                                }
                            } else {
                                span.setFont(FontName.SimSun.font());
                            }

                            Double fs = run.getFontSizeAsDouble();
                            // Cell text defaults to 9 pt when the size is missing or non-positive.
                            if (fs == null || fs <= 0) fs = 9.0;
                            span.setFontSize(fs * 0.3527);
                            if (run.isBold()) span.setBold(true);
                            if (run.isItalic()) span.setItalic(true);
                            cellPara.add(span);
                        }
                    }
                    firstPara = false;
                }
                ofdDoc.add(cellPara);
            }
            // This zero-height div clears both floats, so the next row starts below this one.
            ofdDoc.add(new Div<>().setHeight(0d).setClear(Clear.both));
        }
    }

    /**
     * 内部方法，处理 PPTX
     */
    private void convertPptxToOfd(Path src, Path out) throws Exception {
        List<Path> tempFiles = new ArrayList<>();
        try (InputStream in = Files.newInputStream(src);
             XMLSlideShow ppt = new XMLSlideShow(in);
             OFDDoc ofdDoc = new OFDDoc(out)) {

            Dimension pageSize = ppt.getPageSize();
            // The slide size is in points, 1/72 inch, so 720 pt gives 254 mm.
            double widthMm = (pageSize.getWidth() * 25.4) / 72.0;
            double heightMm = (pageSize.getHeight() * 25.4) / 72.0;

            // With zero margins, shape coordinates map directly onto the page.
            PageLayout pageLayout = new PageLayout(widthMm, heightMm).setMargin(0d);
            ofdDoc.setDefaultPageLayout(pageLayout);

            for (XSLFSlide slide : ppt.getSlides()) {
                VirtualPage vPage = new VirtualPage(pageLayout);
                // A background that fails to load is skipped, and the slide is still emitted with
                // its shapes.
                try {
                    XSLFBackground bg = slide.getBackground();
                    if (bg != null) {
                        processPptxFill(bg.getFillStyle().getPaint(), vPage, 0, 0, widthMm, heightMm, tempFiles);
                    }
                } catch (Exception ignored) {}

                for (XSLFShape shape : slide.getShapes()) {
                    // Top-level shapes start at offset 0,0.
                    processPptxShape(shape, vPage, 0, 0, tempFiles);
                }
                ofdDoc.addVPage(vPage);
            }
        } catch (Exception e) {
            // The error is logged here and rethrown, so callers still see the failure.
            e.printStackTrace();
            throw e;
        } finally {
            // This runs after ofdDoc is closed, so fill images still exist while the slides are
            // written.
            for(Path tempFile : tempFiles) {
                try { Files.deleteIfExists(tempFile); } catch(IOException ignored) {}
            }
        }
    }
}
