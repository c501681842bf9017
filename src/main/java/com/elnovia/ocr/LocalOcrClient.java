/*
 * Runs Tesseract OCR on in-memory images and returns plain text that is trimmed and has its blank
 * lines collapsed. The constructor sets up the engine once. For a null config it uses
 * LocalOcrConfig.load(), and when no directory is configured it extracts the bundled tessdata. It
 * keeps only the requested languages that are installed and defaults to eng. ocrImageToMarkdown
 * decodes the bytes, runs doOCR and normalises the text. Unreadable images, engine errors and
 * blank output all become IOException.
 */
package com.elnovia.ocr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;
import net.sourceforge.tess4j.util.LoadLibs;

/**
 * Local OCR client using Tess4J with language fallback.
 * <p>
 * Behavior:
 * - Parse configured language list (e.g. chi_sim+eng)
 * - Filter languages that have traineddata in tessdata directory
 * - Fall back to "eng" when no configured language is available
 * - Return normalized plain text
 */
public final class LocalOcrClient {
    private final LocalOcrConfig config;
    private final Tesseract tesseract;

    public LocalOcrClient(LocalOcrConfig config) {
        this.config = config == null ? LocalOcrConfig.load() : config;
        this.tesseract = new Tesseract();
        Path datapath = this.config.tessdataDir();
        if (datapath == null) {
            // No tessdata directory configured: extract the bundled tessdata
            // to a temp directory and use that path.
            datapath = LoadLibs.extractTessResources("tessdata").toPath();
        }
        tesseract.setDatapath(datapath.toString());
        // Languages without a data file are dropped rather than left to make Tesseract fail. For
        // example, chi_sim+eng with only eng.traineddata present yields eng, and with neither
        // present yields an empty string that becomes eng below.
        String chosen = chooseLanguage(this.config.language(), datapath);
        if (chosen == null || chosen.isBlank()) {
            chosen = "eng";
        }
        tesseract.setLanguage(chosen);
        // LocalOcrConfig.load() supplies 300 unless an environment variable or system property
        // overrides it.
        tesseract.setTessVariable("user_defined_dpi", String.valueOf(this.config.userDefinedDpi()));
    }

    public String ocrImageToMarkdown(byte[] imageBytes, String mime) throws IOException {
        if (imageBytes == null || imageBytes.length == 0) {
            throw new IllegalArgumentException("imageBytes is empty");
        }

        BufferedImage img;
        try (var bis = new ByteArrayInputStream(imageBytes)) {
            // ImageIO.read returns null instead of throwing when no installed reader recognises
            // the format, hence the null check below.
            img = ImageIO.read(bis);
        }
        if (img == null) {
            throw new IOException("无法读取图片内容");
        }

        String out;
        try {
            out = tesseract.doOCR(img);
        } catch (TesseractException e) {
            throw new IOException("本地OCR失败：" + safeMessage(e), e);
        }

        // Blank text after normalisation is treated as a failure, so callers never receive an
        // empty result.
        String md = normalizePlainTextToMarkdown(out);
        if (md == null || md.isBlank()) {
            throw new IOException("OCR解析结果为空");
        }
        return md;
    }

    /**
     * Returns the requested languages that have a .traineddata file in tessdataDir, joined with
     * '+' in their original order. Empty parts such as the middle of eng++chi_sim are skipped.
     * Returns empty for a blank request or when nothing matches.
     */
    static String chooseLanguage(String requested, Path tessdataDir) {
        if (requested == null || requested.trim().isEmpty()) {
            return "";
        }
        if (tessdataDir == null) {
            // No datapath configured: keep requested as-is and let Tess decide/fail.
            return requested.trim();
        }

        String[] parts = requested.split("\\+");
        List<String> ok = new ArrayList<>(parts.length);
        for (String p : parts) {
            if (p == null) continue;
            String lang = p.trim();
            if (lang.isEmpty()) continue;
            if (hasTraineddata(tessdataDir, lang)) {
                ok.add(lang);
            }
        }
        return String.join("+", ok);
    }

    /**
     * Unifies CRLF and CR endings, trims each line, keeps at most one blank line between text
     * lines and drops blanks at both ends. For "a\n\n\n b \n" the loop collects a, blank, b,
     * blank, and the trailing blank is then removed, giving "a\n\nb".
     */
    static String normalizePlainTextToMarkdown(String text) {
        if (text == null) {
            return "";
        }
        String s = text.replace("\r\n", "\n").replace("\r", "\n");
        // Trim lines, collapse consecutive blank lines into one.
        String[] lines = s.split("\n", -1);
        List<String> out = new ArrayList<>(lines.length);
        boolean lastBlank = true;
        for (String line : lines) {
            String t = line == null ? "" : line.trim();
            boolean blank = t.isEmpty();
            if (blank) {
                if (!lastBlank) {
                    out.add("");
                }
            } else {
                out.add(t);
            }
            lastBlank = blank;
        }
        // Remove leading/trailing blank
        while (!out.isEmpty() && out.get(0).isBlank()) out.remove(0);
        while (!out.isEmpty() && out.get(out.size() - 1).isBlank()) out.remove(out.size() - 1);
        return String.join("\n", out);
    }

    /**
     * Any exception, such as InvalidPathException from an unusual language name passed to resolve,
     * counts as the language being unavailable.
     */
    private static boolean hasTraineddata(Path tessdataDir, String lang) {
        try {
            return tessdataDir != null && Files.isRegularFile(tessdataDir.resolve(lang + ".traineddata"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Never returns null, so built error messages never contain the word null.
     */
    private static String safeMessage(Exception e) {
        if (e == null) return "";
        String m = e.getMessage();
        return m == null ? "" : m;
    }
}
