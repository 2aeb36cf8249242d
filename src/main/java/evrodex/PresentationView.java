/*
 * Displays one slide, chosen by a JSON node with a deck id and a slide index, letterboxed inside
 * this region. showNode resolves the deck through Presentation.openById, renderCurrent requests
 * the slide at the fitted width times the window's output scale, and layoutChildren sizes and
 * centres the image view at logical size. A generation counter drops results that belong to
 * superseded nodes, and a 120 ms debounce re-renders once resizing stops.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Shows one slide of an opened deck, fitted to the pane. The slide is rendered
 * at the window's output scale, so it stays sharp on HiDPI screens.
 */
public final class PresentationView extends Region {
    private final ImageView imageView = new ImageView();
    private JsonNode node;
    private Presentation presentation;
    /**
     * Incremented on each showNode; async callbacks compare it with their captured value and
     * discard stale results.
     */
    private int generation = 0;
    /**
     * Each size change restarts this timer, so a drag-resize causes one render 120 ms after the
     * last change.
     */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(120));
    /**
     * Device-pixel width of the image last shown; reset to -1 whenever a new deck arrives.
     */
    private double renderedWidth = -1;

    public PresentationView() {
        getStyleClass().add("wl-ppt-host");
        setStyle("-fx-background-color: #000;");
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        getChildren().add(imageView);
        setMinSize(0, 0);
        debounce.setOnFinished(e -> renderCurrent());
        widthProperty().addListener((o, a, b) -> debounce.playFromStart());
        heightProperty().addListener((o, a, b) -> debounce.playFromStart());
    }

    public void showNode(JsonNode newNode) {
        this.node = newNode;
        final int gen = ++generation;
        if (newNode == null || !newNode.isObject() || !newNode.path("index").isNumber()) {
            imageView.setImage(null);
            presentation = null;
            return;
        }
        String deckId = JsonUtils.getText(newNode, "deck");
        // openById may complete with null, in which case renderCurrent clears the image.
        Presentation.openById(deckId).thenAccept(p -> Platform.runLater(() -> {
            if (gen != generation) return; // a newer node has been shown
            this.presentation = p;
            renderedWidth = -1;
            renderCurrent();
        }));
    }

    private void renderCurrent() {
        if (presentation == null || node == null) { imageView.setImage(null); return; }
        int index = node.path("index").asInt();
        if (index < 0 || index >= presentation.getSlideCount()) { imageView.setImage(null); return; }

        double pw = Math.max(1, getWidth());
        double ph = Math.max(1, getHeight());
        // Example: an 800x450 pane and a 960x540 slide give fit 0.833; at output scale 2 the
        // target is 960 * 0.833 * 2 = 1600 pixels.
        double fit = Math.min(pw / presentation.width, ph / presentation.height);
        // the width in device pixels: slide size times fit times the screen's
        // own scale, so the slide lands 1:1 in device pixels.
        final double target = Math.round(presentation.width * fit * outputScale());
        final int gen = generation;
        final Presentation deck = presentation;
        deck.renderSlide(index, target).thenAccept(image -> Platform.runLater(() -> {
            // Drops images from an older node or deck, and the null that an out-of-range index
            // yields.
            if (gen != generation || deck != presentation || image == null) return;
            imageView.setImage(image);
            renderedWidth = target;
            requestLayout();
        }));
    }

    private double outputScale() {
        return getScene() != null && getScene().getWindow() != null
                ? getScene().getWindow().getOutputScaleX() : 1;
    }

    @Override protected void layoutChildren() {
        if (presentation == null) return;
        double w = getWidth(), h = getHeight();
        // Same fit as renderCurrent without the output scale: a 1000x450 pane and a 960x540 slide
        // give 800x450, placed at x 100, y 0.
        double fit = Math.min(w / presentation.width, h / presentation.height);
        double dw = Math.round(presentation.width * fit);
        double dh = Math.round(presentation.height * fit);
        imageView.setFitWidth(dw);
        imageView.setFitHeight(dh);
        imageView.relocate((w - dw) / 2, (h - dh) / 2);
    }
}
