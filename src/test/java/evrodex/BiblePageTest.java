/*
 * Tests the Bible page's lookup form: book, chapter and verse fields, a Look up button, and one
 * SlideCard per verse found. The app is started, signed in and put on /bible once, and every test
 * reuses that page, so lookUp always overwrites all three fields. Clicking a card writes the verse
 * and its reference into LocalStorage under displayText, which is what the screens show.
 */
package evrodex;

import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.showsText;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BiblePageTest {

    @BeforeAll
    static void start() {
        FxHarness.startApp();
        // Signed in with true as the second argument so the home pages open without the plans
        // page.
        FxHarness.signIn("bible@example.com", true);
        FxHarness.navigate("/bible");
        // The Chapter field is the sign that the page is built and lookUp can find its fields.
        waitFor(() -> !FxHarness.findAll(TextField.class, f -> "Chapter".equals(f.getPromptText())).isEmpty());
    }

    /** Fills book, chapter and verse on the open page and presses its button. */
    private static void lookUp(String book, String chapter, String verse) {
        // All three fields are set in one FX-thread call, before the button is pressed.
        fx(() -> {
            field("Book, e.g. John").setText(book);
            field("Chapter").setText(chapter);
            field("Verse(s)").setText(verse);
        });
        FxHarness.click("Look up");
    }

    private static TextField field(String prompt) {
        return FxHarness.findAll(TextField.class, f -> prompt.equals(f.getPromptText())).getFirst();
    }

    private static List<SlideCard> cards() {
        return FxHarness.findAll(SlideCard.class, c -> true);
    }

    @Test
    void clickedVerseGoesOnTheScreensWithItsReference() {
        lookUp("John", "3", "16-18");
        // Verses 16-18 are three verses, so three cards are expected.
        waitFor(() -> cards().size() == 3);
        assertTrue(showsText("John 3:16-18"));

        // Index 1 is the second card, verse 17; the expected text is that verse, a newline, then
        // "John 3:17".
        fx(() -> cards().get(1).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));

        waitFor(() -> LocalStorage.getInstance().get("displayText") != null);
        assertEquals("For God sent not his Son into the world to condemn the world; but that the world through him"
                + " might be saved.\nJohn 3:17", fx(() -> LocalStorage.getInstance().get("displayText")));
    }

    @Test
    void emptyBookOrChapterSendsNothing() {
        // Empty book with a chapter; the next lookup is a book with an empty chapter.
        lookUp("", "3", "");
        waitFor(() -> showsText("Type a book and a chapter."));
        lookUp("John", "", "");
        // Nothing is expected to arrive, so a fixed pause replaces a wait.
        FxHarness.sleep(500);
        // Sent, either would come back as the server's "Unknown book" / "Unknown chapter".
        assertTrue(showsText("Type a book and a chapter."));
        assertFalse(showsText("Unknown"));
        assertTrue(fx(() -> cards().isEmpty()));
    }

    @Test
    void unknownBookShowsTheServersMessage() {
        lookUp("Hezekiah", "1", "");
        // The message comes from the server and names the unknown book as typed.
        waitFor(() -> showsText("Unknown book: Hezekiah"));
        assertTrue(fx(() -> cards().isEmpty()));
    }
}
