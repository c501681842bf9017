package com.elnovia.ofd;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules OFD → DOCX/TXT rests on: glyphs into paragraphs and tables, OCR text into blocks. */
class ReconstructionRulesTest {

    /** One glyph a character, 10 wide, with the given gap before each "|" mark (which is not drawn). */
    private static void line(List<Glyph> out, String text, float y, float gap) {
        float x = 0;
        for (char c : text.toCharArray()) {
            if (c == '|') {
                x += gap;
                continue;
            }
            out.add(new Glyph(String.valueOf(c), x, y, 10, 10));
            x += 10;
        }
    }

    @Test
    void closeLinesFormAParagraphAndTabbedLinesATable() {
        List<Glyph> glyphs = new ArrayList<>();
        line(glyphs, "ab|cd", 100, 12);
        line(glyphs, "efgh", 112, 0);
        line(glyphs, "x|y|z", 160, 50);
        line(glyphs, "1|2|3", 172, 50);
        List<ReconstructedBlock> blocks = ReconstructionEngine.reconstructPage(glyphs);

        assertEquals(2, blocks.size());
        ReconstructedBlock.ParagraphBlock p = (ReconstructedBlock.ParagraphBlock) blocks.get(0);
        assertEquals(List.of("ab cd", "efgh"), p.lines());
        ReconstructedBlock.TableBlock t = (ReconstructedBlock.TableBlock) blocks.get(1);
        assertEquals(3, t.cols());
        assertEquals(List.of(List.of("x", "y", "z"), List.of("1", "2", "3")), t.rows());
        assertTrue(ReconstructionEngine.reconstructPage(List.of()).isEmpty());
    }

    @Test
    void markdownTablesAndParagraphsBecomeBlocksInReadingOrder() {
        ReconstructedDocument doc = MarkdownDocumentParser.parse(
                "Title line\nsecond line\n\n| a | b |\n|---|:-:|\n| 1 || 3 |\nafter\n");
        List<ReconstructedBlock> blocks = doc.blocks();
        assertEquals(3, blocks.size());
        assertEquals(List.of("Title line", "second line"), ((ReconstructedBlock.ParagraphBlock) blocks.get(0)).lines());
        ReconstructedBlock.TableBlock table = (ReconstructedBlock.TableBlock) blocks.get(1);
        assertEquals(List.of(List.of("a", "b"), List.of("1", "", "3")), table.rows());
        assertEquals(3, table.cols());
        assertEquals(List.of("after"), ((ReconstructedBlock.ParagraphBlock) blocks.get(2)).lines());
        assertTrue(blocks.get(0).y() < blocks.get(1).y() && blocks.get(1).y() < blocks.get(2).y());
        assertTrue(MarkdownDocumentParser.parse(null).blocks().isEmpty());
    }
}
