package evrodex;

import javafx.geometry.Pos;
import javafx.stage.Screen;

/**
 * Where the lyrics, the logo and the timers sit on a screen, and which screens
 * show the timers. The values are kept in local storage.
 */
public final class OverlaySettings {
    public static final String TEXT_POSITION_KEY = "wlTextPosition";
    public static final String LOGO_POSITION_KEY = "wlLogoPosition";
    public static final String TIMER_POSITION_KEY = "wlTimerPosition";
    public static final String TIMER_SHOW_ON_KEY = "wlTimerShowOn";
    /** index of the screen the timers are drawn on */
    public static final String TIMER_MONITOR_KEY = "wlTimerMonitor";

    public static final String SCREENS = "screens", MONITOR = "monitor", BOTH = "both";
    private OverlaySettings() {}

    public static final String CENTER = "center", TOP = "top", BOTTOM = "bottom";
    public static final String TOP_LEFT = "top-left", TOP_RIGHT = "top-right",
            BOTTOM_LEFT = "bottom-left", BOTTOM_RIGHT = "bottom-right",
            TOP_CENTER = "top-center", BOTTOM_CENTER = "bottom-center";

    /** lyrics vertical anchor; defaults to vertically centered */
    public static String getTextPosition() {
        String v = LocalStorage.getInstance().getOrNull(TEXT_POSITION_KEY);
        // Anything other than top or bottom, null included, reads as center.
        return (TOP.equals(v) || BOTTOM.equals(v)) ? v : CENTER;
    }

    public static void setTextPosition(String value) {
        // Normalized the same way as on read, so an unknown value is stored as center.
        LocalStorage.getInstance().put(TEXT_POSITION_KEY,
                (TOP.equals(value) || BOTTOM.equals(value)) ? value : CENTER);
    }

    /** one of the four corners; defaults to top-left */
    public static String getLogoPosition() {
        String v = LocalStorage.getInstance().getOrNull(LOGO_POSITION_KEY);
        for (String c : new String[]{TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT})
            if (c.equals(v)) return v;
        return TOP_LEFT;
    }

    public static void setLogoPosition(String value) {
        // Stored as given. getLogoPosition maps unknown values to top-left.
        LocalStorage.getInstance().put(LOGO_POSITION_KEY, value);
    }

    /** defaults to top-right */
    public static String getTimerPosition() {
        String v = LocalStorage.getInstance().getOrNull(TIMER_POSITION_KEY);
        // Timers also accept the two center positions. Unknown values read as top-right.
        for (String c : new String[]{TOP_LEFT, TOP_CENTER, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT})
            if (c.equals(v)) return v;
        return TOP_RIGHT;
    }

    public static void setTimerPosition(String value) {
        LocalStorage.getInstance().put(TIMER_POSITION_KEY, value);
    }

    /** where the timers are shown; defaults to the screens */
    public static String getTimerShowOn() {
        String v = LocalStorage.getInstance().getOrNull(TIMER_SHOW_ON_KEY);
        return (MONITOR.equals(v) || BOTH.equals(v)) ? v : SCREENS;
    }

    public static void setTimerShowOn(String value) {
        LocalStorage.getInstance().put(TIMER_SHOW_ON_KEY, value);
    }

    /**
     * screens shows the timers on the screens only, monitor on the monitor only, and both on both.
     */
    public static boolean timerShowsOnScreens() { return !MONITOR.equals(getTimerShowOn()); }
    public static boolean timerShowsOnMonitor() { return !SCREENS.equals(getTimerShowOn()); }

    /** the screen the timers are drawn on; defaults to the primary display */
    public static int getTimerMonitor() {
        Integer v = JsonUtils.parseIntOrNull(LocalStorage.getInstance().getOrNull(TIMER_MONITOR_KEY));
        // An index that does not parse, or that is no longer below the current screen count, falls
        // back to the primary screen.
        return v != null && v >= 0 && v < Screen.getScreens().size()
                ? v : DisplayManager.getPrimaryScreenIndex();
    }

    public static void setTimerMonitor(int index) {
        // Stored unchecked. The range is checked on read.
        LocalStorage.getInstance().put(TIMER_MONITOR_KEY, String.valueOf(index));
    }

    /** maps the string placements above onto JavaFX's Pos */
    public static Pos parsePosition(String position) {
        // Any value not listed, top-right and the text positions included, maps to Pos.TOP_RIGHT.
        // A null argument throws NullPointerException from the string switch.
        return switch (position) {
            case TOP_LEFT -> Pos.TOP_LEFT;
            case TOP_CENTER -> Pos.TOP_CENTER;
            case BOTTOM_LEFT -> Pos.BOTTOM_LEFT;
            case BOTTOM_CENTER -> Pos.BOTTOM_CENTER;
            case BOTTOM_RIGHT -> Pos.BOTTOM_RIGHT;
            default -> Pos.TOP_RIGHT;
        };
    }

    /** true for the text, logo and timer placement keys */
    public static boolean isOverlaySetting(String key) {
        // Matches text, logo and timer position plus timer show-on. The timer monitor key does not
        // match.
        return TEXT_POSITION_KEY.equals(key) || LOGO_POSITION_KEY.equals(key)
                || TIMER_POSITION_KEY.equals(key) || TIMER_SHOW_ON_KEY.equals(key);
    }
}
