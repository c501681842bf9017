/*
 * Feeds each supported input through convertOne on one shared "other_to_ofd" pane and reads the
 * OFD back with ofdrw to count pages and extract text. Each test writes its own input into the
 * shared temp folder with PDFBox, POI or TestSupport.makePng, then calls convert, which also
 * checks that the result ends in ".ofd". The PDF test also calls convertPdfToOfdByRendering
 * directly. The last test checks that an unsupported type throws before any output file appears.
 */
package com.elnovia;

import static com.elnovia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdrw.reader.OFDReader;

/** Job 6: each kind of input through convertOne("other_to_ofd"), read back with ofdrw. */
class OtherToOfdTest {
    @TempDir
    static Path dir;
    static MainApp app;
    static Object pane;

    @BeforeAll
    static void setUp() throws Exception {
        startFx();
        app = new MainApp();
        // Outputs land in "out"; unsupportedInputLeavesNoFile looks for its missing file there.
        pane = pane(app, "other_to_ofd", dir.resolve("out"));
    }

    private Path convert(Path src) throws Exception {
        // The source type picks the conversion; this helper only checks the extension of the
        // result.
        Path out = (Path) call(app, "convertOne", "other_to_ofd", pane, src);
        assertTrue(out.getFileName().toString().endsWith(".ofd"), out.toString());
        return out;
    }

    @Test
    void pdf() throws Exception {
        Path pdf = dir.resolve("pdf-in.pdf");
        // Each new PDPage uses PDFBox's default page size and holds one line of 18 pt Helvetica,
        // 72 pt in from the left.
        try (PDDocument doc = new PDDocument()) {
            for (String text : new String[]{"PdfPageOne", "PdfPageTwo"}) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 18);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            doc.save(pdf.toFile());
        }
        Path ofd = convert(pdf);
        // Two PDF pages must give two OFD pages.
        assertEquals(2, ofdPages(ofd));
        // PDFConverter draws the text as graphics, so the page holds drawn blocks, not text objects.
        try (OFDReader reader = new OFDReader(ofd)) {
            // Text cannot be extracted here, so the test checks that the second page's first layer
            // is not empty.
            assertFalse(reader.getPage(2).getContent().getLayers().get(0).getPageBlocks().isEmpty());
        }
        // The fallback renders each page to an image, which must still be there when the OFD is written.
        Path rendered = dir.resolve("rendered.ofd");
        // The rendering path is called directly with its own output file and checked the same way.
        call(app, "convertPdfToOfdByRendering", pdf, rendered);
        try (OFDReader reader = new OFDReader(rendered)) {
            assertEquals(2, reader.getNumberOfPages());
            assertFalse(reader.getPage(2).getContent().getLayers().get(0).getPageBlocks().isEmpty());
        }
    }

    @Test
    void txtInUtf8WithAndWithoutBomAndInGbk() throws Exception {
        // The third line contains an ideographic space (U+3000), which the extracted text is
        // expected to show as a plain space.
        String text = "第一行 OFD\n第二行\u3000结束";
        Path utf8 = Files.write(dir.resolve("utf8.txt"), text.getBytes(StandardCharsets.UTF_8));
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // The UTF-8 byte order mark EF BB BF is placed before the same UTF-8 body.
        byte[] withBom = new byte[body.length + 3];
        withBom[0] = (byte) 0xEF;
        withBom[1] = (byte) 0xBB;
        withBom[2] = (byte) 0xBF;
        System.arraycopy(body, 0, withBom, 3, body.length);
        Path bom = Files.write(dir.resolve("bom.txt"), withBom);
        // The GBK file has no marker at all, so its encoding has to be recognised from the bytes.
        Path gbk = Files.write(dir.resolve("gbk.txt"), text.getBytes(Charset.forName("GBK")));

        for (Path src : new Path[]{utf8, bom, gbk}) {
            String got = ofdText(convert(src));
            assertTrue(got.contains("第一行 OFD") && got.contains("第二行 结束"), src + ": " + got);
            // A BOM read as text would show up as U+FEFF; none may reach the OFD.
            assertFalse(got.contains("\uFEFF"), src + " kept the BOM");
        }
    }

    @Test
    void docxWithRunsTableAndPicture() throws Exception {
        Path docx = dir.resolve("docx-in.docx");
        Path png = makePng(dir.resolve("pic.png"), 120, 80, null);
        // One paragraph with two runs, the first bold in 黑体 at 16 pt, then a 2 x 2 table with two
        // cells filled, then a picture; only text is checked, but the picture must not stop the
        // conversion.
        try (XWPFDocument doc = new XWPFDocument(); OutputStream os = Files.newOutputStream(docx)) {
            XWPFRun run = doc.createParagraph().createRun();
            run.setText("WordTitle");
            run.setBold(true);
            run.setFontFamily("黑体");
            run.setFontSize(16);
            XWPFRun second = doc.getParagraphs().get(0).createRun();
            second.setText("Plain");
            XWPFTable table = doc.createTable(2, 2);
            table.getRow(0).getCell(0).setText("CellA1");
            table.getRow(1).getCell(1).setText("CellB2");
            try (var in = Files.newInputStream(png)) {
                // The picture is 90 x 60 pt, converted to EMU at 12700 per point (90 pt is
                // 1,143,000 EMU).
                doc.createParagraph().createRun().addPicture(in, XWPFDocument.PICTURE_TYPE_PNG, "pic.png", Units.toEMU(90), Units.toEMU(60));
            }
            doc.write(os);
        }
        Path ofd = convert(docx);
        String got = ofdText(ofd);
        assertTrue(got.contains("WordTitle") && got.contains("Plain") && got.contains("CellA1") && got.contains("CellB2"), got);
    }

    @Test
    void xlsxSheetsAndRows() throws Exception {
        Path xlsx = dir.resolve("xlsx-in.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = Files.newOutputStream(xlsx)) {
            // Row 1 is left out, so the sheet has a gap between rows 0 and 2.
            XSSFSheet sheet = wb.createSheet("数据表");
            sheet.createRow(0).createCell(0).setCellValue("名称");
            // The numeric cell must come out as "42", matched as plain text.
            sheet.getRow(0).createCell(1).setCellValue(42);
            sheet.createRow(2).createCell(0).setCellValue("第三行");
            // A second sheet with no rows, whose name must not appear in the output.
            wb.createSheet("空表");
            wb.write(os);
        }
        String got = ofdText(convert(xlsx));
        assertTrue(got.contains("数据表") && got.contains("名称") && got.contains("42") && got.contains("第三行"), got);
        assertFalse(got.contains("空表"), "an empty sheet is skipped");
    }

    @Test
    void pptxShapesGroupsTablesAndPictures() throws Exception {
        Path pptx = dir.resolve("pptx-in.pptx");
        // The first slide holds a filled text box, a group with a text box inside, a 1 x 2 table
        // and a picture; the second slide holds one text box. Two slides must give two pages.
        try (XMLSlideShow ppt = new XMLSlideShow(); OutputStream os = Files.newOutputStream(pptx)) {
            XSLFSlide slide = ppt.createSlide();
            XSLFTextBox box = slide.createTextBox();
            box.setAnchor(new Rectangle(50, 50, 300, 60));
            box.setText("SlideTitle");
            box.setFillColor(java.awt.Color.YELLOW);
            XSLFGroupShape group = slide.createGroup();
            group.setAnchor(new Rectangle(50, 150, 200, 100));
            // The interior anchor has the same size as the anchor, so the inner box's coordinates
            // map one to one into the group.
            group.setInteriorAnchor(new Rectangle(0, 0, 200, 100));
            XSLFTextBox inner = group.createTextBox();
            inner.setAnchor(new Rectangle(10, 10, 150, 40));
            inner.setText("InGroup");
            XSLFTable table = slide.createTable(1, 2);
            table.setAnchor(new Rectangle(50, 300, 300, 40));
            table.getCell(0, 0).setText("TblCell");
            PictureData pic = ppt.addPicture(Files.readAllBytes(makePng(dir.resolve("slide.png"), 60, 40, null)), PictureData.PictureType.PNG);
            slide.createPicture(pic).setAnchor(new Rectangle(400, 50, 60, 40));
            XSLFTextBox second = ppt.createSlide().createTextBox();
            second.setAnchor(new Rectangle(50, 50, 300, 60));
            second.setText("SecondSlide");
            ppt.write(os);
        }
        Path ofd = convert(pptx);
        assertEquals(2, ofdPages(ofd));
        String got = ofdText(ofd);
        assertTrue(got.contains("SlideTitle") && got.contains("InGroup") && got.contains("TblCell") && got.contains("SecondSlide"), got);
    }

    @Test
    void image() throws Exception {
        // A 200 x 100 PNG gives one page.
        assertEquals(1, ofdPages(convert(makePng(dir.resolve("photo.png"), 200, 100, null))));
    }

    @Test
    void unsupportedInputLeavesNoFile() throws Exception {
        // The content does not matter; the .odt extension alone makes the input unsupported.
        Path odt = Files.writeString(dir.resolve("x.odt"), "x");
        assertThrows(IllegalArgumentException.class, () -> call(app, "convertOne", "other_to_ofd", pane, odt));
        // No output file, not even a partial one, may be left in "out".
        assertFalse(Files.exists(dir.resolve("out/x.ofd")));
    }
}
