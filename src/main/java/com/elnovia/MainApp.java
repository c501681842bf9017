package com.elnovia;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;
import org.zallero.font.Font;
import org.zallero.font.FontName;

/**
 * JavaFX entry point for the OFD converter desktop application.
 * Coordinates UI layout, user interactions, and conversion workers.
 */
public class MainApp extends Application {

    // UI constants
    private static final double SIDEBAR_WIDTH = 180;

    // Window drag state
    private double xOffset = 0;
    private double yOffset = 0;

    // Top-level layout
    private BorderPane root;
    private VBox homeView;
    private HBox functionalView;
    private HBox backButton;
    private VBox sidebar;
    private StackPane contentArea;

    // Functional module panes
    private final Map<String, ModulePane> modulePanes = new HashMap<>();
    private String currentFunctionName;

    // Login and ad carousel
    private LoginManager loginManager = new LoginManager();
    private AdManager adManager = new AdManager();
    private final List<AdManager.AdInfo> preloadedAdInfos = new ArrayList<>();
    private final List<Image> preloadedAdImages = new ArrayList<>();
    private int currentAdIndex = 0;
    private Timeline adCarouselTimeline;

    // Authorization verification manager
    private AuthManager authManager = new AuthManager();

    // Custom link manager
    private CustomLinkManager customLinkManager = new CustomLinkManager();
    
    // Feedback manager
    private FeedbackManager feedbackManager = new FeedbackManager();


    // Top-right user box
    private HBox userBox;
    private static final Map<String, Font> FONT_CACHE = new HashMap<>();
    /**
     * Null and empty aliases share one cache key ("family|"). If construction throws, the SimSun
     * fallback is cached under that key too, so the same family is never retried.
     */
    private static Font getCachedFont(String familyName, String alias) {
        String key = familyName + "|" + (alias != null ? alias : "");
        return FONT_CACHE.computeIfAbsent(key, k -> {
            try {
                return new Font(familyName, alias);
            } catch (Exception e) {
                return FontName.SimSun.font();
            }
        });
    }

    /**
     * Pool size is cores/2, clamped to 2..4: 2 cores give 2 threads, 8 give 4, 16 are capped at 4.
     * Worker threads are daemons, so queued or running conversions never keep the JVM alive after
     * the window closes.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(
            Math.min(4, Math.max(2, Runtime.getRuntime().availableProcessors() / 2)),
            r -> {
                Thread t = new Thread(r, "converter-worker");
                t.setDaemon(true);
                return t;
            }
    );

    private enum OutputDirMode {
        FIXED, SOURCE_FOLDER
    }

    // Shared patterns and function ids
    private static final Pattern FIRST_NUMBER_PATTERN = Pattern.compile("(\\d+)");
    private static final String ID_OFD_TO_OTHER = "ofd_to_other";
    private static final String ID_OTHER_TO_OFD = "other_to_ofd";
    private static final String ID_OFD_TO_IMAGE = "ofd_to_image";
    private static final String ID_IMAGE_TO_OFD = "image_to_ofd";

    /**
     * Null maps to ofd_to_other. Labels are compared in the current language, so a name captured
     * before a language switch may not match. Any unrecognised name comes back trimmed but
     * unchanged, so callers can get a value outside the four ids.
     */
    private String toFunctionId(String name) {
        if (name == null) return ID_OFD_TO_OTHER;
        String t = name.trim();
        if (t.equals(I18n.t("sidebar.ofd_to_other", "OFD转其他"))) return ID_OFD_TO_OTHER;
        if (t.equals(I18n.t("sidebar.other_to_ofd", "其他转OFD"))) return ID_OTHER_TO_OFD;
        if (t.equals(I18n.t("sidebar.ofd_to_image", "OFD转图片"))) return ID_OFD_TO_IMAGE;
        if (t.equals(I18n.t("sidebar.image_to_ofd", "图片转OFD"))) return ID_IMAGE_TO_OFD;
        // Fallback to English ids if already internal
        if (ID_OFD_TO_OTHER.equals(t) || ID_OTHER_TO_OFD.equals(t) || ID_OFD_TO_IMAGE.equals(t) || ID_IMAGE_TO_OFD.equals(t)) return t;
        return t;
    }

    @Override
    public void start(Stage primaryStage) {
        // Preload advertisement content as early as possible
        preloadAd();
        
        // Set application icon
        try {
            // Try to load icon from resources
            InputStream iconStream = MainApp.class.getResourceAsStream("/com/elnovia/OFD_fixed.png");
            // Lookup order is the bundled PNG, then the bundled ICO, then files on disk. Any
            // exception only skips the icon; startup continues.
            if (iconStream == null) {
                iconStream = MainApp.class.getResourceAsStream("/com/elnovia/OFD.ico");
            }
            
            if (iconStream != null) {
                primaryStage.getIcons().add(new Image(iconStream));
            } else {
                // Fallback to specific path
                String fallbackPath = "c:\\Users\\admin\\Desktop\\ff\\鲲穹AIOFD转换器\\鲲穹AIOFD转换器源码\\src\\main\\resources\\com\\kunqiong\\OFD_fixed.png";
                File fallbackFile = new File(fallbackPath);
                if (!fallbackFile.exists()) {
                    fallbackPath = "c:\\Users\\admin\\Desktop\\ff\\鲲穹AIOFD转换器\\鲲穹AIOFD转换器源码\\src\\main\\resources\\com\\kunqiong\\OFD.ico";
                    fallbackFile = new File(fallbackPath);
                }
                
                if (fallbackFile.exists()) {
                    primaryStage.getIcons().add(new Image(fallbackFile.toURI().toString()));
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to load application icon: " + e.getMessage());
        }
        
        // A transparent stage has no OS title bar, so the drag handlers below are the only way to
        // move the window. Rounded corners and the shadow show through the transparent fill.
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        primaryStage.setTitle("OFD转换器");

        root = new BorderPane();
        root.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-border-radius: 15;");
        
        // Drop shadow around the window content
        DropShadow dropShadow = new DropShadow();
        dropShadow.setRadius(10.0);
        dropShadow.setOffsetX(0.0);
        dropShadow.setOffsetY(0.0);
        dropShadow.setColor(Color.rgb(0, 0, 0, 0.2));
        root.setEffect(dropShadow);

        // Top layer navigation bar
        HBox topBar = createTopBar(primaryStage);
        root.setTop(topBar);

        // Center: Initially shows function menu (Home)
        homeView = createHomeView();
        functionalView = createFunctionalView();
        root.setCenter(homeView);

        // Add padding to root container to allow drop shadow to render
        StackPane mainWrapper = new StackPane(root);
        // The 10 px padding matches the shadow radius, so the shadow is not clipped at the window
        // edge.
        mainWrapper.setPadding(new Insets(10));
        mainWrapper.setBackground(Background.EMPTY);

        Scene scene = new Scene(mainWrapper, 1020, 670);
        // The resource name is resolved relative to this class's package.
        scene.getStylesheets().add(getClass().getResource("style.css").toExternalForm());
        scene.setFill(Color.TRANSPARENT);

        // Make the window draggable (background only)
        mainWrapper.setOnMousePressed(event -> {
            // The grab point is recorded in scene coordinates. With no decorations, the scene
            // origin is the window origin.
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });

        mainWrapper.setOnMouseDragged(event -> {
            // This keeps the grabbed point under the cursor. For example, pressing at scene (100,
            // 20) and dragging to screen (600, 300) places the window at (500, 280).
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
            action.run();
            return; 
        }

        // On this path the action always runs on the FX thread. On the locally authorized path
        // above, it runs synchronously on the caller's thread.
        authManager.checkNeedAuthCode().thenAccept(result -> {
            Platform.runLater(() -> {
                // Re-check local authorization status to ensure real-time (prevent false positives due to asynchronous delay)
                boolean locallyAuthorized = authManager.isLocallyAuthorized();
                
                // Scenario 1: Server requires authorization, or local is not authorized -> Show authorization dialog
                boolean shouldShowDialog = result.isNeed || !locallyAuthorized;
                                      
                if (shouldShowDialog) {
                    // A null or blank URL from the server falls back to the locally configured
                    // auth URL.
                    String authUrl = (result.authUrl != null && !result.authUrl.isBlank()) ? 
                        result.authUrl : authManager.getAuthCodeUrl();
                    // The dialog blocks in showAndWait, so this must stay inside runLater on the
                    // FX thread. The action runs only after a successful verification, never on
                    // cancel.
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
                // When the server check fails, local status alone decides.
                if (authManager.isLocallyAuthorized()) {
                    action.run();
                } else {
                        boolean verifiedInDialog = showAuthDialog(null, authManager.getAuthCodeUrl());
                        if (verifiedInDialog) {
                            action.run();
                        }
                }
            });
            return null;
        });
    }

    // Remember the last input in the authorization dialog
    private String lastAuthCodeInput = "";

    /**
     * Show authorization verification dialog
     */
    private boolean showAuthDialog(Stage owner, String authUrl) {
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
        
        // Lambdas cannot assign a local, hence the holder. It is set only on a valid code, so
        // closing via the button or Escape returns false.
        java.util.concurrent.atomic.AtomicBoolean verifiedOk = new java.util.concurrent.atomic.AtomicBoolean(false);
        
        // Main container: Note padding is used for the shadow space, set to transparent
        StackPane rootPane = new StackPane();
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
        closeBtn.setOnAction(e -> dialog.close());
        StackPane.setAlignment(closeBtn, Pos.TOP_RIGHT);
        // 35 px is the 20 px root padding plus 15 px inside the card's corner.
        StackPane.setMargin(closeBtn, new Insets(35, 35, 0, 0));
        
        // 2. Title bar (Logo + Title)
        javafx.scene.layout.HBox headerBox = new javafx.scene.layout.HBox(12);
        headerBox.setAlignment(Pos.CENTER);
        
        // Logo
        javafx.scene.image.ImageView logoView = new javafx.scene.image.ImageView();
        try {
             // A relative lookup is tried first, then an absolute one. If neither is found, or
             // loading throws, the ImageView stays empty and the title still shows.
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
        
        // Input typed earlier in this session, even unverified, takes precedence over the stored
        // code.
        String savedCode = lastAuthCodeInput.isEmpty() ? authManager.getSavedAuthCode() : lastAuthCodeInput;
        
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
        
        // Text is copied into the field being revealed, so the visible field always holds the
        // current input. The verify handler reads only the visible one.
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
        
        // The toggle button is added last so it sits above both fields and receives the clicks.
        inputStack.getChildren().addAll(passwordField, textField, toggleBtn);
        
        // 5. Error hint Label
        Label errorLabel = new Label();
        errorLabel.setTextFill(Color.web("#FF4D4F")); // Red font color
        errorLabel.setFont(javafx.scene.text.Font.font("System", 12));
        // While unmanaged and empty, the label takes no room in the VBox. It is managed only while
        // an error is shown.
        errorLabel.setManaged(false); // Default is not managed, does not take up space
        
        // 6. Verify Button
        Button verifyBtn = new Button(I18n.t("auth.verify", "验证授权"));
        verifyBtn.setPrefWidth(380);
        verifyBtn.setMaxWidth(380);
        verifyBtn.setPrefHeight(50);
        verifyBtn.setStyle("-fx-background-color: #007BFF; -fx-text-fill: white; -fx-font-size: 18; " +
                         "-fx-font-weight: bold; -fx-background-radius: 10; -fx-cursor: hand;");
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
        
        getLink.setOnAction(e -> {
            try {
                java.awt.Desktop.getDesktop().browse(new java.net.URI(authUrl));
            } catch (Exception ex) { ex.printStackTrace(); }
        });
        
        footerBox.getChildren().addAll(footerText, getLink);
        
        // Add logic
        verifyBtn.setOnAction(e -> {
            // Read whichever field is currently visible
            String code = passwordField.isVisible() ? passwordField.getText().trim() : textField.getText().trim();
            // This is stored before the empty check, so even a cleared input is remembered.
            lastAuthCodeInput = code; 
            
            // Input is trimmed, so whitespace-only counts as empty and never reaches the server.
            if (code.isEmpty()) {
                errorLabel.setText(I18n.t("auth.input.placeholder", "请输入授权码"));
                errorLabel.setManaged(true);
                return;
            }
            // Disabled while the request is pending to prevent duplicate submissions. It is
            // re-enabled only on an invalid result; a valid one closes the dialog.
            verifyBtn.setDisable(true);
            verifyBtn.setText(I18n.t("auth.activating", "正在激活..."));
            errorLabel.setText(""); // Clear error message
            errorLabel.setManaged(false); // Remove location occupation
            
            // The result may arrive off the FX thread, so UI changes are posted back with
            // runLater.
            authManager.verifyAuthCode(code).thenAccept(valid -> Platform.runLater(() -> {
                if (valid) {
                    verifiedOk.set(true);
                    dialog.close();
                } else {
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
        
        rootPane.getChildren().addAll(contentBox, closeBtn);
        
        // 520 x 420 includes the 20 px transparent padding on each side around the 480 px card,
        // leaving room for its drop shadow.
        Scene scene = new Scene(rootPane, 520, 420); 
        scene.setFill(Color.TRANSPARENT);
        
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                dialog.close();
            }
        });
        dialog.setScene(scene);
        
        // Add entry animation
        contentBox.setScaleX(0.8);
        contentBox.setScaleY(0.8);
        contentBox.setOpacity(0);
        
        ScaleTransition st = new ScaleTransition(Duration.millis(300), contentBox);
        st.setToX(1.0);
        st.setToY(1.0);
        
        FadeTransition ft = new FadeTransition(Duration.millis(300), contentBox);
        ft.setToValue(1.0);
        
        // Playback waits until the window is shown, because showAndWait below blocks. Content
        // starts at 0.8 scale and opacity 0 and reaches full size in 300 ms.
        dialog.setOnShown(e -> {
            st.play();
            ft.play();
        });
        
        dialog.showAndWait();
        
        // Update state when dialog closes (cancel or X)
        lastAuthCodeInput = passwordField.isVisible() ? passwordField.getText().trim() : textField.getText().trim();
        
        // True only if verification succeeded before the dialog closed.
        return verifiedOk.get();
    }
    
}
