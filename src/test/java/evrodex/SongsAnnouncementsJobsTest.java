/*
 * Drives the announcements page through the running app and checks both the page and the server.
 * Each test signs in under its own address, rebuilds the page by way of another route, and then
 * works the controls by their text or style class. Helpers read page state on the FX thread
 * through fx and poll with waitFor. The scrolling test also opens a display window and closes all
 * displays in finally. scrolls and inMarquee tell the monitor's band from the display's by the
 * window that a matching node lives in.
 */
package evrodex;

import static evrodex.FxHarness.byText;
import static evrodex.FxHarness.click;
import static evrodex.FxHarness.findAll;
import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Announcements (/announcements): add, search and delete messages, and scroll one on the screens. */
class SongsAnnouncementsJobsTest {

    @BeforeAll
    static void start() {
        // The app starts once for the whole class; each test then signs in under its own address
        // before reopening the page.
        FxHarness.startApp();
    }

    @Test
    void addSearchAndDeleteMessages() throws Exception {
        FxHarness.signIn("notices@example.com", true);
        reopen();
        byText("No messages yet");
        click("New message");
        Button save = (Button) byText("Save message");
        TextArea text = fx(() -> findAll(TextArea.class, a -> true).getFirst());
        // Save stays disabled while the text is empty and while it is only spaces; only real text
        // enables it.
        assertTrue(fx(save::isDisabled));
        fx(() -> text.setText("   "));
        assertTrue(fx(save::isDisabled));
        fx(() -> text.setText("Welcome to our morning service"));
        assertFalse(fx(save::isDisabled));
        click("Save message");
        waitFor(() -> toasted("Announcement added."));
        byText("Welcome to our morning service");
        click("New message");
        fx(() -> text.setText("Coffee after the service in the hall"));
        click("Save message");
        byText("Coffee after the service in the hall");

        // Search ignores case: the upper-case query still matches the coffee message and nothing
        // else.
        search("COFFEE");
        waitFor(() -> messages().equals(List.of("Coffee after the service in the hall")));
        search("zzz");
        byText("No messages match your search.");
        // Clearing the query restores the full list before the delete steps look for the coffee
        // row.
        search("");

        Button delete = deleteButton("Coffee after the service in the hall");
        fx(delete::fire);
        // Cancel dismisses the confirmation without deleting, and the button is looked up again
        // from the row before the second attempt.
        click("Cancel");
        Button again = deleteButton("Coffee after the service in the hall");
        fx(again::fire);
        byText("Delete?");
        click("Delete");
        waitFor(() -> toasted("Announcement deleted."));
        assertEquals(List.of("Welcome to our morning service"), messages());
        // The server is asked directly, so this checks that the deletion reached it and not only
        // the list.
        assertEquals(1, serverGet("/api/scroll").size());
    }

    @Test
    void showScrollsAMessageOnTheScreensAndStopEndsIt() throws Exception {
        FxHarness.signIn("scroller@example.com", true);
        // The message is posted straight to the server before the page opens, so the list shows it
        // on load.
        fx(() -> ApiClient.post("/api/scroll", JsonUtils.objectOf("text", "Youth group meets on Friday"))).future()
                .get(10, TimeUnit.SECONDS);
        reopen();
        // Opens a display window so the scroll can be seen on a second screen; finally closes it
        // even when an assertion fails.
        fx(() -> DisplayManager.showLyricsOnScreen(0));
        try {
            byText("Scroll text is off");
            Node row = byText("Youth group meets on Friday").getParent();
            fx(() -> ((Button) row.lookup(".wl-scroll-show")).fire());
            byText("Now scrolling");
            byText("On screen");
            // Showing a message writes two server settings: show_scroll_text as 1 and the message
            // itself as scroll_text.
            JsonNode settings = serverGet("/api/settings");
            assertEquals(1, settings.path("show_scroll_text").asInt());
            assertEquals("Youth group meets on Friday", settings.path("scroll_text").asText());
            // The band must carry the text both on the monitor in the main window and in the
            // display window.
            waitFor(() -> scrolls("Youth group meets on Friday", false) && scrolls("Youth group meets on Friday", true));

            click("Stop scrolling");
            byText("Scroll text is off");
            // Stopping sets the flag back to 0 on the server and takes the band off both screens.
            assertEquals(0, serverGet("/api/settings").path("show_scroll_text").asInt());
            waitFor(() -> !scrolls("Youth group meets on Friday", false) && !scrolls("Youth group meets on Friday", true));
        } finally {
            fx(DisplayManager::closeAll);
        }
    }

    // ---- helpers ----

    /** A fresh announcements page: the same route would keep the page. */
    private static void reopen() {
        // Going to /titles first makes the move to /announcements a real route change, and each
        // step waits until the router reports it.
        for (String route : List.of("/titles", "/announcements")) {
            FxHarness.navigate(route);
            waitFor(() -> PageRouter.getInstance().path().equals(route));
        }
    }

    private static void search(String query) {
        // The search box is found by its prompt text, and setting its text is all it takes to
        // filter the list.
        fx(() -> findAll(TextField.class, f -> "Search messages…".equals(f.getPromptText())).getFirst().setText(query));
    }

    /**
     * The listed message texts in scene order, read on the FX thread.
     */
    private static List<String> messages() {
        return fx(() -> findAll(Label.class, l -> l.getStyleClass().contains("wl-scroll-text")).stream()
                .map(Label::getText).toList());
    }

    private static Button deleteButton(String message) {
        // The delete icon is looked up inside the parent of the message label, which is its row.
        Node row = byText(message).getParent();
        return fx(() -> (Button) row.lookup(".wl-scroll-icon-btn"));
    }

    private static boolean toasted(String message) {
        // Reads the toast center's list on the FX thread and matches a message exactly.
        return fx(() -> ToastCenter.getInstance().toasts.stream().anyMatch(t -> t.message().equals(message)));
    }

    private static JsonNode serverGet(String path) throws Exception {
        return fx(() -> ApiClient.get(path)).future().get(10, TimeUnit.SECONDS);
    }

    /** Whether a scrolling band shows the text, on the monitor (main window) or in a display window. */
    private static boolean scrolls(String text, boolean display) {
        // A match is a Label or Text with exactly this text, inside a MarqueePane, in a window
        // whose type agrees with the flag: true needs a DisplayWindow, false any other window.
        return !findAll(Node.class, n -> (n instanceof Label l && text.equals(l.getText())
                || n instanceof Text t && text.equals(t.getText()))
                && inMarquee(n) && (n.getScene().getWindow() instanceof DisplayWindow) == display).isEmpty();
    }

    private static boolean inMarquee(Node node) {
        // Walks up from the node to the root; a MarqueePane anywhere on the way counts.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n instanceof MarqueePane) return true;
        }
        return false;
    }
}
