/*
 * Shows in-scene dialogs as overlays inside one shared host StackPane rather than as separate
 * windows. setHost must be called before any modal opens, since attach does nothing without a
 * host. Each instance builds a backdrop and a content card with header, body and footer. Its open
 * property drives attach and detach, which add the card to the host and to a static stack of open
 * modals. The host's Escape filter and closeAll act on that stack, and Escape closes the most
 * recently opened modal.
 */
package evrodex;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** A modal dialog shown over the host pane. Open modals are stacked; Escape closes the topmost. */
public final class Modal {

    /**
     * Shared by every modal; null until setHost is called.
     */
    private static StackPane host;
    /**
     * Holds modals in opening order; the last element is the topmost dialog.
     */
    private static final List<Modal> openModals = new ArrayList<>();

    private final BooleanProperty open = new SimpleBooleanProperty(false);
    private final StringProperty title = new SimpleStringProperty("");

    private final StackPane root = new StackPane();
    private final VBox content = new VBox();
    private final VBox body = FxUtils.createVBox(0, "modal-body");
    private final HBox footer = FxUtils.createHBox(8, "modal-footer");
    private final HBox header;

    /** Sets the pane that modals are shown over. */
    public static void setHost(StackPane stackPane) {
        host = stackPane;
        // Clicks on empty parts of the host reach the nodes beneath it instead of being caught by
        // its bounds.
        host.setPickOnBounds(false);
        // An event filter sees the key before focused children do, so Escape closes the topmost
        // modal even while a text field has focus, and consume stops the key there.
        host.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE && !openModals.isEmpty()) {
                openModals.get(openModals.size() - 1).close();
                e.consume();
            }
        });
    }

    public Modal() {
        // Backdrop.
        Region backdrop = FxUtils.addStyleClasses(new Region(), "wl-modal-backdrop");
        // Clicking the backdrop closes the modal.
        backdrop.setOnMouseClicked(e -> close());

        // Header.
        Label titleLabel = FxUtils.addStyleClasses(new Label(), "modal-title");
        titleLabel.textProperty().bind(title);
        titleLabel.setWrapText(true);
        Button closeButton = FxUtils.addStyleClasses(new Button("×"), "close");
        closeButton.setOnAction(e -> close());

        this.header = FxUtils.createHBox(12, "modal-header", FxUtils.growHorizontally(titleLabel), closeButton);
        // The header, close button included, shows only when a title is set. managed follows
        // visible, so a hidden header takes no space.
        header.visibleProperty().bind(title.isNotEmpty());
        header.managedProperty().bind(header.visibleProperty());

        // Footer: hidden when empty.
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setVisible(false);
        footer.setManaged(false);

        content.getStyleClass().add("modal-content");
        content.getChildren().addAll(header, body, footer);
        content.setMaxWidth(500);
        content.setMaxHeight(Region.USE_PREF_SIZE);
        content.setOnMouseClicked(e -> e.consume()); // don't close the modal when clicking inside it

        // Keeps the card near the top, 28px down with 16px side and bottom margins, while the
        // backdrop fills the rest of the stack.
        StackPane.setAlignment(content, Pos.TOP_CENTER);
        StackPane.setMargin(content, new Insets(28, 16, 16, 16));

        root.getChildren().addAll(backdrop, content);
        root.getStyleClass().add("wl-modal");

        // This listener is the only route to attach and detach: open and close just flip the
        // property, so setting openProperty from outside has the same effect, and setting the same
        // value again fires nothing.
        open.addListener((o, oldV, isOpen) -> {
            if (isOpen) {
                attach();
            } else {
                detach();
            }
        });
    }

    public Modal setTitle(String text) {
        // Binds rather than sets, so the title follows Translations.bindText's value, and a later
        // call replaces the binding; setting titleProperty directly while it is bound throws.
        this.title.bind(Translations.bindText(text));
        return this;
    }

    public StringProperty titleProperty() {
        return title;
    }

    public Modal setBody(Node... nodes) {
        body.getChildren().setAll(nodes);
        return this;
    }

    public VBox getBody() {
        return body;
    }

    public Modal setFooter(Node... nodes) {
        footer.getChildren().setAll(nodes);
        // An empty call hides the footer and takes it out of layout again.
        boolean any = nodes.length > 0;
        footer.setVisible(any);
        footer.setManaged(any);
        return this;
    }

    public Modal setMaxWidth(double width) {
        content.setMaxWidth(width);
        return this;
    }

    public BooleanProperty openProperty() {
        return open;
    }

    public boolean isOpen() {
        return open.get();
    }

    public void open() {
        open.set(true);
    }

    public void close() {
        open.set(false);
    }

    private void attach() {
        // Without a host the modal stays marked open but is never shown. The contains check keeps
        // the same root from being added twice.
        if (host == null || openModals.contains(this)) {
            return;
        }
        openModals.add(this);
        host.getChildren().add(root);
        // Focus moves into the modal so key events start inside it.
        root.requestFocus();
    }

    private void detach() {
        // Removing works from any position in the stack, so modals can close in any order, not
        // only topmost first.
        openModals.remove(this);
        if (host != null) {
            host.getChildren().remove(root);
        }
    }

    public static void closeAll() {
        // Iterates over a copy because each close removes its modal from openModals through
        // detach.
        new ArrayList<>(openModals).forEach(Modal::close);
    }

    /** Alert-style modal with a message and an OK button. */
    public static void alert(String message) {
        Modal modal = new Modal();
        Label text = FxUtils.wrapLabel(FxUtils.createLabel(message, "wl-alert-text"));
        Button ok = FxUtils.createButton("OK", null, "btn", "btn-primary");
        ok.setOnAction(e -> modal.close());
        modal.setBody(text).setFooter(ok).setMaxWidth(420);
        modal.open();
        // Requested after open, so it overrides the focus that attach gave to the modal root.
        ok.requestFocus();
    }
}
