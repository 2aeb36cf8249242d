/*
 * Exercises the songs pages from end to end: the library list, search, the song options, the slide
 * grid and its keys, the add and edit forms, and deletion. Two songs are created on the server
 * once for the class. Before each test the open song's keys are removed from MemoryStorage and the
 * page is rebuilt by leaving and re-entering /songs. Helpers find nodes by style class, prompt or
 * text, fire synthetic mouse and key events on the FX thread, and wait with waitFor until the
 * page, LocalStorage or the toast list catch up.
 */
package evrodex;

import static evrodex.FxHarness.byText;
import static evrodex.FxHarness.click;
import static evrodex.FxHarness.findAll;
import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.showsText;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Songs (/songs, /songs/add, /songs/<id>/edit): browse, search, open, show on screen, add, edit, delete. */
class SongsJobsTest {
    /**
     * Two verses of two lines each, split by a blank line: shown as verses it makes 2 slides, and
     * line by line it makes 4.
     */
    private static final String MORNING = "Morning has broken\nLike the first morning\n\nBlackbird has spoken\nLike the first bird";

    @BeforeAll
    static void start() throws Exception {
        FxHarness.startApp();
        FxHarness.signIn("songs@example.com", true);
        // Songs are created through the API before any test, so the list has known entries.
        create("Morning Hymn", "Anna Bell", MORNING);
        // Created with an empty author, which the list must not show as one.
        create("Evening Song", "", "Now the day is over\nNight is drawing nigh\n\nShadows of the evening\nSteal across the sky");
    }

    /** A fresh songs page with no song open, as after a restart. */
    @BeforeEach
    void freshSongsPage() {
        fx(() -> {
            // These three keys hold the open song's state; removing them before reopening makes
            // the page start on the list with no song open.
            MemoryStorage.remove("selected_id");
            MemoryStorage.remove("lyrics");
            MemoryStorage.remove("line_display");
        });
        reopen();
        // Waits for the list to load the seeded songs before the test acts.
        waitFor(() -> row("Morning Hymn") != null);
    }

    @Test
    void browseShowsMyLibraryWithAuthorsAndBadges() {
        assertTrue(labels("wl-song-title").containsAll(List.of("Evening Song", "Morning Hymn")));
        assertTrue(showsText("· Anna Bell"));
        // An empty author is saved as "Unknown", which the list hides.
        assertFalse(showsText("· Unknown"));
        // distinct() collapses repeats, so the single-element result means every listed song
        // carries the My library badge and at least one is listed.
        assertEquals(List.of("My library"), labels("wl-song-badge").stream().distinct().toList());
    }

    @Test
    void searchMyLibraryNeedsThreeLetters() {
        // No title contains "brok", but Morning Hymn's lyric "broken" does, so only it is left.
        search("brok");
        titlesBecome(List.of("Morning Hymn"));
        search("zzzq");
        byText("No songs match “zzzq”");
        // Fewer than 3 letters reload the whole library.
        search("zz");
        // Under three letters the whole library comes back, so more than one title shows again.
        waitFor(() -> labels("wl-song-title").size() > 1);
    }

    @Test
    void clearSearchBringsBackTheWholeLibrary() {
        search("zzzq");
        byText("No songs match “zzzq”");
        // The clear button is picked out by its tooltip text.
        fx(() -> findAll(Button.class, b -> b.getTooltip() != null && "Clear search".equals(b.getTooltip().getText()))
                .getFirst().fire());
        waitFor(() -> labels("wl-song-title").containsAll(List.of("Evening Song", "Morning Hymn")));
    }

    @Test
    void upGoesBackToTheListAndStaysThere() {
        // A primary click on a row opens the song; the summary line gives its slide count and
        // mode.
        mouse(row("Morning Hymn"), MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY);
        byText("2 slides · Verses");
        // Up on the open slides returns to the list.
        key(KeyCode.UP);
        waitFor(() -> row("Evening Song") != null);
        // A released Up in the search field must not reopen the song; the fixed sleep gives any
        // late reopen time to happen before the checks.
        fx(() -> field("Search songs and hymns…").fireEvent(
                new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.UP, false, false, false, false)));
        FxHarness.sleep(600);
        assertFalse(showsText("2 slides · Verses"));
        assertTrue(row("Evening Song") != null);
        // A short query reopens the stored song, not a list pick whose dialog was dismissed.
        mouse(row("Evening Song"), MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY);
        click("×");
        // One letter is under the search minimum, so the page reopens the song still held in
        // storage, Morning Hymn, and the grid shows its two verses.
        search("m");
        assertEquals(List.of(MORNING.split("\n\n")), slides(2));
    }

    @Test
    void publicSearchShowsTheHintUnderThreeLetters() {
        // The Public tab switches to the public library, which shows a hint until the query has
        // three letters.
        click("Public");
        byText("Search the public library");
        search("gr");
        assertTrue(showsText("Search the public library"));
        assertTrue(fx(() -> labels("wl-song-title")).isEmpty());
        search("grace");
        // Amazing Grace comes from the public library and is the only match.
        titlesBecome(List.of("Amazing Grace"));
        assertEquals(List.of("Public"), labels("wl-song-badge"));
        // A public song offers no edit.
        mouse(row("Amazing Grace"), MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY);
        byText("Display Line By Line");
        assertFalse(showsText("Edit Selected Song"));
        // Display In Previews opens the public song as verses in the slide grid.
        click("Display In Previews");
        byText("2 slides · Verses");
    }

    @Test
    void optionsOpenASongAsVersesOrLineByLine() {
        mouse(row("Morning Hymn"), MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY);
        byText("Edit Selected Song");
        // Line by line gives one slide per lyric line, so the four lines of MORNING become slides
        // 1 to 4 and the blank line makes no slide.
        click("Display Line By Line");
        byText("4 slides · Line by line");
        assertEquals(List.of("Morning has broken", "Like the first morning", "Blackbird has spoken", "Like the first bird"),
                slides(4));

        // With a song open, the options button offers Edit Song, and Display In Previews regroups
        // the same song into its two verses.
        fx(() -> optionsButton().fire());
        byText("Edit Song");
        click("Display In Previews");
        byText("2 slides · Verses");
        assertEquals(List.of(MORNING.split("\n\n")), slides(2));
        // The Songs link returns to the list, which must show the seeded rows again.
        click("Songs");
        waitFor(() -> row("Morning Hymn") != null);
    }

    @Test
    void aSlideGoesOnTheMonitorAndADisplayByClickAndArrows() {
        // Opens a display window on screen 0 so the slide has to reach it; finally closes it.
        fx(() -> DisplayManager.showLyricsOnScreen(0));
        try {
            mouse(row("Morning Hymn"), MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY);
            click("Display Line By Line");
            byText("4 slides · Line by line");

            // Clicking card 2 shows its line everywhere and marks the card with the opened style
            // class.
            mouse(card(2), MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY);
            showsEverywhere("Like the first morning");
            assertTrue(fx(() -> card(2).getStyleClass().contains("opened")));

            // Right moves to slide 3, then two Lefts go back to slide 1, and each step is checked
            // in storage, on the monitor and on the display.
            key(KeyCode.RIGHT);
            showsEverywhere("Blackbird has spoken");
            key(KeyCode.LEFT);
            key(KeyCode.LEFT);
            showsEverywhere("Morning has broken");
            // At the first slide the key does nothing.
            key(KeyCode.LEFT);
            // Nothing changes that showsEverywhere could wait for, so the stored displayText is
            // checked directly: it still holds slide 1.
            assertEquals("Morning has broken", fx(() -> LocalStorage.getInstance().get("displayText")));
        } finally {
            fx(DisplayManager::closeAll);
        }
    }

    @Test
    void arrowsReachEverySlidePastARepeatedChorus() throws Exception {
        // Five verses, with the Chorus at slides 2 and 4.
        createAndList("Round Song", "One\n\nChorus\n\nTwo\n\nChorus\n\nThree");
        mouse(row("Round Song"), MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY);
        byText("5 slides · Verses");
        // From slide 3 (Two), Right reaches the second Chorus at 4 and Three at 5, and the third
        // press finds no slide after 5. If the repeated Chorus were located by its text at slide
        // 2, the presses would never reach Three.
        mouse(card(3), MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY);
        for (int i = 0; i < 3; i++) key(KeyCode.RIGHT);
        waitFor(() -> "Three".equals(LocalStorage.getInstance().get("displayText")));
    }

    @Test
    void addSongChecksTheFormAndSplitsVersesAsThePreview() {
        FxHarness.navigate("/songs/add");
        // Saving an empty form reports both missing fields at once.
        click("Save song");
        byText("Give the song a title.");
        byText("Add the lyrics (at least a line or two).");

        TextArea lyrics = fx(() -> findAll(TextArea.class, a -> true).getFirst());
        fx(() -> field("e.g. Amazing Grace").setText("Sunday Hymn"));
        // A single short line still fails the lyrics check, even with a title given.
        fx(() -> lyrics.setText("la la"));
        click("Save song");
        byText("Add the lyrics (at least a line or two).");

        // Windows line ends, trailing spaces and a run of blank lines still make two verses.
        fx(() -> lyrics.setText("Praise to the Lord   \r\nThe Almighty\r\n\r\n\r\n\r\nAll ye who hear"));
        // The live preview numbers its verses and already shows two before the save.
        byText("2 slides");
        assertEquals(2, fx(() -> labels("wl-song-preview-num").size()));
        click("Save song");
        waitFor(() -> toasted("Song was added successfully!"));
        waitFor(() -> row("Sunday Hymn") != null);
        mouse(row("Sunday Hymn"), MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY);
        byText("2 slides · Verses");
        // Opened from the list, the stored song keeps the preview's split, and the trailing spaces
        // and carriage returns are gone.
        assertEquals(List.of("Praise to the Lord\nThe Almighty", "All ye who hear"), slides(2));
    }

    @Test
    void editSongShowsUnsavedChangesAndSaves() throws Exception {
        createAndList("Night Song", "Now the day is over\nNight is drawing nigh");
        mouse(row("Night Song"), MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY);
        byText("1 slide · Verses");
        fx(() -> optionsButton().fire());
        click("Edit Song");
        byText("Edit song");
        TextField title = fx(() -> field("e.g. Amazing Grace"));
        // Waits until the form has been filled with the song's title before editing it.
        waitFor(() -> "Night Song".equals(title.getText()));
        // The unsaved-changes marker is looked up once from the main window's root, and its
        // visibility is checked after each edit.
        Node dirty = fx(() -> EvroDexApp.getPrimaryStage().getScene().getRoot().lookup(".wl-song-dirty"));
        assertFalse(fx(dirty::isVisible));
        fx(() -> title.setText("Night Hymn"));
        assertTrue(fx(dirty::isVisible));
        // A trailing space alone does not count as a change, so the marker hides again.
        fx(() -> title.setText("Night Song "));
        assertFalse(fx(dirty::isVisible));
        fx(() -> title.setText("Night Hymn"));
        click("Save changes");
        // The toast text, including the space before the exclamation mark, must match exactly.
        waitFor(() -> toasted("Song was updated successfully !"));
        // The heading shows the new title once the save has gone through.
        waitFor(() -> "Night Hymn".equals(labelText("wl-songs-heading-title")));

        // A song that cannot be loaded sends the user back to the list.
        FxHarness.navigate("/songs/add");
        byText("New song");
        // The detour through /songs/add makes the edit route a new page. The song cannot be
        // loaded, so the router ends on /songs.
        FxHarness.navigate("/songs/9999/edit");
        waitFor(() -> PageRouter.getInstance().path().equals("/songs"));
    }

    @Test
    void deleteSongAsksFirstAndClearsTheOpenSong() throws Exception {
        createAndList("Short Lived", "Here today and\ngone tomorrow");
        mouse(row("Short Lived"), MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY);
        byText("1 slide · Verses");
        // The open song's id is read from MemoryStorage so the server can be asked for it after
        // the delete.
        String id = MemoryStorage.get("selected_id");
        fx(() -> optionsButton().fire());
        click("Edit Song");
        byText("Edit song");
        // Delete asks for confirmation and Keep backs out. The next two Delete clicks ask again
        // and then confirm.
        click("Delete");
        byText("Delete this song?");
        click("Keep");
        click("Delete");
        click("Delete");
        waitFor(() -> toasted("Song was deleted successfully!"));
        waitFor(() -> row("Morning Hymn") != null);
        assertNull(row("Short Lived"));
        // Deleting the open song also clears its stored id and lyrics.
        assertNull(MemoryStorage.get("selected_id"));
        assertNull(MemoryStorage.get("lyrics"));
        // handle turns the outcome into a boolean that is true only when fetching the deleted id
        // fails; get waits up to ten seconds for it.
        assertTrue(ApiRoutes.SongsApi.getSong(Long.parseLong(id)).future().handle((ok, error) -> error != null)
                .get(10, TimeUnit.SECONDS));
    }

    // ---- helpers ----

    private static void create(String title, String author, String lyrics) throws Exception {
        // Runs the create call on the FX thread, then blocks the test thread for up to ten seconds
        // waiting for the server's answer.
        fx(() -> ApiRoutes.SongsApi.create(title, author, lyrics)).future().get(10, TimeUnit.SECONDS);
    }

    /** A fresh songs page: the same route would keep the page. */
    private static void reopen() {
        // Passing through /songs/add makes the move to /songs rebuild the page.
        for (String route : List.of("/songs/add", "/songs")) {
            FxHarness.navigate(route);
            waitFor(() -> PageRouter.getInstance().path().equals(route));
        }
    }

    /** A song saved to the library, then the list shown again so it appears. */
    private static void createAndList(String title, String lyrics) throws Exception {
        // Created with an empty author, then the list is rebuilt and waited on until the new row
        // appears.
        create(title, "", lyrics);
        reopen();
        waitFor(() -> row(title) != null);
    }

    private static List<String> labels(String styleClass) {
        return fx(() -> findAll(Label.class, l -> l.getStyleClass().contains(styleClass)).stream()
                .map(Label::getText).toList());
    }

    private static void titlesBecome(List<String> titles) {
        try {
            // When waitFor gives up, its AssertionError is caught and the check is repeated with
            // assertEquals, so the failure shows the expected and the actual titles.
            waitFor(() -> labels("wl-song-title").equals(titles));
        } catch (AssertionError late) {
            assertEquals(titles, labels("wl-song-title"));
        }
    }

    private static String labelText(String styleClass) {
        List<String> found = labels(styleClass);
        // Returns null when no label has the class, otherwise the first one's text.
        return found.isEmpty() ? null : found.getFirst();
    }

    private static Node row(String title) {
        // lookup also matches the row itself and its descendants; the first row whose title label
        // equals the title is returned, or null.
        return fx(() -> findAll(Node.class, n -> n.getStyleClass().contains("wl-song-row")
                && n.lookup(".wl-song-title") instanceof Label l && title.equals(l.getText()))
                .stream().findFirst().orElse(null));
    }

    /** The slide card with this number, once the grid shows it (the scroll pane lays out a pulse later). */
    private static SlideCard card(int number) {
        // Waits until at least this many cards exist, then picks the one whose badge reads "Slide
        // " and the number, so card(3) is the card badged "Slide 3".
        waitFor(() -> findAll(SlideCard.class, c -> true).size() >= number);
        return fx(() -> findAll(SlideCard.class, c -> ((Label) c.lookup(".wl-slide-badge")).getText()
                .equals("Slide " + number)).getFirst());
    }

    /** The text of each slide card in order, once the grid shows this many (the scroll pane lays out a pulse later). */
    private static List<String> slides(int count) {
        waitFor(() -> findAll(SlideCard.class, c -> true).size() == count);
        // Each card's Text nodes are joined with no separator, and the cards are read in scene
        // order.
        return fx(() -> findAll(SlideCard.class, c -> true).stream().map(c -> String.join("", c.lookupAll("Text").stream()
                .filter(n -> n instanceof Text).map(n -> ((Text) n).getText()).toList())).toList());
    }

    private static TextField field(String prompt) {
        // Not wrapped in fx, so callers run it on the FX thread themselves.
        return findAll(TextField.class, f -> prompt.equals(f.getPromptText())).getFirst();
    }

    private static Button optionsButton() {
        // The options button is the first button that carries both wl-icon-btn and btn-dark.
        return findAll(Button.class, b -> b.getStyleClass().contains("wl-icon-btn")
                && b.getStyleClass().contains("btn-dark")).getFirst();
    }

    /** Types into the search field as a key release does. */
    private static void search(String text) {
        fx(() -> {
            TextField field = field("Search songs and hymns…");
            field.setText(text);
            // After the text is set, a KEY_RELEASED with an ordinary letter is fired so the field
            // runs its search as if typed.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
        });
    }

    /** A key press on the open slides, as the page's key handler receives it. */
    private static void key(KeyCode code) {
        // card(1) first waits for the grid. The press is fired at that card and bubbles up to
        // handlers on its parents.
        SlideCard first = card(1);
        fx(() -> first.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false)));
    }

    private static void mouse(Node node, EventType<MouseEvent> type, MouseButton button) {
        // The pressed flag follows the button: primaryButtonDown for primary and
        // secondaryButtonDown for secondary. The click count is 1 and stillSincePress is true, so
        // the event reads as a click without movement.
        fx(() -> node.fireEvent(new MouseEvent(type, 0, 0, 0, 0, button, 1, false, false, false, false,
                button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, true, null)));
    }

    private static boolean toasted(String message) {
        // Reads the toast center's list on the FX thread and matches a message exactly.
        return fx(() -> ToastCenter.getInstance().toasts.stream().anyMatch(t -> t.message().equals(message)));
    }

    /** The slide is stored, named on the monitor and drawn in the display window. */
    private static void showsEverywhere(String text) {
        // All three must hold at once: the stored displayText, the monitor's now-showing label,
        // and a Text inside a DisplayWindow.
        waitFor(() -> text.equals(LocalStorage.getInstance().get("displayText"))
                && text.equals(labelText("wl-mon-now-text"))
                && !findAll(Text.class, t -> text.equals(t.getText())
                        && t.getScene().getWindow() instanceof DisplayWindow).isEmpty());
    }
}
