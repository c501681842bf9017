package com.elnovia;
import java.nio.file.Path;
import javafx.application.Application;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;

/**
 * 主应用程序类
 */
public class MainApp extends Application {

    private BorderPane root;

    /**
     * FIXED writes into pane.outputDir; SOURCE_FOLDER is chosen through the "与源文件夹路径相同" combo
     * entry.
     */
    private enum OutputDirMode {
        FIXED,
        SOURCE_FOLDER
    }

    /**
     * 创建模块面板
     * 
     * @param functionName 功能名称
     * @return 模块面板
     */
    private ModulePane createModulePane(String functionName) {
        // Builds the whole UI for one function; which option controls appear depends on
        // functionName, and the finished layout replaces everything in pane.root.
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
        // Under the constrained policy the columns share the table width; the size, status and
        // operation columns are capped, so the name column, starting from its preferred width of
        // 300, takes most of the remaining space.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(table, Priority.ALWAYS);

        TableColumn<ConversionItem, String> nameCol = new TableColumn<>(I18n.t("table.filename", "文件名"));
        nameCol.setCellValueFactory(d -> d.getValue().name);
        nameCol.setMinWidth(200);
        nameCol.setPrefWidth(300); // 给个初始权重
        nameCol.setCellFactory(col -> new TableCell<ConversionItem, String>() {
            // The icon and label are built once per cell; updateItem only swaps the text.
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
                label.setMinWidth(Region.USE_PREF_SIZE);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    // Cells are reused while scrolling, so empty or null rows must drop the
                    // graphic or they would show a previous row's name.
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
                    // The dot colour is picked by comparing the displayed status text against the
                    // localized strings, so statuses must be written with these same I18n keys or
                    // the dot falls back to grey.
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
                javafx.scene.shape.SVGPath startIcon = new javafx.scene.shape.SVGPath();
                startIcon.setContent("M8,5.14V19.14L19,12.14L8,5.14Z");
                startIcon.setFill(Color.web("#999999"));
                StackPane startBtn = createIconButton(startIcon);
                Tooltip.install(startBtn, new Tooltip("开始转换"));
                startBtn.setOnMouseClicked(e -> {
                    // The column's value type is Void, so the cell's own item is always null; the
                    // row item is the only way to reach the ConversionItem being clicked.
                    ConversionItem item = getTableRow().getItem();
                    if (item != null) {
                        convertItem(functionName, pane, item);
                    }
                });
                startBtn.setOnMouseEntered(e -> startIcon.setFill(Color.web("#2b7cd3")));
                startBtn.setOnMouseExited(e -> startIcon.setFill(Color.web("#999999")));

                // 删除 (垃圾桶)
                javafx.scene.shape.SVGPath delIcon = new javafx.scene.shape.SVGPath();
                delIcon.setContent("M9,3V4H4V6H5V19A2,2 0 0,0 7,21H17A2,2 0 0,0 19,19V6H20V4H15V3H9M7,6H17V19H7V6M9,8V17H11V8H9M13,8V17H15V8H13Z");
                delIcon.setFill(Color.web("#999999"));
                StackPane delBtn = createIconButton(delIcon);
                Tooltip.install(delBtn, new Tooltip("移除"));
                delBtn.setOnMouseClicked(e -> {
                    ConversionItem item = getTableRow().getItem();
                    // Removing the last row fires the list listener, which switches the view back
                    // to the drop zone.
                    if(item != null) pane.items.remove(item);
                });
                delBtn.setOnMouseEntered(e -> delIcon.setFill(Color.web("#f5222d")));
                delBtn.setOnMouseExited(e -> delIcon.setFill(Color.web("#999999")));

                container.getChildren().addAll(startBtn, delBtn);
            }
            
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Only the empty flag is checked, because a Void cell's item is always null and a
                // null check would hide the buttons on every row.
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
        copyErrorItem.setOnAction(e -> {
            ConversionItem selected = table.getSelectionModel().getSelectedItem();
            // Nothing is copied when no row is selected or the item has no error text.
            if (selected != null && selected.error.get() != null) {
                copyToClipboard(selected.error.get());
            }
        });
        contextMenu.getItems().add(copyErrorItem);
        table.setContextMenu(contextMenu);


        // 使用 VBox 作为 DropZone（包含图标和文字）
        VBox dropZone = createDropZone(functionName);
        dropZone.setCursor(Cursor.HAND);

        // Unbounded max sizes let the StackPane stretch both layers to its full area.
        dropZone.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        table.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        BorderPane tableWrap = new BorderPane(table);
        tableWrap.getStyleClass().add("table-wrap");
        tableWrap.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // The drop zone sits under the table wrapper, and only one of the two is visible at a
        // time.
        StackPane mainView = new StackPane(dropZone, tableWrap);
        VBox.setVgrow(mainView, Priority.ALWAYS);
        mainView.getStyleClass().addAll("main-view-area", "main-view-empty");

        // 默认显示 DropZone，隐藏 Table
        StackPane.setAlignment(dropZone, Pos.CENTER);
        StackPane.setAlignment(tableWrap, Pos.TOP_LEFT);
        tableWrap.setVisible(false);
        dropZone.setVisible(true);

        // A click opens the file chooser only while the list is empty, so clicks on table rows do
        // nothing here once items exist.
        mainView.setOnMouseClicked(e -> {
            if (pane.items.isEmpty()) {
                chooseFiles(functionName, pane);
            }
        });

        // 监听列表空状态切换视图
        pane.items.addListener((ListChangeListener<Object>) c -> {
            boolean empty = pane.items.isEmpty();
            tableWrap.setVisible(!empty);
            dropZone.setVisible(empty);
            clearBtn.setVisible(!empty);

            if (empty) {
                // The contains checks stop the same style class from being added twice; the style
                // class list allows duplicates, and remove drops only one occurrence.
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

        installDragAndDrop(mainView, functionName, pane);

        // 底部控制区域
        VBox bottomControls = new VBox(15);
        bottomControls.setPadding(new Insets(20, 0, 0, 0));

        // 配置选项 (Options)
        if ("ofd_to_image".equals(functionName)) {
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

            // Any value other than "JPG", including null, starts with PNG selected.
            if ("JPG".equals(pane.imageFormat.getValue())) {
                jpgRadio.setSelected(true);
            } else {
                pngRadio.setSelected(true);
            }

            formatToggleGroup.selectedToggleProperty().addListener((obs, oldV, newV) -> {
                // newV is null when the toggle group ends up with no selection; the previous
                // format is kept then. The radio's label text, "JPG" or "PNG", becomes the stored
                // format.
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

            // These disable properties are bound to the long-image checkbox, so calling setDisable
            // on them elsewhere would throw while the binding is in place.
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
        // Index 0 always holds the current fixed output path; the other two entries are sentinel
        // strings that the value listener matches by exact text, so renaming them means changing
        // both places.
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
        folderBtn.setOnMouseClicked(e -> openDirectory(resolveOpenDir(pane)));

        outCombo.valueProperty().addListener((obs, oldV, newV) -> {
            if (newV == null) return;
            if (newV.equals("与源文件夹路径相同")) {
                pane.outputDirMode = OutputDirMode.SOURCE_FOLDER;
                return;
            }
            if (newV.equals("自定义路径")) {
                Path chosen = pickOutputDir(pane.outputDir);
                if (chosen == null) {
                    // Restoring the old value when the picker is cancelled runs this listener
                    // again with oldV, which reapplies whichever mode that value stood for.
                    outCombo.setValue(oldV);
                    return;
                }
                pane.outputDir = chosen;
                pane.outputDirMode = OutputDirMode.FIXED;
                if (!outCombo.getItems().isEmpty()) {
                    // Item 0 is replaced before setValue so the new path is in the list; setValue
                    // then runs this listener again with the path string, which falls through to
                    // FIXED below.
                    outCombo.getItems().set(0, pane.outputDir.toString());
                }
                outCombo.setValue(pane.outputDir.toString());
                return;
            }
            // Any value that is not a sentinel is the path at index 0, so the fixed directory is
            // used.
            pane.outputDirMode = OutputDirMode.FIXED;
        });

        outBox.getChildren().addAll(outLabel, outCombo, folderBtn);

        HBox bottomRow = new HBox(15);
        bottomRow.setAlignment(Pos.CENTER_RIGHT);

        // Split and merge are offered only for the two OFD-source functions; the spacer pushes the
        // batch button to the right edge.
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
        
        startBtn.setOnMouseClicked(e -> startConversion(functionName, pane));
        bottomRow.getChildren().add(startBtn);

        bottomControls.getChildren().addAll(outBox, bottomRow);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20, 20, 20, 20));
        content.getStyleClass().add("content-pane");

        // Put mainView (which contains dropZone and tableWrap) in content
        VBox.setVgrow(mainView, Priority.ALWAYS);

        content.getChildren().addAll(toolbar, mainView, bottomControls);

        addFileBtn.setOnMouseClicked(e -> chooseFiles(functionName, pane));
        addFolderBtn.setOnMouseClicked(e -> chooseFolder(functionName, pane));
        // Clearing fires the list listener once, which shows the drop zone and hides the clear
        // button.
        clearBtn.setOnMouseClicked(e -> pane.items.clear());

        // Clearing first leaves the content box as the root's only child.
        pane.root.getChildren().clear();
        pane.root.getChildren().add(content);

        // Ensure content fills the pane root
        content.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        StackPane.setAlignment(content, Pos.TOP_LEFT);

        return pane;
    }

}
