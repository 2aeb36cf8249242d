/*
 * Draws one lyric slide as a rounded card. The card holds a background taken from the live
 * background or the slide's own, a shade layer, the lyric rendered from HTML text in the given
 * colour, and a section badge. grid lays such cards out two per row, and setOpened switches their
 * style classes. scrollIntoView moves a scroll pane the least distance needed to show one tile.
 */
package evrodex;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

// A lyric slide tile: background image, centred text and a section badge at the top-right.
public final class SlideCard extends StackPane {
    /**
     * Inner card holding the background, shade, text and badge; the outer pane only wraps it.
     */
    private final StackPane card = new StackPane();

    public SlideCard(String sectionLabel, String lyricText, boolean keepLineBreaks, String textColor, String slideBackground) {
        getStyleClass().add("wl-slide");
        card.getStyleClass().add("wl-slide-card");
        card.setMinHeight(240);

        // The live background image wins over the slide's own background when set.
        SlideController controller = SlideController.getInstance();
        // A non-empty live background wins; null or empty falls back to the slide's background.
        String live = controller.liveBackground.get(),
                background = live != null && !live.isEmpty() ? live : slideBackground;
        // An empty choice passes null, so only the fallback colour is drawn. The live value is
        // read once, when the card is built.
        Backgrounds.applyBackground(card, "#27293d", background == null || background.isEmpty() ? null : background, "cover", "center", 12);

        Region shade = FxUtils.addStyleClasses(new Region(), "wl-slide-shade");
        // The shade ignores the mouse so clicks reach the card beneath it.
        shade.setMouseTransparent(true);

        HtmlText.TextStyle style = new HtmlText.TextStyle();
        style.fontFamily = "Inter";
        style.fontSize = 15;
        style.color = HtmlText.parseColor(textColor, Color.WHITE);
        style.alignment = TextAlignment.CENTER;
        style.preserveWhitespace = keepLineBreaks;
        style.lineSpacing = 3.5;
        TextFlow lyric = HtmlText.render(lyricText, style);
        lyric.setTextAlignment(TextAlignment.CENTER);
        // Soft dark shadow under the text.
        lyric.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.85), 4.5, 0, 0, 1));

        StackPane textPane = new StackPane(lyric);
        // The larger top padding keeps the text clear of the badge in the top-right corner.
        textPane.setPadding(new Insets(34, 16, 16, 16));
        textPane.setAlignment(Pos.CENTER);

        Label badge = FxUtils.createLabel(sectionLabel, "wl-slide-badge");
        StackPane.setAlignment(badge, Pos.TOP_RIGHT);
        StackPane.setMargin(badge, new Insets(10, 10, 0, 0));

        card.getChildren().addAll(shade, textPane, badge);
        // Clipping with the same 12 px radius as the background keeps the children inside the
        // rounded corners.
        FxUtils.clipRounded(card, 12);
        getChildren().add(card);
        // The unbounded max size lets a grid cell stretch the card.
        setMaxWidth(Double.MAX_VALUE);
        setMaxHeight(Double.MAX_VALUE);
        card.setMaxHeight(Double.MAX_VALUE);
    }

    // Switches between the opened and the listed style.
    public void setOpened(boolean isOpened) {
        FxUtils.toggleStyleClass(this, "opened", isOpened);
        FxUtils.toggleStyleClass(this, "lyrics_list", !isOpened);
    }

    // Two equal-width columns; rows do not grow.
    public static GridPane grid(List<SlideCard> cards) {
        GridPane gridPane = new GridPane();
        for (int i = 0; i < 2; i++) {
            ColumnConstraints column = new ColumnConstraints();
            column.setPercentWidth(50);
            column.setHgrow(Priority.ALWAYS);
            gridPane.getColumnConstraints().add(column);
        }
        for (int i = 0; i < cards.size(); i++) {
            if (i % 2 == 0) {
                RowConstraints row = new RowConstraints();
                row.setFillHeight(true);
                row.setVgrow(Priority.NEVER);
                gridPane.getRowConstraints().add(row);
            }
            gridPane.add(cards.get(i), i % 2, i / 2);
        }
        return gridPane;
    }

    // Scrolls just enough to bring the tile into view.
    public static void scrollIntoView(ScrollPane scroller, Node tile) {
        if (scroller == null || tile == null || scroller.getContent() == null) return;
        double contentHeight = scroller.getContent().getBoundsInLocal().getHeight();
        double viewportHeight = scroller.getViewportBounds().getHeight();
        // Returns when all content fits, which also keeps the division below from using a zero or
        // negative range.
        if (contentHeight <= viewportHeight) return;

        Bounds sceneBounds = tile.localToScene(tile.getBoundsInLocal());
        // The tile's bounds are mapped through the scene into content coordinates so they can be
        // compared with the scroll offset.
        Bounds inContent = scroller.getContent().sceneToLocal(sceneBounds);
        double top = inContent.getMinY(), bottom = inContent.getMaxY();
        double offset = scroller.getVvalue() * (contentHeight - viewportHeight);
        double newOffset = offset;
        // Example: content 1000, viewport 400 and Vvalue 0.5 give an offset of 300. A tile at
        // 200–350 moves the offset to 200 (Vvalue 1/3), a tile at 650–760 moves it to 360 (Vvalue
        // 0.6), and a fully visible tile leaves it alone.
        if (top < offset) newOffset = top;
        else if (bottom > offset + viewportHeight) newOffset = bottom - viewportHeight;
        scroller.setVvalue(Math.max(0, Math.min(1, newOffset / (contentHeight - viewportHeight))));
    }
}
