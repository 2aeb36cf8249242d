/*
 * Preview surface that shows the live default camera, in fit-width mode, under an overlay layer
 * holding the logo and either a centred text block or a scrolling strip. Each redraw rebuilds the
 * layer's contents from the inherited configuration and text, and layoutChildren then sizes the
 * camera and places every overlay piece itself. The camera starts in the constructor and is
 * released in dispose.
 */
package evrodex;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

public final class SlidePreview extends AbstractDisplay {

    /**
     * Dark mode gives the text wrapper a translucent dark backing and applies the configured text
     * background; otherwise the text box gets no background.
     */
    private final boolean darkMode;
    private final CameraView cameraView = new CameraView(false);
    /**
     * The empty layout stops the pane from resizing its children to their preferred sizes, so the
     * sizes set in the outer layoutChildren stay.
     */
    private final Pane layer = new Pane() {
        @Override
        protected void layoutChildren() { }
    };
    private final ResizeFrame logoFrame = new ResizeFrame(
            ResizeFrame.Anchor.TOP_LEFT, null, false, false);
    private final StackPane textWrap = new StackPane();
    private final StackPane textBox = new StackPane();
    private final TextFlow textFlow = new TextFlow();
    private final StackPane scrollBox = new StackPane();
    /**
     * Concatenated scroll settings from the last build of the scroll node; starts empty so the
     * first scroll redraw always builds one.
     */
    private String lastScrollKey = "";

    public SlidePreview(boolean darkMode) {
        this.darkMode = darkMode;
        setStyle("-fx-background-color: green;");
        cameraView.setStyle("-fx-border-color: #ccc; -fx-border-width: 1;");

        textBox.getChildren().add(textFlow);
        // NEGATIVE_INFINITY means "use preferred size", so the wrapper cannot stretch the box and
        // the alignment set in redraw can take effect.
        textBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        textWrap.getChildren().add(textBox);
        textWrap.setPadding(new Insets(10, 20, 10, 20));
        textFlow.setTextAlignment(TextAlignment.CENTER);
        textWrap.setAlignment(Pos.CENTER);

        // Presses on empty parts of the full-size layer reach the camera below instead of being
        // taken by the layer.
        layer.setPickOnBounds(false);
        cameraView.startCamera(null);
        redraw();
    }

    @Override
    public void dispose() {
        super.dispose();
        cameraView.stop();
    }

    @Override
    protected void redraw() {
        // Called from the superclass constructor before the fields exist.
        if (layer == null) {
            return;
        }
        // Set again on each redraw, so the camera always stays below the overlay layer.
        getChildren().setAll(cameraView, layer);
        layer.getChildren().clear();

        if (resolvedLogo != null && !resolvedLogo.isEmpty()) {
            logoFrame.setTarget(createLogoView(1));
            layer.getChildren().add(logoFrame);
        }
        boolean scroll = JsonUtils.getDoubleOr(config, "show_scroll_text", 0) != 0;
        if (!scroll) {
            textWrap.setStyle(darkMode ? "-fx-background-color: rgba(0,0,0,0.2);" : "");
            HtmlText.TextStyle style = createTextStyle(getFontSize());
            HtmlText.renderInto(textFlow,
                    displayText != null ? displayText : "", style);
            textFlow.setTextAlignment(TextAlignment.CENTER);
            textFlow.setEffect(createEffect(getFontSize()));
            boolean hasBackground = darkMode
                    ? applyTextBackground(textBox, getFontSize())
                    : TextBackgrounds.applyBackground(textBox, null, null, 0);
            // The configured text_align applies only when the text has a background; otherwise the
            // box is centred.
            StackPane.setAlignment(textBox, hasBackground
                    ? TextBackgrounds.parseAlignment(getConfigString("text_align")) : Pos.CENTER);
            layer.getChildren().add(textWrap);
        } else {
            // The scroll node is recreated only when one of these values changes; redraws that
            // leave them unchanged keep the existing node.
            String key = getConfigString("scroll_text") + getConfigString("scroll_text_size") + getConfigString("scroll_text_font") + getConfigString("scroll_text_color") + getConfigString("scroll_text_background_color") + getScrollSpeed();
            if (!key.equals(lastScrollKey)) {
                scrollBox.getChildren().setAll(createScrollText(getScrollSpeed()));
                lastScrollKey = key;
            }
            scrollBox.setStyle("-fx-background-color: #000;");
            scrollBox.setAlignment(Pos.TOP_LEFT);
            layer.getChildren().add(scrollBox);
        }

        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        // In fit-width mode the camera's preferred height is width × frame height ÷ frame width:
        // width 800 with a 1280×720 frame gives 450, capped at the view's height. With no frame
        // yet it is 0, and the camera then takes the full height.
        double camH = Math.min(h, cameraView.prefHeight(w));
        cameraView.resizeRelocate(0, 0, w, camH <= 0 ? h : camH);
        layer.resizeRelocate(0, 0, w, h);
        double tw = textWrap.prefHeight(w);
        // The text wrapper sits at the bottom at its preferred height and the scroll strip is a
        // fixed 200 px band at the bottom; both are placed even when only one is in the layer.
        textWrap.resizeRelocate(0, h - tw, w, tw);
        scrollBox.resizeRelocate(0, h - 200, w, 200);
        logoFrame.updateLayout();
    }
}
