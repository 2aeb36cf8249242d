/*
 * Lays out one display: a full-size background region, then a content pane holding an optional
 * logo, a text block, and a scrolling bar along the bottom. Each redraw rebuilds the child list
 * and restyles the background and text from the config. It replays the text entrance or rebuilds
 * the scroll text only when their inputs change, which it tracks with two string keys.
 * layoutChildren then sizes everything from the widget's current width and height. Both methods
 * use maxTextWidth, so the text wrap width they set agrees.
 */
package evrodex;

import javafx.geometry.Pos;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextFlow;

/**
 * Main display content: background, optional logo, HTML text block with its
 * entrance animation, and the scrolling text bar.
 */
public final class ContentPane extends AbstractDisplay {

    private final Region background = new Region();
    /**
     * Pane's own layout would resize each managed child to its preferred size on every pass;
     * leaving it empty keeps the sizes set by the outer layoutChildren.
     */
    private final Pane content = new Pane() {
        @Override
        protected void layoutChildren() {
            // Children are positioned by the outer layoutChildren.
        }
    };
    private final ResizeFrame logo = new ResizeFrame(ResizeFrame.Anchor.TOP_LEFT, null, false, false);
    // Full-height wrapper, 90% of the width, that positions textBox.
    private final StackPane textWrapper = new StackPane();
    private final StackPane textBox = new StackPane();
    private final TextFlow textFlow = new TextFlow();
    private final StackPane scrollBox = new StackPane();

    /**
     * Starts as null, so the first redraw that shows text always plays the entrance.
     */
    private String lastTextKey;
    private String lastScrollKey = "";

    /**
     * textBox and textWrapper are wired up before redraw, which adds textWrapper to the content
     * pane.
     */
    public ContentPane() {
        textBox.getChildren().add(textFlow);
        // Keep textBox at its preferred size.
        textBox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        textWrapper.getChildren().add(textBox);
        textWrapper.setAlignment(Pos.CENTER);
        textWrapper.setMouseTransparent(true);
        content.setPickOnBounds(false); // clicks fall through transparent areas
        redraw();
    }

    @Override
    protected void redraw() {
        // content is a final field, so it can be null only while the superclass constructor is
        // still running; a redraw from there is skipped, and the constructor below redraws once
        // the fields exist.
        if (content == null) {
            return;
        }

        // The resolved image wins when it is non-empty; otherwise the raw background_image config
        // value is used.
        var backgroundImage = resolvedBackgroundImage != null && !resolvedBackgroundImage.isEmpty()
                ? resolvedBackgroundImage
                : getConfigString("background_image");
        Backgrounds.applyBackground(
                background,
                getConfigString("background_color").isEmpty() ? "#333" : getConfigString("background_color"),
                backgroundImage,
                getConfigString("background_size"),
                getConfigString("background_position"),
                0
        );

        // setAll fixes the stacking order, with the background behind the content. The content is
        // then emptied and refilled with only the enabled sections.
        getChildren().setAll(background, content);
        content.getChildren().clear();

        // show_logo is read as a number; a missing or zero value hides the logo.
        if (JsonUtils.getDoubleOr(config, "show_logo", 0) != 0) {
            logo.setTarget(createLogoView(1));
            content.getChildren().add(logo);
        }

        // The text block is shown only when font_size is configured. A null displayText renders as
        // empty text.
        if (!getConfigString("font_size").isEmpty()) {
            String text = displayText == null ? "" : displayText;
            HtmlText.renderInto(textFlow, text, createTextStyle(getFontSize()));
            boolean hasBackground = applyTextBackground(textBox, getFontSize());
            // The configured text_align applies only when the text has a background; otherwise it
            // is centred.
            StackPane.setAlignment(textBox, hasBackground ? TextBackgrounds.parseAlignment(getConfigString("text_align")) : Pos.CENTER);
            textFlow.setMaxWidth(maxTextWidth(getWidth() * 0.9));
            textFlow.setEffect(createEffect(getFontSize()));

            // The key joins the text and the animation name, so config changes such as colour or
            // size re-render the text without restarting its entrance.
            var textKey = text + "|" + getAnimationName();
            if (!textKey.equals(lastTextKey)) {
                lastTextKey = textKey;
                Animations.playEntrance(textBox, getAnimationName(), getAnimationDuration(), 1);
            }

            content.getChildren().add(textWrapper);
        }

        if (JsonUtils.getDoubleOr(config, "show_scroll_text", 0) != 0) {
            // Only changes to the scroll text, its size, font, colours or speed rebuild the
            // scrolling node; other redraws reuse the existing one.
            var scrollKey = getConfigString("scroll_text")
                    + getConfigString("scroll_text_size")
                    + getConfigString("scroll_text_font")
                    + getConfigString("scroll_text_color")
                    + getConfigString("scroll_text_background_color")
                    + getScrollSpeed();
            if (!scrollKey.equals(lastScrollKey)) {
                scrollBox.getChildren().setAll(createScrollText(getScrollSpeed()));
                lastScrollKey = scrollKey;
            }
            content.getChildren().add(scrollBox);
        }

        requestLayout();
    }

    // Available width less 20px, and less the background padding when textBox
    // has a background; never below 10.
    private double maxTextWidth(double available) {
        double horizontalPad = 20;
        double pad = textBox.getBackground() != null
                ? TextBackgrounds.lineHeight(getFontSize()) : 0;
        // For example, a 900 px area with no text background gives 880; with a background it also
        // subtracts one line height for the padding.
        return Math.max(10, available - horizontalPad - pad);
    }

    @Override
    protected void layoutChildren() {
        double widgetWidth = getWidth();
        double widgetHeight = getHeight();
        background.resizeRelocate(0, 0, widgetWidth, widgetHeight);
        content.resizeRelocate(0, 0, widgetWidth, widgetHeight);

        double textWidth = widgetWidth * 0.9;
        // The wrapper is centred horizontally; for example, a 1000 px widget gives a 900 px
        // wrapper at x = 50, spanning the full height.
        textWrapper.resizeRelocate((widgetWidth - textWidth) / 2, 0, textWidth, widgetHeight);
        textFlow.setMaxWidth(maxTextWidth(textWidth));

        // The scroll bar is as tall as its preferred height at the full width and sits flush with
        // the bottom edge.
        double scrollHeight = scrollBox.prefHeight(widgetWidth);
        scrollBox.resizeRelocate(0, widgetHeight - scrollHeight, widgetWidth, scrollHeight);

        logo.updateLayout();
    }
}
