/*
 * Exercises MainApp's OFD-to-image and image-to-OFD jobs by reaching its private members through
 * TestSupport reflection. setUp builds one three-page OFD that all tests share. toImages builds
 * the "ofd_to_image" pane, sets its format, long-image and join controls on the FX thread, then
 * calls convertOne and returns the folder it wrote. names lists that folder in sorted order, so
 * tests can count files and pick a first image. Other tests call the static helpers
 * listImagesForLongImage and joinImages directly, and the last test runs convertOne and mergeToOfd
 * on an "image_to_ofd" pane.
 */
package com.elnovia;

import static com.elnovia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 and 8: OFD → images and long images, images → OFD one by one and merged. */
class ImageJobsTest {
    @TempDir
    static Path dir;
    static MainApp app;
    static Path ofd;

    @BeforeAll
    static void setUp() throws Exception {
        // startFx is guarded, so calls from the other test classes in the same JVM do nothing.
        startFx();
        app = new MainApp();
        // The file stem "three" is what the output names build on, as in "three_png" and
        // "three_长图_1.png".
        ofd = makeOfd(dir.resolve("three.ofd"), "PageOne", "PageTwo", "PageThree");
    }

    @SuppressWarnings("unchecked")
    private Path toImages(String format, boolean longImage, String joinType, int pagesEach) throws Exception {
        // Each combination of settings writes to its own folder, for example "PNG拼长竖图10", so two
        // runs never count each other's files.
        Object pane = pane(app, "ofd_to_image", dir.resolve(format + joinType + pagesEach));
        // Controls are changed on the FX thread and fx waits for the block, so convertOne sees the
        // new values; the block returns null only because fx takes a Callable.
        fx(() -> {
            ((ComboBox<String>) get(pane, "imageFormat")).setValue(format);
            ((CheckBox) get(pane, "isLongImage")).setSelected(longImage);
            ((ComboBox<String>) get(pane, "longImageJoinType")).setValue(joinType);
            ((ComboBox<Integer>) get(pane, "longImagePageCount")).setValue(pagesEach);
            return null;
        });
        // convertOne runs on the test thread, and for this job its result is the folder of images.
        return (Path) call(app, "convertOne", "ofd_to_image", pane, ofd);
    }

    private static List<String> names(Path folder) throws Exception {
        try (Stream<Path> s = Files.list(folder)) {
            // Sorted by string, so index 0 is the same file on every run.
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void ofdToPngAndJpgOnePerPage() throws Exception {
        // Long images are off here, so the join type and the count of 10 are ignored; the result
        // is one file per page in "three_png".
        Path png = toImages("PNG", false, "拼长竖图", 10);
        assertEquals("three_png", png.getFileName().toString());
        assertEquals(3, names(png).size());
        assertTrue(names(png).stream().allMatch(n -> n.endsWith(".png")));
        Path jpg = toImages("JPG", false, "拼长竖图", 10);
        assertEquals(3, names(jpg).stream().filter(n -> n.endsWith(".jpg")).count());
        // ImageIO.read returns null when it cannot decode a file, so this checks that the first
        // JPG is a real image.
        assertNotNull(ImageIO.read(jpg.resolve(names(jpg).get(0)).toFile()));
    }

    @Test
    void longImagesVerticalAndHorizontalNPagesEach() throws Exception {
        // Two pages per long image over three pages gives two files: the first holds pages 1 and
        // 2, the second only page 3; heights are allowed 2 px of rounding.
        Path vertical = toImages("PNG", true, "拼长竖图", 2);
        // The first name in sorted order is taken as the size of one page image.
        BufferedImage page = ImageIO.read(vertical.resolve(names(vertical).get(0)).toFile());
        BufferedImage first = ImageIO.read(vertical.resolve("three_长图_1.png").toFile());
        BufferedImage second = ImageIO.read(vertical.resolve("three_长图_2.png").toFile());
        assertEquals(page.getWidth(), first.getWidth());
        assertEquals(2 * page.getHeight(), first.getHeight(), 2);
        assertEquals(page.getHeight(), second.getHeight(), 2);

        // Three pages at three per image make a single horizontal image three page-widths wide, so
        // no "_2" file may exist.
        Path horizontal = toImages("JPG", true, "拼长横图", 3);
        BufferedImage wide = ImageIO.read(horizontal.resolve("three_长图_1.jpg").toFile());
        assertEquals(3 * page.getWidth(), wide.getWidth(), 3);
        assertEquals(page.getHeight(), wide.getHeight());
        assertFalse(Files.exists(horizontal.resolve("three_长图_2.jpg")));

        // BMP has no alpha channel, so its long image is drawn on an opaque canvas.
        Path bmp = Files.createDirectories(dir.resolve("bmp"));
        makePng(bmp.resolve("p1.png"), 40, 30, null);
        makePng(bmp.resolve("p2.png"), 40, 30, null);
        // generateLongImages is called on the folder directly, with base name "b"; two 40 x 30
        // images stacked give a height of 60.
        call(app, "generateLongImages", bmp, "b", "BMP", "拼长竖图", 2);
        assertEquals(60, ImageIO.read(bmp.resolve("b_长图_1.bmp").toFile()).getHeight());
    }

    @Test
    void longImagePagesOrderByTheirNumber() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("order"));
        // The files are empty because only names are used. The expected order puts numbered names
        // first in numeric order (string order would put p10 before p9), then unnumbered names,
        // and leaves out the .txt file.
        for (String n : new String[]{"p10.png", "p9.png", "cover.png", "p1.png", "notes.txt"}) {
            Files.writeString(folder.resolve(n), "");
        }
        List<String> order = MainApp.listImagesForLongImage(folder).stream().map(p -> p.getFileName().toString()).toList();
        assertEquals(List.of("p1.png", "p9.png", "p10.png", "cover.png"), order);
    }

    @Test
    void joinedImageIsScaledUnderTheSizeCapKeepingItsShape() throws Exception {
        Path tall = makePng(dir.resolve("tall.png"), 200, 16000, null);
        // Two 200 x 16000 images stacked would be 32000 high, but the result is 30000; the width
        // scales by the same factor, 200 × 30000 / 32000 = 187.5, which ends up as 187.
        BufferedImage joined = MainApp.joinImages(List.of(tall, tall), true, true);
        assertEquals(30000, joined.getHeight());
        assertEquals(187, joined.getWidth());
        assertEquals(BufferedImage.TYPE_INT_RGB, joined.getType());
        // An empty list of images fails with an IOException.
        assertThrows(java.io.IOException.class, () -> MainApp.joinImages(List.of(), true, false));
    }

    @Test
    void imagesToOfdOneByOneAndMerged() throws Exception {
        Path a = makePng(dir.resolve("a.png"), 960, 480, null);
        Path b = makePng(dir.resolve("b.png"), 300, 300, null);
        Object pane = pane(app, "image_to_ofd", dir.resolve("img-out"));
        // A single image gives a one-page OFD.
        Path single = (Path) call(app, "convertOne", "image_to_ofd", pane, a);
        assertEquals(1, ofdPages(single));
        try (var reader = new org.ofdrw.reader.OFDReader(single)) {
            // 960 px at 96 dpi is 254 mm.
            assertEquals(254.0, reader.getPageInfo(1).getSize().getWidth(), 0.01);
        }

        // addFiles changes the pane's observable list, so it runs on the FX thread.
        fx(() -> call(app, "addFiles", "image_to_ofd", pane, List.of(a.toFile(), b.toFile())));
        // Every row is merged into one OFD with a fixed name in the pane's output folder, one page
        // per image.
        Path merged = (Path) call(app, "mergeToOfd", pane);
        assertEquals("合并文档.ofd", merged.getFileName().toString());
        assertEquals(2, ofdPages(merged));

        Path txt = Files.writeString(dir.resolve("c.txt"), "x");
        // Once a non-image row is in the list, the whole merge fails with
        // IllegalArgumentException.
        fx(() -> items(pane).add(item(txt)));
        assertThrows(IllegalArgumentException.class, () -> call(app, "mergeToOfd", pane));
    }
}
