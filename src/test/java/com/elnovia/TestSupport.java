/*
 * Holds the helpers the test classes share. It starts the JavaFX toolkit once and runs blocks on
 * the FX thread, waiting for them. It reaches MainApp's private fields, methods and nested
 * ConversionItem by reflection. It builds OFD and PNG inputs and reads OFDs back, starts the
 * stubs/VendorServer.java process once per version, and finds nodes and dialogs in the live scene
 * graph. Most helpers go through fx, which queues a Callable on the FX thread and rethrows its
 * exception to the caller. call, get and set find members by name on the object's own class only.
 */
package com.elnovia;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.layout.element.Paragraph;
import org.ofdrw.layout.element.Position;
import org.ofdrw.reader.ContentExtractor;
import org.ofdrw.reader.OFDReader;

/**
 * Shared by the tests: the FX toolkit, a started MainApp, reflection on its private members,
 * test inputs, and the stand-in vendor server from stubs/.
 */
final class TestSupport {
    /**
     * Read and written only inside the synchronized startFx, because Platform.startup throws if
     * the toolkit is already running.
     */
    private static boolean fxStarted;

    private TestSupport() {
    }

    static synchronized void startFx() {
        if (!fxStarted) {
            Platform.startup(() -> { });
            // Without this the toolkit would exit once the last window closes, and tests that
            // close the main stage could no longer use fx.
            Platform.setImplicitExit(false);
            fxStarted = true;
        }
    }

    /**
     * Must be called off the FX thread: on it, the queued task could not run while get waits, and
     * the call would time out after 60 s.
     */
    static <T> T fx(Callable<T> task) throws Exception {
        startFx();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            // A task that takes longer than 60 s makes this throw TimeoutException.
            return result.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwrapping lets assertThrows see the task's own exception type; a cause that is an
            // Error stays wrapped.
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }

    /** MainApp started in its own stage, as the launcher does. */
    static MainApp startApp() throws Exception {
        // The Stage has to be created on the FX thread, so the whole start runs inside fx.
        return fx(() -> {
            MainApp app = new MainApp();
            app.start(new Stage());
            return app;
        });
    }

    /** The function pane, built as the program builds it, writing into outDir. */
    static Object pane(MainApp app, String functionId, Path outDir) throws Exception {
        // The pane creates controls, so it is built on the FX thread; its outputDir field is then
        // overwritten so results land in the test folder.
        Object pane = fx(() -> call(app, "createModulePane", functionId));
        set(pane, "outputDir", outDir);
        return pane;
    }

    /** The test's own way past the licence check: nothing in src/main or the stand-in passes it. */
    static void authorise(MainApp app) throws Exception {
        set(get(app, "authManager"), "locallyAuthorized", true);
    }

    /** A row of the file list, as addFiles makes it. */
    static Object item(Path file) throws Exception {
        // The nested class is looked up by its binary name, with "$", and built through its
        // private constructor that takes a Path.
        var ctor = Class.forName("com.elnovia.MainApp$ConversionItem").getDeclaredConstructor(Path.class);
        ctor.setAccessible(true);
        return ctor.newInstance(file);
    }

    @SuppressWarnings("unchecked")
    static javafx.collections.ObservableList<Object> items(Object pane) throws Exception {
        return (javafx.collections.ObservableList<Object>) get(pane, "items");
    }

    /**
     * target may be a Class, for static methods. The first declared method with the right name and
     * argument count wins, and argument types are not compared; inherited methods are not
     * searched. Method.invoke unboxes arguments, so an Integer 2 can fill an int parameter.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof Class<?> ? null : target, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping makes the invoked method's own exception reach the test, as with
                    // the IllegalArgumentException cases.
                    throw e.getCause() instanceof Exception ex ? ex : e;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(Object target, String name) throws Exception {
        // Only fields declared on the runtime class itself are found; a field of a superclass
        // gives NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 s and checks every 50 ms; the condition runs on the calling thread.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Hides every window but the main windows (titled "OFD转换器"): dialogs, alerts, menus. */
    static void closeDialogs() throws Exception {
        fx(() -> {
            // The list is copied because hiding a window removes it from Window.getWindows during
            // the loop.
            for (Window w : List.copyOf(Window.getWindows())) {
                // Only stages with the main title stay open; any other window, including an
                // untitled Stage, is hidden.
                if (!(w instanceof Stage s && "OFD转换器".equals(s.getTitle()))) w.hide();
            }
            return null;
        });
    }

    /** An OFD with one small page (105 x 74 mm) a text. */
    static Path makeOfd(Path out, String... pageTexts) throws Exception {
        try (OFDDoc doc = new OFDDoc(out)) {
            // Each page is 105 x 74 mm and holds one 8-point paragraph placed at 10, 10 mm and 85
            // mm wide.
            PageLayout layout = new PageLayout(105d, 74d);
            for (String text : pageTexts) {
                VirtualPage page = new VirtualPage(layout);
                Paragraph p = new Paragraph(text, 8d);
                p.setPosition(Position.Absolute).setX(10d).setY(10d).setWidth(85d);
                page.add(p);
                doc.addVPage(page);
            }
        }
        return out;
    }

    static String ofdText(Path ofd) throws Exception {
        try (OFDReader reader = new OFDReader(ofd)) {
            // The extracted pieces are joined with no separator, so neighbouring words can run
            // together; callers match with contains.
            return String.join("", new ContentExtractor(reader).extractAll());
        }
    }

    static int ofdPages(Path ofd) throws Exception {
        try (OFDReader reader = new OFDReader(ofd)) {
            return reader.getNumberOfPages();
        }
    }

    /** A white PNG with black text on it, or a plain coloured one when text is null. */
    static Path makePng(Path out, int w, int h, String text) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // With no text the whole image is one flat colour; with text the background is white.
        g.setColor(text == null ? new Color(40, 120, 200) : Color.WHITE);
        g.fillRect(0, 0, w, h);
        if (text != null) {
            g.setColor(Color.BLACK);
            // Font size is a quarter of the height and the baseline is at mid-height; for 1200 x
            // 300 that is 75 pt at x 100, y 150.
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 4));
            g.drawString(text, w / 12, h / 2);
        }
        g.dispose();
        ImageIO.write(img, "png", out.toFile());
        return out;
    }

    /**
     * Maps each version string to the base address of its running server; used only inside the
     * synchronized stub.
     */
    private static final java.util.Map<String, String> STUBS = new java.util.HashMap<>();

    /** stubs/VendorServer.java, started once a version on a free port; returns its base address. */
    static synchronized String stub(String latestVersion) throws Exception {
        // Each distinct version gets its own process for the whole JVM, so stub("1.1.0") and
        // stub("1.0.0") run two servers.
        String base = STUBS.get(latestVersion);
        if (base == null) {
            base = startStub(latestVersion);
            STUBS.put(latestVersion, base);
        }
        return base;
    }

    private static String startStub(String latestVersion) throws Exception {
        // Launches the script with the same java binary that runs the tests, passing port "0" and
        // the version.
        Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
        Process p = new ProcessBuilder(java.toString(), "stubs/VendorServer.java", "0", latestVersion)
                .redirectErrorStream(true).start();
        // The server process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Blocks until the server prints its first line or exits; stderr is merged in, so a
        // start-up error becomes the exception message.
        String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.contains("http://")) throw new IllegalStateException("stub did not start: " + line);
        return line.substring(line.indexOf("http://")).split(",")[0];
    }

    /** The first node under root (root included) that matches. */
    static <T extends Node> T find(Parent root, Class<T> type, Predicate<T> test) {
        // Depth-first with the root checked first, so the match nearest the top along the first
        // branch wins.
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        for (Node child : root.getChildrenUnmodifiable()) {
            if (child instanceof Parent p) {
                T found = find(p, type, test);
                if (found != null) return found;
            } else if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
        }
        return null;
    }

    static Label label(Parent root, String text) {
        // Matches the whole label text exactly.
        return find(root, Label.class, l -> text.equals(l.getText()));
    }

    static void click(Node node) {
        // A primary-button single click with no modifier keys, fired straight at the node's
        // handlers without hit-testing.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** The showing window, other than the main one, whose content holds a node that matches. */
    static Stage dialog(Predicate<Parent> test) throws Exception {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        Stage[] found = new Stage[1];
        waitFor("a dialog", () -> {
            try {
                // Every poll reads the window list on the FX thread; checked exceptions are
                // wrapped because a BooleanSupplier cannot throw them.
                found[0] = fx(() -> {
                    for (Window w : Window.getWindows()) {
                        // Main windows are skipped by title; the first other showing stage, in
                        // getWindows order, whose root passes the test is returned.
                        if (w instanceof Stage s && w.isShowing() && !"OFD转换器".equals(s.getTitle()) && test.test(s.getScene().getRoot())) return s;
                    }
                    return null;
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The content text of a showing alert that holds the given text. */
    static String alert(String part) throws Exception {
        // The alert's root is its DialogPane; the whole content text is returned, not just the
        // matching part.
        Stage s = dialog(r -> r instanceof DialogPane d && d.getContentText() != null && d.getContentText().contains(part));
        return ((DialogPane) s.getScene().getRoot()).getContentText();
    }

    /**
     * Unlike Supplier, this lets the lambda throw checked exceptions.
     */
    interface Getter {
        Object get() throws Exception;
    }

    /**
     * Turns checked exceptions into unchecked ones, so calls fit inside lambdas such as waitFor
     * conditions.
     */
    static Object unchecked(Getter g) {
        try {
            return g.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(Path p) throws Exception {
        return Files.readString(p, StandardCharsets.UTF_8);
    }
}
