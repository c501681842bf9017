package com.elnovia;

import java.awt.Desktop;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import javafx.animation.ScaleTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.zallero.font.Font;

/**
 * Main window with a custom top bar. modulePanes and currentFunctionName track which function page
 * is open, so the back button can reset it.
 */
public class MainApp extends Application {

    private HBox backButton;

    private final Map<String, ModulePane> modulePanes = new HashMap<>();

    /**
     * Null means no function page has been opened yet; the back handler checks for that.
     */
    private String currentFunctionName;

    private LoginManager loginManager = new LoginManager();
    private FeedbackManager feedbackManager = new FeedbackManager();
    private HBox userBox;

    /**
     * 创建顶部栏
     */
    private HBox createTopBar(Stage stage) {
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
            // The PNG is tried first and the .ico only when the PNG resource is absent. A null
            // stream means the resource is not on the classpath.
            if (iconStream == null) iconStream = getClass().getResourceAsStream("/com/elnovia/OFD.ico");

            if (iconStream != null) {
                logoView.setImage(new Image(iconStream));
            } else {
                // 兜底：尝试开发环境路径
                String devIconPath = "c:\\Users\\admin\\Desktop\\ff\\星河AIOFD转换器\\星河AIOFD转换器源码\\src\\main\\resources\\com\\kunqiong\\OFD_fixed.png";
                File f = new File(devIconPath);
                if (!f.exists()) f = new File("c:\\Users\\admin\\Desktop\\ff\\星河AIOFD转换器\\星河AIOFD转换器源码\\src\\main\\resources\\com\\kunqiong\\OFD.ico");
                if (f.exists()) logoView.setImage(new Image(f.toURI().toString()));
            }
            // The fit size is set even when no image was found, so the logo slot keeps a 24x24 box
            // with the aspect ratio preserved.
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
        // An invisible node still takes part in layout, so the back button's space stays reserved
        // while it is hidden.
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
        // Clearing items before going home means the next visit to this function starts with an
        // empty list.
        backButton.setOnMouseClicked(e -> {
            // 切换回主页前，先清理当前功能页的状态
            if (currentFunctionName != null) {
                ModulePane currentPane = modulePanes.get(currentFunctionName);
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
        
        // userBox must already be assigned here, because the deferred rebuild reads it.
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
        // The icon switches between one square and two overlapping squares to show whether the
        // next click restores or maximizes.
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
        // The close button must be added last, because only it gets the rounded top-right corner
        // that sits at the window edge.
        StackPane closeBtn = createControlButton(closeIcon, "#fb7373", true);
        closeBtn.setOnMouseClicked(e -> stage.close());

        controls.getChildren().addAll(minBtn, maxBtn, closeBtn);

        topBar.getChildren().addAll(logoBox, backButton, spacer, userBox, controls);
        return topBar;
    }

    /**
     * Rebuilds userBox from scratch on the FX thread, so it can be called from the background
     * callbacks below. There are three states: no token shows the login link, a token without user
     * info shows a loading label, and a token with info shows the profile pill.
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

            ContextMenu moreMenu = new ContextMenu();
            moreMenu.getStyleClass().add("user-context-menu");

            MenuItem updateItem = new MenuItem(I18n.t("menu.more.update", "检查更新"));
            updateItem.setOnAction(e -> UpdateManager.checkUpdate(true));

            MenuItem feedbackItem = new MenuItem(I18n.t("menu.more.feedback", "问题反馈"));
            feedbackItem.setOnAction(e -> {
                feedbackManager.fetchFeedbackUrl().thenAccept(url -> {
                    // Falls back to the fixed feedback address when the fetch yields null or an
                    // empty string.
                    String finalUrl = (url != null && !url.isEmpty()) ? url : "https://www.feedback-center.example/feedback?soft_number=10022";
                    // The browser is opened from the FX thread, not the thread that completed the
                    // fetch.
                    Platform.runLater(() -> {
                        try {
                            Desktop.getDesktop().browse(new URI(finalUrl));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                });
            });

            MenuItem languageItem = new MenuItem(I18n.t("menu.more.language", "语言"));
            // The menu is hidden first so it does not stay open over the dialog.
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

            if (loginManager.getCurrentToken() == null) {
                Label loginBtn = new Label(I18n.t("login.signin", "登录"));
                loginBtn.getStyleClass().add("login-link-btn");
                loginBtn.setCursor(Cursor.HAND);
                loginBtn.setOnMouseClicked(e -> startLoginFlow());
                userBox.getChildren().add(loginBtn);
            } else if (loginManager.getCurrentUserInfo() == null) {
                // When the fetch finishes, this runs again and lands in the profile branch. A null
                // result logs out instead, so the next rebuild shows the login link rather than
                // fetching again forever.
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
                if (info.avatar != null && !info.avatar.isEmpty()) {
                    try {
                        String avatarUrlRaw = info.avatar;
                        // 去掉转义的斜杠
                        String avatarUrl = avatarUrlRaw.replace("\\/", "/");
                        
                        // 创建并加载异步图片
                        Image avatarImg = new Image(avatarUrl, true); // 开启后台加载
                        
                        // 监听加载完成事件
                        avatarImg.progressProperty().addListener((obs, oldProgress, newProgress) -> {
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

                // A missing nickname falls back to a generic label, so the name label is never
                // given null.
                Label nameLabel = new Label(info.nickname != null ? info.nickname : "用户");
                nameLabel.getStyleClass().add("user-name-label");
                
                Label chevron = new Label("▼");
                chevron.getStyleClass().add("user-chevron");
                
                profileBox.getChildren().addAll(avatarCircle, nameLabel, chevron);
                
                ContextMenu menu = new ContextMenu();
                MenuItem logoutItem = new MenuItem(I18n.t("logout.title", "退出登录"));
                logoutItem.getStyleClass().add("logout-menu-item");
                logoutItem.setOnAction(e -> {
                    // Logout happens only after the user confirms; the rebuild then shows the
                    // login link.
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
     * Shows the waiting state immediately, then fetches the web login address, opens the browser
     * and polls. The same encoded nonce goes to the browser and to the poller, which ties polling
     * to this attempt.
     */
    private void startLoginFlow() {
        Platform.runLater(() -> {
            userBox.getChildren().clear();
            Label statusLabel = new Label(I18n.t("login.fetching", "请在浏览器中完成登录..."));
            statusLabel.getStyleClass().add("login-status-label");
            Label cancelBtn = new Label(I18n.t("login.cancel", "取消"));
            cancelBtn.getStyleClass().add("login-cancel-btn");
            // Cancel stops polling and rebuilds the normal user area.
            cancelBtn.setOnMouseClicked(e -> { loginManager.stopPolling(); updateUserUI(); });
            userBox.getChildren().addAll(statusLabel, cancelBtn);
        });

        try {
            String encodedNonce = loginManager.generateEncodedNonce();
            loginManager.fetchWebLoginUrl().thenAccept(url -> {
                if (url != null) {
                    try {
                        loginManager.openLoginBrowser(url, encodedNonce);
                        loginManager.startPolling(encodedNonce, new LoginManager.PollingCallback() {
                            // These callbacks may arrive off the FX thread. updateUserUI posts its
                            // own rebuild, but the alert is wrapped explicitly.
                            @Override public void onSuccess(String token) { updateUserUI(); }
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
        StackPane btn = new StackPane();
        // The height of 42 matches the top bar's preferred height, so the buttons fill it
        // vertically.
        btn.setPrefSize(46, 42);
        btn.getStyleClass().add("control-button");
        if (isClose) {
            btn.getStyleClass().add("close-button");
            btn.setStyle("-fx-background-radius: 0 15 0 0;");
        }
        btn.getChildren().add(icon);
        
        // Only the close button changes its icon stroke on hover, to white, for contrast with its
        // background style.
        if (isClose) {
            btn.setOnMouseEntered(e -> icon.setStroke(Color.WHITE));
            btn.setOnMouseExited(e -> icon.setStroke(Color.web("#666666")));
        }
        
        return btn;
    }

    private VBox createCard(String title, String subtext, String... icons) {
        VBox card = new VBox(15);
        card.setPrefSize(400, 240);
        card.setPadding(new Insets(30));
        card.getStyleClass().add("card");
        card.setCursor(Cursor.HAND);
        // The card title is what gets passed as the function name, so changing the title text
        // changes which function is requested.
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
        // One file badge per icon string; with no strings the badge row stays empty.
        for (String iconText : icons) {
            StackPane fileIcon = createFileIcon(iconText);
            fileIcons.getChildren().add(fileIcon);
        }

        bottomPart.getChildren().addAll(arrowCircle, fileIcons);
        card.getChildren().addAll(titleLabel, subLabel, spacer, bottomPart);

        DropShadow shadow = new DropShadow();
        shadow.setColor(Color.rgb(0, 0, 0, 0.15));
        shadow.setRadius(20);
        shadow.setOffsetX(5);
        shadow.setOffsetY(5);

        // Each hover starts a new 200 ms transition with only the target set. It begins from the
        // current scale, so a quick enter/exit continues from where the last one stopped.
        card.setOnMouseEntered(e -> {
            card.setEffect(shadow);
            ScaleTransition st = new ScaleTransition(Duration.millis(200), card);
            st.setToX(1.01);
            st.setToY(1.01);
            st.play();
            // The 2-pixel lift is applied at once, not animated, and is reset to 0 on exit.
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

    }
