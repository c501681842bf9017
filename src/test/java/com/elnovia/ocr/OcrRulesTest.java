package com.elnovia.ocr;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OCR settings: which languages are used, how text is tidied, where settings come from. */
class OcrRulesTest {
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        System.clearProperty("local.ocr.lang");
        System.clearProperty("local.ocr.dpi");
        System.clearProperty("tessdata.path");
    }

    @Test
    void onlyInstalledLanguagesAreChosenInTheRequestedOrder() throws Exception {
        Files.writeString(dir.resolve("eng.traineddata"), "");
        Files.writeString(dir.resolve("chi_sim.traineddata"), "");
        assertEquals("eng", LocalOcrClient.chooseLanguage("fra+eng", dir));
        assertEquals("chi_sim+eng", LocalOcrClient.chooseLanguage(" chi_sim + eng ", dir));
        assertEquals("", LocalOcrClient.chooseLanguage("fra", dir));
        assertEquals("", LocalOcrClient.chooseLanguage("  ", dir));
        assertEquals("fra+eng", LocalOcrClient.chooseLanguage(" fra+eng ", null));
    }

    @Test
    void recognisedTextIsTrimmedAndBlankRunsCollapse() {
        assertEquals("a\n\nb", LocalOcrClient.normalizePlainTextToMarkdown("\r\n  a \r\n\n\n b \n"));
        assertEquals("", LocalOcrClient.normalizePlainTextToMarkdown(null));
    }

    @Test
    void systemPropertiesOverrideDefaultsAndTessdataMayBeNested() throws Exception {
        assumeTrue(System.getenv("LOCAL_OCR_LANG") == null && System.getenv("LOCAL_OCR_DPI") == null
                && System.getenv("TESSDATA_PREFIX") == null, "environment variables win over properties");
        assertEquals("chi_sim+eng", LocalOcrConfig.load().language());
        assertEquals(300, LocalOcrConfig.load().userDefinedDpi());

        Path nested = Files.createDirectories(dir.resolve("tessdata"));
        Files.writeString(nested.resolve("eng.traineddata"), "");
        System.setProperty("local.ocr.lang", " eng ");
        System.setProperty("local.ocr.dpi", "300dpi");
        System.setProperty("tessdata.path", dir.toString());
        LocalOcrConfig config = LocalOcrConfig.load();
        assertEquals("eng", config.language());
        assertEquals(300, config.userDefinedDpi());
        assertEquals(nested.toAbsolutePath(), config.tessdataDir());

        System.setProperty("local.ocr.dpi", "150");
        System.setProperty("tessdata.path", nested.resolve("eng.traineddata").toString());
        assertEquals(150, LocalOcrConfig.load().userDefinedDpi());
        assertNotEquals(nested.resolve("eng.traineddata").toAbsolutePath(), LocalOcrConfig.load().tessdataDir());
    }
}
