/*
 * Static builders for widgets shared by gallery pages. A search box is bound to a caller's text
 * property. A media tile is assembled by placing fitImage inside thumbnailFrame, overlaying an
 * inUseBadge, and wrapping the frame with captionedTile; setActive later marks the tile and badge
 * together. Empty-state blocks and meta rows fill the page body and header.
 */
package evrodex;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;

// Shared gallery widgets: search box, thumbnails, empty states.
public final class Widgets {

    private Widgets() {}

    // region search box
    // Toggles the .focused style class on the box while the field has focus.
    public static HBox searchBox(String placeholder, StringProperty text) {
        TextField field = new TextField();
        field.getStyleClass().add("wl-bare");
        FxUtils.bindPromptText(field, placeholder);
        // Two-way binding: typing updates the caller's property, and setting the property, as the
        // clear button does, updates the field.
        field.textProperty().bindBidirectional(text);

        Button clearButton = FxUtils.createGraphicButton(Icon.close(14), "Clear search", "wl-gallery-search-btn");
        clearButton.setOnAction(e -> { text.set(""); field.requestFocus(); });
        // The clear button shows only while there is text, and managed follows visible so the
        // hidden button takes no space.
        clearButton.visibleProperty().bind(text.isNotEmpty());
        clearButton.managedProperty().bind(clearButton.visibleProperty());

        HBox box = FxUtils.createHBox(8, "wl-search wl-gallery-search", Icon.search(15),
                FxUtils.growHorizontally(field), clearButton);

        field.focusedProperty().addListener((obs, was, focused) -> FxUtils.toggleStyleClass(box, "focused", focused));
        HBox.setHgrow(box, Priority.ALWAYS);
        // The inner field is stored as user data, so a caller holding only the box can still reach
        // it.
        box.setUserData(field);
        return box;
    }
    // endregion

    // region media tiles
    // Rounded, clipped frame for a thumbnail.
    public static StackPane thumbnailFrame(Node content) {
        StackPane frame = new StackPane();
        frame.getStyleClass().add("wl-bg-thumb");
        if (content != null) frame.getChildren().add(content);

        // The clip follows the frame's size, so the corners stay rounded at any size.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(24);
        clip.setArcHeight(24);
        clip.widthProperty().bind(frame.widthProperty());
        clip.heightProperty().bind(frame.heightProperty());
        frame.setClip(clip);
        frame.setMinHeight(0);

        // The border is a separate overlay that is kept as the topmost child.
        Region border = new Region();
        border.getStyleClass().add("wl-bg-thumb-border");
        border.setMouseTransparent(true);
        border.setManaged(true);
        frame.getChildren().add(border);
        // Any change that leaves the border below another child moves it back to the top on a
        // later pulse, for example after a caller adds a badge. The move is deferred so the list
        // is not changed while it is reporting a change. contains is checked again in case the
        // border was removed by then.
        frame.getChildren().addListener((ListChangeListener<Node>) change -> {
            var children = frame.getChildren();
            if (!children.isEmpty() && children.get(children.size() - 1) != border && children.contains(border))
                Platform.runLater(() -> {
                    if (frame.getChildren().contains(border)) border.toFront();
                });
        });
        return frame;
    }

    // Cover-crops an image to fill its box, centred.
    public static Region fitImage(Image image) {
        ImageView view = new ImageView(image);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        Pane host = new Pane() {
            @Override protected void layoutChildren() {
                Image im = view.getImage();
                double w = getWidth(), h = getHeight();
                // Nothing to crop until the image has a size.
                if (im == null || im.getWidth() <= 0) return;
                // Cover crop: the scale is the larger of the width and height ratios, so the image
                // fills the box and the overflow is centred off the edges. Example: a 1000×500
                // image in a 320×180 box gives scale max(0.32, 0.36) = 0.36, a 360×180 view placed
                // at x = -20.
                double scale = Math.max(w / im.getWidth(), h / im.getHeight());
                view.setFitWidth(im.getWidth() * scale);
                view.setFitHeight(im.getHeight() * scale);
                view.relocate((w - im.getWidth() * scale) / 2, (h - im.getHeight() * scale) / 2);
            }
        };
        host.getChildren().add(view);
        // Lays out again as a background load progresses, so the crop is computed once the image
        // size is known.
        if (image != null) image.progressProperty().addListener((obs, o, n) -> host.requestLayout());
        // A minimum size of 0 lets the parent shrink the host below the image size.
        host.setMinSize(0, 0);
        return host;
    }

    // Overlaid top-left of the thumbnail frame.
    public static Label inUseBadge() {
        Label badge = FxUtils.createBoundLabel("In use", "wl-bg-badge");
        badge.setGraphic(Icon.check(12, 3));
        StackPane.setAlignment(badge, Pos.TOP_LEFT);
        StackPane.setMargin(badge, new Insets(8, 0, 0, 8));
        // Hidden until setActive marks the tile.
        badge.setVisible(false);
        return badge;
    }

    // A 16:9 thumbnail over a caption.
    public static VBox captionedTile(StackPane thumbnail, String captionText) {
        Label caption = FxUtils.createLabel(captionText, "wl-bg-caption");
        caption.setMaxWidth(Double.MAX_VALUE);
        VBox tile = new VBox(8, thumbnail, caption) {
            @Override protected double computePrefHeight(double width) {
                // Falls back to the current width when no width is given.
                double columnWidth = width > 0 ? width : getWidth();
                // Example: width 320 gives 180 + 8 + the caption's height at that width.
                return columnWidth * 9 / 16 + 8 + caption.prefHeight(columnWidth);
            }

            @Override protected void layoutChildren() {
                // The thumbnail takes 16:9 of the width; the caption sits below it.
                double width = getWidth();
                double thumbnailHeight = width * 9 / 16;
                thumbnail.resizeRelocate(0, 0, width, thumbnailHeight);
                // The caption is inset 2 px on each side and placed 8 px below the thumbnail,
                // matching the gap used in computePrefHeight.
                caption.resizeRelocate(2, thumbnailHeight + 8, width - 4, caption.prefHeight(width));
            }
        };
        tile.getStyleClass().add("wl-bg-tile");
        return tile;
    }

    /**
     * Keeps the tile's is-active class and the badge's visibility in step.
     */
    public static void setActive(VBox tile, Label inUseBadge, boolean active) {
        FxUtils.toggleStyleClass(tile, "is-active", active);
        inUseBadge.setVisible(active);
    }
    // endregion

    // region empty state
    public static VBox emptyState(Node mark, String title, String message) {
        // Each part is optional: a null mark, title or message is left out, as in the gallery's
        // no-match state, which passes only a message.
        VBox state = FxUtils.createVBox(10, "wl-gallery-empty");
        state.setAlignment(Pos.CENTER);
        if (mark != null) state.getChildren().add(FxUtils.createStackPane("wl-gallery-empty-icon", mark));
        if (title != null) state.getChildren().add(FxUtils.wrapLabel(FxUtils.createLabel(Translations.translate(title), "wl-gallery-empty-title")));
        if (message != null) {
            Label label = FxUtils.wrapLabel(FxUtils.createLabel(Translations.translate(message), "wl-gallery-empty-text"));
            // The message wraps at 340 px and is centred.
            label.setMaxWidth(340);
            label.setTextAlignment(TextAlignment.CENTER);
            state.getChildren().add(label);
        }
        return state;
    }
    // endregion

    // region page layout
    // Row for counts and hints above a page body.
    public static HBox metaRow(Node... children) {
        HBox header = FxUtils.createHBox(12, "wl-gallery-meta", children);
        // Baseline alignment lines up labels of different font sizes, such as the gallery's count
        // and noun.
        header.setAlignment(Pos.BASELINE_LEFT);
        return header;
    }
    // endregion
}
