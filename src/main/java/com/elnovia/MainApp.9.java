package com.elnovia;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javafx.application.Application;
import org.apache.poi.sl.usermodel.ColorStyle;
import org.apache.poi.sl.usermodel.PaintStyle;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.sl.usermodel.TableCell;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSimpleShape;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.zallero.font.FontName;
import org.zallero.layout.VirtualPage;
import org.zallero.layout.element.Div;
import org.zallero.layout.element.Img;
import org.zallero.layout.element.Paragraph;
import org.zallero.layout.element.Position;
import org.zallero.layout.element.Span;
import org.zallero.layout.element.TextAlign;

// Converts PowerPoint shapes, text, pictures, tables and fills into OFD layout elements on a virtual page.
public class MainApp extends Application {

    /**
     * Renders a PPTX shape onto the virtual page.
     * Coordinates are converted from points to millimetres; group shapes are mapped
     * from their child coordinate space into page space.
     */
    private void processPptxShape(XSLFShape shape, VirtualPage vPage, double offsetX, double offsetY, List<Path> tempFiles) {
        // 1. Group shapes: map each child from the group's interior space to page space
        if (shape instanceof XSLFGroupShape gs) {
            // Only child positions are mapped from the group's interior space to the page. Each
            // child is still drawn at its own anchor width and height, and the group itself draws
            // no fill or outline.
            Rectangle2D groupAnchor = gs.getAnchor();
            Rectangle2D interiorAnchor = gs.getInteriorAnchor();
            if (groupAnchor != null && interiorAnchor != null) {
                // The scale is the group's outer size over its interior size. With an outer width
                // of 200 pt and an interior width of 100 pt, scaleX is 2.0, so a child 30 pt right
                // of the interior origin lands 60 pt right of the group's X. A zero interior size
                // yields an infinite or NaN scale.
                double scaleX = groupAnchor.getWidth() / interiorAnchor.getWidth();
                double scaleY = groupAnchor.getHeight() / interiorAnchor.getHeight();
                for (XSLFShape subShape : gs.getShapes()) {
                    Rectangle2D subAnchor = subShape.getAnchor();
                    if (subAnchor != null) {
                        // 25.4 / 72 converts points to millimetres (72 pt = 25.4 mm, so 36 pt
                        // becomes 12.7 mm). The offset is added after conversion because offsets
                        // are already in millimetres.
                        double nx = offsetX
                                + (groupAnchor.getX() + (subAnchor.getX() - interiorAnchor.getX()) * scaleX) * 25.4 / 72.0;
                        double ny = offsetY
                                + (groupAnchor.getY() + (subAnchor.getY() - interiorAnchor.getY()) * scaleY) * 25.4 / 72.0;
                        // Pass an offset that cancels the child's own anchor so it lands at (nx, ny)
                        processPptxShape(subShape, vPage, nx - subAnchor.getX() * 25.4 / 72.0,
                                ny - subAnchor.getY() * 25.4 / 72.0, tempFiles);
                    }
                }
            }
            // Groups return here, so the fill, text, picture and table steps below never run for
            // the group shape itself.
            return;
        }

        // 2. Anchor in points
        Rectangle2D anchor = shape.getAnchor();
        // A shape without an anchor has no position and is skipped entirely.
        if (anchor == null) return;

        // 3. Convert points to millimetres
        double x = offsetX + (anchor.getX() * 25.4 / 72.0);
        double y = offsetY + (anchor.getY() * 25.4 / 72.0);
        double w = anchor.getWidth() * 25.4 / 72.0;
        double h = anchor.getHeight() * 25.4 / 72.0;

        // 4. Fill and outline style
        if (shape instanceof XSLFSimpleShape ss) {
            // A failure while reading fill or outline is swallowed so the shape's text is still
            // drawn.
            try {
                processPptxSimpleShapeStyle(ss, vPage, x, y, w, h);
            } catch (Exception e) { }
        }

        // 5. Text content
        if (shape instanceof XSLFTextShape ts) {
             double currentY = y;
             
             // Estimate the text block height to apply vertical alignment
            try {
                // This estimates the block height so vertical alignment can be applied. Each
                // paragraph counts as its largest run size in mm times 1.2 line spacing, or 6 mm
                // when it has no runs. For example, one 18 pt paragraph gives 18 × 0.3527 = 6.35
                // mm, times 1.2 = 7.62 mm.
                double totalH = 0;
                for (XSLFTextParagraph p : ts.getTextParagraphs()) {
                    double runH = 0;
                    for (XSLFTextRun r : p.getTextRuns()) {
                         Double fs = r.getFontSize();
                         if(fs==null) fs=18.0;
                         runH = Math.max(runH, fs * 0.3527);
                    }
                    totalH += (runH > 0 ? runH : 6) * 1.2;
                }
                // Alignment shifts the text only when the box is taller than the estimate. Text
                // that overflows stays top-aligned.
                if (h > totalH) {
                    VerticalAlignment va = ts.getVerticalAlignment();
                    if(va == VerticalAlignment.MIDDLE) {
                        currentY += (h - totalH) / 2.0;
                    } else if(va == VerticalAlignment.BOTTOM) {
                        currentY += (h - totalH);
                    }
                }
            } catch (Exception e) { }

            for (XSLFTextParagraph p : ts.getTextParagraphs()) {
                Paragraph ofdPara = new Paragraph()
                    .setPosition(Position.Absolute)
                    .setX(x).setY(currentY)
                    .setWidth(w);
                
                // Switching on a null alignment throws NullPointerException, and the catch falls
                // back to left alignment.
                try {
                    switch(p.getTextAlign()) {
                        case CENTER: ofdPara.setTextAlign(TextAlign.center); break;
                        case RIGHT: ofdPara.setTextAlign(TextAlign.right); break;
                        // Justified text is laid out left-aligned.
                        case JUSTIFY: ofdPara.setTextAlign(TextAlign.left); break;
                        default: ofdPara.setTextAlign(TextAlign.left);
                    }
                } catch (Exception e) { ofdPara.setTextAlign(TextAlign.left); }
                
                // A paragraph whose runs are all null or empty is not added to the page. It only
                // advances the cursor by 6 mm, which is less than the 7.2 mm the height estimate
                // assumes for it.
                boolean paraHasText = false;
                double maxFontSize = 0;

                for (XSLFTextRun run : p.getTextRuns()) {
                    String text = run.getRawText();
                    if (text != null && !text.isEmpty()) {
                        text = sanitizeXml(text);
                        Span span = new Span(text);
                        
                        // Map common Chinese font families to their cached fonts
                        String pptFont = run.getFontFamily();
                        // Matching uses contains and the first branch that matches wins, so the
                        // order of these checks decides the font. A missing family falls back to
                        // SimSun.
                        if (pptFont == null || pptFont.isEmpty()) {
                            span.setFont(FontName.SimSun.font());
                        } else if (pptFont.contains("\u5fae\u8f6f\u96c5\u9ed1") || pptFont.contains("Microsoft YaHei")) {
                            span.setFont(getCachedFont("\u5fae\u8f6f\u96c5\u9ed1", "Microsoft YaHei"));
                        } else if (pptFont.contains("\u9ed1\u4f53") || pptFont.contains("SimHei")) {
                            span.setFont(getCachedFont("\u9ed1\u4f53", "SimHei"));
                        } else if (pptFont.contains("\u6977\u4f53") || pptFont.contains("KaiTi")) {
                            span.setFont(getCachedFont("\u6977\u4f53", "KaiTi"));
                        } else if (pptFont.contains("\u4eff\u5b8b") || pptFont.contains("FangSong")) {
                            span.setFont(getCachedFont("\u4eff\u5b8b", "FangSong"));
                        } else if (pptFont.contains("\u5b8b\u4f53") || pptFont.contains("SimSun")) {
                            span.setFont(FontName.SimSun.font());
                        } else {
                            // An unrecognised family is passed through unchanged as both names.
                            span.setFont(getCachedFont(pptFont, pptFont));
                        }

                        // Font size: points to millimetres
                        Double fontSizePt = run.getFontSize();
                        // A missing or non-positive size defaults to 18 pt (6.35 mm).
                        if (fontSizePt == null || fontSizePt <= 0) fontSizePt = 18.0;
                        double fontSizeMm = fontSizePt * 0.3527;
                        span.setFontSize(fontSizeMm);
                        
                        maxFontSize = Math.max(maxFontSize, fontSizeMm);

                        try {
                            PaintStyle ps = run.getFontColor();
                            if (ps instanceof PaintStyle.SolidPaint) {
                                PaintStyle.SolidPaint sp = (PaintStyle.SolidPaint) ps;
                                java.awt.Color c = sp.getSolidColor().getColor();
                                if (c != null) span.setColor(c.getRed(), c.getGreen(), c.getBlue());
                            }
                        } catch (Exception e) {}

                        if(run.isBold()) span.setBold(true);
                        if(run.isItalic()) span.setItalic(true);
                        if(run.isUnderlined()) span.setUnderline(true);
                        
                        ofdPara.add(span);
                        paraHasText = true;
                    }
                }
                
                if (paraHasText) {
                    vPage.add(ofdPara);
                    // The cursor advances by the tallest run in this paragraph times 1.2, so mixed
                    // sizes take the line height of the largest.
                    currentY += (maxFontSize > 0 ? maxFontSize : 6) * 1.2;
                } else {
                    // Empty paragraph: advance by a default line height
                    currentY += 6;
                }
            }
        }
        
        // 6. Pictures
        else if (shape instanceof XSLFPictureShape ps) {
            PictureData data = ps.getPictureData();
            if (data != null) {
                try {
                    String ext = data.getType().extension;
                    // A picture type without an extension is written with a .png suffix.
                    if (ext == null || ext.isEmpty()) ext = "png";
                    // The temp file is registered before its bytes are written, so the caller can
                    // remove it even if the write fails. Deleting these files is left to whoever
                    // owns tempFiles.
                    Path tempImg = Files.createTempFile("pptx_img_", "." + ext);
                    tempFiles.add(tempImg);
                    byte[] bytes = data.getData();
                    Files.write(tempImg, bytes);
                    
                    Img img = new Img(w, h, tempImg.toAbsolutePath());
                    img.setPosition(Position.Absolute).setX(x).setY(y);
                    vPage.add(img);
                } catch (Exception e) {
                   System.err.println("\u5904\u7406\u56fe\u7247\u5931\u8d25: " + e.getMessage());
                }
            }
        }
        
        // 7. Tables
        else if (shape instanceof XSLFTable tbl) {
            for (XSLFTableRow row : tbl.getRows()) {
                for (XSLFTableCell cell : row.getCells()) {
                    Rectangle2D cellA = cell.getAnchor();
                    if (cellA == null) continue;

                    // Cell positions use only the given offset plus the cell's own anchor. The
                    // table's anchor is not added here.
                    double cx = offsetX + (cellA.getX() * 25.4 / 72.0);
                    double cy = offsetY + (cellA.getY() * 25.4 / 72.0);
                    double cw = cellA.getWidth() * 25.4 / 72.0;
                    double ch = cellA.getHeight() * 25.4 / 72.0;
                    
                    // Cell fill
                    try {
                        // The fill is added before the border Div and the text, in that order.
                        PaintStyle ps = cell.getFillStyle().getPaint();
                        processPptxFill(ps, vPage, cx, cy, cw, ch, tempFiles);
                    } catch (Exception e) {}

                    // Cell borders
                    try {
                        Div cellDiv = new Div(cw, ch);
                        cellDiv.setPosition(Position.Absolute).setX(cx).setY(cy);
                        boolean drawn = false;
                        
                        // Border widths are in points and are converted to mm with 0.3527. A null
                        // or zero width leaves that edge undrawn.
                        Double bt = cell.getBorderWidth(TableCell.BorderEdge.top);
                        if (bt != null && bt > 0) {
                            cellDiv.setBorderTop(bt * 0.3527);
                            // The Div holds a single border colour, so each edge overwrites it.
                            // When several edges are drawn, the last one with a colour (right
                            // before left, bottom, top) decides the colour for all of them.
                            java.awt.Color c = cell.getBorderColor(TableCell.BorderEdge.top);
                            if (c != null) cellDiv.setBorderColor(c.getRed(), c.getGreen(), c.getBlue());
                            drawn = true; 
                        }
                        Double bb = cell.getBorderWidth(TableCell.BorderEdge.bottom);
                        if (bb != null && bb > 0) {
                            cellDiv.setBorderBottom(bb * 0.3527);
                            java.awt.Color c = cell.getBorderColor(TableCell.BorderEdge.bottom);
                            if (c != null) cellDiv.setBorderColor(c.getRed(), c.getGreen(), c.getBlue());
                            drawn = true;
                        }
                        Double bl = cell.getBorderWidth(TableCell.BorderEdge.left);
                        if (bl != null && bl > 0) {
                            cellDiv.setBorderLeft(bl * 0.3527);
                            java.awt.Color c = cell.getBorderColor(TableCell.BorderEdge.left);
                            if (c != null) cellDiv.setBorderColor(c.getRed(), c.getGreen(), c.getBlue());
                            drawn = true;
                        }
                        Double br = cell.getBorderWidth(TableCell.BorderEdge.right);
                        if (br != null && br > 0) {
                            cellDiv.setBorderRight(br * 0.3527);
                            java.awt.Color c = cell.getBorderColor(TableCell.BorderEdge.right);
                            if (c != null) cellDiv.setBorderColor(c.getRed(), c.getGreen(), c.getBlue());
                            drawn = true;
                        }
                        // The border Div is added only when at least one edge has a positive
                        // width.
                        if (drawn) vPage.add(cellDiv);
                    } catch (Exception e) {} 

                    double currentCellY = cy;
                    for (XSLFTextParagraph p : cell.getTextParagraphs()) {
                        Paragraph ofdPara = new Paragraph()
                            .setPosition(Position.Absolute)
                            .setX(cx).setY(currentCellY)
                            .setWidth(cw);
                            
                        // Unlike shape text, a failure here leaves the paragraph's default
                        // alignment, and justified text falls to left.
                        try {
                            switch(p.getTextAlign()) {
                                case CENTER: ofdPara.setTextAlign(TextAlign.center); break;
                                case RIGHT: ofdPara.setTextAlign(TextAlign.right); break;
                                default: ofdPara.setTextAlign(TextAlign.left);
                            }
                        } catch (Exception e) {}

                        double maxFontSize = 0;
                        boolean paraHasText = false;
                        for (XSLFTextRun run : p.getTextRuns()) {
                             String text = run.getRawText();
                             if (text != null && !text.isEmpty()) {
                                Span s = new Span(sanitizeXml(text));
                                Double fs = run.getFontSize();
                                // Cell text defaults to 12 pt (about 4.23 mm), not the 18 pt used
                                // for shapes.
                                if(fs == null || fs <= 0) fs = 12.0;
                                double fsMm = fs * 0.3527;
                                s.setFontSize(fsMm);
                                maxFontSize = Math.max(maxFontSize, fsMm);
                                if(run.isBold()) s.setBold(true);
                                
                                try {
                                    PaintStyle ps = run.getFontColor();
                                   if (ps instanceof PaintStyle.SolidPaint) {
                                       PaintStyle.SolidPaint sp = (PaintStyle.SolidPaint) ps;
                                       java.awt.Color c = sp.getSolidColor().getColor();
                                       if (c != null) s.setColor(c.getRed(), c.getGreen(), c.getBlue());
                                   }
                                } catch(Exception e){}

                                ofdPara.add(s);
                                paraHasText = true;
                             }
                        }
                        // An empty cell paragraph does not advance the cursor, unlike empty
                        // paragraphs in text shapes.
                        if (paraHasText) {
                            vPage.add(ofdPara);
                            currentCellY += (maxFontSize > 0 ? maxFontSize : 4) * 1.2;
                        }
                    }
                }
            }
        }
    }

    // Draws the fill and outline of a simple shape as a positioned Div
    private void processPptxSimpleShapeStyle(XSLFSimpleShape ss, VirtualPage vPage, double x, double y, double w, double h) {
        Div div = new Div(w, h);
        div.setPosition(Position.Absolute).setX(x).setY(y);
        
        // The Div is added only if a fill, an outline or a rounded rectangle was found, so shapes
        // with nothing visible add nothing.
        boolean hasStyle = false;

        // 1. Fill
        try {
            PaintStyle ps = ss.getFillStyle().getPaint();
            if (ps instanceof PaintStyle.SolidPaint) {
                PaintStyle.SolidPaint sp = (PaintStyle.SolidPaint) ps;
                java.awt.Color c = sp.getSolidColor().getColor();
                if (c != null) {
                    // A fully transparent fill draws nothing. A partial alpha becomes opacity,
                    // e.g. alpha 128 gives 128 / 255 ≈ 0.502.
                    if (c.getAlpha() > 0) {
                        div.setBackgroundColor(c.getRed(), c.getGreen(), c.getBlue());
                        if (c.getAlpha() < 255) div.setOpacity(c.getAlpha() / 255.0);
                        hasStyle = true;
                    }
                }
            } else if (ps instanceof PaintStyle.GradientPaint) {
                // Gradients are approximated by their first color
                PaintStyle.GradientPaint gp = (PaintStyle.GradientPaint) ps;
                // The gradient is reduced to its first stop's colour, and its alpha is ignored.
                ColorStyle[] colors = gp.getGradientColors();
                if (colors != null && colors.length > 0) {
                    java.awt.Color c = colors[0].getColor();
                    div.setBackgroundColor(c.getRed(), c.getGreen(), c.getBlue());
                    hasStyle = true;
                }
            }
        } catch (Exception e) {}

        // 2. Outline
        try {
            java.awt.Color lc = ss.getLineColor();
            if (lc != null && lc.getAlpha() > 0) {
                double w_line = ss.getLineWidth();
                // A non-positive line width defaults to 0.75 pt, about 0.265 mm.
                if (w_line <= 0) w_line = 0.75;
                div.setBorder(w_line * 0.3527);
                div.setBorderColor(lc.getRed(), lc.getGreen(), lc.getBlue());
                hasStyle = true;
            }
        } catch (Exception e) {}
        
        try {
            // Rounded rectangles always add the Div, even when they have no fill or outline.
            if (ss.getShapeType() == ShapeType.ROUND_RECT) {
                hasStyle = true;
            }
        } catch (Exception e) {}

        if (hasStyle) {
            vPage.add(div);
        }
    }
    
    // Renders a fill (solid, gradient or texture), used for table cells
    private void processPptxFill(PaintStyle ps, VirtualPage vPage, double x, double y, double w, double h, List<Path> tempFiles) {
         if (ps instanceof PaintStyle.SolidPaint) {
            PaintStyle.SolidPaint sp = (PaintStyle.SolidPaint) ps;
            java.awt.Color c = sp.getSolidColor().getColor();
            // Transparent solid cell fills are skipped. Partial alpha becomes opacity, as for
            // shapes.
            if (c != null && c.getAlpha() > 0) {
                Div div = new Div(w, h);
                div.setPosition(Position.Absolute).setX(x).setY(y);
                div.setBackgroundColor(c.getRed(), c.getGreen(), c.getBlue());
                if (c.getAlpha() < 255) div.setOpacity(c.getAlpha() / 255.0);
                vPage.add(div);
            }
        } else if (ps instanceof PaintStyle.GradientPaint) {
            try {
                PaintStyle.GradientPaint gp = (PaintStyle.GradientPaint) ps;
                ColorStyle[] colors = gp.getGradientColors();
                if (colors != null && colors.length > 0) {
                     java.awt.Color c = colors[0].getColor();
                     if (c != null) {
                         Div div = new Div(w, h);
                         div.setPosition(Position.Absolute).setX(x).setY(y);
                         div.setBackgroundColor(c.getRed(), c.getGreen(), c.getBlue());
                         vPage.add(div);
                     }
                }
            } catch (Exception e) {}
        } else if (ps instanceof PaintStyle.TexturePaint) {
             try {
                PaintStyle.TexturePaint tp = (PaintStyle.TexturePaint) ps;
                java.io.InputStream is = tp.getImageData();
                if (is != null) {
                    String mime = tp.getContentType();
                    // Any MIME type that is null or unrecognised is saved with a .png suffix.
                    String ext = "png";
                    if (mime != null) {
                         if (mime.contains("jpeg")) ext = "jpg";
                         else if (mime.contains("png")) ext = "png";
                         else if (mime.contains("gif")) ext = "gif";
                    }
                    Path temp = Files.createTempFile("pptx_fill_", "." + ext);
                    // This is registered before writing, for the same cleanup reason as pictures.
                    tempFiles.add(temp);
                    try (java.io.OutputStream os = Files.newOutputStream(temp)) {
                        // The texture stream is copied in 8 KB chunks until read returns -1.
                        byte[] buffer = new byte[8192];
                        int l;
                        while ((l = is.read(buffer)) != -1) os.write(buffer, 0, l);
                    }
                    Img img = new Img(w, h, temp.toAbsolutePath());
                    img.setPosition(Position.Absolute).setX(x).setY(y);
                    vPage.add(img);
                }
            } catch (Exception e) { System.err.println("\u5904\u7406\u56fe\u7247\u586b\u5145\u5931\u8d25: " + e.getMessage()); }
        }
    }
}
