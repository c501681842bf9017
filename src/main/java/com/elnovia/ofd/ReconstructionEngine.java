/*
 * Turns per-page OCR glyph lists into one ordered sequence of paragraph and table blocks. For each
 * page, glyphs are first merged into lines by vertical closeness. Each line is then rendered to
 * text, with spaces or tabs inserted from horizontal gaps measured against the median glyph width.
 * Lines are split into groups wherever the vertical step exceeds a multiple of the median step.
 * Each group is classified by how many of its lines carry tab column separators. Every method is
 * static, and no state is kept between calls.
 */
package com.elnovia.ofd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 专门用于 OCR 重建的轻量引擎。
 *
 * <ul>
 *   <li>基于相邻行 <b>y 间距</b> 做段落分组。</li>
 *   <li>基于同一行内 glyph 的 <b>x 间隔</b> 推断空格/列分隔，并据此做表格判定。</li>
 * </ul>
 */
public final class ReconstructionEngine {

    /**
     * Only static entry points exist, so instances cannot be created.
     */
    private ReconstructionEngine() {
    }

    /**
     * 对多页 OCR 结果进行行分组与段落/表格判定。
     *
     * @param pages OCR 结果（每页一份 glyph 列表）
     * @return 重建后的可渲染块序列
     */
    public static ReconstructedDocument reconstruct(List<List<Glyph>> pages) {
        if (pages == null || pages.isEmpty()) {
            return new ReconstructedDocument(List.of());
        }
        List<ReconstructedBlock> out = new ArrayList<>();
        for (List<Glyph> pageGlyphs : pages) {
            // A null page is treated as empty and adds no blocks, and blocks from later pages
            // follow those of earlier pages.
            out.addAll(reconstructPage(pageGlyphs == null ? List.of() : pageGlyphs));
        }
        return new ReconstructedDocument(Collections.unmodifiableList(out));
    }

    /**
     * 单页重建。
     */
    static List<ReconstructedBlock> reconstructPage(List<Glyph> glyphs) {
        if (glyphs == null || glyphs.isEmpty()) {
            return List.of();
        }

        List<Line> lines = buildLines(glyphs);
        if (lines.isEmpty()) {
            return List.of();
        }

        // The unit is the median width of non-whitespace glyphs with positive width; if every
        // width is zero or negative it is 0 and the whole page yields no blocks.
        double unitWidth = estimateUnitWidth(lines);
        if (unitWidth <= 0) {
            // 兜底：没有有效宽度就无法判定空格
            return List.of();
        }

        // 逐行渲染成文本（含 \t 列分隔符），并附带位置信息用于分组
        List<LineText> lineTexts = new ArrayList<>(lines.size());
        for (Line line : lines) {
            String text = renderLine(line.glyphs, unitWidth);
            lineTexts.add(new LineText(line.y, line.height, text));
        }
        // The grouping loop compares each line only with the one before it, so lines must be in
        // ascending y order.
        lineTexts.sort(Comparator.comparingDouble(lt -> lt.y));

        double medianLineGap = estimateMedianLineGap(lineTexts);
        // With a median step of 12 the threshold is 21.6, so a step of 24 starts a new group and a
        // step of 14 does not; with fewer than two lines, or no positive steps, the fixed 10.0 is
        // used.
        double paragraphGapThreshold = medianLineGap <= 0 ? 10.0 : medianLineGap * 1.8;

        List<List<LineText>> groups = new ArrayList<>();
        List<LineText> current = new ArrayList<>();
        for (int i = 0; i < lineTexts.size(); i++) {
            LineText lt = lineTexts.get(i);
            if (!current.isEmpty()) {
                LineText prev = current.get(current.size() - 1);
                // The step is measured between line y positions only; line height plays no part in
                // splitting.
                double dy = lt.y - prev.y;
                if (dy > paragraphGapThreshold) {
                    groups.add(current);
                    current = new ArrayList<>();
                }
            }
            current.add(lt);
        }
        if (!current.isEmpty()) {
            groups.add(current);
        }

        // 每组判定为 Paragraph 或 Table
        List<ReconstructedBlock> blocks = new ArrayList<>();
        for (List<LineText> group : groups) {
            blocks.add(classifyGroup(group));
        }

        return blocks;
    }

    private static List<Line> buildLines(List<Glyph> glyphs) {
        List<Glyph> sorted = new ArrayList<>(glyphs.size());
        for (Glyph g : glyphs) {
            // Glyphs with null or empty text are dropped here, but whitespace glyphs are kept
            // until rendering skips them.
            if (g != null && g.text() != null && !g.text().isEmpty()) {
                sorted.add(g);
            }
        }
        if (sorted.isEmpty()) return List.of();

        // 先按 (y, x) 排序，形成“同一行连续扫描”
        sorted.sort(Comparator.comparingDouble(Glyph::y).thenComparingDouble(Glyph::x));
        double yTolerance = estimateYTolerance(sorted);

        List<Line> lines = new ArrayList<>();
        for (Glyph g : sorted) {
            Line target = null;
            for (Line l : lines) {
                // First fit: a glyph joins the first line, in creation order, whose current y lies
                // within tolerance.
                if (Math.abs(g.y() - l.y) <= yTolerance) {
                    target = l;
                    break;
                }
            }
            if (target == null) {
                Line created = new Line(g.y(), g.height(), new ArrayList<>());
                created.glyphs.add(g);
                lines.add(created);
            } else {
                target.glyphs.add(g);
                // 行高取最大值，就地更新
                target.height = Math.max(target.height, g.height());
                // Each joining glyph pulls the line y 20% toward its own y, e.g. a line at 100 and
                // a glyph at 105 give 101, so later glyphs are compared against the shifted value.
                target.y = target.y * 0.8 + g.y() * 0.2; // 轻微平滑
            }
        }

        for (Line l : lines) {
            // The global (y, x) sort does not give x order within a line: a glyph at y 100, x 50
            // sorts before one at y 101, x 10.
            l.glyphs.sort(Comparator.comparingDouble(Glyph::x));
        }

        // Smoothing can move line y values, so lines are sorted again.
        lines.sort(Comparator.comparingDouble(l -> l.y));
        return lines;
    }

    private static double estimateYTolerance(List<Glyph> glyphs) {
        List<Double> heights = new ArrayList<>();
        for (Glyph g : glyphs) {
            if (g.height() > 0) {
                heights.add((double) g.height());
            }
        }
        double h = median(heights);
        if (h <= 0) return 2.0;
        // A median height of 20 gives a tolerance of 12, while a median of 3 gives 1.8, which is
        // raised to the floor of 2.0.
        return Math.max(2.0, h * 0.6);
    }

    private static double estimateUnitWidth(List<Line> lines) {
        List<Double> widths = new ArrayList<>();
        for (Line line : lines) {
            for (Glyph g : line.glyphs) {
                if (isWhitespaceGlyph(g)) continue;
                if (g.width() > 0) widths.add((double) g.width());
            }
        }
        double w = median(widths);
        if (w <= 0) return 0.0;
        return w;
    }

    /**
     * 使用 x 间隔（相对 unitWidth）来推断 “空格/列分隔”。
     */
    private static String renderLine(List<Glyph> glyphs, double unitWidth) {
        if (glyphs == null || glyphs.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        float prevEndX = Float.NaN;

        for (Glyph g : glyphs) {
            if (g == null) continue;
            if (isWhitespaceGlyph(g)) {
                continue;
            }
            if (sb.length() == 0) {
                sb.append(g.text());
                prevEndX = g.x() + g.width();
                continue;
            }
            float gap = g.x() - prevEndX;
            // With unitWidth 10, a gap of 40 adds a tab, 12 adds a space, 35 adds only a space,
            // and 8 or any overlap adds nothing.
            if (!Float.isNaN(gap) && gap > 0) {
                // 用 unitWidth*倍率 区分：空格 vs 列分隔
                if (gap > unitWidth * 3.5) {
                    sb.append('\t');
                } else if (gap > unitWidth * 0.9) {
                    sb.append(' ');
                }
            }
            sb.append(g.text());
            prevEndX = g.x() + g.width();
        }
        // Separators are only added before a glyph, so this removes trailing whitespace carried
        // inside a glyph's own text.
        return sb.toString().stripTrailing();
    }

    private static double estimateMedianLineGap(List<LineText> lines) {
        if (lines == null || lines.size() < 2) return 0;
        List<Double> gaps = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            double dy = lines.get(i).y - lines.get(i - 1).y;
            // Lines at the same y add no zero steps to the median.
            if (dy > 0) gaps.add(dy);
        }
        return median(gaps);
    }

    private static ReconstructedBlock classifyGroup(List<LineText> group) {
        if (group == null || group.isEmpty()) {
            // reconstructPage never passes an empty group, because a group is only closed after a
            // line has been added to it.
            return new ReconstructedBlock.ParagraphBlock(List.of(""), 0.0);
        }
        double startY = group.get(0).y;
        int tabLineCount = 0;
        int maxCols = 1;
        int totalCols = 0;

        for (LineText lt : group) {
            String t = lt.text == null ? "" : lt.text;
            int cols = countCols(t);
            if (cols > 1) tabLineCount++;
            maxCols = Math.max(maxCols, cols);
            totalCols += cols;
        }

        double tabRatio = group.isEmpty() ? 0.0 : (double) tabLineCount / group.size();
        double avgCols = group.isEmpty() ? 1.0 : (double) totalCols / group.size();
        // Column counts 3, 3, 1 give a ratio of 0.67 and an average of 2.33, so the group is a
        // table; counts 3, 1, 1 give a ratio of 0.33, so it is a paragraph; a single line is never
        // a table.
        boolean looksLikeTable = group.size() >= 2 && maxCols >= 2 && tabRatio >= 0.6 && avgCols >= 2.0;

        if (!looksLikeTable) {
            List<String> lines = new ArrayList<>(group.size());
            for (LineText lt : group) {
                lines.add(lt.text == null ? "" : lt.text);
            }
            return new ReconstructedBlock.ParagraphBlock(Collections.unmodifiableList(lines), startY);
        }

        // Table
        List<List<String>> rows = new ArrayList<>();
        for (LineText lt : group) {
            String t = lt.text == null ? "" : lt.text;
            // The limit of -1 keeps empty trailing cells, so a row ending in a tab still has its
            // last empty cell; rows are not padded to maxCols.
            String[] parts = t.split("\t", -1);
            List<String> row = new ArrayList<>(parts.length);
            Collections.addAll(row, parts);
            rows.add(Collections.unmodifiableList(row));
        }
        return new ReconstructedBlock.TableBlock(Collections.unmodifiableList(rows), maxCols, startY);
    }

    private static int countCols(String text) {
        // An empty line counts as one column.
        if (text == null || text.isEmpty()) return 1;
        int tabs = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\t') tabs++;
        }
        return tabs + 1;
    }

    private static boolean isWhitespaceGlyph(Glyph g) {
        String t = g.text();
        // Null or empty text counts as whitespace, so such glyphs are skipped in width estimation
        // and rendering.
        if (t == null || t.isEmpty()) return true;
        if (t.length() == 1) {
            return Character.isWhitespace(t.charAt(0));
        }
        for (int i = 0; i < t.length(); i++) {
            if (!Character.isWhitespace(t.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static double median(List<Double> values) {
        if (values == null || values.isEmpty()) return 0.0;
        // Sorting a copy leaves the caller's list order untouched.
        List<Double> v = new ArrayList<>(values);
        v.sort(Double::compare);
        int n = v.size();
        // For [5] the median is 5; for [1, 2, 3, 4] it is (2 + 3) / 2 = 2.5.
        if (n % 2 == 1) {
            return v.get(n / 2);
        }
        return (v.get(n / 2 - 1) + v.get(n / 2)) / 2.0;
    }

    /**
     * 内部行结构。
     */
    private static final class Line {
        /**
         * The y value is mutable because it is smoothed as glyphs join, and height grows to the
         * tallest glyph.
         */
        double y;
        double height;
        /**
         * The list is appended to in arrival order while lines are built, then sorted by x before
         * rendering.
         */
        final List<Glyph> glyphs;

        Line(double y, double height, List<Glyph> glyphs) {
            this.y = y;
            this.height = height;
            this.glyphs = glyphs;
        }
    }

    /**
     * 行渲染后的结果。
     */
    private static final class LineText {
        /**
         * This is the line's smoothed y, used for ordering, gap measurement and as a block's start
         * position.
         */
        final double y;
        final double height;
        final String text;

        LineText(double y, double height, String text) {
            this.y = y;
            this.height = height;
            this.text = text;
        }
    }
}
