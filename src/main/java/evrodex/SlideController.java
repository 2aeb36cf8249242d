package evrodex;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Central control-surface keyboard coordination.
 *
 * <p>Visible controls and global hotkeys publish their intent here instead of
 * mutating another tree's state directly. Owners subscribe to only the channels
 * they can act on, while the active owner prevents other controls from reacting
 * to the same navigation key.</p>
 *
 * <p>Next/Previous navigation is suppressed while a PPT slide is stored.</p>
 */
public final class SlideController {
    /**
     * Eager singleton, so every caller shares the same channels, live background and active owner.
     */
    private static final SlideController instance = new SlideController();

    public final Signal<String> textChannel = new Signal<>();
    public final Signal<Void> flashChannel = new Signal<>();
    public final Signal<String> backgroundChannel = new Signal<>();
    public final Signal<String> videoChannel = new Signal<>();
    public final Signal<Integer> displayTypeChannel = new Signal<>();
    public final Signal<String> pageUrlChannel = new Signal<>();

    public final StringProperty liveBackground = new SimpleStringProperty("");

    /** The only owner whose list navigation is handled by {@link #navigateList}. */
    public Object activeOwner = null;

    /** Marker for a UI object that can consume application slide commands. */
    public interface Marker {
    }

    private SlideController() {
    }

    public static SlideController getInstance() {
        return instance;
    }

    public void postText(String text) {
        textChannel.publish(text);
    }

    /**
     * Publishes on flashChannel first, then stores a fresh timestamp so storage listeners see a
     * change. Two calls in the same millisecond store equal values, and the second notifies no
     * storage listener.
     */
    public void flashToken() {
        flashChannel.publish(null);
        LocalStorage.getInstance().put("token_flash", String.valueOf(System.currentTimeMillis()));
    }

    public boolean hasPptSlide() {
        // An empty stored value counts as no slide, because getOrNull maps "" to null.
        return LocalStorage.getInstance().getOrNull("wlPptSlide") != null;
    }

    public static boolean isNextKey(KeyEvent event) {
        return event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.PAGE_DOWN;
    }

    public static boolean isPreviousKey(KeyEvent event) {
        return event.getCode() == KeyCode.LEFT || event.getCode() == KeyCode.PAGE_UP;
    }

    public static boolean isPageKey(KeyEvent event) {
        return event.getCode() == KeyCode.PAGE_DOWN || event.getCode() == KeyCode.PAGE_UP;
    }

    public static boolean hasModifier(KeyEvent event) {
        return event.isControlDown() || event.isMetaDown() || event.isAltDown();
    }

    /**
     * Preserve normal single-line caret behavior: true for text inputs other
     * than text areas.
     */
    public static boolean isSingleLineInput(KeyEvent event) {
        return event.getTarget() instanceof TextInputControl
                && !(event.getTarget() instanceof TextArea);
    }

    /**
     * Controls whose own key handling must stay local: text areas and
     * dropdowns.
     */
    public static boolean isInputControl(KeyEvent event) {
        return event.getTarget() instanceof TextArea
                || event.getTarget() instanceof ComboBoxBase
                || event.getTarget() instanceof ChoiceBox;
    }

    /**
     * Move the selection one step through the list for a Next/Previous key and
     * return the new index, or -1 when the key is not handled. The index is also
     * reported to the index sink later on the FX thread.
     */
    public int navigateList(KeyEvent event, Object owner, List<String> items, int currentIndex,
            Consumer<String> selectionSink, IntConsumer indexSink) {
        boolean next = isNextKey(event);
        boolean previous = isPreviousKey(event);
        if (!next && !previous) {
            return -1;
        }
        // Navigation is suppressed while a PPT slide is stored, and the key is left unconsumed.
        if (hasPptSlide()) {
            return -1;
        }
        // Owners are compared by identity, so only the exact object set as activeOwner navigates.
        // An empty list has nothing to select.
        if (activeOwner != owner || items.isEmpty()) {
            return -1;
        }
        if (hasModifier(event)) {
            return -1;
        }
        // Text areas and dropdowns keep these keys for themselves.
        if (isInputControl(event)) {
            return -1;
        }
        // Single-line fields keep the arrow keys for caret movement; only the
        // page keys navigate from there.
        if (isSingleLineInput(event) && !isPageKey(event)) {
            return -1;
        }

        // The event is consumed only after every guard passes, so keys returned as -1 above still
        // reach other handlers.
        event.consume();
        int index;
        if (currentIndex == -1) {
            // No current index enters from an end: Next selects index 0, Previous
            // the last index.
            index = next ? 0 : items.size() - 1;
        } else {
            index = Math.min(Math.max(currentIndex + (next ? 1 : -1), 0), items.size() - 1);
            // Clamped at the ends. With 3 items and current index 2, Next gives min(max(3, 0), 2)
            // = 2, equal to current, so -1 is returned although the event is already consumed.
            if (index == currentIndex) {
                return -1;
            }
        }
        String selected = items.get(index);
        selectionSink.accept(selected);
        if (indexSink != null) {
            int publishedIndex = index;
            // Deferred with runLater, so the index sink runs after the current event handling
            // rather than inside it. This needs the FX toolkit started.
            Platform.runLater(() -> indexSink.accept(publishedIndex));
        }
        return index;
    }
}
