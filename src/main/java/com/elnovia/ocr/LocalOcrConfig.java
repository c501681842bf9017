package com.elnovia.ocr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Local OCR configuration loader.
 * <p>
 * Priority:
 * - Env vars
 * - JVM system properties
 * - Built-in defaults
 */
public record LocalOcrConfig(
        String language,
        Path tessdataDir,
        int userDefinedDpi
) {
    /**
     * An env var wins over its system property. Blank values are skipped and values are trimmed.
     * Language defaults to "chi_sim+eng" and DPI to 300.
     */
    public static LocalOcrConfig load() {
        String language = firstNonBlank(
                System.getenv("LOCAL_OCR_LANG"),
                System.getProperty("local.ocr.lang"),
                "chi_sim+eng"
        );

        String tessdataPrefix = firstNonBlank(
                System.getenv("TESSDATA_PREFIX"),
                System.getProperty("tessdata.path")
        );

        // Null when the prefix is unset, does not exist, or names a file.
        Path tessdataDir = resolveTessdataDir(tessdataPrefix);

        // Fallback: if no usable prefix is given, try "./tessdata" under current workdir.
        if (tessdataDir == null) {
            // This is relative to the working directory. If it is not a directory, tessdataDir
            // stays null and LocalOcrClient extracts the bundled tessdata instead.
            Path local = Paths.get("tessdata");
            if (Files.isDirectory(local)) {
                tessdataDir = local.toAbsolutePath();
            }
        }

        // A value that does not parse, e.g. "300dpi", yields 300.
        int dpi = parseIntOrDefault(
                firstNonBlank(
                        System.getenv("LOCAL_OCR_DPI"),
                        System.getProperty("local.ocr.dpi")
                ),
                300
        );

        return new LocalOcrConfig(language, tessdataDir, dpi);
    }

    /**
     * Tess4J expects setDatapath(...) to point to a directory that directly contains *.traineddata.
     * Many setups use TESSDATA_PREFIX pointing to a parent directory, so we try:
     * - prefix/*.traineddata
     * - prefix/tessdata/*.traineddata
     */
    private static Path resolveTessdataDir(String prefix) {
        if (prefix == null || prefix.trim().isEmpty()) {
            return null;
        }
        Path p = Paths.get(prefix.trim());
        if (!Files.exists(p)) {
            return null;
        }
        if (Files.isDirectory(p)) {
            // prefer direct *.traineddata
            if (containsAnyTraineddata(p)) {
                return p.toAbsolutePath();
            }
            Path nested = p.resolve("tessdata");
            if (Files.isDirectory(nested) && containsAnyTraineddata(nested)) {
                return nested.toAbsolutePath();
            }
            // neither location has traineddata: still use the prefix directory
            return p.toAbsolutePath();
        }
        // If someone passes a file path, ignore.
        return null;
    }

    /**
     * Only the directory's own entries are checked, not subdirectories. A listing error gives
     * false. The stream is closed to release the directory handle.
     */
    private static boolean containsAnyTraineddata(Path dir) {
        try {
            try (var s = Files.list(dir)) {
                return s.anyMatch(f -> {
                    try {
                        return Files.isRegularFile(f) && f.getFileName().toString().endsWith(".traineddata");
                    } catch (Exception e) {
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Overflow also throws in Integer.parseInt, so "99999999999" yields the default.
     */
    private static int parseIntOrDefault(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception ignored) {
            return def;
        }
    }

    /**
     * Returns the first candidate that is not blank, trimmed, or null when every candidate is null
     * or blank.
     */
    private static String firstNonBlank(String... candidates) {
        if (candidates == null) return null;
        for (String c : candidates) {
            if (c == null) continue;
            String t = c.trim();
            if (!t.isEmpty()) return t;
        }
        return null;
    }
}
