package com.elnovia;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class MainApp extends Application {
    private BorderPane root;

    private VBox homeView;
    private HBox functionalView;
    private HBox backButton;
    private String currentFunctionName;

    /**
     * FIXED always writes to the pane's chosen folder. SOURCE_FOLDER writes next to each source
     * file when it has a parent.
     */
    private enum OutputDirMode {
        FIXED,
        SOURCE_FOLDER
    }

    /**
     * With no owner window it opens non-modal, because a modal window needs an owner.
     */
    private void showSuccessDialog(Path outputDir) {
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        Window owner = null;
        try {
            if (root != null && root.getScene() != null) {
                owner = root.getScene().getWindow();
            }
        } catch (Exception ignored) {}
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
        // The path is drawn in roughly a 24-unit box. The 2x scale acts about the node centre and
        // does not enlarge its layout size.
        docIcon.setContent("M 6 2 H 14 L 18 6 V 18 H 6 Z M 14 2 V 6 H 18");
        docIcon.setStroke(Color.web("#4086ff"));
        docIcon.setStrokeWidth(1.6);
        docIcon.setFill(Color.TRANSPARENT);
        docIcon.setScaleX(2.0);
        docIcon.setScaleY(2.0);
        Circle checkCircle = new Circle(10, Color.web("#4086ff"));
        // The circle and the tick share the same offsets. Both are centred by the StackPane, so
        // the tick stays concentric with its badge.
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
        // Only clicks on the translucent margin itself close the dialog. Clicks inside dialogRoot
        // have a different target.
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
        // processing. In that case the dialog is shown without blocking.
        try {
            dialog.showAndWait();
        } catch (IllegalStateException ex) {
            dialog.show();
        }
    }

    /**
     * This method needs root to already be in a shown window. show() returns at once, so callers
     * must not rely on the choice having been made on return.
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
            // Closing first lets any window opened by onConfirm appear on top of the parent rather
            // than this dialog. onConfirm may be null for an information-only dialog.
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
        dialog.show();
    }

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
        String[] codes = {"zh-CN","en","ja","fr","ar","bn","de","es","fa","he","hi","id","it","ko","ms","nl","pl","pt","pt-BR","ru","sw","ta","th","tl","tr","uk","ur","vi","zh-TW"};
        for (String c : codes) {
            // Locale.forLanguageTag accepts only hyphens; underscore forms would yield an empty
            // locale.
            String tag = c.replace('_', '-');
            Locale loc = Locale.forLanguageTag(tag);
            // Each name is shown in its own language, e.g. "en" gives "English (en)". A blank name
            // falls back to the bare code.
            String name = loc.getDisplayName(loc);
            String label = (name != null && !name.isBlank()) ? (name + " (" + c + ")") : c;
            labelToCode.put(label, c);
        }
        combo.getItems().addAll(labelToCode.keySet());
        String code = I18n.getLanguageCode();
        // Both sides are normalised to lower-case hyphen form, so a stored "zh_CN" becomes "zh-cn"
        // and matches "zh-CN".
        if (code != null) code = code.replace('_', '-').toLowerCase();
        // Prefer an exact match; fall back to the first code the current language starts with
        int sel = -1; int idxCounter = 0;
        // The index into codes doubles as the combo index. That holds because labelToCode keeps
        // insertion order and every label embeds its unique code, so no key is overwritten.
        for (String c : codes) {
            String t = c.replace('_', '-').toLowerCase();
            if (code != null && code.equals(t)) { sel = idxCounter; break; }
            idxCounter++;
        }
        // Prefix fallback: "pt-pt" starts with "pt" and selects Portuguese. If nothing matches,
        // index 0 (zh-CN) is selected.
        if (sel < 0) {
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
            // A null selection has no key in the map, so "en" is applied.
            String selectedCode = labelToCode.getOrDefault(selectedLabel, "en");
            I18n.setLanguage(selectedCode);
            dialog.close();
            // These texts are looked up after setLanguage, so the notice appears in the newly
            // chosen language.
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
     * The whole root is rebuilt instead of relabelling nodes, so every text and the RTL
     * orientation are re-read from I18n. It does nothing until the root is shown in a window.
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

            HBox topBar = createTopBar(stage);
            newRoot.setTop(topBar);
            homeView = createHomeView();
            functionalView = createFunctionalView();
            if (currentFunctionName != null) {
                newRoot.setCenter(functionalView);
                showFunctionalView(currentFunctionName);
                backButton.setVisible(true);
            } else {
                newRoot.setCenter(homeView);
                backButton.setVisible(false);
            }
            // The stage's scene root must be a StackPane wrapper. The old content is removed
            // before the field is repointed, so root always names the node actually displayed.
            StackPane mainWrapper = (StackPane) stage.getScene().getRoot();
            mainWrapper.getChildren().clear();
            root = newRoot;
            mainWrapper.getChildren().add(newRoot);
        } catch (Throwable ex) {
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

    private void showSwitchConfirmDialog(Runnable onConfirm) {
        showConfirmDialog("提示", "切换功能将清空当前列表，是否切换？", onConfirm);
    }

    /**
     * If current is null, missing or not a directory, the chooser starts in the user's home.
     * Returns null when the user cancels.
     */
    private Path pickOutputDir(Path current) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("选择输出目录");
        java.io.File init = current == null ? null : current.toFile();
        if (init != null && init.exists() && init.isDirectory()) {
            chooser.setInitialDirectory(init);
        } else {
            chooser.setInitialDirectory(new java.io.File(System.getProperty("user.home")));
        }
        java.io.File dir = chooser.showDialog(root.getScene().getWindow());
        return dir == null ? null : dir.toPath();
    }

    /**
     * In SOURCE_FOLDER mode the output goes beside the source, e.g. /a/b/c.docx gives /a/b. With a
     * null source or one with no parent, such as a bare file name, it falls back to
     * pane.outputDir.
     */
    private Path resolveOutputDir(ModulePane pane, Path src) {
        if (pane.outputDirMode == OutputDirMode.SOURCE_FOLDER) {
            Path parent = src == null ? null : src.getParent();
            if (parent != null) return parent;
        }
        return pane.outputDir;
    }

    /**
     * Only the first item's folder is used, so items from other folders are not reflected. An
     * empty list uses pane.outputDir.
     */
    private Path resolveOpenDir(ModulePane pane) {
        if (pane.outputDirMode == OutputDirMode.SOURCE_FOLDER && !pane.items.isEmpty()) {
            Path parent = pane.items.get(0).file.getParent();
            if (parent != null) return parent;
        }
        return pane.outputDir;
    }
}
