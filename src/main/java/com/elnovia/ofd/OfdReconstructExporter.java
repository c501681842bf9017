/*
 * Exports an OFD document as plain text or as a Word file by first rebuilding its content as
 * ordered paragraph, table and image blocks. buildDocument converts the OFD to a temporary PDF,
 * takes image blocks from the OFD, and takes text from the PDF's glyphs page by page. When a page
 * yields no glyphs, it runs Tesseract on a rendered image of that page instead. exportText and
 * exportDocx then walk the same block list, one producing tab-separated text and the other POI
 * paragraphs, tables and pictures.
 */
package com.elnovia.ofd;

import com.elnovia.ocr.LocalOcrClient;
import com.elnovia.ocr.LocalOcrConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.ofdrw.converter.export.PDFExporterPDFBox;

public final class OfdReconstructExporter {
    private OfdReconstructExporter() {
    }

    /**
     * Parent directories are created as needed, and the file is written as UTF-8, replacing any
     * existing content.
     */
    public static void exportTxt(Path ofd, Path out) throws Exception {
        String text = exportText(ofd);
        if (out.getParent() != null) {
            Files.createDirectories(out.getParent());
        }
        Files.writeString(out, text, StandardCharsets.UTF_8);
    }

    public static void exportDocx(Path ofd, Path out) throws Exception {
        ReconstructedDocument docModel = buildDocument(ofd);
        if (out.getParent() != null) {
            Files.createDirectories(out.getParent());
        }
        // The output file is opened only after the whole model has been turned into the in-memory
        // docx.
        try (XWPFDocument docx = new XWPFDocument()) {
            writeDocx(docx, docModel);
            try (OutputStream os = Files.newOutputStream(out)) {
                docx.write(os);
            }
        }
    }

    /**
     * Paragraph lines each end in a newline, and tables write one tab-separated line per row.
     * Every block, including page separators, is followed by an extra blank line. Throws
     * IllegalStateException when no paragraph line has visible text and no table row exists, as
     * with a document that contains only images.
     */
    public static String exportText(Path ofd) throws Exception {
        ReconstructedDocument docModel = buildDocument(ofd);
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        for (ReconstructedBlock block : docModel.blocks()) {
            if (block instanceof ReconstructedBlock.ParagraphBlock p) {
                for (String line : p.lines()) {
                    sb.append(line == null ? "" : line).append('\n');
                    any = any || (line != null && !line.isBlank());
                }
                sb.append('\n');
                continue;
            }
            if (block instanceof ReconstructedBlock.TableBlock t) {
                for (List<String> row : t.rows()) {
                    for (int i = 0; i < row.size(); i++) {
                        if (i > 0) sb.append('\t');
                        String cell = row.get(i);
                        sb.append(cell == null ? "" : cell);
                    }
                    sb.append('\n');
                    any = true;
                }
                sb.append('\n');
            }
        }
        // If nothing meaningful was extracted, fail the export.
        String result = sb.toString().replace("\r\n", "\n").replace("\r", "\n");
        if (!any || result.isBlank()) {
            throw new IllegalStateException("未提取到文本");
        }
        return result;
    }

    /**
     * Build a structured document model (paragraphs/tables/images) from OFD.
     * <p>
     * Approach:
     * 1) Convert the OFD to a temporary PDF with the ofdrw converter (PDFBox exporter)
     * 2) Extract image blocks per page from the OFD
     * 3) Extract glyph boxes via PDFBox + PDFTextStripper and reconstruct them into blocks
     * 4) Fallback to local OCR (Tesseract) on rendered page images when a page has no glyphs
     */
    private static ReconstructedDocument buildDocument(Path ofd) throws Exception {
        // The temporary PDF exists only for this call and is deleted in the finally block; a
        // failed delete is ignored so it cannot replace the real result or exception.
        Path tmpPdf = Files.createTempFile("ofd-", ".pdf");
        try {
            // The PDF is written and the exporter closed before reconstructWithOcrFallback opens
            // the file with PDFBox.
            try (PDFExporterPDFBox exporter = new PDFExporterPDFBox(ofd, tmpPdf)) {
                exporter.export();
            }

            // 1. 提取每页的图片块
            List<List<ReconstructedBlock.ImageBlock>> allImages = OfdImageExtractor.extractImages(ofd);

            // 2. 解析文本和表格并合成（提取失败则走OCR兜底并融合图片块）
            return reconstructWithOcrFallback(tmpPdf, allImages);
        } finally {
            try {
                Files.deleteIfExists(tmpPdf);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The page count comes from the glyph extractor, which adds one list per PDF page, and image
     * lists are matched to pages by the same index. Pages with glyphs go to ReconstructionEngine;
     * empty pages are rendered at 200 DPI, run through OCR and parsed as Markdown. An OCR failure
     * on any page aborts the whole build with IllegalStateException.
     */
    private static ReconstructedDocument reconstructWithOcrFallback(Path pdf, List<List<ReconstructedBlock.ImageBlock>> allImages) throws Exception {
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            PdfGlyphExtractor extractor = new PdfGlyphExtractor();
            // getText is called only for its callbacks, which fill the extractor's per-page glyph
            // lists; the returned string is discarded.
            extractor.getText(document);
            List<List<Glyph>> pages = extractor.getPages();

            PDFRenderer renderer = new PDFRenderer(document);
            List<ReconstructedBlock> blocks = new ArrayList<>();

            // 延迟初始化（仅在需要OCR时创建）
            LocalOcrClient localOcr = null;

            for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                // 1. 先合并该页的图片块
                List<ReconstructedBlock> pageBlocks = new ArrayList<>();
                if (allImages != null && pageIndex < allImages.size()) {
                    pageBlocks.addAll(allImages.get(pageIndex));
                }

                // 2. 添加文本/表格块
                List<Glyph> glyphs = pages.get(pageIndex);
                if (glyphs != null && !glyphs.isEmpty()) {
                    // 文本提取最优：直接使用几何解析
                    pageBlocks.addAll(ReconstructionEngine.reconstructPage(glyphs));
                } else {
                    // 文本提取失败：对该页走本地OCR兜底（PDF页渲染为图片）
                    byte[] pngBytes = renderPagePng(renderer, pageIndex, 200);
                    // The OCR client is created on the first page that needs it and then reused,
                    // because its constructor may extract tessdata and configure Tesseract.
                    if (localOcr == null) {
                        localOcr = new LocalOcrClient(LocalOcrConfig.load());
                    }
                    String markdown;
                    try {
                        markdown = localOcr.ocrImageToMarkdown(pngBytes, "image/png");
                    } catch (Exception localEx) {
                        throw new IllegalStateException(
                                "本地OCR失败。请确保程序目录存在 tessdata 文件夹及其语言包（如 chi_sim.traineddata）。错误：" + localEx.getMessage(),
                                localEx
                        );
                    }
                    ReconstructedDocument mdDoc = MarkdownDocumentParser.parse(markdown);
                    pageBlocks.addAll(mdDoc.blocks());
                }

                // 3. 按 y 坐标（从顶部到底部）排序，并加入全局模型
                pageBlocks.sort(Comparator.comparingDouble(ReconstructedBlock::y));
                blocks.addAll(pageBlocks);

                // 4. 页与页之间添加空行分隔
                if (pageIndex < pages.size() - 1) {
                    // Added after the sort, so its 99999.0 y never affects ordering; blocks are
                    // sorted only within each page, and this entry just separates one page from
                    // the next.
                    blocks.add(new ReconstructedBlock.ParagraphBlock(List.of(""), 99999.0));
                }
            }

            return new ReconstructedDocument(List.copyOf(blocks));
        }
    }

    /**
     * Renders one zero-based page to PNG bytes in memory; at 200 DPI an A4 page comes out at about
     * 1654 by 2339 pixels.
     */
    private static byte[] renderPagePng(PDFRenderer renderer, int pageIndex, int dpi) throws IOException {
        BufferedImage img = renderer.renderImageWithDPI(pageIndex, dpi);
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            ImageIO.write(img, "png", bos);
            return bos.toByteArray();
        }
    }

    /**
     * Inserts an empty paragraph before every block except the first, to space them out. A
     * paragraph block becomes one Word paragraph with line breaks between its runs. A table gets
     * rows by cols cells, and an image is sized from its millimetre box.
     */
    private static void writeDocx(XWPFDocument docx, ReconstructedDocument docModel) {
        boolean first = true;
        for (ReconstructedBlock block : docModel.blocks()) {
            if (!first) {
                docx.createParagraph();
            }
            first = false;

            if (block instanceof ReconstructedBlock.ParagraphBlock p) {
                XWPFParagraph para = docx.createParagraph();
                List<String> lines = p.lines();
                for (int i = 0; i < lines.size(); i++) {
                    XWPFRun run = para.createRun();
                    run.setText(lines.get(i) == null ? "" : lines.get(i));
                    if (i < lines.size() - 1) {
                        run.addBreak();
                    }
                }
                continue;
            }

            if (block instanceof ReconstructedBlock.TableBlock t) {
                int rows = t.rows().size();
                int cols = t.cols();
                if (rows <= 0 || cols <= 0) {
                    // Empty table: write an empty paragraph instead
                    docx.createParagraph();
                    continue;
                }
                XWPFTable table = docx.createTable(rows, cols);
                for (int r = 0; r < rows; r++) {
                    List<String> row = t.rows().get(r);
                    for (int c = 0; c < cols; c++) {
                        // Rows shorter than cols are padded; a 2-cell row in a 3-column table
                        // leaves the third cell empty.
                        String cell = c < row.size() ? row.get(c) : "";
                        table.getRow(r).getCell(c).setText(cell == null ? "" : cell);
                    }
                }
                continue;
            }

            if (block instanceof ReconstructedBlock.ImageBlock img) {
                try {
                    // If addPicture fails below, this paragraph stays in the document without a
                    // picture.
                    XWPFParagraph para = docx.createParagraph();
                    XWPFRun run = para.createRun();
                    
                    // Map extension to POI picture type
                    int format;
                    if ("png".equalsIgnoreCase(img.extension())) {
                        format = XWPFDocument.PICTURE_TYPE_PNG;
                    } else if ("jpg".equalsIgnoreCase(img.extension()) || "jpeg".equalsIgnoreCase(img.extension())) {
                        format = XWPFDocument.PICTURE_TYPE_JPEG;
                    } else {
                        format = XWPFDocument.PICTURE_TYPE_PNG; // fallback
                    }

                    // mm -> EMU (1 mm = 36000 EMU)
                    double wMm = img.width();
                    double hMm = img.height();
                    // For example, a 50 mm wide image gives 50 × 36000 = 1,800,000 EMU; the cast
                    // drops any fraction.
                    int widthEmu = (int)(wMm * 36000);
                    int heightEmu = (int)(hMm * 36000);

                    try (ByteArrayInputStream is = new ByteArrayInputStream(img.data())) {
                        run.addPicture(is, format, "img." + img.extension(), widthEmu, heightEmu);
                    }
                } catch (Exception e) {
                    // Picture insertion failure is logged and skipped
                    System.err.println("重建DOCX插入图片失败: " + e.getMessage());
                }
            }
        }
    }
}
