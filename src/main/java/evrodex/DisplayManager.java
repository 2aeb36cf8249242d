/*
 * Static registry of lyrics and timer windows, keyed by index into Screen.getScreens(). A lyrics
 * window is opened per monitor on request and brought to front if one is still showing there.
 * After startListening, timer windows follow the wlActiveTimer, wlTimerShowOn and wlTimerMonitor
 * storage keys and changes to the screen list. timerDismissed keeps the timer window hidden until
 * one of those keys resets it. Storage changes are deferred with Platform.runLater, while screen
 * changes update directly.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;

public final class DisplayManager
{
    private static final Map<Integer, DisplayWindow> lyricsWindows = new LinkedHashMap<>();
    private static final Map<Integer, TimerStage> timerWindows = new LinkedHashMap<>();
    /**
     * Makes startListening register its listeners only once.
     */
    private static boolean listening;
    private static boolean timerDismissed;

    private DisplayManager()
    {
    }

    public record ScreenInfo(int index, String friendlyName)
    {
    }

    /**
     * Indexes are zero-based and labels one-based, e.g. index 1 gives "Display 2 · 1920×1080",
     * plus " (main)" for the primary screen.
     */
    public static List<ScreenInfo> listScreens()
    {
        List<ScreenInfo> screens = new ArrayList<>();
        List<Screen> systemScreens = Screen.getScreens();
        for(int i = 0; i < systemScreens.size(); i++)
        {
            Screen screen = systemScreens.get(i);
            Rectangle2D bounds = screen.getBounds();
            String name = "Display " + (i + 1) + " · " + (int) bounds.getWidth() + "×" +
                           (int) bounds.getHeight() +
                           (screen.equals(Screen.getPrimary()) ? " (main)" : "");
            screens.add(new ScreenInfo(i, name));
        }
        return screens;
    }

    public static void showLyricsOnScreen(int monitorIndex)
    {
        List<Screen> systemScreens = Screen.getScreens();
        if(monitorIndex < 0 || monitorIndex >= systemScreens.size()) return;
        DisplayWindow existing = lyricsWindows.get(monitorIndex);
        // A window still showing and not marked for close is reused. Otherwise a new one replaces
        // the map entry.
        if(existing != null && existing.isShowing() && !StageCloser.isMarkedForClose(existing))
        {
            existing.toFront();
            return;
        }
        DisplayWindow window = new DisplayWindow(DisplayWindow.DisplayMode.LYRICS,
                systemScreens.get(monitorIndex), true);
        // The two-argument remove drops the entry only while it still maps to this window, so
        // hiding an old window cannot remove its replacement.
        window.addEventHandler(WindowEvent.WINDOW_HIDDEN, event ->
                lyricsWindows.remove(monitorIndex, window));
        lyricsWindows.put(monitorIndex, window);
        window.show();
    }

    public static int getPrimaryScreenIndex()
    {
        List<Screen> systemScreens = Screen.getScreens();
        // indexOf gives -1 if the primary screen is not in the list, which is clamped to 0.
        return Math.max(0, systemScreens.indexOf(Screen.getPrimary()));
    }

    /**
     * Escucha los ajustes del temporizador y los cambios de pantallas para actualizar sus ventanas.
     */
    public static void startListening()
    {
        if(listening) return;
        listening = true;
        LocalStorage.getInstance().addListener((key, previous, value) ->
        {
            // Clearing or freshly starting a timer resets timerDismissed so the timer window can
            // show again.
            if("wlActiveTimer".equals(key) && timerDismissed &&
               (value == null || isTimerRunning(value)))
                timerDismissed = false;
            // Changing where the timer shows also resets timerDismissed.
            if(!"wlActiveTimer".equals(key) &&
               ("wlTimerShowOn".equals(key) || "wlTimerMonitor".equals(key)))
                timerDismissed = false;
            if("wlActiveTimer".equals(key) || "wlTimerShowOn".equals(key) ||
               "wlTimerMonitor".equals(key))
                Platform.runLater(DisplayManager::updateTimerWindows);
        });
        Screen.getScreens().addListener((ListChangeListener<Screen>) change -> updateTimerWindows());
        // Initial sync with the current storage state.
        updateTimerWindows();
    }

    /**
     * Marca el temporizador como descartado y cierra las ventanas del temporizador.
     */
    public static void dismissTimer()
    {
        timerDismissed = true;
        clearTimerWindows();
    }

    private static boolean isTimerRunning(String json)
    {
        JsonNode timer = JsonUtils.parseJson(json);
        if(timer == null || !timer.isObject() || JsonUtils.getBool(timer, "paused")) return false;
        double endsAt = JsonUtils.getDoubleOr(timer, "endsAt", 0);
        double duration = JsonUtils.getDoubleOr(timer, "duration", 0);
        // Treats the timer as freshly started when the time left equals its full duration within
        // 1.5 s. For example, with duration 300 and endsAt 299,200 ms from now, |299200 − 300000|
        // = 800, so it is running. A paused timer, a timer resumed midway, or data that is not an
        // object gives false.
        return Math.abs((endsAt - System.currentTimeMillis()) - duration * 1000) < 1500;
    }

    /**
     * Cierra las ventanas del temporizador sobrantes y muestra la del monitor configurado si corresponde.
     */
    private static void updateTimerWindows()
    {
        JsonNode timer = JsonUtils.storedJson("wlActiveTimer");
        // The window is shown only for a stored timer object with monitor display enabled, and
        // never after dismissTimer or closeAll until a reset.
        boolean showWindow = timer != null && timer.isObject() &&
                OverlaySettings.timerShowsOnMonitor() && !timerDismissed;
        int monitor = OverlaySettings.getTimerMonitor();
        // Keys are copied so entries can be removed while looping.
        List<Integer> indexes = new ArrayList<>(timerWindows.keySet());
        for(int index : indexes)
        {
            // Only the window on the configured monitor survives, and only while it should show.
            // Every other window is shut down.
            if(showWindow && index == monitor) continue;
            TimerStage window = timerWindows.remove(index);
            if(window != null) window.shutdown();
        }
        if(showWindow) showTimerWindow(monitor);
    }

    public static void showTimerWindow(int monitorIndex)
    {
        List<Screen> systemScreens = Screen.getScreens();
        if(monitorIndex < 0 || monitorIndex >= systemScreens.size()) return;
        TimerStage existing = timerWindows.get(monitorIndex);
        // A showing window is reused only while canExit returns false. Otherwise a new stage
        // replaces it under the same index.
        if(existing != null && existing.isShowing() && !existing.canExit())
        {
            existing.toFront();
            return;
        }
        TimerStage window = new TimerStage(systemScreens.get(monitorIndex));
        window.addEventHandler(WindowEvent.WINDOW_HIDING, event ->
                timerWindows.remove(monitorIndex, window));
        timerWindows.put(monitorIndex, window);
        window.show();
    }

    public static void clearTimerWindows()
    {
        // Shuts down a copy of the values rather than looping over the live map.
        new ArrayList<>(timerWindows.values()).forEach(TimerStage::shutdown);
        timerWindows.clear();
    }

    public static void closeAll()
    {
        // Lyrics windows are handed to StageCloser rather than closed here. The map is cleared at
        // once, so a later showLyricsOnScreen opens a new window. The timer stays dismissed until
        // a storage change resets it.
        new ArrayList<>(lyricsWindows.values()).forEach(StageCloser::markForClose);
        lyricsWindows.clear();
        timerDismissed = true;
        clearTimerWindows();
    }

    public static void showDisplay(DisplayWindow.DisplayMode mode)
    {
        // Windowed on the primary screen and not kept in either map, so each call opens another
        // window, and closeAll does not reach it.
        new DisplayWindow(mode, Screen.getPrimary(), false).show();
    }
}
