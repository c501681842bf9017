/*
 * Exports OFDs through MainApp's convertOne on one shared "ofd_to_other" pane and checks that text
 * survives each format. The first test writes a two-page OFD to PDF, DOCX and TXT and checks page
 * order. The second builds an OFD whose page is only a picture of text, so the TXT export must
 * read it by OCR. export sets the pane's ofdExportType on the FX thread before each convertOne
 * call, so the type must be set anew for every export.
 */
package com.elnovia;

import static com.elnovia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: OFD → PDF, DOCX and TXT through convertOne, with OCR for a page that is only an image. */
class OfdToOtherTest {
    @TempDir
    static Path dir;
    static MainApp app;
    static Object pane;

    @BeforeAll
    static void setUp() throws Exception {
        startFx();
        app = new MainApp();
        // Both tests share one pane and its "out" folder, so exports with the same name collide
        // and get numbered.
        pane = pane(app, "ofd_to_other", dir.resolve("out"));
    }

    private Path export(Path ofd, String type) throws Exception {
        fx(() -> { ((javafx.scene.control.ComboBox<String>) get(pane, "ofdExportType")).setValue(type); return null; });
        return (Path) call(app, "convertOne", "ofd_to_other", pane, ofd);
    }

    @Test
    void exportsPdfDocxAndTxtWithTheText() throws Exception {
        Path ofd = makeOfd(dir.resolve("doc.ofd"), "HelloOFD2024", "SecondPage");

        Path pdf = export(ofd, "PDF");
        assertEquals("doc.pdf", pdf.getFileName().toString());
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            assertEquals(2, doc.getNumberOfPages());
            assertTrue(new PDFTextStripper().getText(doc).contains("HelloOFD2024"));
        }

        Path docx = export(ofd, "DOCX");
        try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(docx))) {
            String text = new XWPFWordExtractor(doc).getText();
            assertTrue(text.contains("HelloOFD2024") && text.contains("SecondPage"), text);
        }

        Path txt = export(ofd, "TXT");
        String text = read(txt);
        // Comparing the positions checks that the first page's text comes before the second's.
        assertTrue(text.indexOf("HelloOFD2024") >= 0 && text.indexOf("HelloOFD2024") < text.indexOf("SecondPage"), text);

        // A second export of the same name is numbered, not overwritten.
        assertEquals("doc(1).txt", export(ofd, "TXT").getFileName().toString());
    }

    @Test
    void pageWithOnlyAnImageOfTextGoesThroughTesseract() throws Exception {
        // The property is set only when the environment variable is missing, and then points at a
        // fixed install folder.
        if (System.getenv("TESSDATA_PREFIX") == null) {
            System.setProperty("tessdata.path", "/usr/share/tesseract-ocr/5/tessdata");
        }
        // The text is drawn in a 75 pt bold font (300 / 4) on a white background, large enough to
        // read back.
        Path png = makePng(dir.resolve("scan.png"), 1200, 300, "HELLO OCR 42");
        Path ofd = dir.resolve("scan.ofd");
        // convertImageToOfd puts the image on a page with no text objects, so any text the export
        // finds must come from OCR.
        call(app, "convertImageToOfd", png, ofd);

        String text = read(export(ofd, "TXT"));
        assertTrue(text.contains("HELLO OCR 42"), text);
    }
}
