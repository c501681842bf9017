/*
 * Drives the running program end to end: the window and its drag handling, navigation between
 * functions, adding files, output folders and names, split and merge, and batch and single
 * conversion. One program is started for the whole class, pointed at the address from stub and
 * authorised once. Each test then takes a fresh pane with its own output folder. Private fields
 * and methods are reached by name through get and call, and every test's dialogs are closed
 * afterwards.
 */
package com.elnovia;

import static com.elnovia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1–4 and 9–10 through the started program, against the stand-in server (no update offered). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppTest {
    /**
     * Shared by all tests of the class, so each test uses its own file names.
     */
    @TempDir
    static Path dir;
    static MainApp app;

    @BeforeAll
    static void start() throws Exception {
        // Set before startApp, and VendorService reads it on every request, so all of the
        // program's calls go to the address that stub gives.
        System.setProperty("vendor.service.url", stub("1.0.0"));
        app = startApp();
        // Authorised once here, so the conversions below are not stopped by the code check.
        authorise(app);
    }

    @AfterEach
    void closeAll() throws Exception {
        // Otherwise a dialog left open by one test, even by a failed one, would be found by the
        // next test's dialog lookups.
        closeDialogs();
    }

    private static BorderPane root() throws Exception {
        return (BorderPane) get(app, "root");
    }

    /** A fresh pane of the function, its output in its own folder. */
    private static Object freshPane(String id) throws Exception {
        // Each call makes a new output folder under dir, so outputs of different tests never share
        // a folder and numbered names start fresh.
        Object pane = pane(app, id, Files.createTempDirectory(dir, "out"));
        // Replaces the function's pane in modulePanes, so the program works on this empty pane and
        // not on one filled by an earlier test.
        fx(() -> ((Map<String, Object>) get(app, "modulePanes")).put(id, pane));
        return pane;
    }

    private static void add(String id, Object pane, Path... files) throws Exception {
        fx(() -> call(app, "addFiles", id, pane, java.util.Arrays.stream(files).map(Path::toFile).toList()));
    }

    private static String status(Object item) throws Exception {
        return fx(() -> ((javafx.beans.property.StringProperty) get(item, "status")).get());
    }

    /**
     * Ordered first, so it sees the window exactly as start left it, with the home view in the
     * centre.
     */
    @Test
    @Order(1)
    void startBuildsTheTransparentWindowWithFourCardsAndMovesByDrag() throws Exception {
        BorderPane root = root();
        Stage stage = fx(() -> (Stage) root.getScene().getWindow());
        assertTrue(stage.isShowing());
        assertEquals(StageStyle.TRANSPARENT, stage.getStyle());
        assertFalse(stage.getIcons().isEmpty());
        assertTrue(stage.getScene().getStylesheets().get(0).endsWith("com/elnovia/style.css"));
        VBox home = (VBox) get(app, "homeView");
        assertSame(home, root.getCenter());
        assertEquals(4, home.lookupAll(".card").size());
        assertNotNull(label(home, "版本: v1.0.0"));
        assertNotNull(label(home, I18n.t("custom.service", "我要软件定制")));

        // Pressing at scene (100, 20) and dragging to screen (600, 300) puts the window at (500, 280).
        fx(() -> {
            Node wrapper = stage.getScene().getRoot();
            // Primary button down and stillSincePress set, as for a real press.
            wrapper.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 100, 20, 100, 20, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, true, null));
            // The drag's scene coordinates are left at 0; the expected position depends only on
            // its screen point minus the point where the press happened.
            wrapper.fireEvent(new MouseEvent(MouseEvent.MOUSE_DRAGGED, 0, 0, 600, 300, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
        assertEquals(500, stage.getX(), 0.5);
        assertEquals(280, stage.getY(), 0.5);
    }

    @Test
    void cardsAndSidebarOpenFunctionsAndLeavingAFullListAsksFirst() throws Exception {
        // Both panes are made before navigating, so the switch and the back button act on panes
        // known to be empty.
        Object pane = freshPane("ofd_to_other");
        Object imagePane = freshPane("ofd_to_image");
        fx(() -> call(app, "showHomeView"));
        VBox home = (VBox) get(app, "homeView");
        String title = I18n.t("home.card.ofd_to_other.title", "OFD转其他");
        // The card is found by its translated title, so the test holds in whatever language is
        // active.
        fx(() -> { click(home.lookupAll(".card").stream().filter(c -> label((VBox) c, title) != null).findFirst().get()); return null; });
        assertEquals("ofd_to_other", get(app, "currentFunctionId"));
        assertSame(get(app, "functionalView"), root().getCenter());

        add("ofd_to_other", pane, makeOfd(dir.resolve("nav.ofd"), "Nav"));
        VBox sidebar = (VBox) get(app, "sidebar");
        HBox toImage = find(sidebar, HBox.class, h -> h.getStyleClass().contains("sidebar-item")
                && label(h, I18n.t("sidebar.ofd_to_image", "OFD转图片")) != null);
        fx(() -> { click(toImage); return null; });
        // With one file listed, the sidebar switch asks first, and until the dialog is answered
        // the function and the list stay unchanged.
        Stage confirm = dialog(r -> label(r, "切换功能将清空当前列表，是否切换？") != null);
        assertEquals("ofd_to_other", get(app, "currentFunctionId"));
        assertEquals(1, items(pane).size());
        fx(() -> { click(label(confirm.getScene().getRoot(), "确定")); return null; });
        assertTrue(items(pane).isEmpty());
        assertEquals("ofd_to_image", get(app, "currentFunctionId"));
        assertTrue(toImage.getStyleClass().contains("active"));

        add("ofd_to_image", imagePane, dir.resolve("nav.ofd"));
        // No dialog is answered here, yet the list ends empty and the home view is shown.
        fx(() -> { click((Node) get(app, "backButton")); return null; });
        assertTrue(items(imagePane).isEmpty());
        assertSame(get(app, "homeView"), root().getCenter());
    }

    @Test
    void addingFilesFiltersByFunctionSkipsDuplicatesAndWalksFolders() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("in/sub"));
        // One file sits directly in the in folder and one, with an upper-case extension, in its
        // subfolder, to show that the walk descends and that extensions match without regard to
        // case.
        makeOfd(folder.getParent().resolve("a.ofd"), "A");
        makeOfd(folder.resolve("b.OFD"), "B");
        Files.writeString(folder.resolve("notes.txt"), "x");
        Object pane = freshPane("ofd_to_other");

        // Adding the in folder lists two OFDs, and notes.txt is counted in the unsupported alert.
        add("ofd_to_other", pane, folder.getParent());
        assertEquals(2, items(pane).size());
        assertEquals("不支持的文件数量：1", alert("不支持的文件数量"));
        closeDialogs();
        // A file that is already listed is skipped, which leaves nothing new to add.
        add("ofd_to_other", pane, folder.getParent().resolve("a.ofd"));
        assertEquals(2, items(pane).size());
        assertEquals("未选择任何可用文件。", alert("未选择任何可用文件"));

        // Extensions are compared without regard to case, and a name with no extension, such as
        // README, is unsupported.
        assertEquals(true, call(app, "isSupported", "image_to_ofd", Path.of("scan.TIFF")));
        assertEquals(false, call(app, "isSupported", "image_to_ofd", Path.of("scan.pdf")));
        assertEquals(true, call(app, "isSupported", "other_to_ofd", Path.of("book.xlsx")));
        assertEquals(false, call(app, "isSupported", "other_to_ofd", Path.of("book.ofd")));
        assertEquals(false, call(app, "isSupported", "ofd_to_image", Path.of("README")));

        // The context menu copies a row's error text.
        Object item = items(pane).get(0);
        TableView<?> table = find((StackPane) get(pane, "root"), TableView.class, t -> true);
        fx(() -> {
            ((javafx.beans.property.StringProperty) get(item, "error")).set("坏文件");
            table.getSelectionModel().select(0);
            table.getContextMenu().getItems().get(0).fire();
            return null;
        });
        assertEquals("坏文件", fx(() -> javafx.scene.input.Clipboard.getSystemClipboard().getString()));
    }

    @Test
    void outputFolderIsFixedOrBesideTheSource() throws Exception {
        Object pane = freshPane("other_to_ofd");
        Path fixed = (Path) get(pane, "outputDir");
        ComboBox<String> combo = find((StackPane) get(pane, "root"), ComboBox.class, c -> c.getStyleClass().contains("output-dir-combo"));
        Path src = dir.resolve("docs/report.docx");

        fx(() -> { combo.setValue("与源文件夹路径相同"); return null; });
        assertEquals(dir.resolve("docs"), call(app, "resolveOutputDir", pane, src));
        // A bare file name has no parent, so the fixed folder is used even in this mode.
        assertEquals(fixed, call(app, "resolveOutputDir", pane, Path.of("bare.docx")));
        // With an empty list the folder to open is the fixed one; once a file is listed, it is
        // that file's folder.
        assertEquals(fixed, call(app, "resolveOpenDir", pane));
        fx(() -> items(pane).add(item(src)));
        assertEquals(dir.resolve("docs"), call(app, "resolveOpenDir", pane));

        // Choosing the fixed folder by its path string makes both lookups ignore the source.
        fx(() -> { combo.setValue(fixed.toString()); return null; });
        assertEquals(fixed, call(app, "resolveOutputDir", pane, src));
        assertEquals(fixed, call(app, "resolveOpenDir", pane));
    }

    @Test
    void outputNamesAreNumberedInsteadOfOverwritten() throws Exception {
        Path folder = dir.resolve("names/deep");
        Path report = folder.resolve("report.v2.pdf");
        // A free name is returned as it is, and its missing parent folders are created.
        assertEquals(report, call(app, "resolveUniqueFile", report));
        assertTrue(Files.isDirectory(folder), "parents are created");
        Files.writeString(report, "");
        Files.writeString(folder.resolve("report.v2(1).pdf"), "");
        // The number goes before the last extension: with report.v2.pdf and report.v2(1).pdf
        // taken, the result is report.v2(2).pdf.
        assertEquals(folder.resolve("report.v2(2).pdf"), call(app, "resolveUniqueFile", report));
        Files.writeString(folder.resolve(".pdf"), "");
        // A name that starts with a dot has no extension part, so the number goes at its end.
        assertEquals(folder.resolve(".pdf(1)"), call(app, "resolveUniqueFile", folder.resolve(".pdf")));

        Path images = folder.resolve("doc_png");
        assertEquals(images, call(app, "resolveUniqueDir", images));
        assertFalse(Files.exists(images), "the folder is left to the caller");
        Files.createDirectories(images);
        assertEquals(folder.resolve("doc_png(1)"), call(app, "resolveUniqueDir", images));
    }

    @Test
    void splitWritesOnePageAFileAndMergeJoinsInOrder() throws Exception {
        Object pane = freshPane("ofd_to_other");
        Path three = makeOfd(dir.resolve("three.ofd"), "First", "Second", "Third");
        Path one = makeOfd(dir.resolve("one.ofd"), "Alone");
        // A new table over the pane's list, with nothing selected.
        TableView<Object> table = fx(() -> new TableView<>(items(pane)));

        fx(() -> call(app, "mergeOfd", pane, table));
        assertEquals("请至少选择两个 OFD 文件进行合并。", alert("请至少选择"));
        closeDialogs();

        add("ofd_to_other", pane, three);
        fx(() -> call(app, "splitOfd", pane, table));
        // Split runs in the background, so the test waits for isRunning to turn false.
        waitFor("split", () -> !(boolean) unchecked(() -> get(pane, "isRunning")));
        // Pages go to a folder named after the source plus _拆分, one file per page, numbered from
        // 1.
        Path out = ((Path) get(pane, "outputDir")).resolve("three_拆分");
        String[] texts = {"First", "Second", "Third"};
        for (int i = 1; i <= 3; i++) {
            Path page = out.resolve("three_" + i + ".ofd");
            assertEquals(1, ofdPages(page), page + " holds one page");
            assertEquals(texts[i - 1], ofdText(page));
        }
        assertEquals("已完成", status(items(pane).get(0)));
        closeDialogs();

        add("ofd_to_other", pane, one);
        // With no row selected, both listed files are merged in list order into 合并文档.ofd.
        fx(() -> call(app, "mergeOfd", pane, table));
        waitFor("merge", () -> !(boolean) unchecked(() -> get(pane, "isRunning")));
        Path merged = ((Path) get(pane, "outputDir")).resolve("合并文档.ofd");
        assertEquals(4, ofdPages(merged));
        assertEquals("FirstSecondThirdAlone", ofdText(merged));
        assertEquals("已合并", status(items(pane).get(1)));
    }

    @Test
    void batchConversionCountsFailuresAndARowConvertsAlone() throws Exception {
        Object pane = freshPane("ofd_to_other");
        fx(() -> { ((ComboBox<String>) get(pane, "ofdExportType")).setValue("TXT"); return null; });
        Path good = makeOfd(dir.resolve("good.ofd"), "GoodText");
        // Named .ofd but not a zip, so its conversion fails.
        Path bad = Files.writeString(dir.resolve("bad.ofd"), "not a zip");
        add("ofd_to_other", pane, good, bad);

        fx(() -> call(app, "startConversion", "ofd_to_other", pane));
        // The summary counts one success and one failure and names the output folder.
        assertEquals("成功：1\n失败：1\n输出目录：" + get(pane, "outputDir"), alert("失败：1"));
        assertEquals("已完成", status(items(pane).get(0)));
        assertEquals("失败", status(items(pane).get(1)));
        assertFalse(((javafx.beans.property.StringProperty) get(items(pane).get(1), "error")).get().isEmpty());
        assertTrue(read(((Path) get(pane, "outputDir")).resolve("good.txt")).contains("GoodText"));
        closeDialogs();

        Object row = items(pane).get(0);
        // Converting one row again writes good(1).txt, because good.txt already exists.
        fx(() -> call(app, "convertItem", "ofd_to_other", pane, row));
        dialog(r -> label(r, "转换成功") != null);
        assertTrue(read(((Path) get(pane, "outputDir")).resolve("good(1).txt")).contains("GoodText"));
    }
}
