/*
 * Checks the titles page against a live server. It covers creating and editing titles, showing
 * them on the monitor and a display window, deletion and its error toasts, and templates. It also
 * covers the movable title panel and the one-time upload of titles kept in LocalStorage. Each test
 * signs in under its own address and opens the page through openTitles, which leaves for
 * /announcements and comes back so the list is reloaded. Server state is read back through
 * ApiClient or TitleStore.TitleApi, waiting up to ten seconds, and the screens are inspected by
 * finding LyricsTitleOverlay nodes and the labels inside them.
 */
package evrodex;

import static evrodex.FxHarness.byText;
import static evrodex.FxHarness.click;
import static evrodex.FxHarness.findAll;
import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Titles (/titles): create and edit, show and hide on the screens, delete, templates, and the upload of local titles. */
class SongsTitlesJobsTest {

    @BeforeAll
    static void start() {
        FxHarness.startApp();
    }

    /** Opens a fresh titles page (the same route keeps the page) and waits for its list. */
    private static void openTitles() {
        // Passing through /announcements makes /titles a route change and so a new page.
        go("/announcements");
        go("/titles");
        byText("No title on screen");
        // The list is ready once no "Loading titles…" label is left.
        waitFor(() -> findAll(Label.class, l -> "Loading titles…".equals(l.getText())).isEmpty());
    }

    @Test
    void saveNeedsTextThenCreatesAndEditsATitle() throws Exception {
        FxHarness.signIn("titles-save@example.com", true);
        openTitles();
        click("New title");
        Button save = (Button) byText("Save title");
        Button saveShow = (Button) byText("Save & show");
        // Both save buttons start disabled.
        assertTrue(fx(save::isDisabled) && fx(saveShow::isDisabled));
        // A topic of spaces alone does not enable saving, while text in the body does, even before
        // a topic is given.
        fx(() -> topic().setText("   "));
        assertTrue(fx(save::isDisabled));
        fx(() -> body().setText("Loving Christ"));
        assertFalse(fx(save::isDisabled) || fx(saveShow::isDisabled));
        fx(() -> topic().setText("Pastor Michael"));
        click("Save title");
        waitFor(() -> rows().equals(List.of("Pastor Michael")));
        // Read back from the server, the only title holds the body that was typed.
        assertEquals("Loving Christ", serverTitles().get(0).path("body").asText());

        // The row's edit button opens the form filled with the saved title.
        press("Pastor Michael", ".wl-titles-edit");
        byText("Edit title");
        assertEquals("Pastor Michael", fx(() -> topic().getText()));
        fx(() -> body().setText("Loving Christ · John 3:16"));
        // Enter in the topic field saves too.
        fx(() -> topic().fireEvent(new ActionEvent()));
        byText("Loving Christ · John 3:16");
        // The server still has one title, so the save updated it rather than adding another.
        assertEquals(1, serverTitles().size());
        assertEquals("Loving Christ · John 3:16", serverTitles().get(0).path("body").asText());
    }

    @Test
    void saveAndShowPutsTheTitleOnTheScreensUntilHiddenOrTimedOut() {
        FxHarness.signIn("titles-show@example.com", true);
        openTitles();
        // Opens a display window so the title has to reach it; finally closes it.
        fx(() -> DisplayManager.showLyricsOnScreen(0));
        try {
            click("New title");
            fx(() -> topic().setText("Guest Speaker"));
            fx(() -> body().setText("Welcome"));
            click("Save & show");
            byText("Hide title");
            // Save & show stores the shown title as JSON under wlActiveTitle.
            assertEquals("Guest Speaker", JsonUtils.storedJson("wlActiveTitle").path("topic").asText());
            waitFor(() -> onScreen("Guest Speaker", false) && onScreen("Guest Speaker", true));

            click("Hide title");
            byText("No title on screen");
            // Hiding removes that key from LocalStorage.
            assertNull(LocalStorage.getInstance().get("wlActiveTitle"));
            waitFor(() -> !onScreen("Guest Speaker", false) && !onScreen("Guest Speaker", true));

            // With "Hide title automatically" set, the title counts down and leaves by itself.
            TitleStore.TitleStyle style = TitleStore.getTitleStyle().copy();
            // A copy of the current style is changed and set. finally restores the defaults, so
            // later tests are not left with a 3-second hide.
            style.autoHideSeconds = 3;
            fx(() -> TitleStore.setTitleStyle(style));
            click("Show on screen");
            // The status gains a countdown. About three seconds later it is back to "No title on
            // screen" without any click, and both overlays are clear.
            waitFor(() -> FxHarness.showsText("On screen · hides in "));
            waitFor(() -> onScreen("Guest Speaker", false) && onScreen("Guest Speaker", true));
            byText("No title on screen");
            waitFor(() -> !onScreen("Guest Speaker", false) && !onScreen("Guest Speaker", true));
        } finally {
            fx(() -> TitleStore.setTitleStyle(TitleStore.TitleStyle.defaults()));
            fx(DisplayManager::closeAll);
        }
    }

    @Test
    void deleteAsksFirstClearsALiveTitleAndReportsAFailure() throws Exception {
        FxHarness.signIn("titles-delete@example.com", true);
        createOnServer("Elder Joe", "Prayer");
        // The second title's JSON is kept so its id can be deleted on the server later, while the
        // page still lists it.
        JsonNode gone = createOnServer("Old Notice", "");
        openTitles();
        // Showing Elder Joe first means the delete must also clear a live title; the row's button
        // then reads Hide.
        press("Elder Joe", ".wl-scroll-show");
        byText("Hide");

        trash("Elder Joe");
        // The first trash click is cancelled. The second asks "Delete?" again and is confirmed.
        click("Cancel");
        trash("Elder Joe");
        byText("Delete?");
        click("Delete");
        waitFor(() -> toasted("Title deleted."));
        assertEquals(List.of("Old Notice"), rows());
        // Deleting the shown title removes wlActiveTitle and resets the status line.
        assertNull(LocalStorage.getInstance().get("wlActiveTitle"));
        byText("No title on screen");

        // Deleted elsewhere meanwhile: the server's 404 message is not shown, the fixed text is.
        fx(() -> TitleStore.TitleApi.deleteTitle(gone.path("id").asLong())).future().get(10, TimeUnit.SECONDS);
        // The page still lists Old Notice, so the delete goes out for an id the server no longer
        // has.
        trash("Old Notice");
        click("Delete");
        waitFor(() -> toasted("That title could not be deleted."));
        assertFalse(toasted("Title not found."));
    }

    @Test
    void theServerMessageIsShownOnlyForA422() throws Exception {
        FxHarness.signIn("titles-errors@example.com", true);
        JsonNode gone = createOnServer("Visiting Choir", "");
        openTitles();
        // Deleted on the server after the page loaded, so the form opened next still holds the
        // title and the save fails.
        fx(() -> TitleStore.TitleApi.deleteTitle(gone.path("id").asLong())).future().get(10, TimeUnit.SECONDS);
        press("Visiting Choir", ".wl-titles-edit");
        fx(() -> body().setText("St. Mark's"));
        click("Save title");
        waitFor(() -> toasted("That title could not be saved."));
        // The fixed failure text is shown, not the server's own message.
        assertFalse(toasted("Title not found."));

        // A backend that refuses the title with 422 has its message shown.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] answer = "{\"message\":\"That topic is already taken.\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(422, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        refusing.start();
        // The previous wl.api.url is kept, and the property is pointed at the local server for the
        // next save. finally puts it back and stops the server with no delay.
        String api = System.getProperty("wl.api.url");
        System.setProperty("wl.api.url", "http://127.0.0.1:" + refusing.getAddress().getPort());
        try {
            // The form is still open after the failed save, so Save title sends the same title
            // again, this time to the refusing server.
            click("Save title");
            waitFor(() -> toasted("That topic is already taken."));
        } finally {
            System.setProperty("wl.api.url", api);
            refusing.stop(0);
        }
        // Closes the form that was left open.
        click("Cancel");
    }

    @Test
    void pickingATemplateSavesItHereAndOnTheServer() throws Exception {
        FxHarness.signIn("titles-template@example.com", true);
        openTitles();
        pickTemplate("Ribbon");
        // The pick is stored locally under wlTitleStyle in lower case, and its option gets the
        // is-active class.
        assertEquals("ribbon", JsonUtils.storedJson("wlTitleStyle").path("template").asText());
        assertTrue(fx(() -> template("Ribbon").getStyleClass().contains("is-active")));
        // The thumbnail draws the topic at the look's size ×2.6, scaled to its frame, not the page's 13 px.
        waitFor(() -> {
            Node ribbon = template("Ribbon");
            LyricsTitleOverlay frame = findAll(LyricsTitleOverlay.class, o -> isInside(o, ribbon)).getFirst();
            Label topic = findAll(Label.class, l -> "PASTOR MICHAEL".equals(l.getText()) && isInside(l, frame)).getFirst();
            // With a topic size of 40 and a frame 240 wide, the expected font is 40 × 2.6 × 240 /
            // 1920 = 13. The check allows 0.1 either way and needs the frame laid out to a
            // non-zero width.
            double size = TitleStore.getTitleStyle().topicSize * 2.6 * frame.getWidth() / 1920.0;
            return frame.getWidth() > 0.0 && Math.abs(topic.getFont().getSize() - size) < 0.1;
        });
        // Polls /api/titles/style every 100 ms and fails with a message once ten seconds pass
        // without the template reaching the server.
        long end = System.currentTimeMillis() + 10_000;
        while (!"ribbon".equals(serverGet("/api/titles/style").path("template").asText())) {
            assertTrue(System.currentTimeMillis() < end, "the template never reached the server");
            FxHarness.sleep(100);
        }
        // Every entry in TitleStore.TEMPLATES has exactly one option in the grid.
        assertEquals(TitleStore.TEMPLATES.size(), fx(() -> findAll(Node.class,
                n -> n.getStyleClass().contains("wl-tt-option")).size()));
    }

    @Test
    void ribbonAndSplitRevealTheTopicAndTheBody() throws Exception {
        FxHarness.signIn("titles-ribbon@example.com", true);
        createOnServer("Pastor Ruth", "Sunday service");
        openTitles();
        fx(() -> DisplayManager.showLyricsOnScreen(0));
        try {
            // Each template is picked, the title is shown from its row and checked, then hidden,
            // so the next template starts from "No title on screen".
            for (String template : List.of("Ribbon", "Split")) {
                pickTemplate(template);
                press("Pastor Ruth", ".wl-scroll-show");
                // Both lines end the entry animation unclipped, on the monitor and on the display window.
                waitFor(() -> revealed("Pastor Ruth") == 2 && revealed("Sunday service") == 2);
                click("Hide title");
                byText("No title on screen");
            }
        } finally {
            fx(() -> TitleStore.setTitleStyle(TitleStore.TitleStyle.defaults()));
            fx(DisplayManager::closeAll);
        }
    }

    @Test
    void theOperatorMovesAndScalesThePanelWithoutAJump() {
        // A separate Stage and Scene hold a lone overlay; finally closes the stage.
        Stage stage = fx(() -> new Stage());
        try {
            fx(() -> {
                // All the steps run inside one fx call, because drag fires its events directly and
                // the asserts read the layout right after.
                LyricsTitleOverlay overlay = new LyricsTitleOverlay(true, "test-title-position");
                stage.setScene(new Scene(overlay, 1280, 720));
                stage.show();
                TitleStore.TitleStyle style = TitleStore.TitleStyle.defaults();
                style.animation = "fade";
                overlay.setTitleStyle(style);
                TitleStore.Title title = new TitleStore.Title();
                title.topic = "Pastor Michael";
                overlay.setTitle(title);
                // The title panel is the overlay's first child.
                Region panel = (Region) overlay.getChildrenUnmodifiable().getFirst();
                double x = panel.getLayoutX(), y = panel.getLayoutY();
                // Pressing at (x + 20, y + 20) and dragging by (10, 10) must move the panel's
                // layout position by exactly (10, 10).
                drag(panel, x + 20, y + 20, 10, 10);
                assertEquals(x + 10, panel.getLayoutX(), 0.01);
                assertEquals(y + 10, panel.getLayoutY(), 0.01);
                // Scaling from the bottom-right handle keeps the top-left corner where it is.
                Node handle = panel.getChildrenUnmodifiable().stream()
                        .filter(n -> "bottom-right".equals(n.getUserData())).findFirst().orElseThrow();
                // The point (8, 8) in the handle's own coordinates is turned into scene
                // coordinates for the press.
                Point2D at = handle.localToScene(8, 8);
                drag(handle, at.getX(), at.getY(), 40, 20);
                // Dragging by (40, 20) grows the panel, so its x scale must pass 1.05, while its
                // layout position stays where the move left it.
                assertTrue(panel.getLocalToParentTransform().getMxx() > 1.05);
                assertEquals(x + 10, panel.getLayoutX(), 0.01);
                assertEquals(y + 10, panel.getLayoutY(), 0.01);
            });
        } finally {
            fx(stage::close);
        }
    }

    @Test
    void titlesKeptOnThisComputerAreUploadedOnce() throws Exception {
        FxHarness.signIn("titles-local@example.com", true);
        createOnServer("Choir", "");
        // Three titles are stored locally: id 2 has no topic, and id 3 matches the Choir title
        // already on the server.
        fx(() -> LocalStorage.getInstance().put("wlTitles", "[{\"id\":1,\"topic\":\"Elder Joe\",\"body\":\"Prayer\"},"
                + "{\"id\":2,\"topic\":\"\",\"body\":\"Youth band\"},{\"id\":3,\"topic\":\"Choir\",\"body\":\"\"}]"));
        openTitles();
        // The toast reports two uploads, and the server ends with three titles, so the local Choir
        // did not add a second copy.
        waitFor(() -> toasted("Your 2 titles were saved to your account."));
        // Youth band is listed by its body, since it has no topic.
        waitFor(() -> rows().equals(List.of("Elder Joe", "Youth band", "Choir")));
        // The local key is removed once the upload is done.
        assertNull(LocalStorage.getInstance().get("wlTitles"));
        assertEquals(3, serverTitles().size());

        // Reopening finds no local titles, so nothing is uploaded again and the server still holds
        // three.
        openTitles();
        waitFor(() -> rows().size() == 3);
        assertEquals(3, serverTitles().size());
    }

    // ---- helpers ----

    private static void go(String route) {
        FxHarness.navigate(route);
        // Navigates, then waits until the router reports the new path.
        waitFor(() -> PageRouter.getInstance().path().equals(route));
    }

    private static TextField topic() {
        // The topic field is found by its prompt. It is not wrapped in fx, so callers run it on
        // the FX thread.
        return findAll(TextField.class, f -> "e.g. Pastor Michael".equals(f.getPromptText())).getFirst();
    }

    private static TextArea body() {
        // The body is the first TextArea on the page.
        return findAll(TextArea.class, a -> true).getFirst();
    }

    /** The first line of each listed title (the topic, or the body when there is none). */
    private static List<String> rows() {
        // The first child of each wl-titles-text node is the label holding the line shown first.
        return fx(() -> findAll(Node.class, n -> n.getStyleClass().contains("wl-titles-text")).stream()
                .map(n -> ((Label) ((javafx.scene.Parent) n).getChildrenUnmodifiable().getFirst()).getText()).toList());
    }

    /** Waits for the row of the title whose first line is this. */
    private static Node row(String first) {
        // Matches a wl-scroll-item row whose wl-titles-text node starts with this line, and waits
        // because the list may still be building.
        java.util.function.Predicate<Node> match = n -> n.getStyleClass().contains("wl-scroll-item")
                && n.lookup(".wl-titles-text") instanceof javafx.scene.Parent text
                && ((Label) text.getChildrenUnmodifiable().getFirst()).getText().equals(first);
        waitFor(() -> !findAll(Node.class, match).isEmpty());
        return fx(() -> findAll(Node.class, match).getFirst());
    }

    private static void press(String first, String selector) {
        Node row = row(first);
        // The selector picks which button of the row to fire, such as .wl-titles-edit or
        // .wl-scroll-show.
        fx(() -> ((Button) row.lookup(selector)).fire());
    }

    private static void trash(String first) {
        Node row = row(first);
        // The trash button is the row's icon button that lacks the edit class, and isInside keeps
        // the search within this row.
        fx(() -> findAll(Button.class, b -> b.getStyleClass().contains("wl-scroll-icon-btn")
                && !b.getStyleClass().contains("wl-titles-edit") && isInside(b, row)).getFirst().fire());
    }

    private static Node template(String label) {
        // An option matches when a Label with this text lies inside it.
        return fx(() -> findAll(Node.class, n -> n.getStyleClass().contains("wl-tt-option")
                && !findAll(Label.class, l -> label.equals(l.getText()) && isInside(l, n)).isEmpty()).getFirst());
    }

    /** Clicks a template in the titles' template grid. */
    private static void pickTemplate(String label) {
        Node option = template(label);
        // Same flags as a plain primary click: primaryButtonDown and stillSincePress set, click
        // count 1.
        fx(() -> option.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null)));
    }

    /** Presses the primary button at (x, y) in the scene, drags by (dx, dy), releases, and lays the scene out. */
    private static void drag(Node node, double x, double y, double dx, double dy) {
        for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED)) {
            // to is 0 for the press and 1 for the drag and the release, so the press lands at (x,
            // y) and the other two at (x + dx, y + dy).
            double to = type == MouseEvent.MOUSE_PRESSED ? 0 : 1;
            Event.fireEvent(node, new MouseEvent(type, x + to * dx, y + to * dy, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
        }
        // Lays the scene out after the events so that layoutX, layoutY and the transform reflect
        // the drag before the asserts.
        node.getScene().getRoot().layout();
    }

    private static boolean isInside(Node node, Node ancestor) {
        // The node itself counts as inside its ancestor.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == ancestor) return true;
        }
        return false;
    }

    /** Whether the lower-third overlay of the monitor (main window) or of a display window shows this topic. */
    private static boolean onScreen(String topic, boolean display) {
        // With display true, overlays in a DisplayWindow are kept; with false, those inside
        // exactly one MonitorView. The topic is compared ignoring case, since a look may show it
        // in capitals, as the thumbnail's "PASTOR MICHAEL" does.
        return findAll(LyricsTitleOverlay.class, o -> display ? o.getScene().getWindow() instanceof DisplayWindow
                        : findAll(MonitorView.class, m -> isInside(o, m)).size() == 1).stream()
                .anyMatch(o -> !findAll(Label.class, l -> topic.equalsIgnoreCase(l.getText()) && isInside(l, o)).isEmpty());
    }

    /** On how many screens (monitor, display window) the title shows this line whole: unclipped and opaque. */
    private static long revealed(String line) {
        // A result of 2 means the monitor and the display both show the line with no clip and
        // opacity exactly 1.
        return findAll(LyricsTitleOverlay.class, o -> o.getScene().getWindow() instanceof DisplayWindow
                        || findAll(MonitorView.class, m -> isInside(o, m)).size() == 1).stream()
                .filter(o -> !findAll(Label.class, l -> line.equalsIgnoreCase(l.getText()) && isInside(l, o)
                        && l.getClip() == null && l.getOpacity() == 1).isEmpty()).count();
    }

    private static boolean toasted(String message) {
        // Reads the toast center's list on the FX thread and matches a message exactly.
        return fx(() -> ToastCenter.getInstance().toasts.stream().anyMatch(t -> t.message().equals(message)));
    }

    private static JsonNode createOnServer(String topic, String body) throws Exception {
        // Returns the created title's JSON, which carries its id.
        return fx(() -> TitleStore.TitleApi.createTitle(topic, body)).future().get(10, TimeUnit.SECONDS);
    }

    private static List<JsonNode> serverTitles() throws Exception {
        JsonNode list = serverGet("/api/titles");
        // Turns the JSON array into a list in the order the server sent it.
        return java.util.stream.StreamSupport.stream(list.spliterator(), false).toList();
    }

    private static JsonNode serverGet(String path) throws Exception {
        return fx(() -> ApiClient.get(path)).future().get(10, TimeUnit.SECONDS);
    }
}
