/*
 * Collects each character that PDFBox's text stripper reports into one list per page, with its
 * direction-adjusted position and size. startPage opens a new list for every page, even one
 * without text, so an empty list marks a page that needs OCR. writeString records glyphs instead
 * of writing text and skips positions with no Unicode mapping. getPages is filled only after
 * getText has run.
 */
package com.elnovia.ofd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

final class PdfGlyphExtractor extends PDFTextStripper {
    private final List<List<Glyph>> pages = new ArrayList<>();
    private List<Glyph> current;

    PdfGlyphExtractor() throws IOException {
        super();
        // Sorting by position delivers characters in visual order rather than content-stream
        // order.
        setSortByPosition(true);
    }

    @Override
    protected void startPage(PDPage page) throws IOException {
        super.startPage(page);
        current = new ArrayList<>();
        pages.add(current);
    }

    @Override
    protected void writeString(String string, List<TextPosition> textPositions) throws IOException {
        if (current == null || textPositions == null || textPositions.isEmpty()) {
            return;
        }
        for (TextPosition tp : textPositions) {
            if (tp == null) {
                continue;
            }
            String u = tp.getUnicode();
            if (u == null || u.isEmpty()) {
                continue;
            }
            // XDirAdj/YDirAdj: position in user space adjusted for page rotation/direction
            // Width/Height: glyph bounds in text dir space (approx ok)
            current.add(new Glyph(u, tp.getXDirAdj(), tp.getYDirAdj(), tp.getWidthDirAdj(), tp.getHeightDir()));
        }
    }

    List<List<Glyph>> getPages() {
        return Collections.unmodifiableList(pages);
    }
}
