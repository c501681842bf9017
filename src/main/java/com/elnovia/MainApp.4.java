package com.elnovia;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;
import org.zallero.font.Font;

public class MainApp extends Application {
    private StackPane contentArea;
    private final Map<String, ModulePane> modulePanes = new HashMap<>();
    private VBox sidebar;
    private AdManager adManager = new AdManager();
    /**
     * This list and the image list are parallel and guarded by this list's monitor.
     */
    private final List<AdManager.AdInfo> preloadedAdInfos = new ArrayList<>();
    private final List<Image> preloadedAdImages = new ArrayList<>();
    /**
     * The index is shared by the timer, the arrows and the dots, so every path that changes it
     * moves the same carousel.
     */
    private int currentAdIndex = 0; // 当前显示的广告索引
    private Timeline adCarouselTimeline; // 轮播定时器

    // 文件图标构建方法
    private StackPane createFileIcon(String text) {
        StackPane stack = new StackPane();
        stack.getStyleClass().add("file-icon");

        // 根据文件类型选择颜色
        Color bgColor;
        // text must not be null, because a switch on a null String throws NullPointerException.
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
        // With width 36, height 48 and fold 10, this traces 0,0 → 26,0 → 36,10 → 36,48 → 0,48,
        // which cuts off the top-right corner.
        docShape.setContent(String.format(
            "M 0 0 L %f 0 L %f %f L %f %f L 0 %f Z",
            width - foldSize, width, foldSize, width, height, height
        ));
        docShape.setFill(bgColor);

        // 折角效果
        SVGPath fold = new SVGPath();
        // This is the triangle 26,0 → 26,10 → 36,10 that fills the cut corner, drawn
        // half-transparent white.
        fold.setContent(String.format(
            "M %f 0 L %f %f L %f %f Z",
            width - foldSize, width - foldSize, foldSize, width, foldSize
        ));
        fold.setFill(Color.WHITE);
        fold.setOpacity(0.5);

        // 文件类型标签
        Label label = new Label(text);
        label.setTextFill(Color.WHITE);
        label.setFont(javafx.scene.text.Font.font("System", FontWeight.NORMAL, 10));
        // The top margin pushes the label below the folded corner.
        StackPane.setMargin(label, new Insets(10, 0, 0, 0)); // 微调标签位置
        StackPane.setAlignment(label, Pos.CENTER);

        stack.getChildren().addAll(docShape, fold, label);
        stack.setPrefSize(width, height);
        return stack;
    }

    // 功能区视图
    private HBox createFunctionalView() {
        HBox container = new HBox();
        container.getStyleClass().add("functional-container");

        // 侧边栏 (固定宽度180px)
        sidebar = new VBox(5);
        sidebar.setPrefWidth(180);
        sidebar.setMinWidth(180);
        sidebar.setMaxWidth(180);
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
        // A zero minimum width lets the content area shrink below its children's preferred width
        // when the window narrows.
        contentArea.setMinWidth(0);
        HBox.setHgrow(contentArea, Priority.ALWAYS);
        contentArea.setPadding(new Insets(12));

        container.getChildren().addAll(sidebar, contentArea);
        return container;
    }

    /**
     * [广告逻辑] 预加载广告位
     */
    private void preloadAd() {
        // 拉取广告位 04 和 05 的广告数据并缓存
        String[] positions = {"adv_position_04", "adv_position_05"};

        for (String pos : positions) {
            // The callback can run off the FX thread, so both lists are filled under the
            // preloadedAdInfos lock. Null results are dropped and never shift the indices.
            adManager.fetchAd(pos).thenAccept(adInfo -> {
                if (adInfo != null) {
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
     * [UI] 侧边栏广告区域 (150x225)
     * 支持广告轮播，带左右切换箭头
     */
    private StackPane createSidebarAdBox() {
        StackPane adContainer = new StackPane();
        adContainer.getStyleClass().add("sidebar-ad-container");
        adContainer.setPrefSize(150, 225);
        // Capping the max size keeps the parent VBox from stretching the box beyond 150x225.
        adContainer.setMaxSize(150, 225); // 强制固定尺寸，防止布局拉伸
        // createFunctionalView sets its own margin on this node afterwards, which replaces this
        // one.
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
        indicatorBox.setMouseTransparent(false);
        // With pickOnBounds false, only the dots themselves catch clicks. Empty parts of the row
        // let clicks through to the image beneath.
        indicatorBox.setPickOnBounds(false);
        indicatorBox.setPrefHeight(20); // 给指示器足够的高度以便点击
        indicatorBox.setMaxHeight(20);

        StackPane.setAlignment(indicatorBox, Pos.BOTTOM_CENTER);
        StackPane.setMargin(indicatorBox, new Insets(0, 0, 10, 0)); // 距离底部 10px

        adContainer.getChildren().addAll(imageLayer, prevBtn, nextBtn, indicatorBox);

        // 鼠标悬停暂停轮播，显示箭头
        adContainer.setOnMouseEntered(e -> {
            // The timeline is null until the first ads arrive, so hovering before then only shows
            // the arrows.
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
            // Consuming the click stops it from bubbling up to the ad container.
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

        // 每秒检查一次（共5次），有广告数据时启动轮播
        Timeline initialCheck = new Timeline(
            new KeyFrame(Duration.seconds(1), e -> {
                synchronized (preloadedAdInfos) {
                    if (!preloadedAdInfos.isEmpty()) {
                        startAdCarousel(adContainer, placeholderLabel);
                    }
                }
            })
        );
        initialCheck.setCycleCount(5);
        initialCheck.play();

        return adContainer;
    }

    /**
     * 创建导航按钮 (左/右箭头)
     */
    private Button createNavButton(String direction, Pos pos) {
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
        btn.setFocusTraversable(false);

        StackPane.setAlignment(btn, pos);
        StackPane.setMargin(btn, new Insets(0, 5, 0, 5));

        return btn;
    }

    /**
     * 启动广告轮播
     */
    private void startAdCarousel(StackPane adContainer, Label placeholderLabel) {
        // Restarting must stop the previous timeline, otherwise several timers would advance the
        // index at once.
        if (adCarouselTimeline != null) {
            adCarouselTimeline.stop();
        }

        // 创建指示器圆点
        HBox indicatorBox = (HBox) adContainer.getProperties().get("indicatorBox");
        setupIndicators(indicatorBox, adContainer, placeholderLabel);

        // 初始显示
        updateAdDisplay(adContainer, placeholderLabel);

        // 每5秒轮播
        adCarouselTimeline = new Timeline(
            new KeyFrame(Duration.seconds(5), e -> {
                synchronized (preloadedAdInfos) {
                    if (preloadedAdInfos.size() > 1) {
                        // This wraps forward through the list. With two ads, index 1 becomes (1 +
                        // 1) % 2 = 0. A single ad never rotates.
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
        indicatorBox.getChildren().clear();

        synchronized (preloadedAdInfos) {
            for (int i = 0; i < preloadedAdInfos.size(); i++) {
                final int index = i;
                Circle dot = new Circle(4, Color.WHITE);
                dot.setOpacity(0.4);
                dot.setCursor(Cursor.HAND);
                dot.setStroke(Color.web("#000000", 0.3));
                dot.setStrokeWidth(1);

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
        synchronized (preloadedAdInfos) {
            if (preloadedAdInfos.size() <= 1) return;

            // Adding the size before the modulo keeps the index non-negative when stepping back.
            // With three ads, going back from 0 gives (0 - 1 + 3) % 3 = 2.
            currentAdIndex = (currentAdIndex + direction + preloadedAdInfos.size()) % preloadedAdInfos.size();
            updateAdDisplay(adContainer, placeholderLabel);
        }
    }

    /**
     * 更新广告显示内容
     */
    private void updateAdDisplay(StackPane adContainer, Label placeholderLabel) {
        AdManager.AdInfo adInfo;
        Image adImage;

        synchronized (preloadedAdInfos) {
            if (preloadedAdInfos.isEmpty()) return;
            // The list can be smaller than a stale index, so an out-of-range index falls back to
            // the first ad rather than throwing.
            if (currentAdIndex >= preloadedAdInfos.size()) currentAdIndex = 0;

            adInfo = preloadedAdInfos.get(currentAdIndex);
            // Images are read by the same index as infos. This holds only because preloadAd adds
            // to both lists inside one synchronized block, so entry i of each list belongs to the
            // same ad.
            adImage = preloadedAdImages.get(currentAdIndex);

            // 更新指示器状态
            HBox indicatorBox = (HBox) adContainer.getProperties().get("indicatorBox");
            if (indicatorBox != null) {
                for (int i = 0; i < indicatorBox.getChildren().size(); i++) {
                    Circle dot = (Circle) indicatorBox.getChildren().get(i);
                    // Only the dot at currentAdIndex is fully opaque. When there are more ads than
                    // dots, the extra ads have no dot to highlight.
                    dot.setOpacity(i == currentAdIndex ? 1.0 : 0.4);
                    dot.setStroke(Color.web("#000000", 0.2));
                    dot.setStrokeWidth(1);
                }
            }
        }

        if (adInfo == null || adImage == null) return;

        // 错误检查
        if (adImage.isError()) return;

        StackPane imageLayer = (StackPane) adContainer.getProperties().get("imageLayer");

        if (adImage.getProgress() == 1.0) {
            showAdInContainer(imageLayer, adInfo, adImage, placeholderLabel);
        } else {
            // The image loads in the background, so the ad is shown when progress reaches 1.0.
            // showAdInContainer posts its work to the FX thread again, so the outer runLater only
            // adds another hop.
            adImage.progressProperty().addListener((obs, old, progress) -> {
                if (progress.doubleValue() == 1.0) {
                    Platform.runLater(() -> showAdInContainer(imageLayer, adInfo, adImage, placeholderLabel));
                }
            });
        }
    }

    /**
     * 在容器中显示广告（带淡入淡出效果）
     */
    private void showAdInContainer(StackPane imageLayer, AdManager.AdInfo adInfo, Image adImage, Label placeholderLabel) {
        // The scene graph may only be changed on the FX thread, and this can be reached from an
        // image progress listener. The whole update is therefore posted through runLater.
        Platform.runLater(() -> {
            ImageView adView = new ImageView();
            try {
                adView.setImage(adImage);
                adView.setFitWidth(150);
                adView.setFitHeight(225);
                // The aspect ratio is not preserved, so every ad is stretched to exactly 150x225.
                adView.setPreserveRatio(false);

                // 圆角效果
                Rectangle clip = new Rectangle(150, 225);
                clip.setArcWidth(10);
                clip.setArcHeight(10);
                adView.setClip(clip);

                // 淡入淡出效果
                if (!imageLayer.getChildren().isEmpty() && imageLayer.getChildren().get(0) instanceof ImageView) {
                    ImageView oldView = (ImageView) imageLayer.getChildren().get(0);
                    adView.setOpacity(0);
                    imageLayer.getChildren().add(adView);

                    FadeTransition fadeOut = new FadeTransition(Duration.millis(500), oldView);
                    fadeOut.setFromValue(1);
                    fadeOut.setToValue(0);
                    // The old view is removed only after it has faded out. Without this, views
                    // would pile up in the layer on every rotation.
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
                        Desktop.getDesktop().browse(new URI(adInfo.targetUrl));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });

            } catch (Exception e) {
                // If building the view fails on an empty layer, the loading label is put back so
                // the box is never blank.
                if (imageLayer.getChildren().isEmpty()) {
                    imageLayer.getChildren().add(placeholderLabel);
                }
            }
        });
    }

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

    private void updateSidebarSelection(String functionName) {
        // 使用稳定的 id 进行比较，避免显示文本与 functionName 不一致导致失去选中样式
        String activeId = toFunctionId(functionName);
        for (Node node : sidebar.getChildren()) {
            if (node instanceof HBox && node.getStyleClass().contains("sidebar-item")) {
                HBox item = (HBox) node;
                // Only rows built by createSidebarItem carry the sidebar-item class. Their icon is
                // child 0, the label is child 1, and the document shape is the icon's first child.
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

    private void updateContentArea(String functionName) {
        contentArea.getChildren().clear();
        // Each pane is created once and cached by name, so switching back to a function shows the
        // same pane with its state intact.
        ModulePane pane = modulePanes.computeIfAbsent(functionName, this::createModulePane);
        // An unbounded max size lets the StackPane stretch the pane over the whole content area.
        pane.root.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        contentArea.getChildren().add(pane.root);
    }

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
        String normalStyle = "-fx-background-color: #f0f7ff; -fx-background-radius: 4; -fx-border-color: #adc6ff; -fx-border-radius: 4; -fx-cursor: hand;";
        String hoverStyle = "-fx-background-color: #e6f0ff; -fx-background-radius: 4; -fx-border-color: #2b7cd3; -fx-border-radius: 4; -fx-cursor: hand;";
        String pressedStyle = "-fx-background-color: #d9eaff; -fx-background-radius: 4; -fx-border-color: #2b7cd3; -fx-border-radius: 4; -fx-cursor: hand;";
        // Inline styles take precedence over stylesheet rules for the same properties, so these
        // colours win over the toolbar-btn class.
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
            // The pointer is still over the button on release, so it returns to the hover look and
            // scale rather than the normal one.
            btn.setStyle(hoverStyle);
            ScaleTransition st = new ScaleTransition(Duration.millis(50), btn);
            st.setToX(1.05);
            st.setToY(1.05);
            st.play();
        });
    }

    private StackPane createIconButton(SVGPath icon) {
        StackPane btn = new StackPane(icon);
        btn.getStyleClass().add("icon-button");
        return btn;
    }
}
