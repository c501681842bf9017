/*
 * Turns OCR text into paragraph and table blocks. parse walks the lines once and gathers non-blank
 * lines into a pending paragraph. flushParagraph emits that paragraph at each blank line, before
 * each table and at the end. A table starts at a line with at least two '|' characters that is
 * followed by a separator row, and it continues while later lines also contain two '|'. Each
 * emitted block gets a y that is 10 higher than the previous block's, so sorting by y keeps the
 * text order.
 */
package com.elnovia.ofd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parse a (simple) Markdown table + paragraphs into ReconstructedBlock structures.
 * Local OCR output is treated as plain text and can contain GitHub-style tables:
 * | a | b |
 * |---|---|
 * | 1 | 2 |
 */
final class MarkdownDocumentParser {
    private MarkdownDocumentParser() {
    }

    static ReconstructedDocument parse(String markdown) {
        if (markdown == null) {
            return new ReconstructedDocument(List.of());
        }
        String[] lines = markdown.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);

        List<ReconstructedBlock> blocks = new ArrayList<>();
        double currentY = 0.0; // Fallback y counter for sorting

        int i = 0;
        List<String> paragraph = new ArrayList<>();
        while (i < lines.length) {
            String line = lines[i];

            // Table detection: header line with '|' and next line separator row with '---'
            if (looksLikeTableHeader(line) && i + 1 < lines.length && looksLikeTableSeparator(lines[i + 1])) {
                // The pending paragraph is flushed first so it gets the smaller y and stays above
                // the table.
                currentY = flushParagraph(blocks, paragraph, currentY);

                List<List<String>> rows = new ArrayList<>();
                rows.add(parseTableRow(lines[i]));
                i += 2; // move past separator
                while (i < lines.length && looksLikeTableRow(lines[i])) {
                    rows.add(parseTableRow(lines[i]));
                    i++;
                }
                // cols is the widest row's size; for example, rows of 2, 3 and 2 cells give 3, and
                // writeDocx pads the shorter rows.
                int cols = 0;
                for (List<String> r : rows) {
                    cols = Math.max(cols, r.size());
                }
                blocks.add(new ReconstructedBlock.TableBlock(Collections.unmodifiableList(rows), cols, currentY));
                currentY += 10.0; // Advance implicitly
                continue;
            }

            // Paragraph text (preserve blank lines as separators)
            if (line == null || line.isBlank()) {
                currentY = flushParagraph(blocks, paragraph, currentY);
                i++;
                continue;
            }

            paragraph.add(line);
            i++;
        }
        // The returned y is not needed because no block follows.
        flushParagraph(blocks, paragraph, currentY);

        return new ReconstructedDocument(Collections.unmodifiableList(blocks));
    }

    private static double flushParagraph(List<ReconstructedBlock> blocks, List<String> paragraph, double currentY) {
        if (paragraph.isEmpty()) return currentY;
        blocks.add(new ReconstructedBlock.ParagraphBlock(List.copyOf(paragraph), currentY));
        paragraph.clear();
        return currentY + 10.0;
    }

    private static boolean looksLikeTableHeader(String line) {
        return looksLikeTableRow(line);
    }

    private static boolean looksLikeTableRow(String line) {
        if (line == null) return false;
        String t = line.trim();
        // Requiring two pipes keeps a line with a single '|' as paragraph text.
        return t.contains("|") && (t.chars().filter(ch -> ch == '|').count() >= 2);
    }

    private static boolean looksLikeTableSeparator(String line) {
        if (line == null) return false;
        String t = line.trim();
        if (!t.contains("|")) return false;
        // Only '|', ':', '-' and spaces are allowed, e.g. | :---: | ---: |
        t = t.replace("|", "").replace(":", "").replace("-", "").replace(" ", "");
        return t.isEmpty();
    }

    /**
     * Strips one outer pipe on each side, then splits on the rest and keeps empty cells: "| a || b
     * |" gives a, an empty cell, and b.
     */
    private static List<String> parseTableRow(String line) {
        String t = line == null ? "" : line.trim();
        if (t.startsWith("|")) t = t.substring(1);
        if (t.endsWith("|")) t = t.substring(0, t.length() - 1);
        String[] parts = t.split("\\|", -1);
        List<String> cols = new ArrayList<>(parts.length);
        for (String p : parts) {
            cols.add(p == null ? "" : p.trim());
        }
        return Collections.unmodifiableList(cols);
    }
}
