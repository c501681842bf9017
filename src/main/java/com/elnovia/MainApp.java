/*
 * Desktop OFD converter built as one undecorated JavaFX window. Home cards and sidebar entries
 * open one of four function pages, and each page is backed by a cached ModulePane that holds its
 * file list, options and output-folder mode. Split, merge, single and batch starts all pass
 * through executeWithAuth, then go to the fixed worker pool, which calls convertOne or the split,
 * merge and long-image helpers and posts row updates back with Platform.runLater. convertOne picks
 * a path by function id and source extension and writes PDF, DOCX, TXT, images or OFD through
 * ofdrw, PDFBox and POI, with fresh output names from resolveUniqueFile. Around this sit the
 * window chrome, the login and authorization dialogs, a preloaded sidebar ad carousel and a
 * language switch that rebuilds the whole UI.
 */
package com.elnovia;

import com.elnovia.ofd.OfdReconstructExporter;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.sl.usermodel.ColorStyle;
import org.apache.poi.sl.usermodel.PaintStyle;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFBackground;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSimpleShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.ofdrw.converter.export.ImageExporter;
import org.ofdrw.converter.export.PDFExporterPDFBox;
import org.ofdrw.converter.ofdconverter.ImageConverter;
import org.ofdrw.converter.ofdconverter.PDFConverter;
import org.ofdrw.font.Font;
import org.ofdrw.font.FontName;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.layout.element.AFloat;
import org.ofdrw.layout.element.Clear;
import org.ofdrw.layout.element.Div;
import org.ofdrw.layout.element.Img;
import org.ofdrw.layout.element.Paragraph;
import org.ofdrw.layout.element.Position;
import org.ofdrw.layout.element.Span;
import org.ofdrw.layout.element.TextAlign;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.tool.merge.OFDMerger;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.xml.sax.SAXException;

/**
 * JavaFX entry point for the OFD converter desktop application.
 * Coordinates UI layout, user interactions, and conversion workers.
 * Main window with a custom top bar. modulePanes and currentFunctionId track which function page
 * is open, so the back button can reset it.
 * 主应用程序类
 */
public class MainApp extends Application {

    // UI constants
    private static final double SIDEBAR_WIDTH = 180;

    // Window drag state
    private double xOffset = 0;
    /**
     * Press point in scene coordinates, recorded on mouse press and subtracted from the cursor's
     * screen position while dragging, so the window keeps the grabbed point under the cursor.
     */
    private double yOffset = 0;

    // Top-level layout
    private BorderPane root;
    /**
     * homeView and functionalView are built in start and rebuilt by refreshLanguageUI. root swaps
     * between them as its centre, and backButton is visible only while the functional view is
     * shown.
     */
    private VBox homeView;
    private HBox functionalView;
    private HBox backButton;
    private VBox sidebar;
    private StackPane contentArea;

    // Functional module panes
    private final Map<String, ModulePane> modulePanes = new HashMap<>();
    /**
     * Holds the value toFunctionId returned for the open page, normally one of the ID_ constants
     * below; it is null until a function page is first opened, and refreshLanguageUI uses it to
     * reopen the same page.
     */
    private String currentFunctionId;

    // Login and ad carousel
    private LoginManager loginManager = new LoginManager();
    private AdManager adManager = new AdManager();
    /**
     * preloadedAdInfos and preloadedAdImages are appended together under the preloadedAdInfos
     * lock, so index i of one belongs to index i of the other; every reader in this class takes
     * the same lock before indexing either list.
     */
    private final List<AdManager.AdInfo> preloadedAdInfos = new ArrayList<>();
    private final List<Image> preloadedAdImages = new ArrayList<>();
    private int currentAdIndex = 0; // 当前显示的广告索引
    private Timeline adCarouselTimeline; // 轮播定时器
    private Image awaitedAdImage; // 正在等待加载完成、加载后要显示的广告图片

    // Authorization verification manager
    private AuthManager authManager = new AuthManager();

    // Custom link manager
    private CustomLinkManager customLinkManager = new CustomLinkManager();
    
    // Feedback manager
    private FeedbackManager feedbackManager = new FeedbackManager();


    // Top-right user box
    private HBox userBox;
    /**
     * Key is the family and alias joined by '|', with a null alias stored as empty text, so
     * ("SimSun", null) and ("SimSun", "") share one entry.
     */
    private static final Map<String, Font> FONT_CACHE = new HashMap<>();
    /**
     * Returns one ofdrw Font per family and alias pair, built on first request. When the Font
     * constructor throws, ofdrw's built-in SimSun is cached under that key instead, so the failing
     * family is not retried on later spans.
     */
    private static Font getCachedFont(String familyName, String alias) {
        String key = familyName + "|" + (alias != null ? alias : "");
        return FONT_CACHE.computeIfAbsent(key, k -> {
            try {
                return new Font(familyName, alias);
            } catch (Exception e) {
                // The fallback is stored in the map by computeIfAbsent like any other value, so
                // every later lookup of this key gets SimSun at once.
                return FontName.SimSun.font();
            }
        });
    }

    /**
     * Pool size is cores/2, clamped to 2..4: 2 cores give 2 threads, 8 give 4, 16 are capped at 4.
     * Worker threads are daemons, so queued or running conversions never keep the JVM alive after
     * the window closes.
     * Pool size is half the cores, clamped to 2..4, so 2 cores gives 2, 8 cores gives 4 and 32
     * cores still gives 4. Daemon threads do not keep the JVM alive after the window closes.
     * Pool size is half the processors, kept between 2 and 4: 16 cores gives 8, capped to 4; 2
     * cores gives 1, raised to 2.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(
            Math.min(4, Math.max(2, Runtime.getRuntime().availableProcessors() / 2)),
            r -> {
                // Every worker gets the same thread name, so stack traces printed by the
                // conversion code show converter-worker rather than a pool index.
                Thread t = new Thread(r, "converter-worker");
                t.setDaemon(true);
                return t;
            }
    );

    /**
     * FIXED always writes to the pane's chosen folder. SOURCE_FOLDER writes next to each source
     * file when it has a parent.
     * FIXED writes into pane.outputDir; SOURCE_FOLDER is chosen through the "与源文件夹路径相同" combo
     * entry.
     */
    private enum OutputDirMode {
        /**
         * SOURCE_FOLDER falls back to the FIXED folder when a source path has no parent;
         * resolveOutputDir and resolveOpenDir apply that rule.
         */
        FIXED, SOURCE_FOLDER
    }

    // Shared patterns and function ids
    private static final Pattern FIRST_NUMBER_PATTERN = Pattern.compile("(\\d+)");
    /**
     * Function ids used as ModulePane keys and checked in createModulePane, isSupported,
     * applyExtensionFilters and convertOne. Unlike the sidebar and card labels they do not change
     * with the UI language.
     */
    private static final String ID_OFD_TO_OTHER = "ofd_to_other";
    private static final String ID_OTHER_TO_OFD = "other_to_ofd";
    private static final String ID_OFD_TO_IMAGE = "ofd_to_image";
    private static final String ID_IMAGE_TO_OFD = "image_to_ofd";

    /**
     * Maps a sidebar label in the current language to its id. Any other text is returned trimmed,
     * so passing an id returns the id itself; this lets showFunctionalView and
     * updateSidebarSelection accept either form, as when refreshLanguageUI passes
     * currentFunctionId.
     */
    private String toFunctionId(String name) {
        // A null name maps to the first function instead of failing.
        if (name == null) return ID_OFD_TO_OTHER;
        String t = name.trim();
        if (t.equals(I18n.t("sidebar.ofd_to_other", "OFD转其他"))) return ID_OFD_TO_OTHER;
        if (t.equals(I18n.t("sidebar.other_to_ofd", "其他转OFD"))) return ID_OTHER_TO_OFD;
        if (t.equals(I18n.t("sidebar.ofd_to_image", "OFD转图片"))) return ID_OFD_TO_IMAGE;
        if (t.equals(I18n.t("sidebar.image_to_ofd", "图片转OFD"))) return ID_IMAGE_TO_OFD;
        return t;
    }

    /**
     * Builds the window in a fixed order: ad preloading starts before any layout so the network
     * fetches overlap UI construction, then the icon, the undecorated stage, the top bar, both
     * views and the scene. createTopBar runs before the views because it assigns backButton and
     * userBox, which the views and updateUserUI use.
     */
    @Override
    public void start(Stage primaryStage) {
        // Preload advertisement content as early as possible
        preloadAd();
        
        // Set application icon
        try {
            // Try to load icon from resources
            InputStream iconStream = MainApp.class.getResourceAsStream("/com/elnovia/OFD_fixed.png");
            // The PNG resource is preferred; the ICO resource is read only when the PNG is not on
            // the classpath.
            if (iconStream == null) {
                iconStream = MainApp.class.getResourceAsStream("/com/elnovia/OFD.ico");
            }
            
            if (iconStream != null) {
                primaryStage.getIcons().add(new Image(iconStream));
                // new Image(InputStream) reads the stream completely before returning, so the
                // stream can be closed right after.
                iconStream.close();
            } else {
                // Fallback to specific path
                String fallbackPath = "c:\\Users\\admin\\Desktop\\ff\\鲲穹AIOFD转换器\\鲲穹AIOFD转换器源码\\src\\main\\resources\\com\\kunqiong\\OFD_fixed.png";
                File fallbackFile = new File(fallbackPath);
                // When neither classpath icon exists, two files on disk are tried in turn; if both
                // are missing the stage keeps the platform's default icon.
                if (!fallbackFile.exists()) {
                    fallbackPath = "c:\\Users\\admin\\Desktop\\ff\\鲲穹AIOFD转换器\\鲲穹AIOFD转换器源码\\src\\main\\resources\\com\\kunqiong\\OFD.ico";
                    fallbackFile = new File(fallbackPath);
                }
                
                if (fallbackFile.exists()) {
                    primaryStage.getIcons().add(new Image(fallbackFile.toURI().toString()));
                }
            }
        } catch (Exception e) {
            // Icon failures are logged and ignored, so a missing or unreadable icon does not stop
            // the window from opening.
            System.err.println("Failed to load application icon: " + e.getMessage());
        }
        
        // TRANSPARENT removes the native title bar and border, so moving, minimising, maximising
        // and closing are provided by createTopBar and the drag handlers below, and the rounded
        // corners can show through.
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        primaryStage.setTitle("OFD转换器");

        root = new BorderPane();
        // The 15-pixel radius matches the top-right radius that createControlButton gives the
        // close button.
        root.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-border-radius: 15;");
        
        // Drop shadow around the window content
        DropShadow dropShadow = new DropShadow();
        dropShadow.setRadius(10.0);
        dropShadow.setOffsetX(0.0);
        dropShadow.setOffsetY(0.0);
        dropShadow.setColor(Color.rgb(0, 0, 0, 0.2));
        root.setEffect(dropShadow);
        // A right-to-left language remembered from the last run mirrors the layout from the start.
        root.setNodeOrientation(I18n.isRtl()
                ? javafx.geometry.NodeOrientation.RIGHT_TO_LEFT
                : javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

        // Top layer navigation bar
        HBox topBar = createTopBar(primaryStage);
        root.setTop(topBar);

        // Center: Initially shows function menu (Home)
        homeView = createHomeView();
        // Both views are created now; functionalView's contentArea stays empty until the first
        // function page is opened.
        functionalView = createFunctionalView();
        root.setCenter(homeView);

        // Add padding to root container to allow drop shadow to render
        StackPane mainWrapper = new StackPane(root);
        // The 10-pixel transparent margin leaves room for the 10-radius drop shadow, which would
        // otherwise be clipped at the window edge.
        mainWrapper.setPadding(new Insets(10));
        mainWrapper.setBackground(Background.EMPTY);

        // 1020 by 670 includes the 10-pixel shadow margin on every side, leaving 1000 by 650 for
        // root.
        Scene scene = new Scene(mainWrapper, 1020, 670);
        // style.css is resolved relative to MainApp's package; if it is missing, getResource
        // returns null and toExternalForm throws, ending start.
        scene.getStylesheets().add(getClass().getResource("style.css").toExternalForm());
        // The scene fill must be transparent as well as the stage style, otherwise the area around
        // the rounded root would paint as a solid rectangle.
        scene.setFill(Color.TRANSPARENT);

        // Make the window draggable (background only)
        mainWrapper.setOnMousePressed(event -> {
            // Scene coordinates equal the offset from the window's top-left corner, because the
            // scene fills the whole transparent stage.
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });

        mainWrapper.setOnMouseDragged(event -> {
            // Worked example: a press at scene (100, 20) followed by a drag to screen (600, 300)
            // places the stage at (500, 280), keeping the pressed point under the cursor.
            primaryStage.setX(event.getScreenX() - xOffset);
            primaryStage.setY(event.getScreenY() - yOffset);
        });

        primaryStage.setScene(scene);
        primaryStage.show();

        // Check for updates silently in background
        UpdateManager.checkUpdate(false);
        
        // Reflect language changes to this UI immediately
        I18n.addLanguageChangeListener(() -> Platform.runLater(this::refreshLanguageUI));
    }

    /**
     * Execute action with authorization check
     * This checks for authorization code requirement from server and local authorization status
     */
    private void executeWithAuth(Runnable action) {
        // If locally authorized, run the action directly
        if (authManager.isLocallyAuthorized()) {
            // Fast path: with a local authorization the action runs at once on the calling thread,
            // which for every caller in this class is the FX thread of a click handler, and no
            // request is made.
            action.run();
            return; 
        }

        // Otherwise the server is asked asynchronously. Its callback can run on any thread, so the
        // decision and the action itself are moved to the FX thread, where the dialog and the
        // UI-touching action must run.
        authManager.checkNeedAuthCode().thenAccept(result -> {
            Platform.runLater(() -> {
                // Re-check local authorization status to ensure real-time (prevent false positives due to asynchronous delay)
                boolean locallyAuthorized = authManager.isLocallyAuthorized();
                
                // Scenario 1: Server requires authorization, or local is not authorized -> Show authorization dialog
                boolean shouldShowDialog = result.isNeed || !locallyAuthorized;
                                      
                // This branch is reached only after the first local check failed, so the dialog
                // appears unless an authorization was stored while the request was in flight and
                // the server also does not require a code.
                if (shouldShowDialog) {
                    // A blank or missing server URL falls back to the manager's own authorization
                    // page for the dialog's get-code link.
                    String authUrl = (result.authUrl != null && !result.authUrl.isBlank()) ? 
                        result.authUrl : authManager.getAuthCodeUrl();
                    // showAuthDialog blocks in showAndWait until the dialog closes. The action
                    // runs only when a code was verified, so closing the dialog or pressing Escape
                    // cancels the operation without a message.
                    boolean verifiedInDialog = showAuthDialog(null, authUrl);
                    if (verifiedInDialog) {
                        action.run();
                    }
                } else {
                    // Scenario 2: Server does not require authorization and local is authorized -> Allow operation
                    // Do not show authorization dialog
                    action.run();
                }
            });
        }).exceptionally(e -> {
            // If obtaining status fails, check local authorization by default, only show if not authorized
            Platform.runLater(() -> {
                // When the request fails, the local state decides: an authorization obtained since
                // the first check lets the action run, otherwise the dialog is shown with the
                // default URL.
                if (authManager.isLocallyAuthorized()) {
                    action.run();
                } else {
                        boolean verifiedInDialog = showAuthDialog(null, authManager.getAuthCodeUrl());
                        if (verifiedInDialog) {
                            action.run();
                        }
                }
            });
            // Returning null completes the exceptionally stage normally; the outcome has already
            // been handed to the FX thread.
            return null;
        });
    }

    // Remember the last input in the authorization dialog
    private String lastAuthCodeInput = "";

    /**
     * Show authorization verification dialog
     */
    private boolean showAuthDialog(Stage owner, String authUrl) {
        // Blocks the caller until the dialog closes and returns whether a code was verified in it.
        // The owner is optional; both callers pass null, so the APPLICATION_MODAL setting blocks
        // input to every window of the application.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.initStyle(StageStyle.TRANSPARENT);
        
        // Add icon
        Image icon = loadWindowIcon();
        if (icon != null) {
            dialog.getIcons().add(icon);
        }
        
        // A holder object is needed because the verify callback lambda cannot assign a local
        // variable; it is set only on the FX thread after a successful check and read after
        // showAndWait returns.
        java.util.concurrent.atomic.AtomicBoolean verifiedOk = new java.util.concurrent.atomic.AtomicBoolean(false);
        
        // Main container: Note padding is used for the shadow space, set to transparent
        StackPane rootPane = new StackPane();
        // The 20-pixel transparent padding around contentBox is the space its CSS drop shadow
        // draws into.
        rootPane.setPadding(new Insets(20));
        rootPane.setStyle("-fx-background-color: transparent;");
        
        VBox contentBox = new VBox(25);
        contentBox.setPadding(new Insets(40, 45, 40, 45));
        contentBox.setAlignment(Pos.CENTER);
        contentBox.setStyle("-fx-background-color: white; -fx-background-radius: 20; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.15), 20, 0, 0, 0);");
        contentBox.setPrefWidth(480);
        contentBox.setMaxWidth(480);
        
        // 1. Close button (Custom)
        Button closeBtn = new Button("✕");
        closeBtn.setStyle("-fx-background-color: #F0F0F0; -fx-background-radius: 15; -fx-text-fill: #999; -fx-font-size: 14; -fx-cursor: hand; -fx-min-width: 30; -fx-min-height: 30; -fx-max-width: 30; -fx-max-height: 30; -fx-padding: 0;");
        // Closing leaves verifiedOk false, so showAuthDialog returns false and the pending action
        // is dropped.
        closeBtn.setOnAction(e -> dialog.close());
        StackPane.setAlignment(closeBtn, Pos.TOP_RIGHT);
        StackPane.setMargin(closeBtn, new Insets(35, 35, 0, 0));
        
        // 2. Title bar (Logo + Title)
        javafx.scene.layout.HBox headerBox = new javafx.scene.layout.HBox(12);
        headerBox.setAlignment(Pos.CENTER);
        
        // Logo
        javafx.scene.image.ImageView logoView = new javafx.scene.image.ImageView();
        try {
             // The logo is looked up relative to MainApp's package first and then by absolute
             // path; when both fail the ImageView stays empty and the header shows only the title.
             java.io.InputStream iconStream = getClass().getResourceAsStream("鲲穹01.png");
             if (iconStream == null) iconStream = getClass().getResourceAsStream("/com/elnovia/鲲穹01.png");
             if (iconStream != null) {
                 logoView.setImage(new Image(iconStream));
                 logoView.setFitWidth(32);
                 logoView.setFitHeight(32);
                 logoView.setPreserveRatio(true);
             }
        } catch(Exception ex) {}

        

        
        Label titleLabel = new Label("鲲穹AI工具箱 · 软件授权验证");
        titleLabel.setFont(javafx.scene.text.Font.font("System", FontWeight.BOLD, 22));
        titleLabel.setTextFill(Color.web("#333333"));
        
        headerBox.getChildren().addAll(logoView, titleLabel);
        
        // 3. Description text
        Label descLabel = new Label("您当前安装的工具为鲲穹AI工具箱生态应用，需通过工具\n箱授权码完成激活，以启用完整功能。");
        descLabel.setWrapText(true);
        descLabel.setTextAlignment(TextAlignment.CENTER);
        descLabel.setAlignment(Pos.CENTER);
        descLabel.setTextFill(Color.web("#666666"));
        descLabel.setFont(javafx.scene.text.Font.font("System", 12));
        descLabel.setLineSpacing(5);
        descLabel.setMaxWidth(380);
        
        // 4. Input Box (StackPane overlay)
        StackPane inputStack = new StackPane();
        inputStack.setPrefWidth(380);
        inputStack.setMaxWidth(380);
        
        // Prefill order: the text left in the last dialog of this session, even if it was never
        // verified, else the code the manager saved earlier.
        String savedCode = lastAuthCodeInput.isEmpty() ? authManager.getSavedAuthCode() : lastAuthCodeInput;
        
        // Two fields hold the same text in one StackPane: the PasswordField masks it, the
        // TextField shows it, and only one of them is visible at a time.
        PasswordField passwordField = new PasswordField();
        passwordField.setPromptText(I18n.t("auth.input.placeholder", "请输入鲲穹AI工具箱授权码"));
        passwordField.setPrefHeight(50);
        passwordField.setText(savedCode);
        passwordField.setAlignment(Pos.CENTER);
        passwordField.setStyle("-fx-background-color: #F5F5F5; -fx-background-radius: 10; " +
                             "-fx-padding: 0 50 0 50; -fx-font-size: 15; -fx-prompt-text-fill: #BBBBBB;");
        
        TextField textField = new TextField();
        textField.setPromptText(I18n.t("auth.input.placeholder", "请输入鲲穹AI工具箱授权码"));
        textField.setPrefHeight(50);
        textField.setText(savedCode);
        textField.setAlignment(Pos.CENTER);
        textField.setStyle("-fx-background-color: #F5F5F5; -fx-background-radius: 10; " +
                         "-fx-padding: 0 50 0 50; -fx-font-size: 15; -fx-prompt-text-fill: #BBBBBB;");
        textField.setVisible(false);
        
        // Eye button
        javafx.scene.shape.SVGPath eyeIcon = new javafx.scene.shape.SVGPath();
        eyeIcon.setContent("M12 4.5C7 4.5 2.73 7.61 1 12c1.73 4.39 6 7.5 11 7.5s9.27-3.11 11-7.5c-1.73-4.39-6-7.5-11-7.5zM12 17c-2.76 0-5-2.24-5-5s2.24-5 5-5 5 2.24 5 5-2.24 5-5 5zm0-8c-1.66 0-3 1.34-3 3s1.34 3 3 3 3-1.34 3-3-1.34-3-3-3z");
        eyeIcon.setFill(Color.web("#AAAAAA"));
        eyeIcon.setScaleX(0.8);
        eyeIcon.setScaleY(0.8);
        
        Button toggleBtn = new Button();
        toggleBtn.setGraphic(eyeIcon);
        toggleBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 0 15 0 0;");
        StackPane.setAlignment(toggleBtn, Pos.CENTER_RIGHT);
        
        // Before swapping, the text is copied from the visible field to the hidden one, so edits
        // made in either view are kept; the eye icon dims while the code is shown in plain text.
        toggleBtn.setOnAction(e -> {
            if (passwordField.isVisible()) {
                textField.setText(passwordField.getText());
                passwordField.setVisible(false);
                textField.setVisible(true);
                eyeIcon.setOpacity(0.5);
            } else {
                passwordField.setText(textField.getText());
                textField.setVisible(false);
                passwordField.setVisible(true);
                eyeIcon.setOpacity(1.0);
            }
        });
        
        // Child order sets stacking: the toggle button is added last so it lies above both fields
        // at the right edge, where the fields' 50-pixel right padding keeps the text from running
        // under it.
        inputStack.getChildren().addAll(passwordField, textField, toggleBtn);
        
        // 5. Error hint Label
        Label errorLabel = new Label();
        errorLabel.setTextFill(Color.web("#FF4D4F")); // Red font color
        errorLabel.setFont(javafx.scene.text.Font.font("System", 12));
        // An unmanaged node takes no layout space, so no blank line is reserved until an error is
        // shown; setManaged(true) later pushes the verify button down.
        errorLabel.setManaged(false); // Default is not managed, does not take up space
        
        // 6. Verify Button
        Button verifyBtn = new Button(I18n.t("auth.verify", "验证授权"));
        verifyBtn.setPrefWidth(380);
        verifyBtn.setMaxWidth(380);
        verifyBtn.setPrefHeight(50);
        verifyBtn.setStyle("-fx-background-color: #007BFF; -fx-text-fill: white; -fx-font-size: 18; " +
                         "-fx-font-weight: bold; -fx-background-radius: 10; -fx-cursor: hand;");
        // Hover replaces the whole inline style, so every property is repeated; only the
        // background colour differs between the normal and hover strings.
        verifyBtn.setOnMouseEntered(e -> verifyBtn.setStyle("-fx-background-color: #0069D9; -fx-text-fill: white; -fx-font-size: 18; " +
                         "-fx-font-weight: bold; -fx-background-radius: 10; -fx-cursor: hand;"));
        verifyBtn.setOnMouseExited(e -> verifyBtn.setStyle("-fx-background-color: #007BFF; -fx-text-fill: white; -fx-font-size: 18; " +
                         "-fx-font-weight: bold; -fx-background-radius: 10; -fx-cursor: hand;"));
                         
        // 7. Footer text link
        javafx.scene.layout.HBox footerBox = new javafx.scene.layout.HBox(5);
        footerBox.setAlignment(Pos.CENTER);
        
        Label footerText = new Label(I18n.t("auth.no.code", "未获取授权码？"));
        footerText.setTextFill(Color.web("#888888"));
        footerText.setFont(javafx.scene.text.Font.font("System", 14));
        
        javafx.scene.control.Hyperlink getLink = new javafx.scene.control.Hyperlink(I18n.t("auth.get.link", "点击此处获取"));
        getLink.setTextFill(Color.web("#007BFF"));
        getLink.setFont(javafx.scene.text.Font.font("System", 14));
        getLink.setUnderline(false); 
        // Remove focus border
        getLink.setStyle("-fx-padding: 0; -fx-focus-color: transparent; -fx-faint-focus-color: transparent; -fx-border-width: 0; -fx-background-insets: 0;");
        
        // authUrl is fixed when the dialog is built. An invalid address throws in the URI
        // constructor and is only printed, leaving the dialog open.
        getLink.setOnAction(e -> {
            try {
                browse(new java.net.URI(authUrl));
            } catch (Exception ex) { ex.printStackTrace(); }
        });
        
        footerBox.getChildren().addAll(footerText, getLink);
        
        // Add logic
        verifyBtn.setOnAction(e -> {
            // Read whichever field is currently visible
            String code = passwordField.isVisible() ? passwordField.getText().trim() : textField.getText().trim();
            // Stored before validation, so even an empty or rejected entry is what the next dialog
            // in this session shows.
            lastAuthCodeInput = code; 
            
            // An empty code is rejected locally without a server call; the error label reuses the
            // placeholder text.
            if (code.isEmpty()) {
                errorLabel.setText(I18n.t("auth.input.placeholder", "请输入授权码"));
                errorLabel.setManaged(true);
                return;
            }
            // The button stays disabled while the verify request is pending, so repeated clicks
            // cannot start parallel checks, and its label shows the activating state.
            verifyBtn.setDisable(true);
            verifyBtn.setText(I18n.t("auth.activating", "正在激活..."));
            errorLabel.setText(""); // Clear error message
            errorLabel.setManaged(false); // Remove location occupation
            
            // verifyAuthCode completes off the FX thread, so the result is handled inside
            // Platform.runLater before the button, label or dialog is touched.
            authManager.verifyAuthCode(code).thenAccept(valid -> Platform.runLater(() -> {
                if (valid) {
                    // The flag is set before close, because close lets showAndWait return and the
                    // caller then reads the flag.
                    verifiedOk.set(true);
                    dialog.close();
                } else {
                    // A rejected code re-enables the button and restores its label so the user can
                    // edit the code and retry.
                    verifyBtn.setDisable(false);
                    verifyBtn.setText(I18n.t("auth.verify", "验证授权"));
                    // Display friendly error
                    errorLabel.setText("授权码无效或已过期，请重新输入");
                    errorLabel.setManaged(true); // Re-enable location occupation
                }
            }));
        });
        
        // Assemble dialog
        contentBox.getChildren().addAll(
            headerBox, descLabel, inputStack, errorLabel, verifyBtn, footerBox
        );
        
        // closeBtn is added after contentBox so it stacks above the card; its top and right
        // margins of 35 put it inside the card's corner, past the 20-pixel shadow padding.
        rootPane.getChildren().addAll(contentBox, closeBtn);
        
        Scene scene = new Scene(rootPane, 520, 420); 
        scene.setFill(Color.TRANSPARENT);
        
        // Escape closes like the X button, leaving the result false.
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                dialog.close();
            }
        });
        dialog.setScene(scene);
        
        // Add entry animation
        contentBox.setScaleX(0.8);
        contentBox.setScaleY(0.8);
        // The card starts at 80% scale and invisible; the transitions started from setOnShown
        // bring both to full over 300 ms once the window is on screen.
        contentBox.setOpacity(0);
        
        ScaleTransition st = new ScaleTransition(Duration.millis(300), contentBox);
        st.setToX(1.0);
        st.setToY(1.0);
        
        FadeTransition ft = new FadeTransition(Duration.millis(300), contentBox);
        ft.setToValue(1.0);
        
        dialog.setOnShown(e -> {
            st.play();
            ft.play();
        });
        
        // showAndWait runs a nested event loop, so the verify callback and the button handlers
        // still run while this call waits.
        dialog.showAndWait();
        
        // Update state when dialog closes (cancel or X)
        lastAuthCodeInput = passwordField.isVisible() ? passwordField.getText().trim() : textField.getText().trim();
        
        return verifiedOk.get();
    }

    /**
     * Tries the ICO resource first and the PNG second, both relative to MainApp's package; returns
     * null when neither yields a usable image, and the caller then adds no icon.
     */
    private Image loadWindowIcon() {
        Image ico = loadWindowIconFromResource("elnovia_logo.ico");
        if (ico != null) {
            return ico;
        }
        return loadWindowIconFromResource("elnovia_logo.png");
    }

    /**
     * Returns null for a missing resource, for an Image whose isError is set, such as an
     * undecodable format, and for an IOException while the stream is being closed.
     */
    private Image loadWindowIconFromResource(String resourceName) {
        try (InputStream in = getClass().getResourceAsStream(resourceName)) {
            if (in == null) {
                return null;
            }
            Image img = new Image(in);
            if (img.isError()) {
                return null;
            }
            return img;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes every page of each target OFD to its own single-page file. Targets are the selected
     * rows, or all rows when nothing is selected; the list is copied first, so later changes to
     * the table or selection do not affect the running job.
     */
    private void splitOfd(ModulePane pane, TableView<ConversionItem> table) {
        // isRunning is read and written only on the FX thread and keeps a second split, merge or
        // batch start on the same pane from running while one is active.
        if (pane.isRunning) {
            return;
        }
        List<ConversionItem> targets = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (targets.isEmpty()) {
            targets.addAll(pane.items);
        }
        if (targets.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "提示", "请先添加文件。");
            return;
        }

        // The running flag is set only after authorization succeeds, so a cancelled authorization
        // leaves the pane idle.
        executeWithAuth(() -> {
            pane.isRunning = true;
            // A progress of -1 puts the bar into indeterminate mode until the end sets it to 1.
            pane.overallProgress.setProgress(-1);
            pane.overallStatus.setText("正在拆分...");

            // The files are split one after another inside a single worker task; ok and fail are
            // plain locals because only this task touches them.
            executor.submit(() -> {
                int ok = 0;
                int fail = 0;
                for (ConversionItem item : targets) {
                    try {
                        Platform.runLater(() -> {
                            item.status.set("拆分中");
                            item.progress.set(-1);
                        });

                        Path src = item.file;
                        String ext = getExt(src);
                        // A non-OFD row fails on its own with this message, and the loop moves on
                        // to the next target.
                        if (!ext.equals("ofd")) {
                            throw new IllegalArgumentException("仅支持 OFD 文件拆分");
                        }

                        Path outDir = resolveOutputDir(pane, src);
                        // In SOURCE_FOLDER mode the source's folder normally exists already; a
                        // creation failure is ignored here and would surface when the split folder
                        // is created.
                        if (pane.outputDirMode == OutputDirMode.SOURCE_FOLDER) {
                            try {
                                Files.createDirectories(outDir);
                            } catch (IOException ignored) {
                            }
                        }
                        String baseName = baseName(src);

                        // The folder is the base name plus '_拆分', or a numbered variant such as
                        // '(1)' when that name is taken, so an earlier split is never overwritten;
                        // resolveUniqueFile also creates outDir as its parent.
                        Path splitOutDir = resolveUniqueFile(outDir.resolve(baseName + "_拆分"));
                        Files.createDirectories(splitOutDir);

                        // One output file per page
                        try (OFDReader reader = new OFDReader(src)) {
                            int pages = reader.getNumberOfPages();
                            // Page numbers are 1-based. Each pass writes the one page it names,
                            // so a 3-page file gives base_1.ofd, base_2.ofd and base_3.ofd.
                            for (int i = 1; i <= pages; i++) {
                                Path pageOut = splitOutDir.resolve(baseName + "_" + i + ".ofd");
                                // A fresh merger is opened for each page and closed by
                                // try-with-resources at the end of the pass, so each output holds
                                // only the one page added to it.
                                try (OFDMerger merger = new OFDMerger(pageOut)) {
                                    merger.add(src, i);
                                }
                            }
                        }

                        // Counted only after every page of the file was written. An exception on
                        // any page counts the whole file as failed, and pages written before it
                        // remain in the split folder.
                        ok++;
                        Platform.runLater(() -> {
                            item.status.set("已完成");
                            item.progress.set(1);
                        });
                    } catch (Exception e) {
                        fail++;
                        e.printStackTrace();
                        // The message is copied into a local because the lambda needs an
                        // effectively final value; it may be null, which leaves the row's error
                        // property null.
                        String msg = e.getMessage();
                        Platform.runLater(() -> {
                            item.status.set("失败");
                            item.error.set(msg);
                        });
                    }
                }

                int finalOk = ok;
                int finalFail = fail;
                // The summary runs after every target has been processed, since the loop above
                // runs in this same task.
                Platform.runLater(() -> {
                    pane.isRunning = false;
                    pane.overallProgress.setProgress(1);
                    pane.overallStatus.setText("拆分完成：成功 " + finalOk + "，失败 " + finalFail);

                    // Full success shows the success dialog for resolveOpenDir; with any failure
                    // only the counts are shown.
                    if (finalFail == 0) {
                        showSuccessDialog(resolveOpenDir(pane));
                    } else {
                        showAlert(Alert.AlertType.INFORMATION, "拆分完成", "成功：" + finalOk + "\n失败：" + finalFail);
                    }
                });
            });
        });
    }

    /**
     * Joins the target OFDs into one new file in the order of the copied target list. Targets
     * follow the same rule as splitOfd.
     */
    private void mergeOfd(ModulePane pane, TableView<ConversionItem> table) {
        if (pane.isRunning) {
            return;
        }
        List<ConversionItem> targets = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (targets.isEmpty()) {
            targets.addAll(pane.items);
        }
        // Fewer than two targets are refused here, before any authorization is asked.
        if (targets.size() < 2) {
            showAlert(Alert.AlertType.INFORMATION, "提示", "请至少选择两个 OFD 文件进行合并。");
            return;
        }

        executeWithAuth(() -> {
            pane.isRunning = true;
            pane.overallProgress.setProgress(-1);
            pane.overallStatus.setText("正在合并...");

            executor.submit(() -> {
                try {
                    Platform.runLater(() -> {
                        for (ConversionItem item : targets) {
                            item.status.set("合并中");
                            item.progress.set(-1);
                        }
                    });

                    // The output location follows the first target: its folder in SOURCE_FOLDER
                    // mode, otherwise the pane's fixed folder; the file is '合并文档.ofd' or a
                    // numbered variant of it.
                    Path firstFile = targets.get(0).file;
                    Path outDir = resolveOutputDir(pane, firstFile);
                    if (pane.outputDirMode == OutputDirMode.SOURCE_FOLDER) {
                        Files.createDirectories(outDir);
                    }
                    Path outPath = resolveUniqueFile(outDir.resolve("合并文档.ofd"));

                    // All files go through one merger. The first non-OFD target throws inside this
                    // try, so the whole merge fails and every target is marked failed.
                    try (OFDMerger merger = new OFDMerger(outPath)) {
                        for (ConversionItem item : targets) {
                            String ext = getExt(item.file);
                            if (!ext.equals("ofd")) {
                                throw new IllegalArgumentException("仅支持 OFD 文件合并: " + item.file.getFileName());
                            }
                            merger.add(item.file);
                        }
                    }

                    // Success is reported in one FX task that marks every target, clears isRunning
                    // and opens the output folder.
                    Platform.runLater(() -> {
                        for (ConversionItem item : targets) {
                            item.status.set("已合并");
                            item.progress.set(1);
                        }
                        pane.isRunning = false;
                        pane.overallProgress.setProgress(1);
                        pane.overallStatus.setText("合并完成");
                        showSuccessDialog(outDir);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    Platform.runLater(() -> {
                        for (ConversionItem item : targets) {
                            item.status.set("失败");
                            item.error.set(msg);
                        }
                        pane.isRunning = false;
                        pane.overallProgress.setProgress(0);
                        pane.overallStatus.setText("合并失败");
                        showAlert(Alert.AlertType.ERROR, "合并失败", msg);
                    });
                }
            });
        });
    }

    private void showAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * Called by JavaFX when the application exits; shutdownNow interrupts running conversions and
     * drops queued ones.
     */
    @Override
    public void stop() {
        executor.shutdownNow();
    }

    /**
     * Builds the landing page: a 2 by 2 grid of function cards centred above a bottom bar with the
     * custom-service link on the left and the version label on the right. Each card passes its
     * translated title to requestSwitchFunction, which maps it back to an id.
     */
    private VBox createHomeView() {
        GridPane grid = new GridPane();
        grid.setHgap(30);
        grid.setVgap(30);
        grid.setPadding(new Insets(40));
        grid.setAlignment(Pos.CENTER);

        grid.add(createCard(
                I18n.t("home.card.ofd_to_other.title", "OFD转其他"),
                I18n.t("home.card.ofd_to_other.desc", "支持OFD格式转PDF、Word、Txt格式"),
                "PPT", "DOC", "PDF"
        ), 0, 0);
        grid.add(createCard(
                I18n.t("home.card.other_to_ofd.title", "其他转OFD"),
                I18n.t("home.card.other_to_ofd.desc", "支持PDF、Word、Excel、PPT、TXT格式转OFD格式"),
                "OFD"
        ), 1, 0);
        grid.add(createCard(
                I18n.t("home.card.ofd_to_image.title", "OFD转图片"),
                I18n.t("home.card.ofd_to_image.desc", "支持OFD转PNG、JPG格式"),
                "IMG"
        ), 0, 1);
        grid.add(createCard(
                I18n.t("home.card.image_to_ofd.title", "图片转OFD"),
                I18n.t("home.card.image_to_ofd.desc", "支持PNG、JPG、BMP、TIFF格式转OFD格式"),
                "OFD"
        ), 1, 1);

        StackPane centerArea = new StackPane(grid);
        centerArea.setAlignment(Pos.CENTER);

        HBox bottomBar = new HBox(12);
        bottomBar.setAlignment(Pos.CENTER_LEFT);
        bottomBar.setPadding(new Insets(0, 40, 20, 40));

        HBox leftBox = new HBox(12);
        leftBox.setAlignment(Pos.CENTER_LEFT);
        leftBox.getChildren().addAll(
                createCustomServiceLink()
        );

        // The spacer takes all free width, pushing rightBox to the far edge of the bar.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox rightBox = new HBox(8);
        rightBox.setAlignment(Pos.CENTER_RIGHT);

        Label versionLabel = new Label("版本: v1.0.0");
        versionLabel.getStyleClass().add("version-label");

        HBox updateBtn = new HBox(4);
        updateBtn.getStyleClass().add("custom-link-item");
        updateBtn.setAlignment(Pos.CENTER_LEFT);
        updateBtn.setCursor(Cursor.HAND);

        SVGPath updateIcon = new SVGPath();
        updateIcon.setContent("M12 4V1L8 5l4 4V6c3.31 0 6 2.69 6 6 0 1.01-.25 1.97-.7 2.8l1.46 1.46C19.54 15.03 20 13.57 20 12c0-4.42-3.58-8-8-8zm0 14c-3.31 0-6-2.69-6-6 0-1.01.25-1.97.7-2.8L5.24 7.74C4.46 8.97 4 10.43 4 12c0 4.42 3.58 8 8 8v3l4-4-4-4v3z");
        updateIcon.setScaleX(0.7);
        updateIcon.setScaleY(0.7);
        updateIcon.setStyle("-fx-fill: #999999;");

        Label updateLabel = new Label("检查更新");
        updateLabel.getStyleClass().add("custom-link-text");

        updateBtn.getChildren().addAll(updateIcon, updateLabel);
        updateBtn.setOnMouseClicked(e -> UpdateManager.checkUpdate(true));
        updateBtn.setOnMouseEntered(e -> updateIcon.setStyle("-fx-fill: #4086ff;"));
        updateBtn.setOnMouseExited(e -> updateIcon.setStyle("-fx-fill: #999999;"));

        rightBox.getChildren().addAll(
                versionLabel
        );

        bottomBar.getChildren().addAll(leftBox, spacer, rightBox);

        VBox container = new VBox(centerArea, bottomBar);
        container.setAlignment(Pos.TOP_LEFT);
        container.setFillWidth(true);

        // Only centerArea grows vertically, so the bottom bar keeps its preferred height at the
        // bottom of the window.
        VBox.setVgrow(centerArea, Priority.ALWAYS);

        return container;
    }

    /**
     * Returns to the card grid. The ModulePane objects stay in modulePanes, so reopening a
     * function reuses its pane and options.
     */
    private void showHomeView() {
        homeView.setOpacity(1);
        root.setCenter(homeView);
        backButton.setVisible(false);
    }

    /**
     * Creates a link that opens a built-in service page until the remote address arrives. Each
     * call starts its own fetch, so the home page and the sidebar each swap in the fetched address
     * on their own.
     */
    private HBox createCustomServiceLink() {
        HBox customLinkBox = new HBox(6);
        customLinkBox.getStyleClass().add("custom-link-item");
        customLinkBox.setAlignment(Pos.CENTER_LEFT);
        customLinkBox.setCursor(Cursor.HAND);

        SVGPath customIcon = new SVGPath();
        customIcon.setContent("M20 18c1.1 0 1.99-.9 1.99-2L22 6c0-1.1-.9-2-2-2H4c-1.1 0-2 .9-2 2v10c0 1.1.9 2 2 2H0v2h24v-2h-4zM4 6h16v10H4v-10z");
        customIcon.getStyleClass().add("custom-link-icon");

        Label customLinkLabel = new Label(I18n.t("custom.service", "我要软件定制"));
        customLinkLabel.getStyleClass().add("custom-link-text");

        customLinkBox.getChildren().addAll(customIcon, customLinkLabel);

        customLinkBox.setOnMouseClicked(e -> {
            try {
                browse(new URI("https://www.softvendor.example/soft_desktop/custom_service"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // Replace the default target once the remote URL is known
        customLinkManager.fetchCustomUrl().thenAccept(url -> {
            // A null or empty result keeps the built-in address; otherwise the click handler is
            // replaced on the FX thread.
            if (url != null && !url.isEmpty()) {
                Platform.runLater(() -> {
                    customLinkBox.setOnMouseClicked(e -> {
                        try {
                            browse(new URI(url));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                });
            }
        });

        return customLinkBox;
    }

    private HBox createFeedbackLink() {
        HBox feedbackLinkBox = new HBox(6);
        feedbackLinkBox.getStyleClass().add("custom-link-item");
        feedbackLinkBox.setAlignment(Pos.CENTER_LEFT);
        feedbackLinkBox.setCursor(Cursor.HAND);

        SVGPath feedbackIcon = new SVGPath();
        feedbackIcon.setContent("M20 2H4c-1.1 0-1.99.9-1.99 2L2 22l4-4h14c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zm-7 12h-2v-2h2v2zm0-4h-2V6h2v4z");
        feedbackIcon.getStyleClass().add("custom-link-icon");

        Label feedbackLinkLabel = new Label(I18n.t("feedback.title", "问题反馈"));
        feedbackLinkLabel.getStyleClass().add("custom-link-text");

        feedbackLinkBox.getChildren().addAll(feedbackIcon, feedbackLinkLabel);

        feedbackLinkBox.setOnMouseClicked(e -> {
            try {
                browse(new URI("https://www.softvendor.example/feedback?soft_number=10022"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // Replace the default target once the remote URL is known
        feedbackManager.fetchFeedbackUrl().thenAccept(url -> {
            if (url != null && !url.isEmpty()) {
                Platform.runLater(() -> {
                    feedbackLinkBox.setOnMouseClicked(e -> {
                        try {
                            browse(new URI(url));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                });
            }
        });

        return feedbackLinkBox;
    }

    /**
     * Opens a function page, first asking for confirmation when leaving another function whose
     * list still has files; confirming clears that list before switching. Cancelling leaves the
     * current page and its files untouched.
     */
    private void requestSwitchFunction(String functionName) {
        if (functionName == null) {
            return;
        }
        // Converting here makes the comparison with currentFunctionId an id against an id,
        // whichever form the caller passed.
        String id = toFunctionId(functionName);
        // currentFunctionId holds the converted id, so both sides here are ids. Leaving a
        // function whose list still has files asks for confirmation first. Reopening the same
        // function or leaving an empty one switches directly.
        if (currentFunctionId != null && !currentFunctionId.equals(id)) {
            ModulePane currentPane = modulePanes.get(currentFunctionId);
            if (currentPane != null && !currentPane.items.isEmpty()) {
                // The confirmation is non-blocking: the switch happens later in the OK callback,
                // and this method returns at once.
                showSwitchConfirmDialog(() -> {
                    currentPane.items.clear();
                    showFunctionalView(id);
                });
                return;
            }
        }
        showFunctionalView(id);
    }

    /**
     * Shows the function page for a label or an id. The view, the sidebar highlight and the
     * content pane are switched first.
     */
    private void showFunctionalView(String functionName) {
        String id = toFunctionId(functionName);

        functionalView.setOpacity(1);
        root.setCenter(functionalView);
        backButton.setVisible(true);

        updateSidebarSelection(id);
        updateContentArea(id);

        // Stored last, once the new page is on screen.
        currentFunctionId = id;
    }

    /**
     * 创建顶部栏
     */
    private HBox createTopBar(Stage stage) {
        // Builds the custom title bar and reassigns the backButton and userBox fields, so calling
        // it again, as refreshLanguageUI does, replaces the controls the rest of the class
        // updates. Children are ordered logo, back button, a growing spacer, the user area and the
        // window controls.
        HBox topBar = new HBox();
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.getStyleClass().add("top-bar");
        topBar.setPrefHeight(42);

        // 1. 左侧 Logo 区域
        HBox logoBox = new HBox(8);
        logoBox.setPadding(new Insets(0, 0, 0, 15));
        logoBox.setAlignment(Pos.CENTER_LEFT);
        
        ImageView logoView = new ImageView();
        try {
            // 从资源加载图标
            InputStream iconStream = getClass().getResourceAsStream("/com/elnovia/OFD_fixed.png");
            if (iconStream == null) iconStream = getClass().getResourceAsStream("/com/elnovia/OFD.ico");

            if (iconStream != null) {
                logoView.setImage(new Image(iconStream));
                iconStream.close();
            } else {
                // 兜底：尝试开发环境路径
                String devIconPath = "c:\\Users\\admin\\Desktop\\ff\\星河AIOFD转换器\\星河AIOFD转换器源码\\src\\main\\resources\\com\\kunqiong\\OFD_fixed.png";
                // When no classpath icon is found, two files on disk are tried in turn; with
                // neither present the ImageView stays empty.
                File f = new File(devIconPath);
                if (!f.exists()) f = new File("c:\\Users\\admin\\Desktop\\ff\\星河AIOFD转换器\\星河AIOFD转换器源码\\src\\main\\resources\\com\\kunqiong\\OFD.ico");
                if (f.exists()) logoView.setImage(new Image(f.toURI().toString()));
            }
            logoView.setFitWidth(24);
            logoView.setFitHeight(24);
            logoView.setPreserveRatio(true);
        } catch (Exception e) {
            System.err.println("Failed to load title bar icon: " + e.getMessage());
        }

        Label titleLabel = new Label(I18n.t("app.title", "OFD转换器"));
        titleLabel.setFont(javafx.scene.text.Font.font("System", FontWeight.BOLD, 14));
        titleLabel.setTextFill(Color.web("#333333"));
        HBox.setMargin(titleLabel, new Insets(0, 0, 0, 8));

        Label subTitleLabel = new Label(I18n.t("app.subtitle", "星河AI旗下产品"));
        subTitleLabel.setFont(javafx.scene.text.Font.font("System", 10));
        subTitleLabel.setTextFill(Color.web("#999999"));
        HBox.setMargin(subTitleLabel, new Insets(3, 0, 0, 8));

        logoBox.getChildren().addAll(logoView, titleLabel, subTitleLabel);

        // 1.5 返回按钮 (默认隐藏)
        backButton = new HBox(5);
        backButton.setAlignment(Pos.CENTER);
        backButton.setPadding(new Insets(0, 15, 0, 15));
        backButton.getStyleClass().add("back-button");
        backButton.setCursor(Cursor.HAND);
        // Hidden on the home page; showFunctionalView and refreshLanguageUI make it visible and
        // showHomeView hides it again. A hidden node keeps its layout space, so the title does not
        // shift.
        backButton.setVisible(false);

        SVGPath backIcon = new SVGPath();
        backIcon.setContent("M 10 2 L 2 10 L 10 18 M 2 10 L 18 10");
        backIcon.setStroke(Color.web("#666666"));
        backIcon.setStrokeWidth(1.5);
        backIcon.setFill(Color.TRANSPARENT);
        backIcon.setScaleX(0.6);
        backIcon.setScaleY(0.6);

        Label backLabel = new Label(I18n.t("nav.back", "返回首页"));
        backLabel.setFont(javafx.scene.text.Font.font("System", 12));
        backLabel.setTextFill(Color.web("#666666"));

        backButton.getChildren().addAll(backIcon, backLabel);
        // Leaving a function empties its file list, so returning to it later starts with the drop
        // zone; conversions already submitted for those rows keep running on the pool.
        backButton.setOnMouseClicked(e -> {
            // 切换回主页前，先清理当前功能页的状态
            if (currentFunctionId != null) {
                ModulePane currentPane = modulePanes.get(currentFunctionId);
                if (currentPane != null) {
                    currentPane.items.clear();
                }
            }
            showHomeView();
        });

        // 2. 中间空白区域
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // 3. 用户信息区域
        userBox = new HBox(8);
        userBox.setAlignment(Pos.CENTER_RIGHT);
        userBox.setPadding(new Insets(0, 15, 0, 15));
        
        // userBox must exist before updateUserUI, which fills it later on the FX thread.
        updateUserUI();

        // 4. 右侧控制按钮
        HBox controls = new HBox(0);
        controls.setAlignment(Pos.CENTER_RIGHT);
        controls.setPadding(Insets.EMPTY);

        // 最小化按钮
        SVGPath minIcon = new SVGPath();
        minIcon.setContent("M 0 5 H 10");
        minIcon.setStroke(Color.web("#666666"));
        minIcon.setStrokeWidth(1.0);
        StackPane minBtn = createControlButton(minIcon, "#e0e0e0", false);
        minBtn.setOnMouseClicked(e -> stage.setIconified(true));

        // 最大化按钮
        SVGPath maxIcon = new SVGPath();
        maxIcon.setContent("M 1 1 H 11 V 11 H 1 Z");
        maxIcon.setStroke(Color.web("#666666"));
        maxIcon.setFill(Color.TRANSPARENT);
        maxIcon.setStrokeWidth(1.0);
        StackPane maxBtn = createControlButton(maxIcon, "#e0e0e0", false);
        // The icon switches between one square and two overlapping squares to show whether a click
        // will maximise or restore.
        maxBtn.setOnMouseClicked(e -> {
            if (stage.isMaximized()) {
                stage.setMaximized(false);
                maxIcon.setContent("M 1 1 H 11 V 11 H 1 Z");
            } else {
                stage.setMaximized(true);
                maxIcon.setContent("M 3 3 H 11 V 11 H 3 M 3 3 V 1 H 11 V 9 H 9");
            }
        });

        // 关闭按钮
        SVGPath closeIcon = new SVGPath();
        closeIcon.setContent("M 2 2 L 12 12 M 12 2 L 2 12");
        closeIcon.setStroke(Color.web("#666666"));
        closeIcon.setStrokeWidth(1.0);
        StackPane closeBtn = createControlButton(closeIcon, "#fb7373", true);
        // Closing the main stage ends the application once no other window is open, and JavaFX
        // then calls stop.
        closeBtn.setOnMouseClicked(e -> stage.close());

        controls.getChildren().addAll(minBtn, maxBtn, closeBtn);

        topBar.getChildren().addAll(logoBox, backButton, spacer, userBox, controls);
        return topBar;
    }

    /**
     * Rebuilds the user area from scratch inside Platform.runLater, so it may be called from any
     * thread, including login and network callbacks. The menu button always comes first, then one
     * of three states: a login link without a token, a loading label while user info is fetched,
     * or the profile pill.
     */
    private void updateUserUI() {
        Platform.runLater(() -> {
            userBox.getChildren().clear();
            
            // “更多”菜单按钮
            HBox moreBox = new HBox();
            moreBox.getStyleClass().add("hamburger-menu-btn");
            moreBox.setAlignment(Pos.CENTER);
            moreBox.setCursor(Cursor.HAND);
            SVGPath moreIcon = new SVGPath();
            moreIcon.setContent("M3 6h18v2H3V6zm0 5h18v2H3v-2zm0 5h18v2H3v-2z");
            moreIcon.setFill(Color.web("#666666"));
            moreIcon.setScaleX(0.7);
            moreIcon.setScaleY(0.7);
            moreBox.getChildren().addAll(moreIcon);

            // The menu is rebuilt on every call, so its texts follow the current language.
            ContextMenu moreMenu = new ContextMenu();
            moreMenu.getStyleClass().add("user-context-menu");

            MenuItem updateItem = new MenuItem(I18n.t("menu.more.update", "检查更新"));
            updateItem.setOnAction(e -> UpdateManager.checkUpdate(true));

            MenuItem feedbackItem = new MenuItem(I18n.t("menu.more.feedback", "问题反馈"));
            feedbackItem.setOnAction(e -> {
                // The feedback address is fetched on each click; a null or empty result falls back
                // to a fixed page. browse is called from the FX thread and moves the desktop call
                // off it.
                feedbackManager.fetchFeedbackUrl().thenAccept(url -> {
                    String finalUrl = (url != null && !url.isEmpty()) ? url : "https://www.feedback-center.example/feedback?soft_number=10022";
                    Platform.runLater(() -> {
                        try {
                            browse(new URI(finalUrl));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                });
            });

            MenuItem languageItem = new MenuItem(I18n.t("menu.more.language", "语言"));
            // The menu is hidden first so it does not stay open above the modal language dialog.
            languageItem.setOnAction(e -> { moreMenu.hide(); showLanguageDialog(); });

            moreMenu.getItems().addAll(updateItem, feedbackItem, new SeparatorMenuItem(), languageItem);

            moreBox.setOnMouseClicked(e -> {
                moreMenu.show(moreBox, Side.BOTTOM, 0, 5);
            });

            userBox.getChildren().add(moreBox);

            // 增加间距
            Region userSpacer = new Region();
            userSpacer.setPrefWidth(8);
            userBox.getChildren().add(userSpacer);

            // A null token means logged out.
            if (loginManager.getCurrentToken() == null) {
                Label loginBtn = new Label(I18n.t("login.signin", "登录"));
                loginBtn.getStyleClass().add("login-link-btn");
                loginBtn.setCursor(Cursor.HAND);
                loginBtn.setOnMouseClicked(e -> startLoginFlow());
                userBox.getChildren().add(loginBtn);
            } else if (loginManager.getCurrentUserInfo() == null) {
                // A token without cached user info starts a fetch whose callback calls
                // updateUserUI again: with info it shows the pill, and with a null result it logs
                // out first, so the next rebuild shows the login link instead of fetching again.
                loginManager.fetchUserInfo().thenAccept(info -> {
                    if (info != null) updateUserUI(); 
                    else { loginManager.logout(); updateUserUI(); }
                });
                Label loadingLabel = new Label(I18n.t("login.fetching", "正在获取用户信息..."));
                loadingLabel.getStyleClass().add("login-status-label");
                userBox.getChildren().add(loadingLabel);
            } else {
                LoginManager.UserInfo info = loginManager.getCurrentUserInfo();
                
                HBox profileBox = new HBox();
                profileBox.getStyleClass().add("user-profile-pill");
                profileBox.setAlignment(Pos.CENTER);

                // 圆形头像，图片加载后以 ImagePattern 填充
                Circle avatarCircle = new Circle(13);
                avatarCircle.setFill(Color.web("#f1f5f9")); // 默认背景色
                // The avatar address arrives with slashes escaped as '\/', which are turned back
                // into plain slashes before loading.
                if (info.avatar != null && !info.avatar.isEmpty()) {
                    try {
                        // 去掉转义的斜杠
                        String avatarUrl = info.avatar.replace("\\/", "/");
                        
                        // 创建并加载异步图片
                        Image avatarImg = new Image(avatarUrl, true); // 开启后台加载
                        
                        // 监听加载完成事件
                        avatarImg.progressProperty().addListener((obs, oldProgress, newProgress) -> {
                            // The circle is filled once loading progress reaches 1.0; the runLater
                            // keeps the change on the FX thread.
                            if (newProgress.doubleValue() == 1.0) {
                                Platform.runLater(() -> {
                                    avatarCircle.setFill(new ImagePattern(avatarImg));
                                });
                            }
                        });
                        
                        // 处理加载错误
                        avatarImg.errorProperty().addListener((obs, oldVal, newVal) -> {
                            if (newVal) {
                                System.err.println("头像加载失败: " + avatarUrl);
                                if (avatarImg.getException() != null) {
                                    avatarImg.getException().printStackTrace();
                                }
                            }
                        });
                        
                        // 如果已经加载完成了，直接应用
                        if (avatarImg.getProgress() == 1.0) {
                            avatarCircle.setFill(new ImagePattern(avatarImg));
                        }
                    } catch (Exception e) {
                        System.err.println("创建头像 Image 对象失败: " + e.getMessage());
                    }
                }

                // A missing nickname shows the default name text instead.
                Label nameLabel = new Label(info.nickname != null ? info.nickname : "用户");
                nameLabel.getStyleClass().add("user-name-label");
                
                Label chevron = new Label("▼");
                chevron.getStyleClass().add("user-chevron");
                
                profileBox.getChildren().addAll(avatarCircle, nameLabel, chevron);
                
                ContextMenu menu = new ContextMenu();
                MenuItem logoutItem = new MenuItem(I18n.t("logout.title", "退出登录"));
                logoutItem.getStyleClass().add("logout-menu-item");
                // Logout asks for confirmation first; confirming clears the login state and
                // rebuilds the area with the login link.
                logoutItem.setOnAction(e -> {
                    showConfirmDialog(I18n.t("logout.title", "退出登录"), I18n.t("logout.confirm", "确定要退出当前账号吗？"), () -> {
                        loginManager.logout();
                        updateUserUI();
                    });
                });
                menu.getItems().add(logoutItem);
                profileBox.setOnMouseClicked(e -> menu.show(profileBox, Side.BOTTOM, 0, 5));
                
                userBox.getChildren().add(profileBox);
            }
        });
    }

    /**
     * Starts the browser login: the user area shows a waiting label with a cancel link, a nonce is
     * generated, the login page address is fetched, the browser is opened with that nonce and
     * polling begins. Success, timeout, cancel and errors each end with updateUserUI, which
     * rebuilds the area from the manager's state.
     */
    private void startLoginFlow() {
        Platform.runLater(() -> {
            userBox.getChildren().clear();
            Label statusLabel = new Label(I18n.t("login.waiting", "请在浏览器中完成登录..."));
            statusLabel.getStyleClass().add("login-status-label");
            Label cancelBtn = new Label(I18n.t("login.cancel", "取消"));
            cancelBtn.getStyleClass().add("login-cancel-btn");
            // Cancel stops polling and rebuilds the area; with no token it shows the login link
            // again.
            cancelBtn.setOnMouseClicked(e -> { loginManager.stopPolling(); updateUserUI(); });
            userBox.getChildren().addAll(statusLabel, cancelBtn);
        });

        try {
            // The same encoded nonce is passed to openLoginBrowser and to startPolling.
            String encodedNonce = loginManager.generateEncodedNonce();
            loginManager.fetchWebLoginUrl().thenAccept(url -> {
                if (url != null) {
                    try {
                        loginManager.openLoginBrowser(url, encodedNonce);
                        loginManager.startPolling(encodedNonce, new LoginManager.PollingCallback() {
                            @Override public void onSuccess(String token) { updateUserUI(); }
                            // Callbacks may arrive off the FX thread; the alert is posted with
                            // runLater, and updateUserUI posts its own work.
                            @Override public void onTimeout() { Platform.runLater(() -> showAlert(Alert.AlertType.WARNING, "登录超时", "登录过程超过300秒，已自动取消。")); updateUserUI(); }
                            @Override public void onCancel() { updateUserUI(); }
                        });
                    } catch (Exception e) { Platform.runLater(() -> { showAlert(Alert.AlertType.ERROR, "登录失败", "无法打开浏览器: " + e.getMessage()); updateUserUI(); }); }
                } else { Platform.runLater(() -> { showAlert(Alert.AlertType.ERROR, "登录失败", "无法获取网页端登录地址，请检查网络连接。"); updateUserUI(); }); }
            });
        } catch (Exception e) { showAlert(Alert.AlertType.ERROR, "登录失败", "无法启动登录流程: " + e.getMessage()); updateUserUI(); }
    }

    /**
     * 创建顶部控制按钮
     */
    private StackPane createControlButton(SVGPath icon, String hoverColor, boolean isClose) {
        // Creates a 46 by 42 caption button holding the icon. The close variant adds the
        // 'close-button' class, a rounded top-right corner matching the window's 15-pixel radius,
        // and a white icon stroke while hovered.
        StackPane btn = new StackPane();
        btn.setPrefSize(46, 42);
        btn.getStyleClass().add("control-button");
        if (isClose) {
            btn.getStyleClass().add("close-button");
            btn.setStyle("-fx-background-radius: 0 15 0 0;");
        }
        btn.getChildren().add(icon);
        
        if (isClose) {
            btn.setOnMouseEntered(e -> icon.setStroke(Color.WHITE));
            btn.setOnMouseExited(e -> icon.setStroke(Color.web("#666666")));
        }
        
        return btn;
    }

    /**
     * Builds a home card whose click passes the translated title to requestSwitchFunction, so the
     * title must equal the sidebar label text that toFunctionId recognises for the card to open
     * its page.
     */
    private VBox createCard(String title, String subtext, String... icons) {
        VBox card = new VBox(15);
        card.setPrefSize(400, 240);
        card.setPadding(new Insets(30));
        card.getStyleClass().add("card");
        card.setCursor(Cursor.HAND);
        card.setOnMouseClicked(e -> requestSwitchFunction(title));

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("card-title");

        Label subLabel = new Label(subtext);
        subLabel.getStyleClass().add("card-subtext");
        subLabel.setWrapText(true);
        subLabel.setMaxWidth(280);

        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        HBox bottomPart = new HBox(20);
        bottomPart.setAlignment(Pos.BOTTOM_RIGHT);

        StackPane arrowCircle = new StackPane();
        arrowCircle.getStyleClass().add("arrow-circle");
        arrowCircle.setPrefSize(36, 36);
        arrowCircle.setMaxSize(36, 36);
        
        SVGPath arrowPath = new SVGPath();
        arrowPath.setContent("M 0 4 H 10 M 10 4 L 6 0 M 10 4 L 6 8");
        arrowPath.setStroke(Color.WHITE);
        arrowPath.setStrokeWidth(1.2);
        arrowPath.setFill(Color.TRANSPARENT);
        arrowCircle.getChildren().add(arrowPath);
        StackPane.setAlignment(arrowPath, Pos.CENTER);

        HBox fileIcons = new HBox(8);
        fileIcons.setAlignment(Pos.BOTTOM_RIGHT);
        // One file badge per icon text, in the order given, right-aligned beside the arrow circle.
        for (String iconText : icons) {
            fileIcons.getChildren().add(createFileIcon(iconText));
        }

        bottomPart.getChildren().addAll(arrowCircle, fileIcons);
        card.getChildren().addAll(titleLabel, subLabel, spacer, bottomPart);

        DropShadow shadow = new DropShadow();
        shadow.setColor(Color.rgb(0, 0, 0, 0.15));
        shadow.setRadius(20);
        shadow.setOffsetX(5);
        shadow.setOffsetY(5);

        // Hover lifts the card: shadow on, a 200 ms scale to 101% and a 2-pixel upward shift; exit
        // reverses all three.
        card.setOnMouseEntered(e -> {
            card.setEffect(shadow);
            ScaleTransition st = new ScaleTransition(Duration.millis(200), card);
            st.setToX(1.01);
            st.setToY(1.01);
            st.play();
            card.setTranslateY(-2);
        });

        card.setOnMouseExited(e -> {
            card.setEffect(null);
            ScaleTransition st = new ScaleTransition(Duration.millis(200), card);
            st.setToX(1.0);
            st.setToY(1.0);
            st.play();
            card.setTranslateY(0);
        });

        return card;
    }

    // 文件图标构建方法
    private StackPane createFileIcon(String text) {
        // Draws a 36 by 48 document badge with a folded top-right corner, coloured by the type
        // text; unknown texts are grey.
        StackPane stack = new StackPane();
        stack.getStyleClass().add("file-icon");

        // 根据文件类型选择颜色
        Color bgColor;
        switch(text) {
            case "PDF":
                bgColor = Color.web("#e88d8d"); // 红色
                break;
            case "DOC":
                bgColor = Color.web("#8dc1e8"); // 蓝色
                break;
            case "PPT":
                bgColor = Color.web("#e8b68d"); // 橙色
                break;
            case "OFD":
                bgColor = Color.web("#9cddec"); // 淡蓝色
                break;
            case "IMG":
                bgColor = Color.web("#a7e8cc"); // 绿色
                break;
            default:
                bgColor = Color.web("#d0d0d0"); // 灰色
                break;
        }

        // 纸张形状
        double width = 36.0;
        double height = 48.0;
        double foldSize = 10.0;

        SVGPath docShape = new SVGPath();
        // Locale.ROOT keeps %f using a decimal point; under a locale with a decimal comma the SVG
        // path would not parse. With width 36 and fold 10 the outline runs 0,0 to 26,0 to 36,10 to
        // 36,48 to 0,48.
        docShape.setContent(String.format(Locale.ROOT,
            "M 0 0 L %f 0 L %f %f L %f %f L 0 %f Z",
            width - foldSize, width, foldSize, width, height, height
        ));
        docShape.setFill(bgColor);

        // 折角效果
        SVGPath fold = new SVGPath();
        // The fold triangle has corners 26,0, 26,10 and 36,10 and is drawn half-transparent white
        // over the cut corner.
        fold.setContent(String.format(Locale.ROOT,
            "M %f 0 L %f %f L %f %f Z",
            width - foldSize, width - foldSize, foldSize, width, foldSize
        ));
        fold.setFill(Color.WHITE);
        fold.setOpacity(0.5);

        // 文件类型标签
        Label label = new Label(text);
        label.setTextFill(Color.WHITE);
        label.setFont(javafx.scene.text.Font.font("System", FontWeight.NORMAL, 10));
        // The 10-pixel top margin moves the label below the fold.
        StackPane.setMargin(label, new Insets(10, 0, 0, 0)); // 微调标签位置
        StackPane.setAlignment(label, Pos.CENTER);

        stack.getChildren().addAll(docShape, fold, label);
        stack.setPrefSize(width, height);
        return stack;
    }

    // 功能区视图
    private HBox createFunctionalView() {
        // Builds the function page shell: a fixed-width sidebar with the four function entries,
        // the ad carousel and the service link, beside contentArea, which updateContentArea fills
        // with the selected ModulePane. Sidebar labels are translated texts that
        // updateSidebarSelection maps back to ids.
        HBox container = new HBox();
        container.getStyleClass().add("functional-container");

        // 侧边栏 (固定宽度180px)
        sidebar = new VBox(5);
        sidebar.setPrefWidth(SIDEBAR_WIDTH);
        sidebar.setMinWidth(SIDEBAR_WIDTH);
        sidebar.setMaxWidth(SIDEBAR_WIDTH);
        // Min, preferred and max width are all pinned to SIDEBAR_WIDTH and growth is off, so only
        // contentArea absorbs window resizing.
        HBox.setHgrow(sidebar, Priority.NEVER); // 防止拉伸
        sidebar.setPadding(new Insets(10, 0, 15, 0)); // 调整上下内边距
        sidebar.getStyleClass().add("sidebar");

        // 使用i18n的侧栏项
        sidebar.getChildren().addAll(
            createSidebarItem(I18n.t("sidebar.ofd_to_other", "OFD转其他")),
            createSidebarItem(I18n.t("sidebar.other_to_ofd", "其他转OFD")),
            createSidebarItem(I18n.t("sidebar.ofd_to_image", "OFD转图片")),
            createSidebarItem(I18n.t("sidebar.image_to_ofd", "图片转OFD"))
        );

        // 侧边栏广告区域 - 150x225 轮播广告
        StackPane sidebarAd = createSidebarAdBox();
        VBox.setMargin(sidebarAd, new Insets(20, 15, 0, 15));
        sidebar.getChildren().add(sidebarAd);

        // 弹性空间
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        sidebar.getChildren().add(spacer);

        // 自定义服务链接
        HBox customLink = createCustomServiceLink();
        VBox.setMargin(customLink, new Insets(0, 0, 20, 15));
        sidebar.getChildren().add(customLink);

        // 主内容区
        contentArea = new StackPane();
        // A zero minimum width lets contentArea shrink below its children's preferred width
        // instead of raising the HBox's minimum width.
        contentArea.setMinWidth(0);
        HBox.setHgrow(contentArea, Priority.ALWAYS);
        contentArea.setPadding(new Insets(12));

        container.getChildren().addAll(sidebar, contentArea);
        return container;
    }

    /**
     * 预加载广告位
     */
    private void preloadAd() {
        // 拉取广告位 04 和 05 的广告数据并缓存
        String[] positions = {"adv_position_04", "adv_position_05"};

        // Each fetch completes on its own thread and results are appended in arrival order, so the
        // carousel order can differ between runs. The Image is created with background loading, so
        // appending does not wait for the download.
        for (String pos : positions) {
            adManager.fetchAd(pos).thenAccept(adInfo -> {
                if (adInfo != null) {
                    // Both lists are appended under one lock so an index always pairs an ad with
                    // its image; a null result adds nothing.
                    synchronized (preloadedAdInfos) {
                        preloadedAdInfos.add(adInfo);
                        // 后台预加载图片
                        Image img = new Image(adInfo.advUrl, true);
                        preloadedAdImages.add(img);
                    }
                }
            });
        }
    }

    /**
     * 侧边栏广告区域 (150x225)
     * 支持广告轮播，带左右切换箭头
     */
    private StackPane createSidebarAdBox() {
        // Builds the carousel box: an image layer at the bottom, hidden arrow buttons at both
        // sides and a row of dots along the bottom. The image layer and the dot row are stored in
        // the container's properties under 'imageLayer' and 'indicatorBox', where startAdCarousel
        // and updateAdDisplay read them back.
        StackPane adContainer = new StackPane();
        adContainer.getStyleClass().add("sidebar-ad-container");
        adContainer.setPrefSize(150, 225);
        adContainer.setMaxSize(150, 225); // 强制固定尺寸，防止布局拉伸
        VBox.setMargin(adContainer, new Insets(0, 15, 0, 15)); // 水平居中，无底部边距

        // 图片层 (底层)
        StackPane imageLayer = new StackPane();
        imageLayer.getStyleClass().add("ad-image-layer");

        Label placeholderLabel = new Label("加载中...");
        placeholderLabel.getStyleClass().add("sidebar-ad-placeholder");
        imageLayer.getChildren().add(placeholderLabel);

        // 左右切换箭头 (默认透明，悬停显示)
        Button prevBtn = createNavButton("left", Pos.CENTER_LEFT);
        Button nextBtn = createNavButton("right", Pos.CENTER_RIGHT);

        // 广告指示器（小圆点）- 放在广告内部底部
        HBox indicatorBox = new HBox(5);
        indicatorBox.setAlignment(Pos.CENTER);
        // pickOnBounds false keeps the empty parts of the dot row from catching clicks meant for
        // the image beneath; only the dots themselves react.
        indicatorBox.setMouseTransparent(false);
        indicatorBox.setPickOnBounds(false);
        indicatorBox.setPrefHeight(20); // 给指示器足够的高度以便点击
        indicatorBox.setMaxHeight(20);

        StackPane.setAlignment(indicatorBox, Pos.BOTTOM_CENTER);
        // The dots sit 10 pixels above the box's bottom edge, over the image.
        StackPane.setMargin(indicatorBox, new Insets(0, 0, 10, 0)); // 距离底部 10px

        adContainer.getChildren().addAll(imageLayer, prevBtn, nextBtn, indicatorBox);

        // 鼠标悬停暂停轮播，显示箭头
        adContainer.setOnMouseEntered(e -> {
            // Hover pauses automatic rotation and reveals the arrows; the timeline is still null
            // while no carousel has been started.
            if (adCarouselTimeline != null) adCarouselTimeline.pause();
            prevBtn.setOpacity(1.0);
            nextBtn.setOpacity(1.0);
        });

        adContainer.setOnMouseExited(e -> {
            if (adCarouselTimeline != null) adCarouselTimeline.play();
            prevBtn.setOpacity(0);
            nextBtn.setOpacity(0);
        });

        // 左右切换事件
        prevBtn.setOnMouseClicked(e -> {
            // consume keeps the click from bubbling up to the container.
            e.consume();
            navigateAd(adContainer, placeholderLabel, -1);
        });

        nextBtn.setOnMouseClicked(e -> {
            e.consume();
            navigateAd(adContainer, placeholderLabel, 1);
        });

        // 存储引用，用于后续更新
        adContainer.getProperties().put("imageLayer", imageLayer);
        adContainer.getProperties().put("indicatorBox", indicatorBox);

        // 每秒检查一次（共20次），有新到的广告数据时（重新）启动轮播；已有圆点的广告不再重播。
        // 广告请求最迟约15秒（VendorService 的连接与请求超时）有结果，晚到的广告也能启动轮播
        Timeline initialCheck = new Timeline(
            new KeyFrame(Duration.seconds(1), e -> {
                synchronized (preloadedAdInfos) {
                    // A restart happens only when more ads are known than dots exist. Example: the
                    // first ad arriving at 2 s starts the carousel with one dot, the second at 4 s
                    // restarts it with two, and later ticks change nothing.
                    if (preloadedAdInfos.size() > indicatorBox.getChildren().size()) {
                        startAdCarousel(adContainer, placeholderLabel);
                    }
                }
            })
        );
        // Twenty one-second cycles give ad results a 20-second window to start or restart the
        // carousel.
        initialCheck.setCycleCount(20);
        initialCheck.play();

        return adContainer;
    }

    /**
     * 创建导航按钮 (左/右箭头)
     */
    private Button createNavButton(String direction, Pos pos) {
        // Builds a transparent arrow button. Opacity 0 hides it without removing it, so it still
        // receives clicks while invisible.
        Button btn = new Button();
        btn.getStyleClass().add("ad-nav-button");

        SVGPath arrow = new SVGPath();
        if ("left".equals(direction)) {
            arrow.setContent("M 6 0 L 0 6 L 6 12"); // <
        } else {
            arrow.setContent("M 0 0 L 6 6 L 0 12"); // >
        }
        arrow.setStroke(Color.WHITE);
        arrow.setStrokeWidth(2);
        arrow.setFill(Color.TRANSPARENT);
        arrow.getStyleClass().add("ad-nav-icon");

        btn.setGraphic(arrow);
        btn.setOpacity(0); // 默认隐藏
        btn.setCursor(Cursor.HAND);
        // Not focus-traversable, so Tab never lands on a control the user cannot see.
        btn.setFocusTraversable(false);

        StackPane.setAlignment(btn, pos);
        StackPane.setMargin(btn, new Insets(0, 5, 0, 5));

        return btn;
    }

    /**
     * 启动广告轮播
     */
    private void startAdCarousel(StackPane adContainer, Label placeholderLabel) {
        // Restarts the carousel from scratch: the old timeline is stopped so two timelines never
        // advance the index together, dots are rebuilt for the current ad count and the current ad
        // is shown at once.
        if (adCarouselTimeline != null) {
            adCarouselTimeline.stop();
        }

        // 创建指示器圆点
        HBox indicatorBox = (HBox) adContainer.getProperties().get("indicatorBox");
        // Dots are rebuilt before the first display so updateAdDisplay can highlight the current
        // one.
        setupIndicators(indicatorBox, adContainer, placeholderLabel);

        // 初始显示
        updateAdDisplay(adContainer, placeholderLabel);

        // 每5秒轮播
        adCarouselTimeline = new Timeline(
            new KeyFrame(Duration.seconds(5), e -> {
                synchronized (preloadedAdInfos) {
                    if (preloadedAdInfos.size() > 1) {
                        // Wraps around: with 3 ads the index goes 0, 1, 2, 0. A single ad never
                        // advances, so its fade-in is not replayed every 5 seconds.
                        currentAdIndex = (currentAdIndex + 1) % preloadedAdInfos.size();
                        updateAdDisplay(adContainer, placeholderLabel);
                    }
                }
            })
        );
        adCarouselTimeline.setCycleCount(Timeline.INDEFINITE);
        adCarouselTimeline.play();
    }

    /**
     * 设置指示器圆点
     */
    private void setupIndicators(HBox indicatorBox, StackPane adContainer, Label placeholderLabel) {
        // Recreates one dot per known ad; each dot's handler captures its own index through the
        // final copy, since the loop variable keeps changing.
        indicatorBox.getChildren().clear();

        synchronized (preloadedAdInfos) {
            for (int i = 0; i < preloadedAdInfos.size(); i++) {
                final int index = i;
                Circle dot = new Circle(4, Color.WHITE);
                dot.setOpacity(0.4);
                dot.setCursor(Cursor.HAND);
                dot.setStroke(Color.web("#000000", 0.3));
                dot.setStrokeWidth(1);

                // A dot click jumps directly and the automatic timeline is not reset, so the next
                // automatic advance can come sooner than 5 seconds.
                dot.setOnMouseClicked(e -> {
                    e.consume();
                    currentAdIndex = index;
                    updateAdDisplay(adContainer, placeholderLabel);
                });

                indicatorBox.getChildren().add(dot);
            }
        }
    }

    /**
     * 导航到指定方向的广告
     */
    private void navigateAd(StackPane adContainer, Label placeholderLabel, int direction) {
        // Moves one step left or right with wraparound; adding the size before the modulo keeps
        // the result non-negative: with 3 ads, index 0 and direction -1 give (0 - 1 + 3) % 3 = 2.
        synchronized (preloadedAdInfos) {
            if (preloadedAdInfos.size() <= 1) return;

            currentAdIndex = (currentAdIndex + direction + preloadedAdInfos.size()) % preloadedAdInfos.size();
            updateAdDisplay(adContainer, placeholderLabel);
        }
    }

    /**
     * 更新广告显示内容
     */
    private void updateAdDisplay(StackPane adContainer, Label placeholderLabel) {
        // Shows the ad at currentAdIndex. The pair is read and the dots are updated under the
        // lock, and the display work happens after it is released.
        AdManager.AdInfo adInfo;
        Image adImage;

        synchronized (preloadedAdInfos) {
            if (preloadedAdInfos.isEmpty()) return;
            // An index past the end is reset to 0 before use.
            if (currentAdIndex >= preloadedAdInfos.size()) currentAdIndex = 0;

            adInfo = preloadedAdInfos.get(currentAdIndex);
            adImage = preloadedAdImages.get(currentAdIndex);

            // 更新指示器状态
            HBox indicatorBox = (HBox) adContainer.getProperties().get("indicatorBox");
            if (indicatorBox != null) {
                for (int i = 0; i < indicatorBox.getChildren().size(); i++) {
                    Circle dot = (Circle) indicatorBox.getChildren().get(i);
                    dot.setOpacity(i == currentAdIndex ? 1.0 : 0.4);
                    dot.setStroke(Color.web("#000000", 0.2));
                    dot.setStrokeWidth(1);
                }
            }
        }

        // A failed image leaves the previous ad on screen; the dots already mark the new index.
        if (adInfo == null || adImage == null) return;

        // 错误检查
        if (adImage.isError()) return;

        StackPane imageLayer = (StackPane) adContainer.getProperties().get("imageLayer");

        // A fully loaded image is shown at once and cancels any pending wait by clearing
        // awaitedAdImage.
        if (adImage.getProgress() == 1.0) {
            awaitedAdImage = null;
            showAdInContainer(imageLayer, adInfo, adImage, placeholderLabel);
        } else {
            // The image loads in the background, so the ad is shown when progress reaches 1.0,
            // unless another ad has been chosen meanwhile. The listener then removes itself.
            // showAdInContainer posts its work to the FX thread again, so the outer runLater only
            // adds another hop.
            awaitedAdImage = adImage;
            // An anonymous class is used instead of a lambda because the listener removes itself
            // through this, which a lambda cannot refer to.
            adImage.progressProperty().addListener(new javafx.beans.value.ChangeListener<Number>() {
                @Override
                public void changed(javafx.beans.value.ObservableValue<? extends Number> obs, Number old, Number progress) {
                    if (progress.doubleValue() == 1.0) {
                        obs.removeListener(this);
                        // A listener whose image is no longer awaited returns without showing it,
                        // so a slow download cannot replace an ad chosen later.
                        if (awaitedAdImage != adImage) return;
                        awaitedAdImage = null;
                        Platform.runLater(() -> showAdInContainer(imageLayer, adInfo, adImage, placeholderLabel));
                    }
                }
            });
        }
    }

    /**
     * 在容器中显示广告（带淡入淡出效果）
     */
    private void showAdInContainer(StackPane imageLayer, AdManager.AdInfo adInfo, Image adImage, Label placeholderLabel) {
        // Runs on the FX thread via runLater. When the layer already shows an ad, the new view is
        // added on top at opacity 0 and both cross-fade over 500 ms, then the old view is removed;
        // otherwise the placeholder is cleared and the new view fades in.
        Platform.runLater(() -> {
            ImageView adView = new ImageView();
            try {
                adView.setImage(adImage);
                adView.setFitWidth(150);
                adView.setFitHeight(225);
                // PreserveRatio false stretches every ad to exactly 150 by 225 so it fills the
                // box.
                adView.setPreserveRatio(false);

                // 圆角效果
                Rectangle clip = new Rectangle(150, 225);
                clip.setArcWidth(10);
                clip.setArcHeight(10);
                // A rounded-rectangle clip with 10-pixel arcs trims the image corners to the
                // container's shape.
                adView.setClip(clip);

                // 淡入淡出效果
                if (!imageLayer.getChildren().isEmpty() && imageLayer.getChildren().get(0) instanceof ImageView oldView) {
                    adView.setOpacity(0);
                    imageLayer.getChildren().add(adView);

                    FadeTransition fadeOut = new FadeTransition(Duration.millis(500), oldView);
                    fadeOut.setFromValue(1);
                    fadeOut.setToValue(0);
                    fadeOut.setOnFinished(e -> imageLayer.getChildren().remove(oldView));

                    FadeTransition fadeIn = new FadeTransition(Duration.millis(500), adView);
                    fadeIn.setFromValue(0);
                    fadeIn.setToValue(1);

                    fadeOut.play();
                    fadeIn.play();
                } else {
                    adView.setOpacity(0);
                    imageLayer.getChildren().clear();
                    imageLayer.getChildren().add(adView);

                    FadeTransition ft = new FadeTransition(Duration.millis(500), adView);
                    ft.setFromValue(0);
                    ft.setToValue(1);
                    ft.play();
                }

                // 点击跳转
                imageLayer.setOnMouseClicked(e -> {
                    try {
                        // The layer's click handler is replaced each time an ad is shown, so a
                        // click opens the target of the ad last displayed.
                        browse(new URI(adInfo.targetUrl));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });

            } catch (Exception e) {
                // On failure the placeholder returns only when the layer is empty, so an ad shown
                // earlier stays visible.
                if (imageLayer.getChildren().isEmpty()) {
                    imageLayer.getChildren().add(placeholderLabel);
                }
            }
        });
    }

    /**
     * Builds one sidebar entry as an HBox with the 'sidebar-item' class whose child 0 is the icon
     * StackPane holding an SVGPath and child 1 is the Label; updateSidebarSelection casts by this
     * layout, so changing it breaks highlighting.
     */
    private HBox createSidebarItem(String title) {
        HBox item = new HBox(10);
        item.setAlignment(Pos.CENTER_LEFT);
        item.setPadding(new Insets(8, 15, 8, 15));
        item.getStyleClass().add("sidebar-item");
        item.setCursor(Cursor.HAND);

        // 图标
        StackPane icon = new StackPane();
        icon.setPrefSize(36, 36);

        // 文档图标
        SVGPath docShape = new SVGPath();
        docShape.setContent("M 4 2 H 14 L 18 6 V 20 H 4 Z");
        docShape.setStroke(Color.web("#666666"));
        docShape.setStrokeWidth(1.2);
        docShape.setFill(Color.WHITE);

        icon.getChildren().addAll(docShape);

        Label label = new Label(title);
        label.setFont(javafx.scene.text.Font.font("System", 16));
        label.setTextFill(Color.web("#333333"));

        item.getChildren().addAll(icon, label);
        item.setOnMouseClicked(e -> requestSwitchFunction(title));
        return item;
    }

    /**
     * Highlights the entry whose label maps to the active id. Only HBoxes carrying 'sidebar-item'
     * are inspected, so the ad box and the custom link, which use other classes, are skipped.
     */
    private void updateSidebarSelection(String functionName) {
        // 使用稳定的 id 进行比较，避免显示文本与 functionName 不一致导致失去选中样式
        String activeId = toFunctionId(functionName);
        for (Node node : sidebar.getChildren()) {
            if (node instanceof HBox item && node.getStyleClass().contains("sidebar-item")) {
                Label label = (Label) item.getChildren().get(1);
                StackPane iconContainer = (StackPane) item.getChildren().get(0);
                SVGPath docShape = (SVGPath) iconContainer.getChildren().get(0);

                String itemId = toFunctionId(label.getText());
                if (itemId.equals(activeId)) {
                    item.getStyleClass().add("active");
                    label.setTextFill(Color.web("#2b7cd3"));
                    docShape.setStroke(Color.web("#2b7cd3"));
                } else {
                    item.getStyleClass().remove("active");
                    label.setTextFill(Color.web("#333333"));
                    docShape.setStroke(Color.web("#666666"));
                }
            }
        }
    }

    /**
     * Shows the pane for an id, creating it on first use. The pane, its file list and its options
     * stay in modulePanes for the rest of the session and are reused when the function reopens.
     */
    private void updateContentArea(String functionName) {
        contentArea.getChildren().clear();
        ModulePane pane = modulePanes.computeIfAbsent(functionName, this::createModulePane);
        // An unbounded max size lets contentArea stretch the pane over the whole area.
        pane.root.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        contentArea.getChildren().add(pane.root);
    }

    /**
     * Builds an icon-and-text HBox styled by the 'toolbar-btn' class; callers attach click
     * handlers, and applyToolButtonAnimations adds inline state styles where wanted.
     */
    private HBox createToolbarButton(String text, String iconPath, String color, boolean primary) {
        // 按钮容器
        HBox btn = new HBox(5);
        btn.setAlignment(Pos.CENTER);
        btn.setPadding(new Insets(5, 8, 5, 8));
        btn.setCursor(Cursor.HAND);

        // SVG图标 (缩小比例)
        SVGPath icon = new SVGPath();
        icon.setContent(iconPath);
        icon.setFill(Color.web(color));
        icon.setScaleX(0.8);
        icon.setScaleY(0.8);

        // 文字标签
        Label label = new Label(text);
        label.setTextFill(Color.web("#333333")); // 深灰色文字
        label.setFont(javafx.scene.text.Font.font("System", 14)); // 14px字体

        btn.getChildren().addAll(icon, label);

        // 基础样式
        btn.getStyleClass().add("toolbar-btn");

        return btn;
    }

    // 工具按钮的悬停、按下样式与缩放动画
    private void applyToolButtonAnimations(HBox btn) {
        // Inline styles override the CSS class, so these three strings fully define the look in
        // each state. Release goes back to the hover style and 105% scale because the pointer is
        // still over the button.
        String normalStyle = "-fx-background-color: #f0f7ff; -fx-background-radius: 4; -fx-border-color: #adc6ff; -fx-border-radius: 4; -fx-cursor: hand;";
        String hoverStyle = "-fx-background-color: #e6f0ff; -fx-background-radius: 4; -fx-border-color: #2b7cd3; -fx-border-radius: 4; -fx-cursor: hand;";
        String pressedStyle = "-fx-background-color: #d9eaff; -fx-background-radius: 4; -fx-border-color: #2b7cd3; -fx-border-radius: 4; -fx-cursor: hand;";
        btn.setStyle(normalStyle);

        btn.setOnMouseEntered(e -> {
            btn.setStyle(hoverStyle);
            ScaleTransition st = new ScaleTransition(Duration.millis(100), btn);
            st.setToX(1.05);
            st.setToY(1.05);
            st.play();
        });

        btn.setOnMouseExited(e -> {
            btn.setStyle(normalStyle);
            ScaleTransition st = new ScaleTransition(Duration.millis(100), btn);
            st.setToX(1.0);
            st.setToY(1.0);
            st.play();
        });

        btn.setOnMousePressed(e -> {
            btn.setStyle(pressedStyle);
            ScaleTransition st = new ScaleTransition(Duration.millis(50), btn);
            st.setToX(0.95);
            st.setToY(0.95);
            st.play();
        });

        btn.setOnMouseReleased(e -> {
            btn.setStyle(hoverStyle);
            ScaleTransition st = new ScaleTransition(Duration.millis(50), btn);
            st.setToX(1.05);
            st.setToY(1.05);
            st.play();
        });
    }

    /**
     * Wraps an icon so it can take clicks and the 'icon-button' style; callers set hover colours
     * on the icon.
     */
    private StackPane createIconButton(SVGPath icon) {
        StackPane btn = new StackPane(icon);
        btn.getStyleClass().add("icon-button");
        return btn;
    }

    /**
     * Shows a success notice with a button that opens outputDir. It is owned by the main window
     * and window-modal when that window is found, otherwise unowned and modeless.
     */
    private void showSuccessDialog(Path outputDir) {
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        Window owner = null;
        try {
            if (root != null && root.getScene() != null) {
                owner = root.getScene().getWindow();
            }
        } catch (Exception ignored) {}
        // Without an owner the notice cannot be window-modal, so it is shown modeless instead.
        if (owner != null) {
            dialog.initOwner(owner);
            dialog.initModality(Modality.WINDOW_MODAL);
        } else {
            dialog.initModality(Modality.NONE);
        }

        BorderPane dialogRoot = new BorderPane();
        dialogRoot.getStyleClass().add("success-dialog");

        HBox titleBar = new HBox();
        titleBar.getStyleClass().add("success-dialog-titlebar");
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(10, 12, 10, 12));
        Label title = new Label("提示");
        title.getStyleClass().add("success-dialog-title");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Label close = new Label("×");
        close.getStyleClass().add("success-dialog-close");
        close.setOnMouseClicked(e -> dialog.close());
        titleBar.getChildren().addAll(title, spacer, close);

        VBox body = new VBox(12);
        body.setAlignment(Pos.CENTER);
        body.setPadding(new Insets(18, 26, 22, 26));

        StackPane iconWrap = new StackPane();
        iconWrap.getStyleClass().add("success-dialog-icon");
        SVGPath docIcon = new SVGPath();
        docIcon.setContent("M 6 2 H 14 L 18 6 V 18 H 6 Z M 14 2 V 6 H 18");
        docIcon.setStroke(Color.web("#4086ff"));
        docIcon.setStrokeWidth(1.6);
        docIcon.setFill(Color.TRANSPARENT);
        docIcon.setScaleX(2.0);
        docIcon.setScaleY(2.0);
        Circle checkCircle = new Circle(10, Color.web("#4086ff"));
        checkCircle.setTranslateX(-22);
        checkCircle.setTranslateY(6);
        SVGPath check = new SVGPath();
        check.setContent("M 0 6 L 4 10 L 12 2");
        check.setStroke(Color.WHITE);
        check.setStrokeWidth(2.2);
        check.setFill(Color.TRANSPARENT);
        check.setTranslateX(-22);
        check.setTranslateY(6);
        iconWrap.getChildren().addAll(docIcon, checkCircle, check);

        Label okText = new Label("转换成功");
        okText.getStyleClass().add("success-dialog-text");

        Label goBtn = new Label("前往导出文件夹");
        goBtn.getStyleClass().add("success-dialog-btn");
        goBtn.setOnMouseClicked(e -> {
            openDirectory(outputDir);
            dialog.close();
        });

        body.getChildren().addAll(iconWrap, okText, goBtn);

        dialogRoot.setTop(titleBar);
        dialogRoot.setCenter(body);

        StackPane wrap = new StackPane(dialogRoot);
        wrap.setPadding(new Insets(8));
        wrap.setStyle("-fx-background-color: rgba(0,0,0,0.08);");
        // Only a click on the dimmed 8-pixel rim, the wrap itself rather than the dialog content,
        // closes the notice.
        wrap.setOnMouseClicked(e -> {
            if (e.getTarget() == wrap) dialog.close();
        });

        Scene scene = new Scene(wrap);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("style.css").toExternalForm());
        wrap.setNodeOrientation(I18n.isRtl()
                ? javafx.geometry.NodeOrientation.RIGHT_TO_LEFT
                : javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);
        dialog.setScene(scene);
        // showAndWait throws IllegalStateException when called during animation or layout
        // processing; the notice is then shown without blocking.
        try {
            dialog.showAndWait();
        } catch (IllegalStateException ex) {
            dialog.show();
        }
    }

    /**
     * Shows a non-blocking confirm dialog owned by the main window, so root must already be in a
     * showing scene. OK closes it and then runs onConfirm, which may be null for a plain notice;
     * Cancel and a rim click only close.
     */
    private void showConfirmDialog(String titleStr, String contentStr, Runnable onConfirm) {
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        dialog.initOwner(root.getScene().getWindow());
        dialog.initModality(Modality.WINDOW_MODAL);

        BorderPane dialogRoot = new BorderPane();
        dialogRoot.getStyleClass().add("confirm-dialog");

        HBox titleBar = new HBox();
        titleBar.getStyleClass().add("confirm-dialog-titlebar");
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(12, 18, 12, 18));
        Label title = new Label(titleStr);
        title.getStyleClass().add("confirm-dialog-title");
        titleBar.getChildren().addAll(title);

        VBox body = new VBox();
        body.getStyleClass().add("confirm-dialog-body");
        body.setAlignment(Pos.CENTER_LEFT);
        body.setPadding(new Insets(18, 18, 18, 18));
        Label content = new Label(contentStr);
        content.getStyleClass().add("confirm-dialog-content");
        content.setWrapText(true);
        content.setMaxWidth(320);
        body.getChildren().add(content);

        HBox actions = new HBox(12);
        actions.getStyleClass().add("confirm-dialog-actions");
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setPadding(new Insets(12, 18, 12, 18));

        Label cancelBtn = new Label("取消");
        cancelBtn.getStyleClass().addAll("confirm-dialog-btn", "confirm-dialog-btn-secondary");
        cancelBtn.setOnMouseClicked(e -> dialog.close());

        Label okBtn = new Label("确定");
        okBtn.getStyleClass().addAll("confirm-dialog-btn", "confirm-dialog-btn-primary");
        okBtn.setOnMouseClicked(e -> {
            // The dialog is closed before onConfirm runs, so a callback that opens another dialog
            // does not stack it over this one.
            dialog.close();
            if (onConfirm != null) onConfirm.run();
        });

        actions.getChildren().addAll(cancelBtn, okBtn);

        dialogRoot.setTop(titleBar);
        dialogRoot.setCenter(body);
        dialogRoot.setBottom(actions);

        StackPane wrap = new StackPane(dialogRoot);
        wrap.setPadding(new Insets(8));
        wrap.setStyle("-fx-background-color: rgba(0,0,0,0.08);");
        wrap.setOnMouseClicked(e -> {
            if (e.getTarget() == wrap) dialog.close();
        });

        Scene scene = new Scene(wrap);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("style.css").toExternalForm());
        dialog.setScene(scene);
        // show rather than showAndWait: the caller continues at once and the outcome arrives only
        // through onConfirm.
        dialog.show();
    }

    /**
     * Lists the supported languages by their own names and applies the chosen code through
     * I18n.setLanguage; the listener registered in start then rebuilds the UI.
     */
    private void showLanguageDialog() {
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        dialog.initOwner(root.getScene().getWindow());
        dialog.initModality(Modality.WINDOW_MODAL);

        BorderPane dialogRoot = new BorderPane();
        dialogRoot.getStyleClass().add("confirm-dialog");

        HBox titleBar = new HBox();
        titleBar.getStyleClass().add("confirm-dialog-titlebar");
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(12, 18, 12, 18));
        Label title = new Label(I18n.t("settings.language", "语言"));
        title.getStyleClass().add("confirm-dialog-title");
        titleBar.getChildren().addAll(title);

        VBox body = new VBox(10);
        body.getStyleClass().add("confirm-dialog-body");
        body.setAlignment(Pos.CENTER_LEFT);
        body.setPadding(new Insets(18, 18, 18, 18));
        ComboBox<String> combo = new ComboBox<>();
        LinkedHashMap<String, String> labelToCode = new LinkedHashMap<>();
        // replace turns any underscore form into a hyphenated tag before Locale.forLanguageTag
        // reads it.
        String[] codes = {"zh-CN","en","ja","fr","ar","bn","de","es","fa","he","hi","id","it","ko","ms","nl","pl","pt","pt-BR","ru","sw","ta","th","tl","tr","uk","ur","vi","zh-TW"};
        for (String c : codes) {
            String tag = c.replace('_', '-');
            Locale loc = Locale.forLanguageTag(tag);
            // Each language is named in itself, for example 'de' shows as 'Deutsch (de)'; a blank
            // name falls back to the bare code. The LinkedHashMap keeps the list order and maps
            // each label back to its code.
            String name = loc.getDisplayName(loc);
            String label = (name != null && !name.isBlank()) ? (name + " (" + c + ")") : c;
            labelToCode.put(label, c);
        }
        combo.getItems().addAll(labelToCode.keySet());
        // The current code is normalised to lower-case hyphen form to compare with the list.
        String code = I18n.getLanguageCode();
        if (code != null) code = code.replace('_', '-').toLowerCase();
        // Prefer an exact match; fall back to the first code the current language starts with
        int sel = -1; int idxCounter = 0;
        for (String c : codes) {
            String t = c.replace('_', '-').toLowerCase();
            // First pass, exact match, so 'pt-br' selects 'pt-BR' rather than 'pt'.
            if (code != null && code.equals(t)) { sel = idxCounter; break; }
            idxCounter++;
        }
        if (sel < 0) {
            // Second pass: the first listed code the current one starts with, so 'en-us' selects
            // 'en'; with no match the first entry stays selected.
            sel = 0; idxCounter = 0;
            for (String c : codes) {
                String t = c.replace('_', '-').toLowerCase();
                if (code != null && code.startsWith(t)) { sel = idxCounter; break; }
                idxCounter++;
            }
        }
        combo.getSelectionModel().select(sel);
        combo.setPrefWidth(220);
        body.getChildren().add(combo);

        HBox actions = new HBox(12);
        actions.getStyleClass().add("confirm-dialog-actions");
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setPadding(new Insets(12, 18, 12, 18));

        Label cancelBtn = new Label(I18n.t("settings.cancel", "取消"));
        cancelBtn.getStyleClass().addAll("confirm-dialog-btn", "confirm-dialog-btn-secondary");
        cancelBtn.setOnMouseClicked(e -> dialog.close());

        Label okBtn = new Label(I18n.t("settings.apply", "确定"));
        okBtn.getStyleClass().addAll("confirm-dialog-btn", "confirm-dialog-btn-primary");
        okBtn.setOnMouseClicked(e -> {
            String selectedLabel = combo.getSelectionModel().getSelectedItem();
            // With nothing selected the language falls back to 'en'.
            String selectedCode = labelToCode.getOrDefault(selectedLabel, "en");
            // setLanguage fires the listener registered in start, which schedules
            // refreshLanguageUI on the FX thread after this handler returns.
            I18n.setLanguage(selectedCode);
            dialog.close();
            showConfirmDialog(I18n.t("settings.language", "语言"), I18n.t("settings.language.prompt", "语言已切换，已立即生效"), null);
        });

        actions.getChildren().addAll(cancelBtn, okBtn);

        dialogRoot.setTop(titleBar);
        dialogRoot.setCenter(body);
        dialogRoot.setBottom(actions);

        StackPane wrap = new StackPane(dialogRoot);
        wrap.setPadding(new Insets(8));
        wrap.setStyle("-fx-background-color: rgba(0,0,0,0.08);");
        wrap.setOnMouseClicked(e -> { if (e.getTarget() == wrap) dialog.close(); });

        Scene scene = new Scene(wrap);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("style.css").toExternalForm());
        dialog.setScene(scene);
        dialog.show();
    }

    /**
     * Rebuilds the window content for a new language or text direction: a new root with shadow and
     * orientation, a new top bar, home view and functional view, then swaps it into the scene's
     * StackPane. Cached ModulePanes are kept, so file lists survive the switch.
     */
    private void refreshLanguageUI() {
        if (root == null || root.getScene() == null) return;
        Stage stage = (Stage) root.getScene().getWindow();
        if (stage == null) return;
        try {
            BorderPane newRoot = new BorderPane();
            newRoot.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-border-radius: 15;");
            DropShadow dropShadow = new DropShadow();
            dropShadow.setRadius(10);
            dropShadow.setOffsetX(0);
            dropShadow.setOffsetY(0);
            dropShadow.setColor(Color.rgb(0, 0, 0, 0.2));
            newRoot.setEffect(dropShadow);
            newRoot.setNodeOrientation(I18n.isRtl()
                    ? javafx.geometry.NodeOrientation.RIGHT_TO_LEFT
                    : javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

            // createTopBar reassigns backButton and userBox, so the visibility calls below act on
            // the new bar.
            HBox topBar = createTopBar(stage);
            newRoot.setTop(topBar);
            homeView = createHomeView();
            functionalView = createFunctionalView();
            if (currentFunctionId != null) {
                // showFunctionalView still sets the centre of the old root, because root is
                // reassigned only below; newRoot.setCenter then moves functionalView into the new
                // root, since a node has only one parent. It also restores the sidebar highlight
                // and content pane for the current id.
                showFunctionalView(currentFunctionId);
                newRoot.setCenter(functionalView);
                backButton.setVisible(true);
            } else {
                newRoot.setCenter(homeView);
                backButton.setVisible(false);
            }
            // The scene root is the StackPane built in start; only its child is replaced, keeping
            // the shadow padding and drag handlers.
            StackPane mainWrapper = (StackPane) stage.getScene().getRoot();
            mainWrapper.getChildren().clear();
            root = newRoot;
            mainWrapper.getChildren().add(newRoot);
        } catch (Throwable ex) {
            // Any failure, Errors included, leaves a plain label so the window is not blank.
            ex.printStackTrace();
            Label placeholder = new Label("UI reload failed: " + ex.getMessage());
            placeholder.setTextFill(Color.web("#333333"));
            StackPane mainWrapper = (StackPane) stage.getScene().getRoot();
            mainWrapper.getChildren().clear();
            BorderPane fallback = new BorderPane(new StackPane(placeholder));
            root = fallback;
            mainWrapper.getChildren().add(fallback);
        }
    }

    /**
     * Used by requestSwitchFunction; the switch and the list clearing run only if the user
     * confirms.
     */
    private void showSwitchConfirmDialog(Runnable onConfirm) {
        showConfirmDialog("提示", "切换功能将清空当前列表，是否切换？", onConfirm);
    }

    /**
     * Opens a folder chooser starting at current when that folder exists, else at the user's home;
     * returns null when the user cancels.
     */
    private Path pickOutputDir(Path current) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("选择输出目录");
        File init = current == null ? null : current.toFile();
        if (init != null && init.exists() && init.isDirectory()) {
            chooser.setInitialDirectory(init);
        } else {
            chooser.setInitialDirectory(new File(System.getProperty("user.home")));
        }
        // The chooser is modal to the main window.
        File dir = chooser.showDialog(root.getScene().getWindow());
        return dir == null ? null : dir.toPath();
    }

    /**
     * SOURCE_FOLDER yields the source file's parent; a null source, or a path with no parent such
     * as a bare file name, uses the pane's fixed folder.
     */
    private Path resolveOutputDir(ModulePane pane, Path src) {
        if (pane.outputDirMode == OutputDirMode.SOURCE_FOLDER) {
            Path parent = src == null ? null : src.getParent();
            if (parent != null) return parent;
        }
        return pane.outputDir;
    }

    /**
     * Picks the folder to open after a job: in SOURCE_FOLDER mode the first row's parent,
     * otherwise the fixed folder; an empty list also uses the fixed folder.
     */
    private Path resolveOpenDir(ModulePane pane) {
        if (pane.outputDirMode == OutputDirMode.SOURCE_FOLDER && !pane.items.isEmpty()) {
            Path parent = pane.items.get(0).file.getParent();
            if (parent != null) return parent;
        }
        return pane.outputDir;
    }

    /**
     * 创建模块面板
     * 
     * @param functionName 功能名称
     * @return 模块面板
     */
    private ModulePane createModulePane(String functionName) {
        // Builds the page for one function id: toolbar, a StackPane that swaps between drop zone
        // and file table, the function's option row, the output-folder row and the action buttons.
        // Widgets read and write the returned ModulePane, whose items list drives the table, the
        // empty view and the clear button through one listener.
        ModulePane pane = new ModulePane(functionName);

        // --- 顶部工具栏 ---
        HBox leftToolbar = new HBox(10);
        leftToolbar.setAlignment(Pos.CENTER_LEFT);
        
        HBox addFileBtn = createToolbarButton(I18n.t("toolbar.add_file", "添加文件"), "M 14 2 H 6 C 4.9 2 4 2.9 4 4 V 20 C 4 21.1 4.9 22 6 22 H 18 C 19.1 22 20 21.1 20 20 V 8 L 14 2 Z M 13 16 H 11 V 14 H 9 V 12 H 11 V 10 H 13 V 12 H 15 V 14 H 13 V 16 Z M 13 9 V 3.5 L 18.5 9 H 13 Z", "#2b7cd3", true);
        
        Separator sep = new Separator(Orientation.VERTICAL);
        sep.setPrefHeight(15);
        sep.setMaxHeight(15);
        sep.setStyle("-fx-border-color: #f0f0f0; -fx-border-width: 0 1 0 0;");
        
        HBox addFolderBtn = createToolbarButton(I18n.t("toolbar.add_folder", "添加文件夹"), "M 10 4 H 4 C 2.9 4 2.01 4.9 2.01 6 L 2 18 C 2 19.1 2.9 20 4 20 H 16 C 17.1 20 18 19.1 18 18 V 8 C 18 6.9 17.1 6 16 6 H 10 L 8 4 Z M 13 14 H 11 V 16 H 9 V 14 H 7 V 12 H 9 V 10 H 11 V 12 H 13 V 14 Z", "#2b7cd3", false);

        leftToolbar.getChildren().addAll(addFileBtn, sep, addFolderBtn);

        HBox clearBtn = createToolbarButton(I18n.t("toolbar.clear", "清空"), "M 6 19 C 6 20.1 6.9 21 8 21 H 16 C 17.1 21 18 20.1 18 19 V 7 H 6 V 19 Z M 19 4 H 15.5 L 14.5 3 H 9.5 L 8.5 4 H 5 V 6 H 19 V 4 Z", "#666666", false);
        clearBtn.getStyleClass().add("clear-btn");

        BorderPane toolbar = new BorderPane();
        toolbar.setLeft(leftToolbar);
        toolbar.setRight(clearBtn);
        toolbar.setPadding(new Insets(0, 0, 15, 0));

        // --- 文件列表 ---
        TableView<ConversionItem> table = new TableView<>(pane.items);
        // The constrained policy shares the table width among columns, so min and max widths act
        // as limits and the name column takes the rest.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(table, Priority.ALWAYS);

        TableColumn<ConversionItem, String> nameCol = new TableColumn<>(I18n.t("table.filename", "文件名"));
        nameCol.setCellValueFactory(d -> d.getValue().name);
        nameCol.setMinWidth(200);
        nameCol.setPrefWidth(300); // 给个初始权重
        // Cells are reused while scrolling, so updateItem clears the graphic for empty rows or an
        // old file name would remain visible.
        nameCol.setCellFactory(col -> new TableCell<ConversionItem, String>() {
            private final HBox container = new HBox(10);
            // 简单的文件图标路径
            private final SVGPath fileIcon = new SVGPath();
            private final Label label = new Label();
            
            {
                container.setAlignment(Pos.CENTER_LEFT);
                // 图标路径
                fileIcon.setContent("M13,9V3.5L18.5,9M6,2C4.89,2 4,2.89 4,4V20A2,2 0 0,0 6,22H18A2,2 0 0,0 20,20V8L14,2H6Z");
                fileIcon.setFill(Color.web("#2b7cd3"));
                fileIcon.setScaleX(0.85); // 图标缩小一点
                fileIcon.setScaleY(0.85);
                
                container.getChildren().addAll(fileIcon, label);
                
                // 防止 Label 被压缩
                label.setTextFill(Color.web("#333333"));
                // A minimum of USE_PREF_SIZE stops the label from being squeezed below its text
                // width.
                label.setMinWidth(Region.USE_PREF_SIZE);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    label.setText(item);
                    setGraphic(container);
                }
            }
        });

        TableColumn<ConversionItem, String> sizeCol = new TableColumn<>(I18n.t("table.size", "大小"));
        sizeCol.setCellValueFactory(d -> d.getValue().sizeText);
        sizeCol.setMinWidth(80);
        sizeCol.setMaxWidth(120);
        sizeCol.setStyle("-fx-alignment: CENTER;");

        TableColumn<ConversionItem, String> statusCol = new TableColumn<>(I18n.t("table.status", "状态"));
        statusCol.setCellValueFactory(d -> d.getValue().status);
        statusCol.setMinWidth(100);
        statusCol.setMaxWidth(150);
        statusCol.setStyle("-fx-alignment: CENTER;");
        statusCol.setCellFactory(col -> new TableCell<ConversionItem, String>() {
            private final HBox container = new HBox(8);
            private final Circle dot = new Circle(4);
            private final Label label = new Label();
            
            {
                container.setAlignment(Pos.CENTER);
                container.getChildren().addAll(dot, label);
                label.setMinWidth(Region.USE_PREF_SIZE);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    label.setText(item);
                    // Colours follow the translated status names; a status that matches none of
                    // them, such as '待处理' or '拆分中', gets grey.
                    String sDone = I18n.t("status.completed", "已完成");
                    String sFail = I18n.t("status.failed", "失败");
                    String sProcessing = I18n.t("status.processing", "转换中");
                    
                    Color color;
                    if (item.equals(sDone)) color = Color.web("#52c41a");
                    else if (item.equals(sFail)) color = Color.web("#f5222d");
                    else if (item.equals(sProcessing)) color = Color.web("#1890ff");
                    else color = Color.web("#bfbfbf");
                    
                    dot.setFill(color);
                    label.setTextFill(Color.web("#333333"));
                    setGraphic(container);
                }
            }
        });

        TableColumn<ConversionItem, Void> opCol = new TableColumn<>(I18n.t("table.operation", "操作"));
        opCol.setMinWidth(80);
        opCol.setMaxWidth(100);
        opCol.setStyle("-fx-alignment: CENTER;");
        
        opCol.setCellFactory(col -> new TableCell<ConversionItem, Void>() {
            private final HBox container = new HBox(8);
            {
                container.setAlignment(Pos.CENTER);
                
                // 开始转换 (播放)
                SVGPath startIcon = new SVGPath();
                startIcon.setContent("M8,5.14V19.14L19,12.14L8,5.14Z");
                startIcon.setFill(Color.web("#999999"));
                StackPane startBtn = createIconButton(startIcon);
                Tooltip.install(startBtn, new Tooltip("开始转换"));
                startBtn.setOnMouseClicked(e -> {
                    // getTableRow().getItem() gives the row's current item, which changes as cells
                    // are reused, so it is read at click time rather than captured.
                    ConversionItem item = getTableRow().getItem();
                    if (item != null) {
                        // Starts this one file through convertItem, independent of the pane's
                        // isRunning flag.
                        convertItem(functionName, pane, item);
                    }
                });
                startBtn.setOnMouseEntered(e -> startIcon.setFill(Color.web("#2b7cd3")));
                startBtn.setOnMouseExited(e -> startIcon.setFill(Color.web("#999999")));

                // 删除 (垃圾桶)
                SVGPath delIcon = new SVGPath();
                delIcon.setContent("M9,3V4H4V6H5V19A2,2 0 0,0 7,21H17A2,2 0 0,0 19,19V6H20V4H15V3H9M7,6H17V19H7V6M9,8V17H11V8H9M13,8V17H15V8H13Z");
                delIcon.setFill(Color.web("#999999"));
                StackPane delBtn = createIconButton(delIcon);
                Tooltip.install(delBtn, new Tooltip("移除"));
                delBtn.setOnMouseClicked(e -> {
                    ConversionItem item = getTableRow().getItem();
                    // Removing a row does not stop a conversion already running for it.
                    if(item != null) pane.items.remove(item);
                });
                delBtn.setOnMouseEntered(e -> delIcon.setFill(Color.web("#f5222d")));
                delBtn.setOnMouseExited(e -> delIcon.setFill(Color.web("#999999")));

                container.getChildren().addAll(startBtn, delBtn);
            }
            
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(container);
                }
            }
        });

        table.getColumns().addAll(nameCol, sizeCol, statusCol, opCol);

        ContextMenu contextMenu = new ContextMenu();
        MenuItem copyErrorItem = new MenuItem("复制备注信息");
        // Copies the selected row's error text; copyToClipboard ignores an empty one, so rows
        // without an error copy nothing.
        copyErrorItem.setOnAction(e -> {
            ConversionItem selected = table.getSelectionModel().getSelectedItem();
            if (selected != null && selected.error.get() != null) {
                copyToClipboard(selected.error.get());
            }
        });
        contextMenu.getItems().add(copyErrorItem);
        table.setContextMenu(contextMenu);


        // 使用 VBox 作为 DropZone（包含图标和文字）
        VBox dropZone = createDropZone(functionName);
        dropZone.setCursor(Cursor.HAND);

        dropZone.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        table.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        BorderPane tableWrap = new BorderPane(table);
        tableWrap.getStyleClass().add("table-wrap");
        tableWrap.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // Both children fill the same area; the list listener decides which one is visible.
        StackPane mainView = new StackPane(dropZone, tableWrap);
        VBox.setVgrow(mainView, Priority.ALWAYS);
        mainView.getStyleClass().addAll("main-view-area", "main-view-empty");

        // 默认显示 DropZone，隐藏 Table
        StackPane.setAlignment(dropZone, Pos.CENTER);
        StackPane.setAlignment(tableWrap, Pos.TOP_LEFT);
        tableWrap.setVisible(false);
        dropZone.setVisible(true);

        // A click on the empty view opens the file chooser; once files exist, clicks that bubble
        // up from the table do nothing here.
        mainView.setOnMouseClicked(e -> {
            if (pane.items.isEmpty()) {
                chooseFiles(functionName, pane);
            }
        });

        // 监听列表空状态切换视图
        pane.items.addListener((ListChangeListener<Object>) c -> {
            // Runs for every add, remove and clear. The 'main-view-empty' and 'main-view-filled'
            // classes are swapped rather than only added, so exactly one of them is present after
            // each change.
            boolean empty = pane.items.isEmpty();
            tableWrap.setVisible(!empty);
            dropZone.setVisible(empty);
            clearBtn.setVisible(!empty);

            if (empty) {
                if (!mainView.getStyleClass().contains("main-view-empty")) {
                    mainView.getStyleClass().add("main-view-empty");
                }
                mainView.getStyleClass().remove("main-view-filled");
            } else {
                if (!mainView.getStyleClass().contains("main-view-filled")) {
                    mainView.getStyleClass().add("main-view-filled");
                }
                mainView.getStyleClass().remove("main-view-empty");
            }
        });

        // Drag and drop is installed on mainView, so files can be dropped on the empty drop zone
        // and on the filled table alike.
        installDragAndDrop(mainView, functionName, pane);

        // 底部控制区域
        VBox bottomControls = new VBox(15);
        bottomControls.setPadding(new Insets(20, 0, 0, 0));

        // 配置选项 (Options)
        if ("ofd_to_image".equals(functionName)) {
            // Option rows are built for three ids; other_to_ofd has none.
            HBox optionsBox = new HBox(20);
            optionsBox.setAlignment(Pos.CENTER_LEFT);
            optionsBox.setPadding(new Insets(5, 0, 5, 0));

            // 输出格式
            HBox formatGroup = new HBox(10);
            formatGroup.setAlignment(Pos.CENTER_LEFT);
            Label formatLabel = new Label("输出格式");
            formatLabel.setTextFill(Color.web("#666666"));

            ToggleGroup formatToggleGroup = new ToggleGroup();
            RadioButton jpgRadio = new RadioButton("JPG");
            jpgRadio.setToggleGroup(formatToggleGroup);
            RadioButton pngRadio = new RadioButton("PNG");
            pngRadio.setToggleGroup(formatToggleGroup);

            // The radio matching imageFormat is selected first; any value other than 'JPG' selects
            // PNG.
            if ("JPG".equals(pane.imageFormat.getValue())) {
                jpgRadio.setSelected(true);
            } else {
                pngRadio.setSelected(true);
            }

            // The imageFormat combo, never placed on screen, stays the value convertOne reads; the
            // radios only copy their text into it.
            formatToggleGroup.selectedToggleProperty().addListener((obs, oldV, newV) -> {
                if (newV != null) {
                    pane.imageFormat.setValue(((RadioButton) newV).getText());
                }
            });

            formatGroup.getChildren().addAll(formatLabel, jpgRadio, pngRadio);

            // 是否长图
            HBox longImgGroup = new HBox(10);
            longImgGroup.setAlignment(Pos.CENTER_LEFT);
            pane.isLongImage.setTextFill(Color.web("#333333"));
            pane.longImageJoinType.setPrefWidth(100);

            // The join type, page-count label and page-count combo are disabled while the
            // long-image box is unchecked, and convertOne ignores them then.
            pane.longImageJoinType.disableProperty().bind(pane.isLongImage.selectedProperty().not());
            Label pageCountLabel = new Label("长图页数");
            pageCountLabel.setTextFill(Color.web("#666666"));
            pageCountLabel.disableProperty().bind(pane.isLongImage.selectedProperty().not());
            pane.longImagePageCount.setPrefWidth(80);
            pane.longImagePageCount.disableProperty().bind(pane.isLongImage.selectedProperty().not());

            longImgGroup.getChildren().addAll(pane.isLongImage, pane.longImageJoinType, pageCountLabel,
                    pane.longImagePageCount);

            optionsBox.getChildren().addAll(formatGroup, longImgGroup);
            bottomControls.getChildren().add(optionsBox);
        } else if ("ofd_to_other".equals(functionName)) {
            HBox optionsBox = new HBox(15);
            optionsBox.setAlignment(Pos.CENTER_LEFT);
            optionsBox.setPadding(new Insets(5, 0, 5, 0));

            Label formatLabel = new Label("导出格式");
            formatLabel.setTextFill(Color.web("#666666"));
            pane.ofdExportType.setPrefWidth(100);

            optionsBox.getChildren().addAll(formatLabel, pane.ofdExportType);
            bottomControls.getChildren().add(optionsBox);
        } else if ("image_to_ofd".equals(functionName)) {
            HBox optionsBox = new HBox(15);
            optionsBox.setAlignment(Pos.CENTER_LEFT);
            optionsBox.setPadding(new Insets(5, 0, 5, 0));
            pane.mergeToOfd.setTextFill(Color.web("#333333"));
            optionsBox.getChildren().add(pane.mergeToOfd);
            bottomControls.getChildren().add(optionsBox);
        }

        // 输出目录行
        HBox outBox = new HBox(10);
        outBox.setAlignment(Pos.CENTER_LEFT);

        Label outLabel = new Label("输出目录");
        outLabel.setTextFill(Color.web("#666666"));
        outLabel.setFont(javafx.scene.text.Font.font("System", 14));

        ComboBox<String> outCombo = new ComboBox<>();
        outCombo.getStyleClass().add("output-dir-combo");
        // Entry 0 is always the current fixed folder; entries 1 and 2 are commands that the
        // listener turns into a mode or a folder choice.
        outCombo.getItems().setAll(pane.outputDir.toString(), "与源文件夹路径相同", "自定义路径");
        outCombo.setValue(pane.outputDir.toString());
        HBox.setHgrow(outCombo, Priority.ALWAYS);
        outCombo.setMaxWidth(Double.MAX_VALUE);

        SVGPath folderIcon = new SVGPath();
        folderIcon.setContent("M 2 4 H 8 L 10 2 H 14 V 4 H 16 V 14 H 2 Z");
        folderIcon.setStroke(Color.web("#666666"));
        folderIcon.setStrokeWidth(1.2);
        folderIcon.setFill(Color.TRANSPARENT); // 空心

        StackPane folderBtn = createIconButton(folderIcon);
        // Opens the same folder the success dialogs use, creating it if needed.
        folderBtn.setOnMouseClicked(e -> openDirectory(resolveOpenDir(pane)));

        outCombo.valueProperty().addListener((obs, oldV, newV) -> {
            if (newV == null) return;
            // Choosing the source-folder entry only switches the mode; pane.outputDir is kept for
            // when the fixed folder is chosen again.
            if (newV.equals("与源文件夹路径相同")) {
                pane.outputDirMode = OutputDirMode.SOURCE_FOLDER;
                return;
            }
            // The folder chooser runs inside the value listener. Cancelling restores the old
            // value, which fires the listener again and restores the matching mode.
            if (newV.equals("自定义路径")) {
                Path chosen = pickOutputDir(pane.outputDir);
                if (chosen == null) {
                    outCombo.setValue(oldV);
                    return;
                }
                pane.outputDir = chosen;
                pane.outputDirMode = OutputDirMode.FIXED;
                if (!outCombo.getItems().isEmpty()) {
                    // Entry 0 is replaced by the new folder and then selected; that selection
                    // fires the listener again, which sets FIXED.
                    outCombo.getItems().set(0, pane.outputDir.toString());
                }
                outCombo.setValue(pane.outputDir.toString());
                return;
            }
            // Any other value, in practice entry 0, means the fixed folder.
            pane.outputDirMode = OutputDirMode.FIXED;
        });

        outBox.getChildren().addAll(outLabel, outCombo, folderBtn);

        HBox bottomRow = new HBox(15);
        bottomRow.setAlignment(Pos.CENTER_RIGHT);

        // Split and merge appear only on the two OFD-source pages, kept to the left by the spacer,
        // with batch conversion on the right.
        if ("ofd_to_other".equals(functionName) || "ofd_to_image".equals(functionName)) {
            // 拆分按钮
            HBox splitBtn = createToolbarButton(I18n.t("toolbar.split_ofd", "拆分OFD"), "M 6 4 H 14 L 18 8 V 20 H 6 Z M 10 12 H 14 M 12 10 V 14", "#2b7cd3", false);
            applyToolButtonAnimations(splitBtn);
            
            splitBtn.setOnMouseClicked(e -> splitOfd(pane, table));

            // 合并按钮
            HBox mergeBtn = createToolbarButton(I18n.t("toolbar.merge_ofd", "合并OFD"), "M 4 4 H 10 V 20 H 4 Z M 12 4 H 18 V 20 H 12 Z M 8 12 H 14", "#2b7cd3", false);
            applyToolButtonAnimations(mergeBtn);
            
            mergeBtn.setOnMouseClicked(e -> mergeOfd(pane, table));

            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            
            bottomRow.getChildren().addAll(splitBtn, mergeBtn, spacer);
        }

        // 批量转换按钮
        // 使用 Label 作为按钮
        Label startBtn = new Label("批量转换");
        startBtn.getStyleClass().add("batch-btn"); // 应用蓝色按钮样式
        
        // Batch conversion converts every row in the list, not only the selected ones.
        startBtn.setOnMouseClicked(e -> startConversion(functionName, pane));
        bottomRow.getChildren().add(startBtn);

        bottomControls.getChildren().addAll(outBox, bottomRow);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20, 20, 20, 20));
        content.getStyleClass().add("content-pane");

        // Put mainView (which contains dropZone and tableWrap) in content
        VBox.setVgrow(mainView, Priority.ALWAYS);

        content.getChildren().addAll(toolbar, mainView, bottomControls);

        // The add and clear handlers are attached here, after the table and list listener exist;
        // clearing empties the list, which the listener turns back into the drop zone.
        addFileBtn.setOnMouseClicked(e -> chooseFiles(functionName, pane));
        addFolderBtn.setOnMouseClicked(e -> chooseFolder(functionName, pane));
        clearBtn.setOnMouseClicked(e -> pane.items.clear());

        // pane.root is the StackPane that updateContentArea places in the content area; only its
        // child is replaced, so that reference stays valid.
        pane.root.getChildren().clear();
        pane.root.getChildren().add(content);

        // Ensure content fills the pane root
        content.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        StackPane.setAlignment(content, Pos.TOP_LEFT);

        return pane;
    }

    /**
     * Builds the empty-list prompt with an upload arrow and a line naming the accepted formats.
     * toFunctionId lets it take a label or an id, and an unknown id leaves the format line empty.
     */
    private VBox createDropZone(String functionName) {
        VBox dropZone = new VBox(20);
        dropZone.setAlignment(Pos.CENTER);
        dropZone.getStyleClass().add("drop-zone");
        dropZone.setMinWidth(0);
        dropZone.setPrefHeight(400);
        dropZone.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        SVGPath uploadIcon = new SVGPath();
        uploadIcon.setContent("M 12 18 V 4 M 7 9 L 12 4 L 17 9 M 5 18 H 19");
        uploadIcon.setFill(Color.TRANSPARENT);
        uploadIcon.setStroke(Color.web("#2b7cd3"));
        uploadIcon.setStrokeWidth(1.8);
        uploadIcon.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
        uploadIcon.setStrokeLineJoin(javafx.scene.shape.StrokeLineJoin.ROUND);
        // The path spans 14 by 14 units, so scale 5 draws it about 70 pixels across. Scaling
        // leaves its layout size unchanged, so the 40-pixel top margin on the text below keeps the
        // two apart.
        uploadIcon.setScaleX(5.0);
        uploadIcon.setScaleY(5.0);

        Label dropText = new Label("点击或拖拽文件到此处开始转换");
        dropText.setFont(javafx.scene.text.Font.font("System", FontWeight.BOLD, 20));
        dropText.setTextFill(Color.web("#333333"));
        VBox.setMargin(dropText, new Insets(40, 0, 0, 0));

        String formatInfo = "";
        // Switching on the id keeps this text independent of the UI language of the label passed
        // in.
        switch (toFunctionId(functionName)) {
            case "ofd_to_other": formatInfo = "支持 OFD 格式批量转 PDF、Word、TXT"; break;
            case "other_to_ofd": formatInfo = "支持 PDF、Word、Excel、PPT、TXT、图片批量转 OFD"; break;
            case "ofd_to_image": formatInfo = "支持 OFD 批量转 PNG、JPG"; break;
            case "image_to_ofd": formatInfo = "支持 PNG、JPG、BMP、TIFF 批量转 OFD"; break;
        }
        Label formatLabel = new Label(formatInfo);
        formatLabel.setFont(javafx.scene.text.Font.font("System", 14));
        formatLabel.setTextFill(Color.web("#666666"));
        formatLabel.setStyle("-fx-background-color: #f1f5f9; -fx-padding: 8 20; -fx-background-radius: 20;");

        dropZone.getChildren().addAll(uploadIcon, dropText, formatLabel);
        return dropZone;
    }

    /**
     * Accepts any file drag as a copy; filtering by type happens in addFiles after the drop, which
     * also reports ignored files.
     */
    private void installDragAndDrop(Node node, String functionName, ModulePane pane) {
        node.setOnDragOver(e -> {
            Dragboard db = e.getDragboard();
            if (db.hasFiles()) e.acceptTransferModes(TransferMode.COPY);
            e.consume();
        });
        node.setOnDragDropped(e -> {
            Dragboard db = e.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                addFiles(functionName, pane, db.getFiles());
                success = true;
            }
            e.setDropCompleted(success);
            e.consume();
        });
    }

    /**
     * The filter limits what the chooser offers; addFiles checks the extensions again, so the same
     * rules apply to dropped files.
     */
    private void chooseFiles(String functionName, ModulePane pane) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(I18n.t("dialog.select_files", "选择文件"));
        applyExtensionFilters(chooser, functionName);
        List<File> selected = chooser.showOpenMultipleDialog(root.getScene().getWindow());
        if (selected == null || selected.isEmpty()) return;
        addFiles(functionName, pane, selected);
    }

    /**
     * Collects every regular file under the chosen folder, recursively; unsupported ones are
     * counted and reported by addFiles.
     */
    private void chooseFolder(String functionName, ModulePane pane) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(I18n.t("dialog.select_folder", "选择文件夹"));
        File folder = chooser.showDialog(root.getScene().getWindow());
        if (folder == null) return;
        List<File> files = new ArrayList<>();
        try {
            // An IOException anywhere in the walk aborts the whole folder with an alert, and
            // nothing is added.
            try (Stream<Path> walk = Files.walk(folder.toPath())) {
                walk.filter(Files::isRegularFile)
                    .forEach(p -> files.add(p.toFile()));
            }
        } catch (IOException ex) {
            showAlert(Alert.AlertType.ERROR, "读取失败", ex.getMessage());
            return;
        }
        addFiles(functionName, pane, files);
    }

    /**
     * The patterns mirror isSupported for the same id, so the chooser offers only files addFiles
     * would accept; other_to_ofd is the default branch.
     */
    private void applyExtensionFilters(FileChooser chooser, String functionName) {
        if ("ofd_to_other".equals(functionName) || "ofd_to_image".equals(functionName)) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("OFD 文件 (*.ofd)", "*.ofd"));
        } else if ("image_to_ofd".equals(functionName)) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("图片文件 (*.png, *.jpg, *.jpeg, *.bmp, *.tif, *.tiff)", "*.png", "*.jpg", "*.jpeg", "*.bmp", "*.tif", "*.tiff"));
        } else {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("支持文件 (*.pdf, *.docx, *.xlsx, *.pptx, *.txt, 图片)", "*.pdf", "*.docx", "*.xlsx", "*.pptx", "*.txt", "*.png", "*.jpg", "*.jpeg", "*.bmp", "*.tif", "*.tiff"));
        }
    }

    /**
     * Adds files to the pane, expanding directories recursively and skipping duplicates by
     * absolute normalised path, both against rows already present and within this batch. Example:
     * dropping a folder with three PDFs and one .doc on other_to_ofd adds three rows and reports
     * one ignored file; dropping the three PDFs again adds nothing, ignores nothing and shows the
     * no-files notice.
     */
    private void addFiles(String function, ModulePane pane, List<File> files) {
        Set<String> seen = new HashSet<>();
        for (ConversionItem it : pane.items) seen.add(it.file.toAbsolutePath().normalize().toString());
        List<Path> expanded = new ArrayList<>();
        for (File f : files) {
            if (f == null) continue;
            Path p = f.toPath();
            // Folders found in the list are walked recursively; an IOException opening the walk
            // skips that folder silently.
            if (Files.isDirectory(p)) {
                try (Stream<Path> walk = Files.walk(p)) {
                    walk.filter(Files::isRegularFile)
                            .forEach(expanded::add);
                } catch (IOException ignored) {
                    // Ignore subfolder iteration errors
                }
            } else {
                expanded.add(p);
            }
        }
        int added = 0;
        int ignored = 0;
        for (Path p : expanded) {
            String abs = p.toAbsolutePath().normalize().toString();
            // Already-listed paths are skipped before the support check, so they are neither added
            // nor counted as ignored.
            if (seen.contains(abs)) continue;
            
            if (!isSupported(function, p)) { ignored++; continue; }
            
            ConversionItem item = new ConversionItem(p);
            pane.items.add(item);
            seen.add(abs);
            added++;
        }
        if (ignored > 0) {
            showAlert(Alert.AlertType.INFORMATION, "已忽略部分文件", "不支持的文件数量：" + ignored);
        }
        // Shown only when nothing new was found at all, for example when every file was already
        // listed.
        if (added == 0 && ignored == 0) {
            showAlert(Alert.AlertType.INFORMATION, "未添加文件", "未选择任何可用文件。");
        }
    }

    /**
     * Decides by lower-case extension only; file contents are not checked. Any id other than the
     * three named ones is treated as other_to_ofd.
     */
    private boolean isSupported(String function, Path p) {
        String ext = getExt(p);
        if ("ofd_to_other".equals(function) || "ofd_to_image".equals(function)) {
            return ext.equals("ofd");
        } else if ("image_to_ofd".equals(function)) {
            return isImageExt(ext);
        } else {
            // other_to_ofd
            return ext.equals("pdf") || ext.equals("txt") || ext.equals("docx") || ext.equals("xlsx") || ext.equals("pptx") || isImageExt(ext);
        }
    }

    private boolean isImageExt(String ext) {
        return ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("bmp") || ext.equals("tif") || ext.equals("tiff");
    }

    /**
     * Returns the text after the last dot in lower case: 'Scan.TAR.GZ' gives 'gz', 'README' gives
     * '' and '.ofd' gives 'ofd'.
     */
    private String getExt(Path p) {
        String name = p.getFileName().toString();
        int idx = name.lastIndexOf('.');
        if (idx < 0) return "";
        return name.substring(idx + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Drops only the last extension: 'a.b.ofd' gives 'a.b'; a name without a dot is returned
     * whole, and '.ofd' gives an empty base.
     */
    private String baseName(Path p) {
        String name = p.getFileName().toString();
        int idx = name.lastIndexOf('.');
        if (idx < 0) return name;
        return name.substring(0, idx);
    }

    /**
     * Converts one row on a worker, ignoring the click while that row is already marked
     * converting. Unlike a batch it does not set the pane's isRunning, so it can run beside a
     * batch or other single conversions.
     */
    private void convertItem(String functionId, ModulePane pane, ConversionItem item) {
        if (item.status.get().equals("转换中")) return;

        // The row is marked on the FX thread before the worker starts, so a second click in
        // between is turned away by the guard above.
        executeWithAuth(() -> { item.status.set("转换中"); executor.submit(() -> {
            // Repeats the marking on the FX thread and also sets indeterminate progress and clears
            // the previous error.
            Platform.runLater(() -> {
                item.status.set("转换中");
                item.progress.set(-1.0);
                item.error.set("");
            });
            try {
                Path output = convertOne(functionId, pane, item.file);
                Platform.runLater(() -> {
                    item.status.set("已完成");
                    item.progress.set(1.0);
                    item.outputPath.set(output == null ? "" : output.toString());
                    item.pathText.set(item.file.toAbsolutePath().toString());
                    item.error.set("");
                    // The success dialog opens the output's parent; for ofd_to_image the output is
                    // the image folder, so its parent is the output folder.
                    showSuccessDialog(output != null ? output.getParent() : resolveOpenDir(pane));
                });
            
                // Force GC for heavy conversions
                if (functionId.contains("Word") || functionId.contains("PPT") || functionId.contains("Excel")) {
                    System.gc();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                // The loop walks to the innermost cause, stopping at a cause that points to
                // itself; a missing message falls back to the exception's class name.
                Throwable rootCause = ex;
                while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
                    rootCause = rootCause.getCause();
                }
                String msg = rootCause.getMessage() == null ? rootCause.getClass().getSimpleName() : rootCause.getMessage();
            
                // Friendly error message for common OFD issues
                if (msg.contains("Character reference") || msg.contains("invalid XML")) {
                    // XML parse messages get a prefix explaining that the OFD's internal XML is
                    // damaged or holds illegal characters.
                    msg = "OFD文档内部XML损坏或包含非法字符: " + msg;
                }
            
                String finalMsg = msg;
                Platform.runLater(() -> {
                    item.status.set("失败");
                    item.progress.set(0);
                    item.outputPath.set("");
                    item.error.set(finalMsg);
                });
            }
        }); });
    }

    /**
     * Converts every row of the pane. Once authorized, one worker task either runs the image merge
     * or schedules one future per row.
     */
    private void startConversion(String functionId, ModulePane pane) {
        if (pane.isRunning) return;
        if (pane.items.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "提示", "请先添加文件。");
            return;
        }
        // The fixed output folder is created up front, so an unusable folder fails once, before
        // authorization, rather than once per file.
        if (pane.outputDirMode == OutputDirMode.FIXED) {
            try {
                Files.createDirectories(pane.outputDir);
            } catch (IOException ex) {
                showAlert(Alert.AlertType.ERROR, "输出目录不可用", ex.getMessage());
                return;
            }
        }

        executeWithAuth(() -> {
            // isRunning is set inside the authorized action, so a cancelled authorization leaves
            // the pane idle.
            pane.isRunning = true;
            pane.overallProgress.setProgress(-1.0);
            pane.overallStatus.setText("转换中...");

            executor.submit(() -> {
                // Merging applies only to image_to_ofd with its box checked; the checkbox exists
                // on every pane but is shown only there.
                boolean merge = pane.mergeToOfd.isSelected() && "image_to_ofd".equals(functionId);

                if (merge) {
                    Platform.runLater(() -> {
                        pane.overallStatus.setText("正在合并转换中...");
                        for (ConversionItem item : pane.items) {
                            item.status.set("转换中");
                        }
                    });
                    try {
                        // mergeToOfd writes into pane.outputDir whatever the output mode.
                        Path output = mergeToOfd(pane);
                        Platform.runLater(() -> {
                            for (ConversionItem item : pane.items) {
                                item.status.set("已完成");
                                item.progress.set(1.0);
                                item.outputPath.set(output.toString());
                                item.error.set("");
                            }
                            pane.overallProgress.setProgress(1.0);
                            pane.overallStatus.setText("已完成");
                            pane.isRunning = false;
                            showSuccessDialog(output.getParent() == null ? pane.outputDir : output.getParent());
                        });
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        Throwable rootCause = ex;
                        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
                            rootCause = rootCause.getCause();
                        }
                        String finalMsg = rootCause.getMessage() == null ? rootCause.getClass().getSimpleName() : rootCause.getMessage();
                        Platform.runLater(() -> {
                            for (ConversionItem item : pane.items) {
                                item.status.set("失败");
                                item.error.set(finalMsg);
                            }
                            pane.overallProgress.setProgress(0);
                            pane.overallStatus.setText("合并失败: " + finalMsg);
                            pane.isRunning = false;
                        });
                    }
                    return;
                }

                // total is fixed now; finished counts completions from the worker threads, and
                // each completion posts its own count, so 3 of 8 shows 0.375.
                int total = pane.items.size();
                AtomicInteger ok = new AtomicInteger(0);
                AtomicInteger fail = new AtomicInteger(0);
                AtomicInteger finished = new AtomicInteger(0);

                List<CompletableFuture<Void>> futures = new ArrayList<>();

                for (ConversionItem item : pane.items) {
                    // Each row runs as its own task on the shared pool, so at most as many files
                    // as the pool has threads convert at once; this outer task only schedules them
                    // and does not wait for them.
                    CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                        Platform.runLater(() -> {
                            item.status.set("转换中");
                            item.progress.set(-1.0);
                        });
                        try {
                            Path output = convertOne(functionId, pane, item.file);
                            ok.incrementAndGet();
                            Platform.runLater(() -> {
                                item.status.set("已完成");
                                item.progress.set(1.0);
                                item.outputPath.set(output == null ? "" : output.toString());
                                item.pathText.set(item.file.toAbsolutePath().toString());
                                item.error.set("");
                            });
                        } catch (Throwable ex) {
                            fail.incrementAndGet();
                            ex.printStackTrace();
                            Throwable rootCause = ex;
                            while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
                                rootCause = rootCause.getCause();
                            }
                            String msg = rootCause.getMessage() == null ? rootCause.getClass().getSimpleName() : rootCause.getMessage();
                            
                            if (msg.contains("Character reference") || msg.contains("invalid XML")) {
                                msg = "OFD文档内部XML损坏或包含非法字符: " + msg;
                            }
                            String finalMsg = msg;
                            Platform.runLater(() -> {
                                item.status.set("失败");
                                item.progress.set(0);
                                item.outputPath.set("");
                                item.error.set(finalMsg);
                            });
                        } finally {
                            // finally runs after success and failure alike, so finished reaches
                            // total once every row has ended.
                            int currentFinished = finished.incrementAndGet();
                            Platform.runLater(() -> {
                                pane.overallProgress.setProgress((double) currentFinished / total);
                                pane.overallStatus.setText("转换中... (" + currentFinished + "/" + total + ")");
                            });
                        }
                    }, executor);
                    futures.add(future);
                }

                // Each row task catches Throwable from convertOne, so allOf completes after the
                // last row and thenRun posts the summary.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> {
                    int finalOk = ok.get();
                    int finalFail = fail.get();
                    Platform.runLater(() -> {
                        pane.isRunning = false;
                        pane.overallProgress.setProgress(1.0);
                        if (finalFail == 0) {
                            pane.overallStatus.setText("已完成");
                            showSuccessDialog(resolveOpenDir(pane));
                        } else {
                            pane.overallStatus.setText("完成：成功 " + finalOk + "，失败 " + finalFail);
                            showAlert(Alert.AlertType.INFORMATION, "转换完成", "成功：" + finalOk + "\n失败：" + finalFail + "\n输出目录：" + resolveOpenDir(pane));
                        }
                    });
                });
            });
        });
    }

    /**
     * Writes all rows as pages of one new OFD in list order, each page sized to its image at 96
     * dpi: a 1920 by 1080 image gives a 508 by 285.75 mm page. The first non-image row throws and
     * ends the merge; an image ImageIO cannot read adds no page.
     */
    private Path mergeToOfd(ModulePane pane) throws Exception {
        Path out = resolveUniqueFile(pane.outputDir.resolve("合并文档.ofd"));
        try (OFDDoc ofdDoc = new OFDDoc(out)) {
            for (ConversionItem item : pane.items) {
                Path src = item.file;
                String ext = getExt(src);
                if (!isImageExt(ext)) {
                    throw new IllegalArgumentException("合并仅支持图片转OFD");
                }

                BufferedImage bi = ImageIO.read(src.toFile());
                if (bi != null) {
                    double widthMm = bi.getWidth() * 25.4 / 96.0;
                    double heightMm = bi.getHeight() * 25.4 / 96.0;
                    
                    PageLayout pageLayout = new PageLayout(widthMm, heightMm).setMargin(0.0);
                    VirtualPage vPage = new VirtualPage(pageLayout);
                    Img img = new Img(widthMm, heightMm, src.toAbsolutePath());
                    // The image is placed absolutely at the top-left and fills its page exactly,
                    // since the page has no margin.
                    img.setPosition(Position.Absolute).setX(0.0).setY(0.0);
                    vPage.add(img);
                    ofdDoc.addVPage(vPage);
                }
            }
        }
        return out;
    }

    /**
     * Tries a direct PDF conversion first; any exception falls back to rasterising each page, and
     * only a failure of the fallback reaches the caller.
     */
    private void convertPdfToOfd(Path src, Path out) throws Exception {
        try (PDFConverter converter = new PDFConverter(out)) {
            converter.convert(src);
        } catch (Exception e) {
            System.err.println("PDF 直接转换失败，切换到图像渲染模式: " + e.getMessage());
            convertPdfToOfdByRendering(src, out);
        }
    }

    /**
     * Renders every page at 120 dpi to a temporary PNG and places it as a full-page image. Page
     * size is pixels times 25.4 / 120, so a 992-pixel-wide render becomes about 209.97 mm,
     * recovering the page's own size.
     */
    private void convertPdfToOfdByRendering(Path src, Path out) throws Exception {
        // Temp-file-only buffering keeps PDFBox's scratch data in temporary files rather than in
        // main memory.
        MemoryUsageSetting memSetting = MemoryUsageSetting.setupTempFileOnly();
        List<Path> tempImgs = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(src.toFile(), memSetting);
             OFDDoc ofdDoc = new OFDDoc(out)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            int pageCount = doc.getNumberOfPages();

            for (int i = 0; i < pageCount; i++) {
                BufferedImage bi = renderer.renderImageWithDPI(i, 120);
                // One temporary PNG per page is recorded in tempImgs so the outer finally can
                // delete them all.
                Path tempImg = Files.createTempFile("pdf-page-", ".png");
                tempImgs.add(tempImg);
                try {
                    ImageIO.write(bi, "png", tempImg.toFile());
                    double widthMm = (bi.getWidth() * 25.4) / 120.0;
                    double heightMm = (bi.getHeight() * 25.4) / 120.0;
                    PageLayout pageLayout = new PageLayout(widthMm, heightMm).setMargin(0d);
                    VirtualPage vPage = new VirtualPage(pageLayout);
                    Img img = new Img(widthMm, heightMm, tempImg.toAbsolutePath());
                    // A virtual page takes only absolutely placed elements; this one fills the page.
                    img.setPosition(Position.Absolute).setX(0d).setY(0d);
                    vPage.add(img);
                    ofdDoc.addVPage(vPage);
                } finally {
                    // flush is called once the PNG is written, before the next page is rendered.
                    bi.flush();
                }
            }
        } finally {
            // The page images are read when ofdDoc is closed and written, so they are deleted
            // only after try-with-resources has closed it.
            for (Path tempImg : tempImgs) {
                try {
                    Files.deleteIfExists(tempImg);
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Converts a Word body into flowing A4 OFD pages: paragraphs go through processDocxParagraph
     * and tables through processDocxTable, in body order, while other body elements are skipped.
     * Temporary picture files are collected in tempFiles and deleted in finally, after
     * try-with-resources has closed the OFD document.
     */
    private void convertDocxToOfd(Path src, Path out) throws Exception {
        List<Path> tempFiles = new ArrayList<>();
        try (InputStream in = Files.newInputStream(src);
             XWPFDocument doc = new XWPFDocument(in);
             OFDDoc ofdDoc = new OFDDoc(out)) {

            // The A4 layout is both the document default and the width limit that the paragraph
            // and table helpers measure against.
            PageLayout pageLayout = PageLayout.A4();
            ofdDoc.setDefaultPageLayout(pageLayout);
            boolean hasContent = false;

            for (IBodyElement element : doc.getBodyElements()) {
                if (element instanceof XWPFParagraph para) {
                    processDocxParagraph(para, ofdDoc, pageLayout, tempFiles);
                    hasContent = true;
                } else if (element instanceof XWPFTable table) {
                    processDocxTable(table, ofdDoc, pageLayout);
                    hasContent = true;
                }
            }
            // A body with no paragraphs or tables still gets one space, so the output is not an
            // empty document.
            if (!hasContent) {
                ofdDoc.add(new Paragraph(" "));
            }
        } finally {
            for (Path tempFile : tempFiles) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Turns one Word paragraph into OFD paragraphs and images. Consecutive runs with the same
     * formatting are merged into one Span; a picture ends the current paragraph, is added as its
     * own block, and text after it starts a new paragraph.
     */
    private void processDocxParagraph(XWPFParagraph para, OFDDoc ofdDoc, PageLayout pageLayout, List<Path> tempFiles) throws Exception {
        Paragraph ofdPara = new Paragraph().setMargin(10d).setLineSpace(1.2d);

        ParagraphAlignment align = para.getAlignment();
        if (align == ParagraphAlignment.CENTER) {
            ofdPara.setTextAlign(TextAlign.center);
        } else if (align == ParagraphAlignment.RIGHT) {
            ofdPara.setTextAlign(TextAlign.right);
        } else if (align == ParagraphAlignment.DISTRIBUTE || align == ParagraphAlignment.BOTH) {
            try {
                ofdPara.setTextAlign(TextAlign.valueOf("justify"));
            } catch(Exception e) {
                ofdPara.setTextAlign(TextAlign.left);
            }
        }

        double spacingBetween = para.getSpacingBetween();
        // A positive spacing is divided by 240 and replaces the 1.2 factor, so 480 gives 2.0; zero
        // or negative keeps 1.2.
        if (spacingBetween > 0) {
            ofdPara.setLineSpace(spacingBetween / 240.0);
        }

        int firstLineIndent = para.getIndentationFirstLine();
        if (firstLineIndent > 0) {
            // The indent is taken as twips: 720 gives 720 × 25.4 / 1440 = 12.7 mm.
            ofdPara.setFirstLineIndentWidth(firstLineIndent * 25.4 / 1440.0);
        }

        boolean paraHasContent = false;
        StringBuilder accumulatedText = new StringBuilder();
        XWPFRun lastRun = null;
        List<XWPFRun> runs = para.getRuns();

        // The loop runs one step past the last run, with run null, only to flush text still
        // buffered.
        for (int i = 0; i <= runs.size(); i++) {
            XWPFRun run = (i < runs.size()) ? runs.get(i) : null;
            boolean shouldFlush = false;
            if (run == null) {
                shouldFlush = true;
            } else if (lastRun != null && !isSameFormatting(lastRun, run)) {
                // A formatting change flushes the buffered text with lastRun's formatting, the run
                // that produced it, before the new run's text is added.
                shouldFlush = true;
            }

            if (shouldFlush && accumulatedText.length() > 0) {
                addSpanToOfdPara(ofdPara, lastRun, accumulatedText.toString());
                paraHasContent = true;
                accumulatedText.setLength(0);
            }

            if (run != null) {
                // getText(0) reads the run's first text element only.
                String text = run.getText(0);
                if (text != null && !text.isEmpty()) {
                    accumulatedText.append(text);
                }

                List<XWPFPicture> pictures = run.getEmbeddedPictures();
                if (!pictures.isEmpty()) {
                    // Text buffered before a picture is flushed first so it stays ahead of the
                    // picture; run's formatting is correct here because a differing lastRun would
                    // already have flushed.
                    if (accumulatedText.length() > 0) {
                        addSpanToOfdPara(ofdPara, run, accumulatedText.toString());
                        paraHasContent = true;
                        accumulatedText.setLength(0);
                    }

                    for (XWPFPicture pic : pictures) {
                        String ext = pic.getPictureData().suggestFileExtension();
                        // The picture bytes are copied to a temp file with the suggested
                        // extension, png when none, because Img takes a file path.
                        Path tempImg = Files.createTempFile("docx_img_", "." + (ext != null ? ext : "png"));
                        tempFiles.add(tempImg);
                        try (InputStream is = pic.getPictureData().getPackagePart().getInputStream();
                             OutputStream os = Files.newOutputStream(tempImg)) {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = is.read(buffer)) != -1) {
                                os.write(buffer, 0, bytesRead);
                            }
                        }

                        try {
                            double widthPt = 0, heightPt = 0;
                            if (pic.getCTPicture() != null && pic.getCTPicture().getSpPr() != null && pic.getCTPicture().getSpPr().getXfrm() != null && pic.getCTPicture().getSpPr().getXfrm().getExt() != null) {
                                // The extent is in EMU and converted to points; a missing extent
                                // or a non-positive size uses 100 pt, about 35.27 mm.
                                widthPt = Units.toPoints(pic.getCTPicture().getSpPr().getXfrm().getExt().getCx());
                                heightPt = Units.toPoints(pic.getCTPicture().getSpPr().getXfrm().getExt().getCy());
                            } else {
                                widthPt = 100; heightPt = 100;
                            }
                            if (widthPt <= 0) widthPt = 100;
                            if (heightPt <= 0) heightPt = 100;

                            // 0.3527 is millimetres per point (25.4 / 72).
                            double wMm = widthPt * 0.3527;
                            double hMm = heightPt * 0.3527;

                            // Text gathered so far is added before the image to keep document
                            // order; the new paragraph copies the line spacing of the old one,
                            // which is read before the reassignment.
                            if (paraHasContent) {
                                ofdDoc.add(ofdPara);
                                ofdPara = new Paragraph().setMargin(10d).setLineSpace(ofdPara.getLineSpace());
                                paraHasContent = false;
                            }

                            Img img = new Img(wMm, hMm, tempImg.toAbsolutePath());
                            ParagraphAlignment paraAlign = para.getAlignment();
                            // Right and centred paragraphs float the image the same way; other
                            // alignments leave it at the default.
                            if (paraAlign == ParagraphAlignment.RIGHT) img.setFloat(AFloat.right);
                            else if (paraAlign == ParagraphAlignment.CENTER) img.setFloat(AFloat.center);

                            double maxPageWidth = pageLayout.getWidth() - pageLayout.getMarginLeft() - pageLayout.getMarginRight();
                            // An image wider than the text area is scaled to fit, keeping its
                            // aspect ratio: one twice as wide is drawn at the text width and half
                            // its height.
                            if (wMm > maxPageWidth) {
                                double scale = maxPageWidth / wMm;
                                img.setWidth(maxPageWidth);
                                img.setHeight(hMm * scale);
                            }
                            ofdDoc.add(img);
                        } catch (Exception imgEx) {
                            System.err.println("DOCX 图片处理失败: " + imgEx.getMessage());
                        }
                    }
                    // lastRun is reset after pictures, so the next run starts a fresh buffer
                    // without a formatting comparison.
                    lastRun = null;
                } else {
                    lastRun = run;
                }
            }
        }

        if (paraHasContent) {
            ofdDoc.add(ofdPara);
        }
    }

    /**
     * 辅助方法：比较两个 Run 的格式
     */
    private boolean isSameFormatting(XWPFRun r1, XWPFRun r2) {
        // Runs match only when font family, size, bold, italic, underline, colour and character
        // spacing are all equal; null on either side counts as different, which forces a flush.
        if (r1 == null || r2 == null) return false;
        if (!Objects.equals(r1.getFontFamily(), r2.getFontFamily())) return false;
        if (!Objects.equals(r1.getFontSizeAsDouble(), r2.getFontSizeAsDouble())) return false;
        if (r1.isBold() != r2.isBold()) return false;
        if (r1.isItalic() != r2.isItalic()) return false;
        if (r1.getUnderline() != r2.getUnderline()) return false;
        if (!Objects.equals(r1.getColor(), r2.getColor())) return false;
        if (r1.getCharacterSpacing() != r2.getCharacterSpacing()) return false;
        return true;
    }

    /**
     * 辅助方法：将文本组装为 Span 加入段落
     */
    private void addSpanToOfdPara(Paragraph ofdPara, XWPFRun run, String text) {
        // Builds one Span for text already merged from same-format runs, taking every style from
        // run: the mapped font, size in mm, bold, italic, underline, letter spacing and colour.
        if (text == null || text.isEmpty()) return;

        // sanitizeXml strips characters outside its allowed ranges, since the text is written into
        // the OFD's XML.
        Span span = new Span(sanitizeXml(text));

        // === 字体匹配 ===
        String fontFamily = run.getFontFamily();
        // Font names are matched by substring in Chinese or English, so 'Microsoft YaHei UI' maps
        // to the YaHei entry; checks run in order and the first match wins. SimSun uses ofdrw's
        // built-in font, and anything unmatched is requested by its own name through the cache.
        if (fontFamily != null && !fontFamily.isEmpty()) {
            // [检查 1] 指定名称匹配 (微软雅黑/中文名)
            if (fontFamily.contains("微软雅黑") || fontFamily.contains("Microsoft YaHei")) {
                span.setFont(getCachedFont("微软雅黑", "Microsoft YaHei"));
            }
            // [检查 2] 黑体匹配
            else if (fontFamily.contains("黑体") || fontFamily.contains("SimHei")) {
                span.setFont(getCachedFont("黑体", "SimHei"));
            }
            // [检查 3] 楷体匹配
            else if (fontFamily.contains("楷体") || fontFamily.contains("KaiTi")) {
                span.setFont(getCachedFont("楷体", "KaiTi"));
            }
            // [检查 4] 仿宋匹配
            else if (fontFamily.contains("仿宋") || fontFamily.contains("FangSong")) {
                span.setFont(getCachedFont("仿宋", "FangSong"));
            }
            // [检查 5] 宋体匹配
            else if (fontFamily.contains("宋体") || fontFamily.contains("SimSun")) {
                span.setFont(FontName.SimSun.font());
            }
            // [检查 6] 默认/未知字体
            else {
                // 如果未匹配上方特定字体，直接使用原字体名称。
                span.setFont(getCachedFont(fontFamily, fontFamily));
            }
        } else {
            // 空字体兜底 -> 宋体
            span.setFont(FontName.SimSun.font());
        }

        Double fontSize = run.getFontSizeAsDouble();
        // A missing size uses 10.5 pt, giving 10.5 × 0.3527 ≈ 3.70 mm.
        if (fontSize == null || fontSize <= 0) {
            fontSize = 10.5;
        }
        span.setFontSize(fontSize * 0.3527);

        if (run.isBold()) span.setBold(true);
        if (run.isItalic()) span.setItalic(true);
        // Any underline pattern other than NONE, dotted or double included, becomes a plain
        // underline.
        if (run.getUnderline() != UnderlinePatterns.NONE) span.setUnderline(true);

        int characterSpacing = run.getCharacterSpacing();
        if (characterSpacing > 0) {
            // Spacing is read in twentieths of a point: 40 gives 2 pt, then 2 × 0.3527 ≈ 0.71 mm.
            // Zero or negative spacing is not applied.
            span.setLetterSpacing((characterSpacing / 20.0) * 0.3527);
        }

        String colorHex = run.getColor();
        // Only a six-digit hex colour is applied; other values such as 'auto' keep the default,
        // and an invalid digit is caught.
        if (colorHex != null && colorHex.length() == 6) {
            try {
                int r = Integer.parseInt(colorHex.substring(0, 2), 16);
                int g = Integer.parseInt(colorHex.substring(2, 4), 16);
                int b = Integer.parseInt(colorHex.substring(4, 6), 16);
                span.setColor(r, g, b);
            } catch (Exception ignored) {}
        }

        ofdPara.add(span);
    }

    /**
     * 内部方法，处理 DOCX 表格
     * 需要接收 pageLayout 来计算表格宽度
     */
    private void processDocxTable(XWPFTable table, OFDDoc ofdDoc, PageLayout pageLayout) throws Exception {
        // Lays out a Word table as floating cells: each cell becomes a bordered Paragraph floated
        // left at its grid column width, and after every row a zero-height Div clearing both sides
        // starts the next row below.
        double maxPageWidth = pageLayout.getWidth() - pageLayout.getMarginLeft() - pageLayout.getMarginRight();

        List<Double> colWidthsList = new ArrayList<>();
        if (table.getCTTbl() != null && table.getCTTbl().getTblGrid() != null) {
            for (CTTblGridCol col : table.getCTTbl().getTblGrid().getGridColList()) {
                Object wObj = col.getW();
                double w = 0;
                // Grid widths are twips; 2880 gives 2880 × 25.4 / 1440 = 50.8 mm. Zero or missing
                // widths are left out of the list.
                if (wObj instanceof BigInteger twips) {
                    w = twips.doubleValue() * 25.4 / 1440.0;
                } else if (wObj instanceof Number twips) {
                    w = twips.doubleValue() * 25.4 / 1440.0;
                }
                if (w > 0) colWidthsList.add(w);
            }
        }

        for (XWPFTableRow row : table.getRows()) {
            List<XWPFTableCell> cells = row.getTableCells();
            if (cells.isEmpty()) continue;

            for (int i = 0; i < cells.size(); i++) {
                XWPFTableCell cell = cells.get(i);
                double cellWidth;
                // Cells beyond the known grid widths take the text width divided by the row's cell
                // count: with one grid width and three cells, the second and third cells each get
                // a third of the text width.
                if (i < colWidthsList.size()) {
                    cellWidth = colWidthsList.get(i);
                } else {
                    cellWidth = maxPageWidth / cells.size();
                }

                Paragraph cellPara = new Paragraph()
                        .setWidth(cellWidth)
                        .setMargin(0d)
                        .setBorder(0.1)
                        .setPadding(1.0);

                // Floating left places the cells of a row side by side until the clearing Div.
                cellPara.setFloat(AFloat.left);

                String bgColor = cell.getColor();
                // Cell shading follows the same six-digit hex rule as text colour.
                if (bgColor != null && bgColor.length() == 6) {
                    try {
                        int r = Integer.parseInt(bgColor.substring(0, 2), 16);
                        int g = Integer.parseInt(bgColor.substring(2, 4), 16);
                        int b = Integer.parseInt(bgColor.substring(4, 6), 16);
                        cellPara.setBackgroundColor(r, g, b);
                    } catch (Exception ignored) {}
                }

                boolean firstPara = true;
                for (XWPFParagraph p : cell.getParagraphs()) {
                    if (!firstPara) {
                        // Paragraphs within one cell are separated by a newline Span.
                        cellPara.add(new Span("\n"));
                    }
                    for (XWPFRun run : p.getRuns()) {
                        String text = run.getText(0);
                        if (text != null && !text.isEmpty()) {
                            Span span = new Span(sanitizeXml(text));

                            String fontFamily = run.getFontFamily();
                            if (fontFamily != null && !fontFamily.isEmpty()) {
                                if (fontFamily.contains("微软雅黑") || fontFamily.contains("Microsoft YaHei")) {
                                    span.setFont(getCachedFont("微软雅黑", "Microsoft YaHei"));
                                } else if (fontFamily.contains("黑体") || fontFamily.contains("SimHei")) {
                                    span.setFont(getCachedFont("黑体", "SimHei"));
                                } else if (fontFamily.contains("楷体") || fontFamily.contains("KaiTi")) {
                                    span.setFont(getCachedFont("楷体", "KaiTi"));
                                } else if (fontFamily.contains("仿宋") || fontFamily.contains("FangSong")) {
                                    span.setFont(getCachedFont("仿宋", "FangSong"));
                                } else if (fontFamily.contains("宋体") || fontFamily.contains("SimSun")) {
                                    span.setFont(FontName.SimSun.font());
                                } else {
                                    span.setFont(getCachedFont(fontFamily, fontFamily));
                                }
                            } else {
                                span.setFont(FontName.SimSun.font());
                            }

                            Double fs = run.getFontSizeAsDouble();
                            // Cell text defaults to 9 pt when the run has no size; font, size,
                            // bold and italic are carried over.
                            if (fs == null || fs <= 0) fs = 9.0;
                            span.setFontSize(fs * 0.3527);
                            if (run.isBold()) span.setBold(true);
                            if (run.isItalic()) span.setItalic(true);
                            cellPara.add(span);
                        }
                    }
                    firstPara = false;
                }
                ofdDoc.add(cellPara);
            }
            // The clearing Div makes the next row start below the tallest cell of this one.
            ofdDoc.add(new Div<>().setHeight(0d).setClear(Clear.both));
        }
    }

    /**
     * 内部方法，处理 PPTX
     */
    private void convertPptxToOfd(Path src, Path out) throws Exception {
        // Converts each slide into one fixed-size OFD page built on a VirtualPage. The page size
        // is the slide size in points turned into millimetres, so 720 pt gives 254 mm; the slide
        // background is drawn first, then each top-level shape in slide order.
        List<Path> tempFiles = new ArrayList<>();
        try (InputStream in = Files.newInputStream(src);
             XMLSlideShow ppt = new XMLSlideShow(in);
             OFDDoc ofdDoc = new OFDDoc(out)) {

            Dimension pageSize = ppt.getPageSize();
            double widthMm = (pageSize.getWidth() * 25.4) / 72.0;
            double heightMm = (pageSize.getHeight() * 25.4) / 72.0;

            PageLayout pageLayout = new PageLayout(widthMm, heightMm).setMargin(0d);
            ofdDoc.setDefaultPageLayout(pageLayout);

            for (XSLFSlide slide : ppt.getSlides()) {
                VirtualPage vPage = new VirtualPage(pageLayout);
                try {
                    XSLFBackground bg = slide.getBackground();
                    if (bg != null) {
                        // The background fill covers the full page; any failure reading it leaves
                        // the page without a background.
                        processPptxFill(bg.getFillStyle().getPaint(), vPage, 0, 0, widthMm, heightMm, tempFiles);
                    }
                } catch (Exception ignored) {}

                for (XSLFShape shape : slide.getShapes()) {
                    processPptxShape(shape, vPage, 0, 0, tempFiles);
                }
                ofdDoc.addVPage(vPage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and rethrown, so the caller still marks the row failed.
            throw e;
        } finally {
            // The temp images are deleted after try-with-resources has closed the OFD document.
            for(Path tempFile : tempFiles) {
                try { Files.deleteIfExists(tempFile); } catch(IOException ignored) {}
            }
        }
    }

    // Converts PowerPoint shapes, text, pictures, tables and fills into OFD layout elements on a virtual page.
    /**
     * Renders a PPTX shape onto the virtual page.
     * Coordinates are converted from points to millimetres; group shapes are mapped
     * from their child coordinate space into page space.
     */
    private void processPptxShape(XSLFShape shape, VirtualPage vPage, double offsetX, double offsetY, List<Path> tempFiles) {
        // 1. Group shapes: map each child from the group's interior space to page space
        if (shape instanceof XSLFGroupShape gs) {
            // Children are mapped from the interior anchor to the group anchor: with group x 100
            // and width 200, interior x 0 and width 400, the scale is 0.5, so a child at x 200
            // lands at 100 + 200 × 0.5 = 200 pt, about 70.56 mm.
            Rectangle2D groupAnchor = gs.getAnchor();
            Rectangle2D interiorAnchor = gs.getInteriorAnchor();
            if (groupAnchor != null && interiorAnchor != null) {
                double scaleX = groupAnchor.getWidth() / interiorAnchor.getWidth();
                double scaleY = groupAnchor.getHeight() / interiorAnchor.getHeight();
                for (XSLFShape subShape : gs.getShapes()) {
                    Rectangle2D subAnchor = subShape.getAnchor();
                    if (subAnchor != null) {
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
            // A group draws nothing itself, and a group missing either anchor draws no children.
            return;
        }

        // 2. Anchor in points
        Rectangle2D anchor = shape.getAnchor();
        // Shapes without an anchor are skipped.
        if (anchor == null) return;

        // 3. Convert points to millimetres
        double x = offsetX + (anchor.getX() * 25.4 / 72.0);
        double y = offsetY + (anchor.getY() * 25.4 / 72.0);
        // Width and height use the same factor as positions: 72 pt gives 25.4 mm.
        double w = anchor.getWidth() * 25.4 / 72.0;
        double h = anchor.getHeight() * 25.4 / 72.0;

        // 4. Fill and outline style
        if (shape instanceof XSLFSimpleShape ss) {
            try {
                // Fill and outline are added before the shape's text, so the text comes after them
                // on the page.
                processPptxSimpleShapeStyle(ss, vPage, x, y, w, h);
            } catch (Exception e) { }
        }

        // 5. Text content
        if (shape instanceof XSLFTextShape ts) {
             // Paragraphs are placed top-down from currentY with absolute positions.
             double currentY = y;
             
             // Estimate the text block height to apply vertical alignment
            try {
                // Block height estimate: each paragraph counts its largest run size in mm times
                // 1.2, or 6 mm times 1.2 without runs. Example: a 50 mm box with two 18 pt
                // paragraphs needs 2 × 6.35 × 1.2 ≈ 15.24 mm, so MIDDLE moves text down about
                // 17.38 mm and BOTTOM about 34.76 mm.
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
                // Text estimated taller than the box is not shifted and starts at the top.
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
                
                try {
                    switch(p.getTextAlign()) {
                        case CENTER: ofdPara.setTextAlign(TextAlign.center); break;
                        case RIGHT: ofdPara.setTextAlign(TextAlign.right); break;
                        // Justified text is placed left-aligned.
                        case JUSTIFY: ofdPara.setTextAlign(TextAlign.left); break;
                        default: ofdPara.setTextAlign(TextAlign.left);
                    }
                } catch (Exception e) { ofdPara.setTextAlign(TextAlign.left); }
                
                boolean paraHasText = false;
                double maxFontSize = 0;

                for (XSLFTextRun run : p.getTextRuns()) {
                    String text = run.getRawText();
                    if (text != null && !text.isEmpty()) {
                        text = sanitizeXml(text);
                        Span span = new Span(text);
                        
                        // Map common Chinese font families to their cached fonts
                        String pptFont = run.getFontFamily();
                        // The font mapping uses the same order and fallbacks as addSpanToOfdPara:
                        // built-in SimSun when no font is named, cached fonts for the listed
                        // families, and the font's own name otherwise.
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
                            span.setFont(getCachedFont(pptFont, pptFont));
                        }

                        // Font size: points to millimetres
                        Double fontSizePt = run.getFontSize();
                        // A missing size uses 18 pt, about 6.35 mm; maxFontSize tracks the tallest
                        // run to advance the next line.
                        if (fontSizePt == null || fontSizePt <= 0) fontSizePt = 18.0;
                        double fontSizeMm = fontSizePt * 0.3527;
                        span.setFontSize(fontSizeMm);
                        
                        maxFontSize = Math.max(maxFontSize, fontSizeMm);

                        try {
                            PaintStyle ps = run.getFontColor();
                            // Only solid font colours are applied; other paints keep the default
                            // colour.
                            if (ps instanceof PaintStyle.SolidPaint sp) {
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
                    // The next paragraph starts 1.2 times the tallest run lower; a paragraph with
                    // no text moves down a fixed 6 mm.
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
                    // The extension comes from the picture type, png when empty; the bytes go to a
                    // temp file that convertPptxToOfd deletes after the document is closed.
                    String ext = data.getType().extension;
                    if (ext == null || ext.isEmpty()) ext = "png";
                    Path tempImg = Files.createTempFile("pptx_img_", "." + ext);
                    tempFiles.add(tempImg);
                    Files.write(tempImg, data.getData());
                    
                    // The picture is stretched to the shape's box at its position.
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

                    // Cell anchors are converted like any shape's, with the group offset added.
                    double cx = offsetX + (cellA.getX() * 25.4 / 72.0);
                    double cy = offsetY + (cellA.getY() * 25.4 / 72.0);
                    double cw = cellA.getWidth() * 25.4 / 72.0;
                    double ch = cellA.getHeight() * 25.4 / 72.0;
                    
                    // Cell fill
                    try {
                        PaintStyle ps = cell.getFillStyle().getPaint();
                        processPptxFill(ps, vPage, cx, cy, cw, ch, tempFiles);
                    } catch (Exception e) {}

                    // Cell borders
                    try {
                        // One Div per cell carries the borders; each edge width present is
                        // converted from points to mm, and the Div is added only when at least one
                        // edge has a width.
                        Div cellDiv = new Div(cw, ch);
                        cellDiv.setPosition(Position.Absolute).setX(cx).setY(cy);
                        boolean drawn = false;
                        
                        Double bt = cell.getBorderWidth(org.apache.poi.sl.usermodel.TableCell.BorderEdge.top);
                        if (bt != null && bt > 0) {
                            cellDiv.setBorderTop(bt * 0.3527);
                            // The Div has a single border colour setter, called for each drawn
                            // edge in top, bottom, left, right order.
                            java.awt.Color c = cell.getBorderColor(org.apache.poi.sl.usermodel.TableCell.BorderEdge.top);
                            if (c != null) cellDiv.setBorderColor(c.getRed(), c.getGreen(), c.getBlue());
                            drawn = true; 
                        }
                        Double bb = cell.getBorderWidth(org.apache.poi.sl.usermodel.TableCell.BorderEdge.bottom);
                        if (bb != null && bb > 0) {
                            cellDiv.setBorderBottom(bb * 0.3527);
                            java.awt.Color c = cell.getBorderColor(org.apache.poi.sl.usermodel.TableCell.BorderEdge.bottom);
                            if (c != null) cellDiv.setBorderColor(c.getRed(), c.getGreen(), c.getBlue());
                            drawn = true;
                        }
                        Double bl = cell.getBorderWidth(org.apache.poi.sl.usermodel.TableCell.BorderEdge.left);
                        if (bl != null && bl > 0) {
                            cellDiv.setBorderLeft(bl * 0.3527);
                            java.awt.Color c = cell.getBorderColor(org.apache.poi.sl.usermodel.TableCell.BorderEdge.left);
                            if (c != null) cellDiv.setBorderColor(c.getRed(), c.getGreen(), c.getBlue());
                            drawn = true;
                        }
                        Double br = cell.getBorderWidth(org.apache.poi.sl.usermodel.TableCell.BorderEdge.right);
                        if (br != null && br > 0) {
                            cellDiv.setBorderRight(br * 0.3527);
                            java.awt.Color c = cell.getBorderColor(org.apache.poi.sl.usermodel.TableCell.BorderEdge.right);
                            if (c != null) cellDiv.setBorderColor(c.getRed(), c.getGreen(), c.getBlue());
                            drawn = true;
                        }
                        if (drawn) vPage.add(cellDiv);
                    } catch (Exception e) {} 

                    // Cell paragraphs stack from the cell's top; paragraphs with no text take no
                    // space here, unlike in text shapes.
                    double currentCellY = cy;
                    for (XSLFTextParagraph p : cell.getTextParagraphs()) {
                        Paragraph ofdPara = new Paragraph()
                            .setPosition(Position.Absolute)
                            .setX(cx).setY(currentCellY)
                            .setWidth(cw);
                            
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
                                // Table text defaults to 12 pt and carries over size, bold and
                                // colour; the font family is not mapped.
                                if(fs == null || fs <= 0) fs = 12.0;
                                double fsMm = fs * 0.3527;
                                s.setFontSize(fsMm);
                                maxFontSize = Math.max(maxFontSize, fsMm);
                                if(run.isBold()) s.setBold(true);
                                
                                try {
                                    PaintStyle ps = run.getFontColor();
                                   if (ps instanceof PaintStyle.SolidPaint sp) {
                                       java.awt.Color c = sp.getSolidColor().getColor();
                                       if (c != null) s.setColor(c.getRed(), c.getGreen(), c.getBlue());
                                   }
                                } catch(Exception e){}

                                ofdPara.add(s);
                                paraHasText = true;
                             }
                        }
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
        // Draws a shape's box as an absolutely placed Div with its fill and outline; the Div is
        // added only when a visible fill, an outline or the ROUND_RECT type is found. Every shape
        // is drawn as its bounding rectangle.
        Div div = new Div(w, h);
        div.setPosition(Position.Absolute).setX(x).setY(y);
        
        boolean hasStyle = false;

        // 1. Fill
        try {
            PaintStyle ps = ss.getFillStyle().getPaint();
            if (ps instanceof PaintStyle.SolidPaint sp) {
                java.awt.Color c = sp.getSolidColor().getColor();
                if (c != null) {
                    if (c.getAlpha() > 0) {
                        div.setBackgroundColor(c.getRed(), c.getGreen(), c.getBlue());
                        // Partial alpha becomes Div opacity: alpha 128 gives 128 / 255 ≈ 0.50;
                        // fully transparent fills are skipped.
                        if (c.getAlpha() < 255) div.setOpacity(c.getAlpha() / 255.0);
                        hasStyle = true;
                    }
                }
            } else if (ps instanceof PaintStyle.GradientPaint gp) {
                // Gradients are approximated by their first color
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
                double lineWidth = ss.getLineWidth();
                // A zero or negative line width draws 0.75 pt, about 0.26 mm.
                if (lineWidth <= 0) lineWidth = 0.75;
                div.setBorder(lineWidth * 0.3527);
                div.setBorderColor(lc.getRed(), lc.getGreen(), lc.getBlue());
                hasStyle = true;
            }
        } catch (Exception e) {}
        
        try {
            // Rounded rectangles are added even without a fill or outline.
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
         // Draws a fill over the given box: a solid colour as a Div with opacity from its alpha, a
         // gradient as its first colour, and a texture as an image file stretched over the box.
         // Used for slide backgrounds and table cells; other paint types draw nothing.
         if (ps instanceof PaintStyle.SolidPaint sp) {
            java.awt.Color c = sp.getSolidColor().getColor();
            if (c != null && c.getAlpha() > 0) {
                Div div = new Div(w, h);
                div.setPosition(Position.Absolute).setX(x).setY(y);
                div.setBackgroundColor(c.getRed(), c.getGreen(), c.getBlue());
                if (c.getAlpha() < 255) div.setOpacity(c.getAlpha() / 255.0);
                vPage.add(div);
            }
        } else if (ps instanceof PaintStyle.GradientPaint gp) {
            try {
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
        } else if (ps instanceof PaintStyle.TexturePaint tp) {
             try {
                InputStream is = tp.getImageData();
                if (is != null) {
                    String mime = tp.getContentType();
                    String ext = "png";
                    if (mime != null) {
                         // The temp file extension comes from the MIME type: 'jpeg' gives jpg,
                         // 'gif' gives gif, anything else png.
                         if (mime.contains("jpeg")) ext = "jpg";
                         else if (mime.contains("png")) ext = "png";
                         else if (mime.contains("gif")) ext = "gif";
                    }
                    Path temp = Files.createTempFile("pptx_fill_", "." + ext);
                    tempFiles.add(temp);
                    // Naming the existing stream in the try header closes it together with the
                    // output file.
                    try (is; OutputStream os = Files.newOutputStream(temp)) {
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

    /**
     * Converts one source file and returns the output path, a file or, for ofd_to_image, a folder.
     * The function id picks the branch, and other_to_ofd then picks by extension. Every output
     * path comes from resolveUniqueFile or resolveUniqueDir, so existing names are not reused.
     */
    private Path convertOne(String functionName, ModulePane pane, Path src) throws Exception {
        String base = baseName(src);
        Path outDir = resolveOutputDir(pane, src);
        if (pane.outputDirMode == OutputDirMode.SOURCE_FOLDER) {
            try {
                Files.createDirectories(outDir);
            } catch (IOException ignored) {
            }
        }

        if ("ofd_to_other".equals(functionName)) {
            // A null export type is treated as PDF; unknown types throw below.
            String type = pane.ofdExportType.getValue();
            if (type == null) type = "PDF";

            if (type.equalsIgnoreCase("PDF")) {
                Path out = resolveUniqueFile(outDir.resolve(base + ".pdf"));
                try (PDFExporterPDFBox exporter = new PDFExporterPDFBox(src, out)) {
                    exporter.export();
                }
                return out;
            } else if (type.equalsIgnoreCase("DOCX")) {
                Path out = resolveUniqueFile(outDir.resolve(base + ".docx"));
                // DOCX and TXT exports are delegated to OfdReconstructExporter with the unique
                // output path.
                OfdReconstructExporter.exportDocx(src, out);
                return out;
            } else if (type.equalsIgnoreCase("TXT")) {
                Path out = resolveUniqueFile(outDir.resolve(base + ".txt"));
                OfdReconstructExporter.exportTxt(src, out);
                return out;
            }
            throw new IllegalArgumentException("不支持的导出格式：" + type);
        }

        if ("ofd_to_image".equals(functionName)) {
            String type = pane.imageFormat.getValue();
            if (type == null) type = "PNG";
            // ppm 30.0 is passed to ImageExporter. Images go into a fresh folder named after the
            // source and format, such as 'report_png', or 'report_png(1)' if that exists.
            double ppm = 30.0;
            Path imageOutDir = resolveUniqueDir(outDir.resolve(base + "_" + type.toLowerCase(Locale.ROOT)));
            Files.createDirectories(imageOutDir);
            try (ImageExporter exporter = new ImageExporter(src, imageOutDir, type, ppm)) {
                exporter.export();
            }
            // Long images are joined from the exported page images in the same folder, which then
            // holds both the pages and the long images.
            if (pane.isLongImage.isSelected()) {
                String joinType = pane.longImageJoinType.getValue();
                Integer pageCount = pane.longImagePageCount.getValue();
                generateLongImages(imageOutDir, base, type, joinType, pageCount);
            }
            return imageOutDir;
        }

        if ("image_to_ofd".equals(functionName)) {
            Path out = resolveUniqueFile(outDir.resolve(base + ".ofd"));
            convertImageToOfd(src, out);
            return out;
        }

        // OTHER_TO_OFD logic
        String ext = getExt(src);
        Path out = resolveUniqueFile(outDir.resolve(base + ".ofd"));
        if (ext.equals("pdf")) {
            convertPdfToOfd(src, out);
            return out;
        }
        if (ext.equals("txt")) {
            byte[] bytes = Files.readAllBytes(src);
            String content;
            // A leading UTF-8 byte order mark (EF BB BF) is skipped; otherwise the text is read as
            // UTF-8 when it decodes strictly, else as GBK.
            if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB
                    && (bytes[2] & 0xFF) == 0xBF) {
                content = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
            } else if (isUtf8(bytes)) {
                content = new String(bytes, StandardCharsets.UTF_8);
            } else {
                content = new String(bytes, Charset.forName("GBK"));
            }
            try (OFDDoc ofdDoc = new OFDDoc(out)) {
                PageLayout pageLayout = PageLayout.A4();

                ofdDoc.setDefaultPageLayout(pageLayout);
                Font sunFont = getCachedFont("SimSun", "宋体");

                // \R splits on any line break and -1 keeps trailing empty lines, so 'a' followed
                // by two line breaks gives 'a', '' and ''.
                String[] lines = content.split("\\R", -1);
                Paragraph container = null;
                for (int i = 0; i < lines.length; i++) {
                    // Lines are grouped 100 per Paragraph: 250 lines give paragraphs of 100, 100
                    // and 50.
                    if (i % 100 == 0) {
                        if (container != null)
                            ofdDoc.add(container);
                        container = new Paragraph().setMargin(10.0).setPadding(0.0).setLineSpace(1.2);
                    }
                    // No-break and ideographic spaces become plain spaces, and an empty line
                    // becomes one space so it still takes a line.
                    String text = lines[i].replace('\u00A0', ' ').replace('\u3000', ' ');
                    if (text.isEmpty())
                        text = " ";
                    // 3.5 mm is about 9.9 pt.
                    container.add(new Span(text + "\n").setFont(sunFont).setFontSize(3.5));
                }
                if (container != null)
                    ofdDoc.add(container);
            }
            return out;
        }
        if (ext.equals("xlsx")) {
            try (InputStream in = Files.newInputStream(src);
                    Workbook wb = WorkbookFactory.create(in);
                    OFDDoc ofdDoc = new OFDDoc(out)) {
                Font sunFont = getCachedFont("SimSun", "宋体");
                DataFormatter formatter = new DataFormatter();

                for (int s = 0; s < wb.getNumberOfSheets(); s++) {
                    Sheet sheet = wb.getSheetAt(s);
                    // Sheets with no rows are skipped; every other sheet starts with its name in
                    // bold.
                    if (sheet.getPhysicalNumberOfRows() == 0)
                        continue;

                    ofdDoc.add(new Paragraph()
                            .add(new Span(sheet.getSheetName()).setFont(sunFont).setFontSize(5.0).setBold(true)));

                    int lastRow = sheet.getLastRowNum();
                    Paragraph container = null;
                    for (int r = 0; r <= lastRow; r++) {
                        // Rows are grouped 50 per Paragraph; the first row (r = 0) always creates
                        // one, so container is never null below.
                        if (r % 50 == 0) {
                            if (container != null)
                                ofdDoc.add(container);
                            container = new Paragraph().setLineSpace(1.2).setMargin(5.0);
                        }
                        Row row = sheet.getRow(r);
                        // A missing row keeps its place as a blank line.
                        if (row == null) {
                            container.add(new Span("\n").setFont(sunFont).setFontSize(3.0));
                            continue;
                        }
                        StringBuilder rowText = new StringBuilder();
                        // getLastCellNum is one past the last cell, or -1 for a row with no cells,
                        // which then writes only a newline. Cells are joined by four spaces, and
                        // empty cells become one space.
                        int lastCellNum = row.getLastCellNum();
                        for (int c = 0; c < lastCellNum; c++) {
                            Cell cell = row.getCell(c);
                            // DataFormatter gives the displayed text, formatting numbers and dates
                            // as the sheet shows them; a missing cell gives empty text.
                            String val = formatter.formatCellValue(cell);
                            if (val == null || val.isEmpty())
                                val = " ";
                            rowText.append(val).append("    ");
                        }
                        container.add(new Span(rowText.toString() + "\n").setFont(sunFont).setFontSize(3.0));
                    }
                    if (container != null)
                        ofdDoc.add(container);
                }
            }
            return out;
        }
        if (ext.equals("docx")) {
            convertDocxToOfd(src, out);
            return out;
        }
        if (ext.equals("pptx")) {
            convertPptxToOfd(src, out);
            return out;
        }
        // Images in other_to_ofd use the same single-page conversion as image_to_ofd.
        if (isImageExt(ext)) {
            convertImageToOfd(src, out);
            return out;
        }
        throw new IllegalArgumentException("不支持的输入格式：" + ext);
    }

    private String extractOfficeText(Path src) throws IOException, OpenXML4JException, SAXException {
        String ext = getExt(src);
        if (ext.equals("docx")) {
            try (InputStream in = Files.newInputStream(src);
                    XWPFDocument doc = new XWPFDocument(in);
                    XWPFWordExtractor extractor = new XWPFWordExtractor(doc)) {
                return extractor.getText();
            }
        } else if (ext.equals("xlsx")) {
            try (InputStream in = Files.newInputStream(src);
                    XSSFWorkbook wb = new XSSFWorkbook(in);
                    XSSFExcelExtractor extractor = new XSSFExcelExtractor(wb)) {
                extractor.setFormulasNotResults(false);
                extractor.setIncludeSheetNames(true);
                extractor.setIncludeCellComments(false);
                extractor.setIncludeHeadersFooters(false);
                return extractor.getText();
            }
        } else if (ext.equals("pptx")) {
            try (InputStream in = Files.newInputStream(src);
                    XMLSlideShow slideShow = new XMLSlideShow(in)) {
                StringBuilder sb = new StringBuilder();
                for (XSLFSlide slide : slideShow.getSlides()) {
                    for (XSLFShape shape : slide.getShapes()) {
                        if (shape instanceof XSLFTextShape textShape) {
                            String t = textShape.getText();
                            if (t != null && !t.isBlank()) {
                                sb.append(t).append('\n');
                            }
                        }
                    }
                    sb.append('\n');
                }
                return sb.toString();
            }
        }
        return "";
    }

    /**
     * Creates the parent folder, then returns desired if free, else the first free 'name(i).ext'
     * for i from 1 to 9999: with 'a.ofd' and 'a(1).ofd' taken it returns 'a(2).ofd'. A leading dot
     * is not an extension, so '.cfg' becomes '.cfg(1)'.
     */
    private Path resolveUniqueFile(Path desired) throws IOException {
        Path parent = desired.getParent();
        if (parent != null)
            Files.createDirectories(parent);
        if (!Files.exists(desired))
            return desired;
        String fileName = desired.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 1; i < 10000; i++) {
            Path candidate = desired.resolveSibling(base + "(" + i + ")" + ext);
            if (!Files.exists(candidate))
                return candidate;
        }
        throw new IOException("无法生成可用输出文件名：" + desired);
    }

    /**
     * Like resolveUniqueFile but with no extension handling and without creating anything: 'x_png'
     * becomes 'x_png(1)' when taken.
     */
    private Path resolveUniqueDir(Path desired) throws IOException {
        if (!Files.exists(desired))
            return desired;
        String base = desired.getFileName().toString();
        for (int i = 1; i < 10000; i++) {
            Path candidate = desired.resolveSibling(base + "(" + i + ")");
            if (!Files.exists(candidate))
                return candidate;
        }
        throw new IOException("无法生成可用输出目录名：" + desired);
    }

    /**
     * Joins the page images in groups of pageCount, or all in one when pageCount is null; a value
     * below 1 counts as 1. With 23 pages and 10 per group it writes long images 1, 2 and 3 holding
     * 10, 10 and 3 pages.
     */
    private void generateLongImages(Path imagesDir, String baseName, String type, String joinType, Integer pageCount)
            throws IOException {
        // "jpeg" becomes "jpg" for both the file extension and the ImageIO format name. "jpg" and
        // "bmp", which have no alpha channel, select the white RGB background.
        String lower = type == null ? "png" : type.toLowerCase(Locale.ROOT);
        if (lower.equals("jpeg"))
            lower = "jpg";
        List<Path> images = listImagesForLongImage(imagesDir);
        if (images.isEmpty())
            return;

        // Any value other than '拼长横图', null included, joins vertically.
        boolean vertical = !"拼长横图".equals(joinType);
        // chunk is at least 1, so the loop always advances.
        int chunk = pageCount == null ? images.size() : Math.max(1, pageCount);
        for (int start = 0; start < images.size(); start += chunk) {
            int end = Math.min(images.size(), start + chunk);
            List<Path> group = images.subList(start, end);
            BufferedImage merged = joinImages(group, vertical, lower.equals("jpg") || lower.equals("bmp"));

            Path desired = imagesDir.resolve(baseName + "_长图_" + ((start / chunk) + 1) + "." + lower);
            Path out = resolveUniqueFile(desired);
            // ImageIO.write returns false when no writer exists for the format name; that becomes
            // an error instead of a silently missing file.
            if (!ImageIO.write(merged, lower, out.toFile())) {
                throw new IOException("无法写入长图：" + out.getFileName());
            }
        }
    }

    /**
     * Lists the folder's image files, not subfolders, ordered by the first number in each name and
     * then by name; names without a number sort last. So 'page_2.png' comes before 'page_10.png',
     * unlike plain text order.
     */
    static List<Path> listImagesForLongImage(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> Files.isRegularFile(p))
                    .filter(p -> {
                        String ext = getExtStatic(p);
                        return ext.equals("png") ||
                                ext.equals("jpg") ||
                                ext.equals("jpeg") ||
                                ext.equals("bmp") ||
                                ext.equals("tif") ||
                                ext.equals("tiff");
                    })
                    .sorted(Comparator.comparingInt(MainApp::extractSortKey)
                            .thenComparing(p -> p.getFileName().toString()))
                    .toList();
        }
    }

    /**
     * Returns the first run of digits as an int; a run too large for int, such as 12345678901, and
     * a name without digits both give Integer.MAX_VALUE.
     */
    private static int extractSortKey(Path p) {
        String name = p.getFileName().toString();
        Matcher m = FIRST_NUMBER_PATTERN.matcher(name);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
                return Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Stacks the images top to bottom or left to right on one canvas. The canvas is as wide as the
     * widest image and as tall as their sum when vertical, or the reverse; if either side exceeds
     * 30000 pixels both sides are scaled by one factor to fit.
     */
    static BufferedImage joinImages(List<Path> images, boolean vertical, boolean whiteBackground)
            throws IOException {
        if (images == null || images.isEmpty()) {
            throw new IOException("没有可拼接的图片");
        }

        List<BufferedImage> bis = new ArrayList<>(images.size());
        try {
            for (Path p : images) {
                BufferedImage bi = ImageIO.read(p.toFile());
                if (bi == null) {
                    throw new IOException("无法读取图片：" + p.getFileName());
                }
                bis.add(bi);
            }

            long width;
            long height;
            if (vertical) {
                width = bis.stream().mapToLong(BufferedImage::getWidth).max().orElse(0);
                height = bis.stream().mapToLong(BufferedImage::getHeight).sum();
            } else {
                width = bis.stream().mapToLong(BufferedImage::getWidth).sum();
                height = bis.stream().mapToLong(BufferedImage::getHeight).max().orElse(0);
            }

            // 检查尺寸是否过大，防止溢出或内存错误
            long maxDimension = 30000L;
            // Worked example: two 1000 × 20000 images stacked vertically need 1000 × 40000; the
            // scale is min(30000 / 1000, 30000 / 40000) = 0.75, so the canvas becomes 750 × 30000
            // and each image is drawn at 750 × 15000.
            if (width > maxDimension || height > maxDimension) {
                // 如果尺寸过大，进行等比例缩放
                double scale = Math.min((double) maxDimension / width,
                        (double) maxDimension / height);
                width = (long) (width * scale);
                height = (long) (height * scale);
            }

            // This also rejects a canvas whose side would be zero pixels.
            if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE || height > Integer.MAX_VALUE) {
                throw new IOException("拼接后的图片尺寸异常：" + width + "x" + height);
            }

            // JPEG and BMP have no alpha channel, so their output uses an opaque RGB canvas
            // pre-filled with white. Other formats keep transparency with ARGB.
            int type = whiteBackground ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;

            BufferedImage merged = new BufferedImage((int) width, (int) height, type);
            Graphics2D g = merged.createGraphics();
            try {
                // 设置高质量渲染选项
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                if (whiteBackground) {
                    g.setColor(java.awt.Color.WHITE);
                    // Prefilling white makes the area beside narrower images in a vertical join
                    // white rather than the black an RGB canvas starts with.
                    g.fillRect(0, 0, merged.getWidth(), merged.getHeight());
                }

                double currentX = 0, currentY = 0;
                // Each factor is the final side divided by the unscaled total, so both are 1.0
                // when no scaling was applied.
                double scaleX = (double) width / (vertical
                        ? bis.stream().mapToLong(BufferedImage::getWidth).max().orElse(1)
                        : bis.stream().mapToLong(BufferedImage::getWidth).sum());
                double scaleY = (double) height / (vertical
                        ? bis.stream().mapToLong(BufferedImage::getHeight).sum()
                        : bis.stream().mapToLong(BufferedImage::getHeight).max().orElse(1));

                for (BufferedImage bi : bis) {
                    // Draw sizes are truncated to whole pixels, and positions advance by the drawn
                    // size, so images sit edge to edge without gaps.
                    int drawW = (int) (bi.getWidth() * scaleX);
                    int drawH = (int) (bi.getHeight() * scaleY);

                    // 按缩放后的尺寸依次绘制图片
                    g.drawImage(bi, (int) currentX, (int) currentY, drawW, drawH, null);

                    if (vertical) {
                        currentY += drawH;
                    } else {
                        currentX += drawW;
                    }
                }
            } finally {
                g.dispose();
            }
            return merged;
        } finally {
            // flush runs for every loaded source image, after success or failure.
            for (BufferedImage bi : bis) {
                bi.flush();
            }
            bis.clear();
        }
    }

    /**
     * Same rule as getExt, usable from the static helpers.
     */
    private static String getExtStatic(Path p) {
        String name = p.getFileName().toString();
        int idx = name.lastIndexOf('.');
        if (idx < 0)
            return "";
        return name.substring(idx + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Creates the folder if it is missing so there is something to open; errors in either step are
     * shown in an alert on the FX thread.
     */
    private void openDirectory(Path dir) {
        try {
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
            }
            if (Desktop.isDesktopSupported()) {
                // Off the FX thread, as in browse: on Linux the call would freeze the window.
                CompletableFuture.runAsync(() -> {
                    try {
                        // Runs on the common pool rather than the converter pool, so it is not
                        // queued behind running conversions.
                        Desktop.getDesktop().open(dir.toFile());
                    } catch (Exception ex) {
                        Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "打开失败", ex.getMessage()));
                    }
                });
            }
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "打开失败", ex.getMessage());
        }
    }

    /**
     * Opens the address in the desktop's browser. Desktop calls run off the FX thread: on Linux,
     * made from it, they block the FX thread and the window freezes.
     */
    private void browse(URI uri) {
        // The common pool is used rather than the converter executor, so opening a page never
        // waits behind conversions.
        CompletableFuture.runAsync(() -> {
            try {
                Desktop.getDesktop().browse(uri);
            } catch (Exception ex) {
                ex.printStackTrace();
                Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "打开失败", "无法打开浏览器: " + ex.getMessage()));
            }
        });
    }

    /**
     * Null or empty text leaves the clipboard unchanged.
     */
    private void copyToClipboard(String text) {
        if (text == null || text.isEmpty())
            return;
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
    }

    /**
     * A strict decoder reports malformed input instead of replacing it, so any invalid byte
     * sequence returns false; pure ASCII and empty input return true.
     */
    private boolean isUtf8(byte[] bytes) {
        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            decoder.onMalformedInput(CodingErrorAction.REPORT);
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
            decoder.decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps tab, line feed, carriage return, U+0020 to U+D7FF and U+E000 to U+FFFD; every other
     * character, including other control characters and anything above U+FFFD such as emoji, is
     * removed. Null becomes empty text.
     */
    private String sanitizeXml(String text) {
        if (text == null)
            return "";
        return text.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD]", "");
    }

    /**
     * Shows a non-blocking alert owned by the current main window; a null message shows empty.
     * root must be in a showing scene when this is called.
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content == null ? "" : content);
        alert.initOwner(root.getScene().getWindow());
        alert.show();
    }

    /**
     * launch creates the MainApp instance and calls start on the FX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * One table row: the source path plus the observable properties the table columns display.
     * Properties are changed on the FX thread, which is why workers post their updates with
     * Platform.runLater.
     */
    private static class ConversionItem {
        final Path file;
        final StringProperty name;
        final StringProperty pathText;
        final StringProperty status;
        final DoubleProperty progress;
        final StringProperty outputPath;
        final StringProperty error;
        final StringProperty sizeText;

        ConversionItem(Path file) {
            this.file = file;
            this.name = new SimpleStringProperty(file.getFileName().toString());
            this.pathText = new SimpleStringProperty(file.toAbsolutePath().toString());
            // Status starts as '待处理'; jobs set strings such as '转换中', '拆分中', '已完成' or '失败', and
            // convertItem reads it to refuse a second start of the same row.
            this.status = new SimpleStringProperty("待处理");
            this.progress = new SimpleDoubleProperty(0);
            this.outputPath = new SimpleStringProperty("");
            this.error = new SimpleStringProperty("");
            long size = 0;
            try {
                // An unreadable size counts as 0 and shows '0 B'.
                size = Files.size(file);
            } catch (IOException ignored) {
            }
            this.sizeText = new SimpleStringProperty(formatSize(size));
        }

        /**
         * Picks the unit from the base-1024 magnitude: 1536 gives log1024 ≈ 1.06, so KB and 1536 /
         * 1024 = '1.5 KB'; 500 gives '500 B'. At most one decimal, with thousands grouping.
         */
        private String formatSize(long size) {
            if (size <= 0) return "0 B";
            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }
    }

    /**
     * Holds one function page's state: its root node, file list, option widgets, progress widgets,
     * output folder and mode, and the running flag. Panes live in modulePanes for the whole
     * session.
     */
    private static class ModulePane {
        final String name;
        final StackPane root = new StackPane();

        final ObservableList<ConversionItem> items = FXCollections.observableArrayList();
        /**
         * The fixed folder, used in FIXED mode and as the fallback when a source has no parent.
         */
        Path outputDir;
        /**
         * Set on the FX thread when a batch, split or merge starts and cleared when it ends;
         * single-row conversions leave it alone.
         */
        boolean isRunning;

        // 参数控件（按模块独立）
        final ComboBox<String> ofdExportType = new ComboBox<>();
        final ComboBox<String> imageFormat = new ComboBox<>();
        final CheckBox isLongImage = new CheckBox("输出长图");
        final ComboBox<String> longImageJoinType = new ComboBox<>();
        final ComboBox<Integer> longImagePageCount = new ComboBox<>();

        // 进度
        final ProgressBar overallProgress = new ProgressBar();
        final Label overallStatus = new Label();

        // OFD合并
        final CheckBox mergeToOfd = new CheckBox("合并到一个OFD文件");

        // 输出目录策略
        OutputDirMode outputDirMode = OutputDirMode.FIXED;

        ModulePane(String name) {
            this.name = name;
            this.outputDir = defaultOutputDir();
            // init combos
            ofdExportType.getItems().addAll("PDF", "DOCX", "TXT");
            ofdExportType.setValue("PDF");
            imageFormat.getItems().addAll("PNG", "JPG");
            imageFormat.setValue("PNG");
            isLongImage.setSelected(false);
            longImageJoinType.getItems().addAll("拼长竖图", "拼长横图");
            longImageJoinType.setValue("拼长竖图");
            longImagePageCount.getItems().addAll(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
            // Long images join 10 pages each by default.
            longImagePageCount.setValue(10);
        }

        /**
         * The default output is the 'OFD转换输出' folder in the user's home directory; it is created
         * when a job first needs it.
         */
        private Path defaultOutputDir() {
            Path home = Paths.get(System.getProperty("user.home"));
            return home.resolve("OFD转换输出");
        }
    }

    // 图片转为单页OFD（优先使用版面化，失败时回退到 ImageConverter）
    private void convertImageToOfd(Path src, Path out) throws Exception {
        // The layout exception is discarded; only a failure of the ImageConverter fallback reaches
        // the caller.
        try {
            convertImageToOfdByLayout(src, out);
        } catch (Exception layoutEx) {
            try (ImageConverter converter = new ImageConverter(out)) {
                converter.convert(src);
            }
        }
    }

    // 版面化转换：按原图尺寸(像素→mm，按96dpi)插入Img元素，无边距与缩放
    private void convertImageToOfdByLayout(Path src, Path out) throws IOException {
        // ImageIO.read returns null for formats it has no reader for, which becomes an IOException
        // so convertImageToOfd tries its fallback.
        BufferedImage bi = ImageIO.read(src.toFile());
        if (bi == null) {
            throw new IOException("无法读取图片：" + src.getFileName());
        }
        // At 96 dpi, 800 × 600 pixels give 211.67 × 158.75 mm.
        double widthMm = bi.getWidth() * 25.4 / 96.0;
        double heightMm = bi.getHeight() * 25.4 / 96.0;

        PageLayout pl = new PageLayout(widthMm, heightMm).setMargin(0.0);
        try (OFDDoc doc = new OFDDoc(out)) {
            // The default layout and the virtual page share the same zero-margin size, so the
            // single page matches the image exactly.
            doc.setDefaultPageLayout(pl);
            VirtualPage vPage = new VirtualPage(pl);
            Img img = new Img(widthMm, heightMm, src.toAbsolutePath());
            img.setBorder(0.0);
            img.setPadding(0.0);
            img.setPosition(Position.Absolute).setX(0.0).setY(0.0);
            vPage.add(img);
            doc.addVPage(vPage);
        }
    }
}
