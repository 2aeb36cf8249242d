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
        waitFor(() -> PageRouter.getInstance().path().equals("/songs") && page() != null);
    }

    @Test
    void eachOfTheThirteenLinksOpensItsPageAndIsHighlighted() {
        assertEquals(Arrays.stream(LINKS).map(l -> l[0]).toList(), fx(() -> links().stream().map(NavigationJobsTest::linkText).toList()));
        // From /songs through the other twelve and back to Manage Songs.
        for (int i = 1; i <= LINKS.length; i++) {
            String[] link = LINKS[i % LINKS.length];
            Node before = fx(() -> page());
            clickLink(link[0]);
            waitFor(() -> PageRouter.getInstance().path().equals(link[1]) && page() != before);
            assertEquals(List.of(link[0]), fx(() -> links().stream().filter(r -> r.getStyleClass().contains("active"))
                    .map(NavigationJobsTest::linkText).toList()));
        }
        // Manage Songs stays lit on its sub-pages.
        FxHarness.navigate("/songs/add");
        waitFor(() -> PageRouter.getInstance().path().equals("/songs/add"));
        assertTrue(fx(() -> link("Manage Songs").getStyleClass().contains("active")));
    }

    @Test
    void thePageLeftIsRefreshedAndTheCurrentOneIsKept() {
        clickLink("Custom PowerPoints");
        waitFor(() -> SlideController.getInstance().activeOwner instanceof PptSlidePanel);
        Node powerPoints = fx(() -> page());
        clickLink("Custom PowerPoints");
        FxHarness.sleep(500);
        assertSame(powerPoints, fx(() -> page()));

        clickLink("Timers");
        waitFor(() -> page() != powerPoints);
        // PptSlidePanel.refresh() gives up the keys it took.
        assertNull(fx(() -> SlideController.getInstance().activeOwner));
        assertNotSame(powerPoints, fx(() -> page()));
    }

    private static void clickLink(String text) {
        HBox row = fx(() -> link(text));
        fx(() -> Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null)));
    }

    /** The 13 route links of the sidebar (call on the FX thread). */
    private static List<HBox> links() {
        return FxHarness.findAll(HBox.class, h -> h.getStyleClass().contains("sidebar-link") && h.getUserData() instanceof String);
    }

    private static HBox link(String text) {
        return links().stream().filter(r -> linkText(r).equals(text)).findFirst().orElseThrow();
    }

    private static String linkText(HBox row) {
        return ((Label) row.lookup(".sidebar-text")).getText();
    }

    /** The page shown in the home view's left panel, or null (call on the FX thread). */
    private static Node page() {
        List<Node> panels = FxHarness.findAll(Node.class, n -> n.getStyleClass().contains("wl-panel"));
        return panels.isEmpty() || ((javafx.scene.Parent) panels.getFirst()).getChildrenUnmodifiable().isEmpty()
                ? null : ((javafx.scene.Parent) panels.getFirst()).getChildrenUnmodifiable().getFirst();
    }
}
