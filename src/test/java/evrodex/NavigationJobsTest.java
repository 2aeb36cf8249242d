/*
 * Clicks through the sidebar, the navbar menus and the language picker of a signed-in app, and
 * checks which page and which link end up shown. page() takes the first child of the first
 * wl-panel node as the current page, so tests compare page objects by identity to tell a rebuilt
 * page from a kept one. Clicks go through mouse, which fires a synthesized primary-button event at
 * the node's centre in scene coordinates. The tests share one app and one router, and each starts
 * wherever the previous one left off.
 */
package evrodex;

import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Going to each page from the sidebar's links. */
class NavigationJobsTest {
    /** The sidebar's links in order, with their routes. */
    private static final String[][] LINKS = {
            {"Manage Songs", "/songs"}, {"Bible Scriptures", "/bible"}, {"Free Backgrounds", "/free-backgrounds"},
            {"Custom Images", "/custom-images"}, {"Pause Background", "/pause-background"},
            {"Custom PowerPoints", "/custom-powerpoints"}, {"Custom Videos", "/custom-videos"},
            {"Church Logo", "/logo"}, {"Announcement", "/announcements"}, {"Titles", "/titles"},
            {"Translations", "/translations"}, {"Timers", "/timers"}, {"Display Settings", "/settings"}};

    @BeforeAll
    static void start() {
        FxHarness.startApp();
        FxHarness.signIn("pages@example.com", true);
        FxHarness.navigate("/songs");
        // Waits until the router is on /songs and a page is shown, so the tests start from Manage
        // Songs.
        waitFor(() -> PageRouter.getInstance().path().equals("/songs") && page() != null);
    }

    @Test
    void eachOfTheThirteenLinksOpensItsPageAndIsHighlighted() {
        // The sidebar's link texts must match the LINKS table in the same order.
        assertEquals(Arrays.stream(LINKS).map(l -> l[0]).toList(), fx(() -> links().stream().map(NavigationJobsTest::linkText).toList()));
        // From /songs through the other twelve and back to Manage Songs.
        for (int i = 1; i <= LINKS.length; i++) {
            // i runs from 1 to 13, and i % 13 wraps the last step to index 0; with 13 links, i =
            // 13 picks LINKS[0], so the loop ends back on Manage Songs.
            String[] link = LINKS[i % LINKS.length];
            // The page shown before the click is kept, so the wait ends only when a new page has
            // replaced it and not just when the path has changed.
            Node before = fx(() -> page());
            clickLink(link[0]);
            waitFor(() -> PageRouter.getInstance().path().equals(link[1]) && page() != before);
            // Exactly one link carries the active class, and it is the one just clicked.
            assertEquals(List.of(link[0]), fx(() -> links().stream().filter(r -> r.getStyleClass().contains("active"))
                    .map(NavigationJobsTest::linkText).toList()));
        }
        // Manage Songs stays lit on its sub-pages.
        FxHarness.navigate("/songs/add");
        // /songs/add has no link of its own, and the Manage Songs link must still be the active
        // one.
        waitFor(() -> PageRouter.getInstance().path().equals("/songs/add"));
        assertTrue(fx(() -> link("Manage Songs").getStyleClass().contains("active")));
    }

    @Test
    void thePageLeftIsRefreshedAndTheCurrentOneIsKept() {
        clickLink("Custom PowerPoints");
        // Opening the PowerPoint page makes a PptSlidePanel the active owner in SlideController.
        waitFor(() -> SlideController.getInstance().activeOwner instanceof PptSlidePanel);
        Node powerPoints = fx(() -> page());
        // Clicking the link of the page already open must keep the same page object; the 500 ms
        // pause gives a rebuild time to happen before the check.
        clickLink("Custom PowerPoints");
        FxHarness.sleep(500);
        assertSame(powerPoints, fx(() -> page()));

        clickLink("Timers");
        waitFor(() -> page() != powerPoints);
        // PptSlidePanel.dispose() gives up the keys it took.
        assertNull(fx(() -> SlideController.getInstance().activeOwner));
        // Leaving the page clears the active owner and shows a different page object.
        assertNotSame(powerPoints, fx(() -> page()));
    }

    @Test
    void switchingTheLanguageRebuildsTheLivePreview() {
        chooseLanguage("Español");
        // The live preview's status label must be rebuilt in Spanish; the language is then
        // switched back so later tests see English.
        waitFor(() -> "En vivo".equals(((Label) styled("wl-mon-status-text")).getText()));
        chooseLanguage("English");
        waitFor(() -> "Live".equals(((Label) styled("wl-mon-status-text")).getText()));
    }

    @Test
    void aPressOutsideAnOpenNavbarMenuClosesIt() {
        // Opening the user menu and pressing on the monitor, a node outside it, must remove the
        // menu.
        mouse(fx(() -> styled("wl-user-toggle")), MouseEvent.MOUSE_CLICKED);
        assertTrue(fx(() -> styled("wl-user-menu") != null));
        mouse(fx(() -> styled("monitor")), MouseEvent.MOUSE_PRESSED);
        assertNull(fx(() -> styled("wl-user-menu")));

        // The same holds for the language menu with a press on the navbar.
        mouse(fx(() -> styled("wl-lang-toggle")), MouseEvent.MOUSE_CLICKED);
        assertTrue(fx(() -> styled("wl-lang-menu") != null));
        mouse(fx(() -> styled("navbar")), MouseEvent.MOUSE_PRESSED);
        assertNull(fx(() -> styled("wl-lang-menu")));
    }

    private static void chooseLanguage(String name) {
        // Opens the language menu, then clicks the label with this name inside a wl-lang-option
        // row.
        mouse(fx(() -> styled("wl-lang-toggle")), MouseEvent.MOUSE_CLICKED);
        mouse(fx(() -> FxHarness.findAll(Label.class, l -> name.equals(l.getText())
                && l.getParent().getStyleClass().contains("wl-lang-option")).getFirst()), MouseEvent.MOUSE_CLICKED);
    }

    private static void clickLink(String text) {
        mouse(fx(() -> link(text)), MouseEvent.MOUSE_CLICKED);
    }

    /** A primary-button mouse event at the node's centre, passing through the scene as a real one does. */
    private static void mouse(Node node, EventType<MouseEvent> type) {
        fx(() -> {
            // The centre is taken from the node's local bounds mapped to the scene, so x and y are
            // scene coordinates, while the event is still fired at the node itself.
            Bounds b = node.localToScene(node.getBoundsInLocal());
            Event.fireEvent(node, new MouseEvent(type, b.getCenterX(), b.getCenterY(), 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, true, null));
        });
    }

    /** The first visible node with this style class, or null (call on the FX thread). */
    private static Node styled(String styleClass) {
        // Gives null when nothing matches, which lets callers assert that a menu is gone.
        return FxHarness.findAll(Node.class, n -> n.getStyleClass().contains(styleClass)).stream().findFirst().orElse(null);
    }

    /** The 13 route links of the sidebar (call on the FX thread). */
    private static List<HBox> links() {
        // Rows whose user data is not a String are left out.
        return FxHarness.findAll(HBox.class, h -> h.getStyleClass().contains("sidebar-link") && h.getUserData() instanceof String);
    }

    private static HBox link(String text) {
        // Throws NoSuchElementException when no link has this text.
        return links().stream().filter(r -> linkText(r).equals(text)).findFirst().orElseThrow();
    }

    private static String linkText(HBox row) {
        // Reads the label found inside the row by the .sidebar-text selector.
        return ((Label) row.lookup(".sidebar-text")).getText();
    }

    /** The page shown in the home view's left panel, or null (call on the FX thread). */
    private static Node page() {
        List<Node> panels = FxHarness.findAll(Node.class, n -> n.getStyleClass().contains("wl-panel"));
        // Null when there is no wl-panel or it has no children; otherwise its first child is the
        // page.
        return panels.isEmpty() || ((javafx.scene.Parent) panels.getFirst()).getChildrenUnmodifiable().isEmpty()
                ? null : ((javafx.scene.Parent) panels.getFirst()).getChildrenUnmodifiable().getFirst();
    }
}
