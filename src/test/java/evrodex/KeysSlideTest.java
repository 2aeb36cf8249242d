/*
 * Checks stepping the stored wlPptSlide record with the keyboard, from home pages, text fields,
 * combos, a key-owning gallery and a display window. Before each test the record is reset to index
 * 1 of 3 and the captured messages are cleared. Messages published on the "evrodex:pptSlide"
 * channel are collected by the subscription made once in start. The press helper reports whether a
 * key reached its target untaken, and index reads the stored index back, so each step is judged by
 * key handling, stored index and publication count together.
 */
package evrodex;

import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Stepping a shown PowerPoint slide (the stored wlPptSlide record) with the keyboard. */
class KeysSlideTest {
    /**
     * Each message published on the slide channel is added here on the FX thread. The subscription
     * is made once, and the reset before each test clears this list.
     */
    private static final List<Object> published = new ArrayList<>();

    @BeforeAll
    static void start() {
        FxHarness.startApp();
        FxHarness.signIn("keys@example.com", true);
        FxHarness.navigate("/timers");
        FxHarness.byText("Add timer");
        fx(() -> ChannelBus.subscribe("evrodex:pptSlide", published::add));
    }

    @BeforeEach
    void slideTwoOfThree() {
        FxHarness.navigate("/timers");
        FxHarness.byText("Add timer");
        fx(() -> {
            // Index is zero-based, so 1 of count 3 is the middle slide.
            LocalStorage.getInstance().put("wlPptSlide",
                    "{\"deck\":\"talk.pptx|2048|5000\",\"index\":1,\"count\":3,\"t\":1}");
            published.clear();
        });
    }

    @Test
    void arrowAndPageKeysStepTheSlideFromAHomePage() {
        Node page = fx(() -> FxHarness.byText("Add timer").getParent());
        // False means the key was taken: the index moves from 1 to 2 and one message is published.
        assertFalse(press(page, KeyCode.RIGHT, false));
        assertEquals(2, index());
        assertEquals(1, published.size());
        // At the end of the deck the key is still taken, and nothing changes.
        assertFalse(press(page, KeyCode.PAGE_DOWN, false));
        assertEquals(2, index());
        assertEquals(1, published.size());
        // Two steps back go 2 to 1 to 0, and each one publishes, giving three in all.
        press(page, KeyCode.LEFT, false);
        press(page, KeyCode.PAGE_UP, false);
        assertEquals(0, index());
        assertEquals(3, published.size());
    }

    @Test
    void modifiersTextFieldsCombosAndKeyOwningPagesKeepTheKeys() {
        Node page = fx(() -> FxHarness.byText("Add timer").getParent());
        // With Control held the key passes through untaken.
        assertTrue(press(page, KeyCode.RIGHT, true));
        TextField name = fx(() -> FxHarness.findAll(TextField.class, f -> "e.g. Preaching".equals(f.getPromptText())).getFirst());
        fx(() -> name.setText("Offering"));
        // An arrow key in a field with text stays with the field, so the index stays at 1.
        press(name, KeyCode.RIGHT, false);
        assertEquals(1, index());
        // Page keys still pass from a field with text, and arrows from an empty one.
        press(name, KeyCode.PAGE_DOWN, false);
        assertEquals(2, index());
        fx(() -> name.setText(""));
        press(name, KeyCode.LEFT, false);
        assertEquals(1, index());
        // The footer's font combo is on every home page.
        Node combo = fx(() -> FxHarness.findAll(ComboBoxBase.class, c -> true).getFirst());
        // The combo keeps the arrow key, so the index stays at 1.
        press(combo, KeyCode.RIGHT, false);
        assertEquals(1, index());

        FxHarness.navigate("/custom-images");
        waitFor(() -> SlideController.getInstance().activeOwner instanceof BackgroundGallery);
        Node gallery = fx(() -> FxHarness.byText("Custom Images").getScene().getRoot());
        press(gallery, KeyCode.RIGHT, false);
        assertEquals(1, index());
        // Only the PAGE_DOWN and LEFT presses from the field published anything, giving two.
        assertEquals(2, published.size());
    }

    @Test
    void aDisplayWindowStepsWithSpaceToo() {
        FxHarness.navigate("/lyrics");
        waitFor(() -> screen() != null);
        Node screen = fx(() -> screen());
        // Space steps from 1 to 2. A second press at the last slide changes nothing.
        assertFalse(press(screen, KeyCode.SPACE, false));
        assertEquals(2, index());
        press(screen, KeyCode.SPACE, false);
        assertEquals(2, index());
        press(screen, KeyCode.LEFT, false);
        press(screen, KeyCode.PAGE_UP, false);
        assertEquals(0, index());
    }

    /**
     * Sends a key press to the node as the focused target, through its scene's filters. True when
     * the key reached the node untaken.
     */
    private static boolean press(Node target, KeyCode code, boolean control) {
        return fx(() -> {
            // An array is used so that the lambda can set the flag.
            boolean[] reached = {false};
            var handler = (javafx.event.EventHandler<KeyEvent>) e -> reached[0] = true;
            // The handler runs only if no filter or earlier handler consumed the event. It is
            // removed afterwards so handlers do not pile up across calls.
            target.addEventHandler(KeyEvent.KEY_PRESSED, handler);
            Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, control, false, false));
            target.removeEventHandler(KeyEvent.KEY_PRESSED, handler);
            return reached[0];
        });
    }

    private static int index() {
        // A missing record or index reads as 0.
        return JsonUtils.storedJson("wlPptSlide").path("index").asInt();
    }

    /** The LyricsScreen of the open display window (call on the FX thread). */
    private static LyricsScreen screen() {
        for (Window window : Window.getWindows()) {
            // A display's screen is found by its wl-display style class.
            if (window instanceof DisplayWindow && window.getScene().getRoot().lookup(".wl-display") instanceof LyricsScreen s) {
                return s;
            }
        }
        return null;
    }
}
