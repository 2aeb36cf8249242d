/*
 * An overlay pane that redraws every toast card from ToastCenter's list whenever the list or the
 * pane's width changes. Cards are unmanaged and placed by hand at the top right, 70px apart. Each
 * close button removes its toast by id, and the list change triggers another rebuild.
 */
package evrodex;

import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public final class ToastPane extends Pane {
    public ToastPane() {
        // Clicks on empty parts of the overlay reach the nodes underneath.
        setPickOnBounds(false);
        getStyleClass().add("wl-toasts");
        ToastCenter.getInstance().toasts.addListener((ListChangeListener<ToastCenter.Toast>)c -> rebuild());
        widthProperty().addListener((o, a, b) -> rebuild());
    }

    private void rebuild() {
        getChildren().clear();
        int index = 0;
        for (ToastCenter.Toast toast : ToastCenter.getInstance().toasts) {
            Label icon = IconFont.icon("bell-55", 22);
            Label message = FxUtils.wrapLabel(FxUtils.createLabel(
                    toast.message(), "wl-toast-message"));
            Button close = new Button();
            close.setGraphic(IconFont.icon("simple-remove", 14));
            close.getStyleClass().add("wl-toast-close");
            close.setOnAction(e -> ToastCenter.getInstance().remove(toast.id()));

            HBox card = FxUtils.createHBox(16,
                    "alert alert-" + toast.type() + " alert-with-icon", icon, FxUtils.growHorizontally(message), close);
            card.setAlignment(Pos.CENTER_LEFT);
            // A third of the pane's width, clamped to 300..520. Example: a 1200px pane gives 396.
            double width = Math.max(300, Math.min(getWidth() * 0.33, 520));
            card.setPrefWidth(width);
            card.setMaxWidth(width);
            card.resize(width, card.prefHeight(width));
            card.setLayoutX(getWidth() - width - 20);
            card.setLayoutY(20 + index * 70);
            card.setManaged(false);
            getChildren().add(card);
            // The card is sized again after CSS is applied, because its preferred height depends
            // on styled fonts and padding.
            card.applyCss();
            card.autosize();
            card.resize(width, card.prefHeight(width));
            index++;
        }
    }
}
