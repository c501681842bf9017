/*
 * Checks the language switch: texts change at once, listeners run and the choice is saved. Every
 * language in DIALOG_CODES must have a file whose titles lead back to their functions, and
 * right-to-left languages must mirror the window. The tests share I18n's static state and its
 * preference node, so remember and restore put both back afterwards.
 */
package com.elnovia;

import static com.elnovia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javafx.geometry.NodeOrientation;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 14: the language switch, its memory, its files and the mirrored layout. */
class I18nTest {
    /**
     * Each code must come back unchanged from getLanguageCode, so the codes are given in the
     * normalised form that toLanguageTag produces.
     */
    static final List<String> DIALOG_CODES = List.of("zh-CN", "en", "ja", "fr", "ar", "bn", "de", "es", "fa", "he", "hi", "id", "it",
            "ko", "ms", "nl", "pl", "pt", "pt-BR", "ru", "sw", "ta", "th", "tl", "tr", "uk", "ur", "vi", "zh-TW");
    static final Map<String, String> FUNCTIONS = Map.of("ofd_to_other", "OFD转其他", "other_to_ofd", "其他转OFD",
            "ofd_to_image", "OFD转图片", "image_to_ofd", "图片转OFD");
    /**
     * The same node that I18n writes its language key to.
     */
    static final Preferences PREFS = Preferences.userNodeForPackage(I18n.class);
    static String original;
    static String stored;

    @BeforeAll
    static void remember() {
        startFx();
        original = I18n.getLanguageCode();
        // Null when no language had been saved, so that restore can remove the key setLanguage
        // writes.
        stored = PREFS.get("language", null);
    }

    @AfterAll
    static void restore() {
        I18n.setLanguage(original);
        // setLanguage has just saved original; removing the key again lets the next start fall
        // back to the system language.
        if (stored == null) PREFS.remove("language");
    }

    @Test
    void switchingChangesTextsAtOnceRunsListenersAndIsRemembered() {
        AtomicInteger runs = new AtomicInteger();
        // The listener stays registered after this test; only the two switches below are counted.
        I18n.addLanguageChangeListener(runs::incrementAndGet);
        I18n.setLanguage("en");
        assertEquals("Back to home", I18n.t("nav.back", "返回首页"));
        assertEquals("en", PREFS.get("language", null));
        I18n.setLanguage("zh-CN");
        assertEquals("返回首页", I18n.t("nav.back", "返回首页"));
        assertEquals("zh-CN", PREFS.get("language", null));
        assertEquals(2, runs.get());
    }

    @Test
    void everyLanguageOfTheDialogHasItsTextsAndItsCardTitlesOpenTheirFunctions() throws Exception {
        // Never started; only toFunctionId is used, with the titles of the language that was just
        // set.
        MainApp app = new MainApp();
        for (String code : DIALOG_CODES) {
            I18n.setLanguage(code);
            assertEquals(code, I18n.getLanguageCode());
            if (!code.equals("zh-CN")) {
                // The null default makes this check fail unless the language's file was actually
                // loaded; zh-CN is exempt because it has no file.
                assertNotNull(I18n.t("app.title", null), code + " has no file");
            }
            for (Map.Entry<String, String> f : FUNCTIONS.entrySet()) {
                String title = I18n.t("home.card." + f.getKey() + ".title", f.getValue());
                assertEquals(title, I18n.t("sidebar." + f.getKey(), f.getValue()), code);
                // The translated title must map back to its function id in every language.
                assertEquals(f.getKey(), call(app, "toFunctionId", title), code);
            }
            assertEquals(List.of("ar", "fa", "he", "ur").contains(code), I18n.isRtl(), code);
        }
        I18n.setLanguage("pt");
        String european = I18n.t("toolbar.add_file", null);
        I18n.setLanguage("pt-BR");
        // Brazilian Portuguese must load its own file and not fall back to pt.
        assertNotEquals(european, I18n.t("toolbar.add_file", null));
        I18n.setLanguage("zh-TW");
        assertEquals("選擇檔案", I18n.t("dialog.select_files", "选择文件"));
        I18n.setLanguage("en-US");
        assertEquals("Select files", I18n.t("dialog.select_files", "选择文件"), "a region falls back to its language");
    }

    @Test
    void theWindowStartsAndRebuildsInTheChosenLanguageMirroredForRightToLeft() throws Exception {
        // Set before startApp, so the window is first built right-to-left.
        I18n.setLanguage("ar");
        MainApp app = startApp();
        BorderPane root = (BorderPane) get(app, "root");
        assertEquals(NodeOrientation.RIGHT_TO_LEFT, root.getNodeOrientation());
        assertNotNull(label(root, I18n.t("home.card.ofd_to_image.title", null)));

        // A function is opened before the switch, to check that the rebuild keeps it shown.
        fx(() -> call(app, "requestSwitchFunction", I18n.t("sidebar.ofd_to_image", "OFD转图片")));
        fx(() -> { I18n.setLanguage("en"); return null; });
        fx(() -> null);
        root = (BorderPane) get(app, "root");
        assertEquals(NodeOrientation.LEFT_TO_RIGHT, root.getNodeOrientation());
        assertSame(root, ((javafx.scene.Node) get(app, "functionalView")).getParent(), "the open function stays shown");
        assertNotNull(label(root, "OFD to Image"));
        BorderPane shown = root;
        fx(() -> { ((Stage) shown.getScene().getWindow()).close(); return null; });
    }
}
