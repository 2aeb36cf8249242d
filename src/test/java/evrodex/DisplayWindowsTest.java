/*
 * Checks the display windows and the timer window by scanning Window.getWindows for showing
 * DisplayWindow and TimerStage instances. For displays, it looks at the AbstractDisplay at the
 * front of each one's root StackPane. Windows are opened by routes, by clicking entries in the
 * sidebar picker, or by writing a running timer to local storage. Input is simulated by firing
 * synthetic KeyEvent and MouseEvent objects directly at scene roots and labels. The program starts
 * once for the class, so closeWindows runs after each test to close every window and clear the
 * timer keys before the next test. The settings, fields and answer helpers come from
 * DisplaySettingsTest.
 */
package evrodex;

import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The display windows: opened by route or from the sidebar picker, their config, and the stage timer window. */
class DisplayWindowsTest {
    @BeforeAll
    static void start() {
        FxHarness.startApp();
        FxHarness.signIn("screens@example.com", true);
        FxHarness.navigate("/songs");
        // Waiting for the sidebar's "Displays" entry makes sure the row that openPicker clicks
        // exists.
        FxHarness.byText("Displays");
    }

    @AfterEach
    void closeWindows() {
        fx(() -> {
            // closeAll and hiding any remaining display are both used. Removing the timer keys
            // keeps a timer window from reappearing.
            DisplayManager.closeAll();
            displays().forEach(Window::hide);
            LocalStorage.getInstance().remove("wlActiveTimer");
            LocalStorage.getInstance().remove("wlTimerShowOn");
        });
        waitFor(() -> displays().isEmpty() && timerWindows().isEmpty());
    }

    @Test
    void routesOpenTheirDisplayWindows() {
        FxHarness.navigate("/lyrics");
        waitFor(() -> displays().size() == 1 && screen(displays().getFirst()) instanceof LyricsScreen);
        FxHarness.navigate("/text");
        // The second route adds a window without closing the lyrics one.
        waitFor(() -> displays().size() == 2 && displays().stream().anyMatch(w -> screen(w) instanceof ContentPane));
        // The text is stored before the video routes so that both previews have something to show.
        fx(() -> LocalStorage.getInstance().put("displayText", "Amazing grace"));
        FxHarness.navigate("/VideOnly");
        FxHarness.navigate("/video");
        // Each video route opens its own SlidePreview window, giving two.
        waitFor(() -> displays().stream().filter(w -> screen(w) instanceof SlidePreview).count() == 2);
        // Both previews, the one without the dark band too, show the text on screen.
        waitFor(() -> FxHarness.findAll(Text.class, t -> "Amazing grace".equals(t.getText())
                && t.getScene().getWindow() instanceof DisplayWindow w && screen(w) instanceof SlidePreview).size() == 2);
        // Windows opened by route stay windowed, unlike the picker's.
        assertTrue(fx(() -> displays().stream().noneMatch(DisplayWindow::isFullScreen)));
    }

    @Test
    void pickerPutsTheLyricsFullScreenAndStopAllDisplaysClosesThem() {
        openPicker();
        // The picker lists each screen under its friendly name, and the first one is used.
        String name = fx(() -> DisplayManager.listScreens().getFirst().friendlyName());
        clickLabel(name);
        waitFor(() -> displays().size() == 1 && displays().getFirst().isFullScreen());
        assertTrue(fx(() -> screen(displays().getFirst()) instanceof LyricsScreen));

        // F and a double-click toggle full screen.
        fx(() -> Event.fireEvent(displays().getFirst().getScene().getRoot(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "f", "f", KeyCode.F, false, false, false, false)));
        waitFor(() -> !displays().getFirst().isFullScreen());
        // click(2) is a double click.
        fx(() -> Event.fireEvent(displays().getFirst().getScene().getRoot(), click(2)));
        waitFor(() -> displays().getFirst().isFullScreen());

        openPicker();
        clickLabel("Stop all displays");
        waitFor(() -> displays().isEmpty());
    }

    @Test
    void displayMergesTheFetchedSettingsAndRefetchesThemOnEveryTokenFlash() {
        FxHarness.navigate("/lyrics");
        // Waiting for configLoaded makes sure the server record has been merged before it is read.
        waitFor(() -> displays().size() == 1 && screen(displays().getFirst()).configLoaded);
        AbstractDisplay display = fx(() -> screen(displays().getFirst()));
        // The fetched record overrides the defaults (red text) and keeps the keys it lacks.
        assertEquals("#ffffff", fx(() -> display.getConfigString("color")));
        assertTrue(fx(() -> display.config.has("logo")));

        // Saved on the server only, as another computer of the same account would.
        DisplaySettingsTest.answer(() -> ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf("color", "#00ff00")));
        // The 300 ms pause gives a refetch time to happen, so an unchanged colour shows there was
        // none.
        FxHarness.sleep(300);
        assertEquals("#ffffff", fx(() -> display.getConfigString("color")), "no refetch without a flash");
        // Only the token flash makes the display fetch the settings again.
        fx(BackgroundReset::flashToken);
        waitFor(() -> "#00ff00".equals(display.getConfigString("color")));
    }

    @Test
    void timerWindowAppearsWhenATimerStartsAndShowTimerOnIsMonitor() {
        FxHarness.navigate("/settings");
        waitFor(() -> !DisplaySettingsTest.fields("Show timer on").isEmpty());
        // Choosing "monitor" through the page stores the choice the timer window follows.
        DisplaySettingsTest.choose("Show timer on", "monitor");
        FxHarness.navigate("/timers");
        FxHarness.click("Start");
        // Starting a timer on the Timers page opens one full-screen timer window.
        waitFor(() -> timerWindows().size() == 1 && timerWindows().getFirst().isFullScreen());
        FxHarness.click("Stop & hide");
        waitFor(() -> timerWindows().isEmpty());
    }

    @Test
    void timerWindowFollowsShowTimerOnAndEscapeHidesItUntilTheNextStart() {
        // Writing a running timer straight to storage; with the show-on key cleared, no window is
        // expected.
        fx(() -> LocalStorage.getInstance().put("wlActiveTimer", timer(300_000)));
        FxHarness.sleep(300);
        assertTrue(timerWindows().isEmpty(), "the main screen alone has no timer window");
        // BOTH and MONITOR show the window, and SCREENS hides it.
        fx(() -> OverlaySettings.setTimerShowOn(OverlaySettings.BOTH));
        waitFor(() -> timerWindows().size() == 1);
        fx(() -> OverlaySettings.setTimerShowOn(OverlaySettings.SCREENS));
        waitFor(() -> timerWindows().isEmpty());
        fx(() -> OverlaySettings.setTimerShowOn(OverlaySettings.MONITOR));
        waitFor(() -> timerWindows().size() == 1);

        fx(() -> Event.fireEvent(timerWindows().getFirst().getScene().getRoot(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
        waitFor(() -> timerWindows().isEmpty());
        // A change to a timer already running (here one minute added) keeps it hidden; a new start shows it.
        fx(() -> LocalStorage.getInstance().put("wlActiveTimer", timer(360_000)));
        FxHarness.sleep(300);
        assertTrue(timerWindows().isEmpty());
        // An end of 300 000 ms ahead with duration 300 is treated as a new start, so the window
        // comes back.
        fx(() -> LocalStorage.getInstance().put("wlActiveTimer", timer(300_000)));
        waitFor(() -> timerWindows().size() == 1);
    }

    /** A five-minute timer as the Timers page stores it, ending in this many milliseconds. */
    private static String timer(long endsIn) {
        // Duration is in seconds (300 is five minutes) and endsAt is an absolute epoch time in
        // milliseconds. For example, endsIn 300000 puts the end five minutes from now.
        return JsonUtils.toJson(JsonUtils.objectOf("label", "Sermon", "duration", 300, "paused", false,
                "endsAt", System.currentTimeMillis() + endsIn));
    }

    private static List<DisplayWindow> displays() {
        return Window.getWindows().stream().filter(w -> w instanceof DisplayWindow && w.isShowing())
                .map(w -> (DisplayWindow) w).toList();
    }

    private static List<TimerStage> timerWindows() {
        return Window.getWindows().stream().filter(w -> w instanceof TimerStage && w.isShowing())
                .map(w -> (TimerStage) w).toList();
    }

    private static AbstractDisplay screen(DisplayWindow window) {
        return (AbstractDisplay) ((StackPane) window.getScene().getRoot()).getChildren().getFirst();
    }

    private static void openPicker() {
        // The click goes to the parent row of the "Displays" label.
        Node row = FxHarness.byText("Displays").getParent();
        fx(() -> Event.fireEvent(row, click(1)));
        FxHarness.byText("Choose a display");
    }

    private static void clickLabel(String text) {
        Labeled label = FxHarness.byText(text);
        fx(() -> Event.fireEvent(label, click(1)));
    }

    private static MouseEvent click(int count) {
        // Arguments: click count as given, primary button held, marked as synthesized, at 0,0,
        // with no pick result.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
                false, false, false, false, true, false, false, true, false, false, null);
    }
}
