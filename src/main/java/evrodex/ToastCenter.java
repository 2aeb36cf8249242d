/*
 * Keeps an observable list of toasts, each with a numeric id, a type and a translated message.
 * success and danger add to it, and a four-second PauseTransition later removes that toast by id.
 * Bound UI can observe the list to show the toasts.
 */
package evrodex;

import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Duration;

/**
 * A small local stack of transient in-window toasts; each one is removed after
 * four seconds.
 */
public final class ToastCenter {
    private static final ToastCenter instance = new ToastCenter();

    public static ToastCenter getInstance() {
        return instance;
    }

    public final ObservableList<Toast> toasts = FXCollections.observableArrayList();
    private int nextToastId = 1;

    private ToastCenter() {
    }

    public void success(Object message) {
        showToast("success", message);
    }

    public void danger(Object message) {
        showToast("danger", message);
    }

    private void showToast(String type, Object message) {
        // A String is used as is. A Throwable contributes its message, or an empty string when
        // that is null. Anything else goes through String.valueOf, and a null message becomes an
        // empty string.
        String text = message instanceof String
                ? (String) message
                : (message instanceof Throwable
                ? Objects.toString(((Throwable) message).getMessage(), "")
                : String.valueOf(message == null ? "" : message));
        // Ids start at 1 and increase on each toast, so remove can target exactly one toast.
        Toast toast = new Toast(nextToastId++, type, Translations.translate(text));
        toasts.add(toast);
        PauseTransition transition = new PauseTransition(Duration.millis(4000));
        // Removing by id rather than by object makes this a no-op if the toast was already removed
        // through remove.
        transition.setOnFinished(actionEvent -> remove(toast.id()));
        transition.play();
    }

    public void remove(int id) {
        toasts.removeIf(toast -> toast.id() == id);
    }

    public record Toast(int id, String type, String message) {
    }
}
