/*
 * Drives the /timers page, the monitor and a display window through FxHarness. Start-up signs in,
 * visits /timers once to capture the name, minutes and seconds fields, then moves to /lyrics and
 * waits for a display window's LyricsScreen. The captured fields are static and shared, so their
 * text carries from one test to the next unless a test types over it. After each test any
 * countdown still showing "Stop & hide" is stopped. What the page saved is read back from the
 * LocalStorage keys wlTimers and wlActiveTimer.
 */
package evrodex;

import static evrodex.FxHarness.byText;
import static evrodex.FxHarness.click;
import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Timers (/timers): presets, the countdown on the monitor and on a display window, and its states. */
class TimerJobsTest {
    private static TextField name;
    private static TextField minutes;
    private static TextField seconds;

    @BeforeAll
    static void start() {
        FxHarness.startApp();
        FxHarness.signIn("timers@example.com", true);
        // The form fields are found once while /timers is shown, and the tests keep using these
        // references after the app has moved to other pages.
        FxHarness.navigate("/timers");
        byText("Add timer");
        name = fx(() -> FxHarness.findAll(TextField.class, f -> "e.g. Preaching".equals(f.getPromptText())).getFirst());
        // The two wl-timer-num fields are taken in tree order: the first is minutes, the second
        // seconds.
        List<TextField> numbers = fx(() -> FxHarness.findAll(TextField.class, f -> f.getStyleClass().contains("wl-timer-num")));
        minutes = numbers.get(0);
        seconds = numbers.get(1);
        // Waiting for a LyricsScreen makes sure a display window is open before any test starts a
        // countdown and looks for it there.
        FxHarness.navigate("/lyrics");
        waitFor(() -> lyricsScreen() != null);
    }

    @AfterEach
    void stopCountdown() {
        // Stops a countdown a test left running, so the next test starts without an active timer.
        if (FxHarness.showsText("Stop & hide")) click("Stop & hide");
    }

    @Test
    void createsFromTheFormAndAChipIgnoresEmptyNameOrZeroTimeAndDeletes() {
        byText("Preaching");
        byText("Praise & Worship");
        // The 10 min chip fills the minutes field only, which the check below reads back.
        click("10 min");
        assertEquals("10", fx(() -> minutes.getText()));
        type(name, "Offering");
        // An ActionEvent on the name field, as Enter would send, adds the timer without the
        // button.
        fx(() -> name.fireEvent(new ActionEvent()));
        waitFor(() -> row("Offering") != null);
        assertTrue(fx(() -> labels(row("Offering")).contains("10:00")));
        assertTrue(storedTimers().contains("\"Offering\""));
        // Only the name clears, so the next timer starts from the same time.
        assertEquals("", fx(() -> name.getText()));
        assertEquals("10", fx(() -> minutes.getText()));

        int count = timerRows();
        // With the name just cleared this click must add nothing. The next click, with the name
        // Zero and 0:00, must add nothing either, so the count checked below covers both cases.
        click("Add timer");
        type(name, "Zero");
        type(minutes, "0");
        type(seconds, "0");
        click("Add timer");
        assertEquals(count, timerRows());
        assertFalse(storedTimers().contains("Zero"));

        // The delete button is looked up inside this row, so only this timer's button is fired.
        fx(() -> ((Button) row("Offering").lookup(".wl-timer-delete")).fire());
        waitFor(() -> row("Offering") == null);
        assertFalse(storedTimers().contains("Offering"));
    }

    @Test
    void fieldsTakeDigitsOnlyClampSecondsAndLimitTheName() {
        type(name, "");
        type(minutes, "2");
        // Typing "2x" over "2" must leave "2": a field that refuses an edit keeps its old text.
        type(minutes, "2x");
        assertEquals("2", fx(() -> minutes.getText()));
        type(seconds, "75");
        // A 41-character name is refused as a whole, so the field stays empty as it was set above.
        type(name, "x".repeat(41));
        assertEquals("", fx(() -> name.getText()));
        type(name, "Announcements");
        click("Add timer");
        waitFor(() -> row("Announcements") != null);
        // 75 seconds count as 59: 2:59.
        assertTrue(fx(() -> labels(row("Announcements")).contains("2:59")));
        // The row is deleted again so that later row counts and storage checks don't see it.
        fx(() -> ((Button) row("Announcements").lookup(".wl-timer-delete")).fire());
    }

    @Test
    void countdownShowsOnTheMonitorAndADisplayWindowWhereSettingsPutIt() {
        // The position is set before the start so both the monitor box and the display window
        // place the countdown bottom-left.
        fx(() -> OverlaySettings.setTimerPosition("bottom-left"));

        startRow("Preaching");
        waitFor(() -> "Preaching".equals(shown(".wl-timer-label")));
        JsonNode active = JsonUtils.storedJson("wlActiveTimer");
        // Preaching is a 20-minute preset, stored in seconds: 20 × 60 = 1200.
        assertEquals(1200, active.path("duration").asInt());
        byText("On screen");
        // The countdown may already have ticked, so 20:00 or any 19:5x is accepted.
        assertTrue(fx(() -> shown(".wl-timer-time")).matches("(20:00|19:5\\d)"));
        Node monitorBox = monitorBox("Preaching");
        assertEquals(Pos.BOTTOM_LEFT, fx(() -> StackPane.getAlignment(monitorBox)));
        // Bottom-left on the display means the box's right edge is left of half the scene width
        // and its top is below half the height.
        waitFor(() -> {
            Node box = lyricsScreen().lookup(".wl-timer");
            Bounds b = box.localToScene(box.getBoundsInLocal());
            return b.getMaxX() < box.getScene().getWidth() / 2 && b.getMinY() > box.getScene().getHeight() / 2;
        });

        click("Pause");
        byText("Resume");
        // The remaining seconds at the pause are the base for the ±1 min checks. These checks are
        // exact because the value doesn't change while the timer is paused.
        int paused = JsonUtils.storedJson("wlActiveTimer").path("remaining").asInt();
        assertTrue(JsonUtils.storedJson("wlActiveTimer").path("paused").asBoolean());
        // A paused countdown is drawn at 0.6 opacity on the display.
        assertEquals(0.6, fx(() -> lyricsScreen().lookup(".wl-timer").getOpacity()));
        click("+1 min");
        assertEquals(paused + 60, JsonUtils.storedJson("wlActiveTimer").path("remaining").asInt());
        click("\u22121 min");
        assertEquals(paused, JsonUtils.storedJson("wlActiveTimer").path("remaining").asInt());
        click("Resume");
        byText("Pause");
        assertFalse(JsonUtils.storedJson("wlActiveTimer").path("paused").asBoolean());

        click("Stop & hide");
        // Stopping removes the wlActiveTimer key itself rather than storing a stopped state.
        assertNull(fx(() -> LocalStorage.getInstance().get("wlActiveTimer")));
        // The monitor box is hidden but kept, while the display's timer label is gone from its
        // tree.
        waitFor(() -> !monitorBox.isVisible() && lyricsScreen().lookup(".wl-timer-label") == null);
    }

    @Test
    void lastMinuteIsAmberAndOverTimeIsRed() {
        type(name, "Short");
        type(minutes, "1");
        type(seconds, "0");
        click("Add timer");
        waitFor(() -> row("Short") != null);
        // A 1:00 timer starts inside its last minute, so the warning state shows at once.
        startRow("Short");
        // Amber #ffb020 marks the last minute on the display; the now card and the monitor box get
        // is-warning.
        waitFor(() -> lyricsScreen().lookup(".wl-timer-time").getStyle().contains("#ffb020"));
        waitFor(() -> nowCard().getStyleClass().contains("is-warning"));
        Node monitorBox = monitorBox("Short");
        waitFor(() -> monitorBox.getStyleClass().contains("is-warning"));

        // Taking a minute off a timer already under one minute takes it past zero into over time.
        click("\u22121 min");
        byText("Over time");
        waitFor(() -> lyricsScreen().lookup(".wl-timer-time").getStyle().contains("#ff4d4f"));
        // Over time counts up and is shown with a leading plus.
        waitFor(() -> shown(".wl-timer-time").startsWith("+"));
        // The over state replaces the warning class rather than being added next to it.
        waitFor(() -> nowCard().getStyleClass().contains("is-over") && !nowCard().getStyleClass().contains("is-warning"));
        assertTrue(FxHarness.showsText("Over by "));
        waitFor(() -> monitorBox.getStyleClass().contains("is-over"));
    }

    private static void type(TextField field, String text) {
        // Replaces the whole text in one edit on the FX thread. The digit and length tests rely on
        // a field refusing such an edit.
        fx(() -> {
            field.selectAll();
            field.replaceSelection(text);
        });
    }

    private static String storedTimers() {
        // The stored wlTimers value as one string, which the checks search for timer names.
        return fx(() -> LocalStorage.getInstance().getOrEmpty("wlTimers"));
    }

    private static int timerRows() {
        return fx(() -> FxHarness.findAll(HBox.class, h -> h.getStyleClass().contains("wl-timer-item")).size());
    }

    /** The list row of the timer with this name, or null (call on the FX thread). */
    private static HBox row(String timer) {
        // A row matches when any label inside it has exactly the timer's name; the first match is
        // returned.
        return FxHarness.findAll(HBox.class, h -> h.getStyleClass().contains("wl-timer-item") && labels(h).contains(timer))
                .stream().findFirst().orElse(null);
    }

    private static List<String> labels(Parent parent) {
        // Every node matching .label is cast to Label to read its text.
        return parent.lookupAll(".label").stream().map(n -> ((Label) n).getText()).toList();
    }

    private static void startRow(String timer) {
        fx(() -> ((Button) row(timer).lookup(".wl-timer-start")).fire());
    }

    /** The monitor's countdown box once it shows this timer. */
    private static Node monitorBox(String timer) {
        // Waits until the monitor shows a label with this name and the monitor label class. It
        // then returns that label's parent, whose alignment and state classes the tests check.
        waitFor(() -> !FxHarness.findAll(Label.class, l -> timer.equals(l.getText())
                && l.getStyleClass().contains("wl-timer-monitor-label")).isEmpty());
        return fx(() -> FxHarness.findAll(Label.class, l -> timer.equals(l.getText())
                && l.getStyleClass().contains("wl-timer-monitor-label")).getFirst().getParent());
    }

    /** The "now on screen" card; it is rebuilt on every change (call on the FX thread). */
    private static Node nowCard() {
        // Looked up again on each call, because a reference held across a change would point at a
        // replaced card.
        return FxHarness.findAll(Node.class, n -> n.getStyleClass().contains("wl-timer-now")).getFirst();
    }

    /** The LyricsScreen of the open display window, or null (call on the FX thread). */
    private static LyricsScreen lyricsScreen() {
        for (Window window : Window.getWindows()) {
            // A window counts only if it is a DisplayWindow and its .wl-display node is a
            // LyricsScreen; other windows are skipped.
            if (window instanceof DisplayWindow && window.getScene().getRoot().lookup(".wl-display") instanceof LyricsScreen screen) {
                return screen;
            }
        }
        return null;
    }

    /** Text of a label on the display window (call on the FX thread). */
    private static String shown(String selector) {
        // Fails with an exception when no display window is open or the selector finds nothing, so
        // callers wait for the screen first.
        return ((Label) lyricsScreen().lookup(selector)).getText();
    }
}
