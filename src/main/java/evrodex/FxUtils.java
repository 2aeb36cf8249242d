/*
 * Static helpers that build and configure JavaFX nodes and return them for chaining. They cover
 * style classes; labels, buttons, tooltips and prompts whose text is bound to Translations by key;
 * containers and grow settings; thread and delay helpers; cached image loading; and rounded
 * clipping. Text is bound rather than set, so those nodes track the bound value and reject later
 * setText calls. Both image loaders share one concurrent cache.
 */
package evrodex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public final class FxUtils {

    /**
     * Keyed by resolved path, or by "res:" plus a name for bundled resources, so the two kinds
     * never collide; ConcurrentHashMap lets loads come from any thread.
     */
    private static final Map<String, Image> imageCache = new ConcurrentHashMap<>();

    private FxUtils() {
    }

    /**
     * Skips null and empty names, so blanks from a split on a doubled space add nothing; returns
     * the node for chaining.
     */
    public static <T extends Node> T addStyleClasses(T node, String... styleClasses) {
        if (styleClasses == null) {
            return node;
        }
        for (String styleClass : styleClasses) {
            if (styleClass != null && !styleClass.isEmpty()) {
                node.getStyleClass().add(styleClass);
            }
        }
        return node;
    }

    public static void toggleStyleClass(Node node, String styleClass, boolean enabled) {
        if (enabled) {
            if (!node.getStyleClass().contains(styleClass)) {
                node.getStyleClass().add(styleClass);
            }
        } else {
            // removeAll drops every copy of the class, while the add branch checks first so it
            // never creates a duplicate.
            node.getStyleClass().removeAll(styleClass);
        }
    }

    public static Label createBoundLabel(String key, String... styleClasses) {
        Label label = addStyleClasses(new Label(), styleClasses);
        // The text is bound, so calling setText on this label later throws while the binding is in
        // place.
        label.textProperty().bind(Translations.bindText(key));
        return label;
    }

    public static Label createTranslatedLabel(String key, String... styleClasses) { return createBoundLabel(key, styleClasses); }

    public static void bindTranslatedText(Labeled labeled, String key) { labeled.textProperty().bind(Translations.bindText(key)); }

    public static Label createUpperCaseLabel(String key, String... styleClasses) {
        Label label = addStyleClasses(new Label(), styleClasses);
        // Recomputed whenever languageProperty changes; toUpperCase with no argument uses the JVM
        // default locale.
        label.textProperty().bind(
            Bindings.createStringBinding(
                () -> Translations.translate(key).toUpperCase(),
                Translations.languageProperty()
            )
        );
        return label;
    }

    public static Label createLowerCaseLabel(String key, String... styleClasses) {
        Label label = addStyleClasses(new Label(), styleClasses);
        label.textProperty().bind(
            Bindings.createStringBinding(
                () -> Translations.translate(key).toLowerCase(),
                Translations.languageProperty()
            )
        );
        return label;
    }

    // Label tekstü direkt geçildi (bound değil)
    public static Label createLabel(String text, String... styleClasses) {
        // Null text becomes an empty label instead of passing null on.
        return addStyleClasses(new Label(text == null ? "" : text), styleClasses);
    }

    // Uzun etiketleri kırpma yerine sar
    public static Label wrapLabel(Label label) {
        label.setWrapText(true);
        // Minimum height follows the preferred height, so wrapped lines are not cut off when space
        // is tight.
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    public static Button createButton(String key, Node graphic, String... styleClasses) {
        Button button = addStyleClasses(new Button(), styleClasses);
        // A null key leaves the text unbound, giving a graphic-only button or one whose text is
        // set later.
        if (key != null) {
            button.textProperty().bind(Translations.bindText(key));
        }
        if (graphic != null) {
            button.setGraphic(graphic);
        }
        button.setFocusTraversable(true);
        return button;
    }

    // Grafik buton; anahtar verilirse ipucu eklenir
    public static Button createGraphicButton(Node graphic, String tooltipKey, String... styleClasses) {
        Button button = addStyleClasses(new Button(), styleClasses);
        button.setGraphic(graphic);
        if (tooltipKey != null) {
            installTooltip(button, tooltipKey);
        }
        return button;
    }

    public static void installTooltip(Node node, String key) {
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(Translations.bindText(key));
        tooltip.setShowDelay(Duration.millis(400));
        // Controls take the tooltip through their own property; other nodes need Tooltip.install.
        if (node instanceof Control control) control.setTooltip(tooltip);
        else Tooltip.install(node, tooltip);
    }

    public static HBox createHBox(double spacing, String styleClasses, Node... nodes) {
        HBox box = new HBox(spacing, nodes);
        box.setAlignment(Pos.CENTER_LEFT);
        if (styleClasses != null) {
            // The style string is split on single spaces; empty parts from repeated spaces are
            // dropped by addStyleClasses.
            addStyleClasses(box, styleClasses.split(" "));
        }
        return box;
    }

    public static VBox createVBox(double spacing, String styleClasses, Node... nodes) {
        VBox box = new VBox(spacing, nodes);
        if (styleClasses != null) {
            addStyleClasses(box, styleClasses.split(" "));
        }
        return box;
    }

    public static StackPane createStackPane(String styleClasses, Node... nodes) {
        StackPane pane = new StackPane(nodes);
        if (styleClasses != null) {
            addStyleClasses(pane, styleClasses.split(" "));
        }
        return pane;
    }

    // HBox/VBox içindeki çocuğun doğru büyümesi için
    public static <T extends Node> T growBoth(T node) {
        HBox.setHgrow(node, Priority.ALWAYS);
        VBox.setVgrow(node, Priority.ALWAYS);
        if (node instanceof Region region) {
            // Hgrow alone only offers extra space; raising the max width lets regions whose
            // computed maximum equals their preferred width actually widen.
            region.setMaxWidth(Double.MAX_VALUE);
        }
        return node;
    }

    public static <T extends Node> T growVertically(T node) {
        VBox.setVgrow(node, Priority.ALWAYS);
        return node;
    }

    public static <T extends Node> T growHorizontally(T node) {
        HBox.setHgrow(node, Priority.ALWAYS);
        if (node instanceof Region region) {
            region.setMaxWidth(Double.MAX_VALUE);
        }
        return node;
    }

    // Kalan alanı dolduran boşluk
    public static Region createSpacer() {
        Region region = new Region();
        // An empty region with grow set in both directions absorbs any leftover space in an HBox
        // or VBox.
        HBox.setHgrow(region, Priority.ALWAYS);
        VBox.setVgrow(region, Priority.ALWAYS);
        return region;
    }

    public static ScrollPane createScrollPane(Node content, String... styleClasses) {
        ScrollPane pane = addStyleClasses(new ScrollPane(content), "wl-scroll-pane");
        addStyleClasses(pane, styleClasses);
        // Content is stretched to the viewport width and the horizontal bar is disabled, so only
        // vertical scrolling occurs.
        pane.setFitToWidth(true);
        pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        pane.setFocusTraversable(false);
        return pane;
    }

    // TextField için çevrilmiş prompt text
    public static void bindPromptText(TextField field, String key) {
        field.promptTextProperty().bind(Translations.bindText(key));
    }

    public static void setVisibleAndManaged(Node node, boolean visible) {
        node.setVisible(visible);
        // Clearing managed as well removes the hidden node from layout, so it leaves no empty gap.
        node.setManaged(visible);
    }

    public static boolean isFxThread() {
        return Platform.isFxApplicationThread();
    }

    public static void runOnFxThread(Runnable runnable) {
        // Always queues the runnable, even when already on the FX thread, so it runs after the
        // current event finishes.
        Platform.runLater(runnable);
    }

    public static PauseTransition runAfterDelay(double delayMillis, Runnable runnable) {
        PauseTransition transition = new PauseTransition(Duration.millis(delayMillis));
        transition.setOnFinished(event -> runnable.run());
        transition.play();
        // Callers can stop the returned transition to cancel the pending run.
        return transition;
    }

    public static Image loadImage(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        String resolved = AppConfig.resolvePath(path);
        // Loads in the background; the cache key keeps any #fragment, but the URL given to Image
        // has it stripped, so paths differing only in fragment load the same URL into separate
        // entries.
        return imageCache.computeIfAbsent(resolved, key -> new Image(key.replaceAll("#.*$", ""), true));
    }

    public static Image loadResourceImage(String name) {
        return imageCache.computeIfAbsent("res:" + name, key ->
            new Image(FxUtils.class.getResource("/com/evrodex/desktop/images/" + name).toExternalForm())
        );
    }

    public static ImageView createLogo(double height) {
        // Reuses the cached logo image; preserveRatio makes the width follow the given height.
        ImageView view = new ImageView(loadResourceImage("logo.png"));
        view.setFitHeight(height);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        return view;
    }

    // Çevrilmiş metni modal olarak gösterir
    public static void showTranslatedText(String key) {
        Modal.alert(Translations.translate(key));
    }

    public static void logMessage(String message) {
        System.err.println(message);
    }

    // Resim/bölge köşelerini yuvarlatmak için clip
    public static Pane clipRounded(Region region, double radius) {
        Rectangle rectangle = new Rectangle();
        // Arc sizes are diameters, so a radius of 8 gives arcs of 16.
        rectangle.setArcWidth(radius * 2);
        rectangle.setArcHeight(radius * 2);
        // Binding to the region's size keeps the clip matching it through every resize.
        rectangle.widthProperty().bind(region.widthProperty());
        rectangle.heightProperty().bind(region.heightProperty());
        region.setClip(rectangle);
        // Returns the same region when it is a Pane, otherwise null; the clip is set in both
        // cases.
        return region instanceof Pane pane ? pane : null;
    }
}
