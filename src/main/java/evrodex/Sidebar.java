/*
 * Builds the fixed navigation column and a popup display picker overlaid on the host pane. Route
 * links are kept in a list and highlighted from the router's current path, while the two action
 * items run code instead of routing. The "Displays" item opens or closes the picker, which is
 * rebuilt from the current screen list and output state each time it opens. While the picker is
 * open, scene-level filters close it on a press outside it or on Escape, and hidePicker removes
 * those filters again.
 */
package evrodex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** Fixed sidebar with the navigation links and the display picker. */
public final class Sidebar extends VBox {

    /**
     * Holds only the route links, each with its route as user data; action items are left out
     * because updateActive reads and compares that route.
     */
    private final List<HBox> rows = new ArrayList<HBox>();
    /**
     * Pane the picker is overlaid on; the anchor's bounds are converted into its coordinates, and
     * its height limits where the picker can sit.
     */
    private final Pane host;

    /** Open display picker (popup), or null. */
    private VBox pickerPane;
    /** The node the picker was opened from (for click-outside checks). */
    private Node anchorNode;

    /** Scene-level filters to dismiss the picker with a true popup feel. */
    private final EventHandler<MouseEvent> mousePressedFilter =
            new EventHandler<MouseEvent>() {
                // Runs in the capture phase, before any node sees the press. A press on the anchor
                // is ignored so the anchor's own click handler closes the picker; hiding it here
                // would make that click reopen it at once.
                public void handle(MouseEvent event) {
                    if (pickerPane == null) {
                        return;
                    }
                    boolean onPicker = isInside(pickerPane,
                            event.getSceneX(), event.getSceneY());
                    boolean onAnchor = anchorNode != null && isInside(anchorNode,
                            event.getSceneX(), event.getSceneY());
                    if (!onPicker && !onAnchor) {
                        hidePicker();
                    }
                }
            };
    private final EventHandler<KeyEvent> keyPressedFilter =
            new EventHandler<KeyEvent>() {
                // Consumed so the Escape that closes the picker goes no further.
                public void handle(KeyEvent event) {
                    if (pickerPane != null
                            && event.getCode() == KeyCode.ESCAPE) {
                        hidePicker();
                        event.consume();
                    }
                }
            };
    /**
     * The scene the filters were added to, kept so hidePicker removes them from that same scene.
     */
    private Scene scene;

    public Sidebar(Pane host) {
        this.host = host;
        getStyleClass().add("sidebar");

        Label heading = FxUtils.createUpperCaseLabel("Menu", "wl-sidebar-heading");

        VBox nav = FxUtils.createVBox(4,
                "sidebar-nav",
                createLink("headphones", "Manage Songs", "/songs"),
                createLink("book-bookmark", "Bible Scriptures", "/bible"),
                createLink("image-02", "Free Backgrounds", "/free-backgrounds"),
                createLink("camera-18", "Custom Images", "/custom-images"),
                createLink("button-pause", "Pause Background", "/pause-background"),
                createLink("notes", "Custom PowerPoints", "/custom-powerpoints"),
                createLink("video-66", "Custom Videos", "/custom-videos"),
                createLink("image-02", "Church Logo", "/logo"),
                createLink("bell-55", "Announcement", "/announcements"),
                createLink("caps-small", "Titles", "/titles"),
                createLink("world", "Translations", "/translations"),
                createLink("watch-time", "Timers", "/timers"),
                createLink("settings", "Display Settings", "/settings"),
                createNavItem("bulb-63", "How to use", "Opens in a new tab", new Consumer<Node>() {
                    // Navigates like a route link, but the row is not in rows, so it never gets
                    // the active highlight.
                    public void accept(Node node) {
                        PageRouter.getInstance().navigate("/guide");
                    }
                }),
                createNavItem("tv-2", "Displays", null, new Consumer<Node>() {
                    public void accept(Node anchor) {
                        showPicker(anchor);
                    }
                }));

        Label version = FxUtils.createBoundLabel("Version 0.0.1", new String[]{"wl-sidebar-version"});

        ScrollPane navPane = FxUtils.createScrollPane(FxUtils.createVBox(0, "sidebar-wrapper", heading, nav));

        getChildren().addAll(FxUtils.growVertically(navPane), version);

        // The listener fires only on changes, so the call after it sets the highlight for the path
        // already current.
        PageRouter.getInstance().pathProperty().addListener((obs, o, path) -> updateActive(path));
        updateActive(PageRouter.getInstance().path());
    }

    /**
     * Both the node's bounds and the event point are in scene coordinates, so nodes in different
     * parents can be compared directly.
     */
    private static boolean isInside(Node node, double sceneX, double sceneY) {
        Bounds bounds = node.localToScene(node.getBoundsInLocal());
        return bounds.contains(sceneX, sceneY);
    }

    private HBox createLink(String iconName, String text, String route) {

        HBox row = createRow(iconName, text);
        // updateActive reads the route back from here.
        row.setUserData(route);
        row.setOnMouseClicked(e -> PageRouter.getInstance().navigate(route));
        rows.add(row);
        return row;
    }

    /** A sidebar nav item that performs an action instead of routing. */
    private HBox createNavItem(String iconName, String text,
            String tooltipText, Consumer<Node> onClick) {
        HBox row = createRow(iconName, text);
        if (tooltipText != null) {
            Tooltip tip = new Tooltip();
            tip.textProperty().bind(Translations.bindText(tooltipText));
            Tooltip.install(row, tip);
        }
        // The click is consumed so it does not reach the sidebar's parent nodes.
        row.setOnMouseClicked(e -> {
            e.consume();
            onClick.accept(row);
        });
        return row;
    }

    private HBox createRow(String iconName, String text) {
        Label icon = IconFont.icon(iconName, 17);
        Label label = FxUtils.createBoundLabel(text, new String[]{"sidebar-text"});
        HBox row = FxUtils.createHBox(12, "sidebar-link", icon, label);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * A row is active on an exact match, and "/songs" also stays active on its subpages:
     * "/songs/12" lights Manage Songs, but "/songsx" does not. A null path clears every row.
     */
    private void updateActive(String path) {
        for (HBox row : rows) {
            String route = (String) row.getUserData();
            boolean on = path != null && (path.equals(route)
                    || (route.equals("/songs") && path.startsWith("/songs/")));
            FxUtils.toggleStyleClass(row, "active", on);
        }
    }

    /** Position the picker over the anchor and hook dismissals. */
    private void showPicker(Node anchor) {
        // A second click on the anchor acts as a toggle and only closes the open picker.
        if (pickerPane != null) {
            hidePicker();
            return;
        }
        // The anchor's local bounds go to scene coordinates and then into the host's, since the
        // picker is placed in the host.
        Bounds sceneBounds = anchor.localToScene(anchor.getBoundsInLocal());
        Bounds anchorLocal = host.sceneToLocal(sceneBounds);

        pickerPane = FxUtils.createVBox(0, "wl-display-picker");
        pickerPane.getChildren().add(
                FxUtils.createBoundLabel("Choose a display",
                        new String[]{"wl-picker-head"}));
        List<DisplayManager.ScreenInfo> screens = DisplayManager.listScreens();
        // With no screens, a notice is shown, but the NDI row and the stop row are still added
        // below it.
        if (screens.isEmpty()) {
            pickerPane.getChildren().add(
                    FxUtils.createBoundLabel("No displays found",
                            new String[]{"wl-picker-none"}));
        }
        for (final DisplayManager.ScreenInfo screen : screens) {
            Label item = FxUtils.createLabel(screen.friendlyName(), "wl-picker-item");
            item.setMaxWidth(Double.MAX_VALUE);
            // The picker is closed first, then the lyrics go to the chosen screen by its index.
            item.setOnMouseClicked(e -> {
                hidePicker();
                DisplayManager.showLyricsOnScreen(screen.index());
            });
            pickerPane.getChildren().add(item);
        }
        Region ndiSeparator = FxUtils.addStyleClasses(new Region(), new String[]{"wl-picker-sep"});
        VBox.setMargin(ndiSeparator, new Insets(6, 2, 6, 2));
        pickerPane.getChildren().addAll(ndiSeparator, createNdiItem());
        Region stopSeparator = FxUtils.addStyleClasses(new Region(), new String[]{"wl-picker-sep"});
        VBox.setMargin(stopSeparator, new Insets(6, 2, 6, 2));
        Label stop = FxUtils.createBoundLabel("Stop all displays",
                "wl-picker-item", "wl-picker-stop");
        stop.setMaxWidth(Double.MAX_VALUE);
        stop.setOnMouseClicked(e -> {
            hidePicker();
            DisplayManager.closeAll();
        });
        pickerPane.getChildren().addAll(stopSeparator, stop);

        // Unmanaged, so the host's layout neither moves nor resizes it; its size and place are set
        // by hand below.
        pickerPane.setManaged(false);
        // The width comes from the widest item.
        pickerPane.setPrefWidth(Region.USE_COMPUTED_SIZE);
        host.getChildren().add(pickerPane);
        // A node just added has had no CSS pass yet, so styles are applied before autosize, making
        // the measured size include styled padding and fonts.
        pickerPane.applyCss();
        pickerPane.autosize();
        // The top follows the anchor, but is raised to keep a 10 px margin at the host's bottom
        // and never goes above 0. Host 600, picker 250, anchor top 500: min(500, 340) gives 340. A
        // picker taller than the host gives a negative value, which becomes 0. The left edge is
        // the anchor's right edge plus 6, rounded to whole pixels.
        double y = Math.min(anchorLocal.getMinY(),
                host.getHeight() - pickerPane.getHeight() - 10);
        pickerPane.relocate(Math.round(anchorLocal.getMaxX() + 6),
                Math.round(Math.max(0, y)));

        anchorNode = anchor;
        scene = host.getScene();
        // Without a scene no filters are added, and the picker then closes only from its anchor or
        // its items.
        if (scene != null) {
            scene.addEventFilter(MouseEvent.MOUSE_PRESSED, mousePressedFilter);
            scene.addEventFilter(KeyEvent.KEY_PRESSED, keyPressedFilter);
        }
    }

    /** The "Send to NDI" picker row: a toggle plus a live state. */
    private Node createNdiItem() {
        // The state is read once when the row is built; since the picker is rebuilt on each
        // opening, it shows the state at that moment.
        boolean on = NdiOutput.isRunning();

        Label name = FxUtils.createBoundLabel("Send to NDI", new String[]{"wl-picker-ndi-name"});
        int clients = NdiOutput.getConnectionCount();
        // Running with 2 connections gives "On · 2", built from a translated "On", so it goes into
        // a plain label; "On" and "Off" alone go into a bound label like the other fixed texts.
        String state = on ? (clients > 0
                ? Translations.translate("On") + " \u00b7 " + clients : "On") : "Off";
        Label stateLabel = on && clients > 0
                ? FxUtils.createLabel(state, "wl-picker-ndi-state") : FxUtils.createBoundLabel(state, new String[]{"wl-picker-ndi-state"});
        FxUtils.toggleStyleClass(stateLabel, "on", on);

        HBox row = FxUtils.createHBox(10, "wl-picker-item",
                name, FxUtils.createSpacer(), stateLabel);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);

        Tooltip tip = new Tooltip(Translations.translate(
                "Sends the display to the local network as the NDI source \"Worship Light\" "
                + "for OBS (DistroAV plugin), vMix, Wirecast... With Transparent on, "
                + "only the words are sent.")
                + "\nNDI\u00ae is a registered trademark of Vizrt NDI AB.");
        tip.setWrapText(true);
        tip.setMaxWidth(320);
        Tooltip.install(row, tip);

        // Running: stop and mark disabled. Not running: mark enabled only when start succeeds. On
        // failure, ensureLibrary chooses the message: true means the library is present but start
        // failed, false means it is not installed.
        row.setOnMouseClicked(e -> {
            hidePicker();
            if (NdiOutput.isRunning()) {
                NdiOutput.stop();
                NdiOutput.setEnabled(false);
            } else if (NdiOutput.start()) {
                NdiOutput.setEnabled(true);
            } else {
                FxUtils.showTranslatedText(NdiOutput.ensureLibrary()
                        ? "NDI could not start on this computer."
                        : "NDI isn't installed on this computer. "
                        + "Install the free NDI Tools from ndi.video, then try again.");
            }
        });
        return row;
    }

    /** Remove the picker and unhook the dismissal filters. */
    private void hidePicker() {
        // Can be called with nothing open; it then only clears the fields, and the null check on
        // scene keeps it from removing filters twice.
        if (pickerPane != null) {
            host.getChildren().remove(pickerPane);
        }
        pickerPane = null;
        anchorNode = null;
        if (scene != null) {
            scene.removeEventFilter(MouseEvent.MOUSE_PRESSED, mousePressedFilter);
            scene.removeEventFilter(KeyEvent.KEY_PRESSED, keyPressedFilter);
            scene = null;
        }
    }
}
