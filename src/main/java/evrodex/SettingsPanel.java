/*
 * Builds the settings page: a search bar, a scaled live preview of the screen, and a stack of
 * section cards whose form controls read and write one JSON settings object. The constructor lays
 * out the fixed parts and starts the server load; the form itself is built only after that load
 * fills in `settings`, and again on every language change. A control change goes through a setter
 * that updates `settings` and calls `refreshAll`, which redraws the preview and then runs every
 * registered refresher so all controls and captions show the new state. Most settings are saved on
 * blur, release or selection through `saveSettings`. The title look lives apart in `titleLook` and
 * is saved through `TitleStore` after a pause in edits. Search hides field wrappers whose label
 * text lacks the query.
 */
package evrodex;

import static evrodex.FxUtils.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.TextFlow;

/**
 * Settings page — an auto-saving form over the display settings, with a live
 * preview of the screen.
 */
public final class SettingsPanel implements Page {

    // Font categories offered in the font pickers
    public static final Map<String, List<String>> fontCategories = new LinkedHashMap<>();
    static {
        // The map keeps insertion order, so categories appear in every font dropdown in the order
        // they are put here. Each one becomes a disabled header row followed by its fonts, as
        // built by fontOptions. The text, scroll-text and both title font pickers all draw from
        // this one map.
        fontCategories.put("Sans-serif", List.of("Arial", "Helvetica", "Verdana", "Tahoma", "Trebuchet MS",
                "Gill Sans", "Century Gothic", "Lucida Grande", "Segoe UI",
                "Calibri"));
        fontCategories.put("Serif", List.of("Times New Roman", "Georgia", "Garamond", "Palatino Linotype", "Baskerville",
                "Book Antiqua", "Didot", "Cambria", "Perpetua",
                "Lucida Bright"));
        fontCategories.put("Monospace", List.of("Courier New", "Lucida Console", "Monaco", "Consolas",
                "Andale Mono", "Source Code Pro", "Menlo", "Fira Code",
                "IBM Plex Mono", "Roboto Mono"));
        fontCategories.put("Display", List.of("Impact", "Comic Sans MS", "Papyrus", "Brush Script MT",
                "Copperplate", "Rockwell", "Playfair Display", "Bodoni MT",
                "Stencil", "Berlin Sans FB"));
        fontCategories.put("Popular", List.of("Open Sans", "Roboto", "Lato", "Oswald",
                "Poppins", "Noto Sans", "Raleway", "Ubuntu",
                "Droid Sans", "Merriweather"));
    }

    /** {value, label} options for the text animation. */
    public static final List<String[]> animations = List.of(
        new String[]{"fade-right", "Slide in from left"},
        new String[]{"fade-left", "Slide in from right"},
        new String[]{"fade-up", "Slide up"},
        new String[]{"fade-down", "Slide down"},
        new String[]{"fade-in", "Fade in"},
        new String[]{"zoom-in", "Zoom in"},
        new String[]{"zoom-out", "Zoom out"},
        new String[]{"bounce-in", "Bounce in"},
        new String[]{"drop-in", "Drop in (bounce)"},
        new String[]{"flip-x", "Flip horizontal"},
        new String[]{"flip-y", "Flip vertical"},
        new String[]{"rotate-in", "Rotate in"},
        new String[]{"blur-in", "Blur in"},
        new String[]{"swing-in", "Swing in"}
    );

    /**
     * These keys are on/off flags. normalizeSettings rewrites each of them to the string "1" or
     * "0" after load, because the controls and preview checks on this page compare against the
     * string "1".
     */
    private static final List<String> BOOLEAN_KEYS = List.of(
        "show_logo", "default_settings_active", "text_shadow",
        "logo_rounded", "show_scroll_text", "text_background");

    /** Choices, in seconds, for hiding a title automatically; 0 means never. */
    private static final int[] hideDelays = {0, 5, 10, 15, 20, 30, 60};

    /**
     * The preview height is fixed at 189 in buildPreview. The 308 px text column plus
     * contentPane's 14 px left and right padding fills this width exactly: 308 + 14 + 14 = 336.
     */
    private static final double PREVIEW_WIDTH = 336.0;

    /**
     * Shared controller. The preview takes its live background from it first, and a successful
     * save or lower reset emits on its flash channel.
     */
    private final SlideController slideController = SlideController.getInstance();

    /**
     * Holds the toolbar, the preview and the scrolling form, in that order; getRoot hands this
     * node to the caller.
     */
    private final VBox root = FxUtils.createVBox(0, "wl-settings");

    private final TextField searchField = new TextField();
    private final VBox sectionsBox = new VBox();
    /**
     * Shown only while a non-empty query matches no field at all. filterSections sets it after
     * each keystroke and after every rebuild.
     */
    private final Label emptyLabel = createBoundLabel("No settings match your search.",
            "wl-settings-empty");

    /** Top-level scroll pane — used to bring the Titles section into view on request. */
    private final ScrollPane scrollPane;

    /** Every section card, in build order. */
    private final List<VBox> sections = new ArrayList<>();

    /** Section card → its labelled field wrappers. Search matches the label text; a
     *  section whose fields all fail the filter hides itself. */
    private final Map<VBox, List<VBox>> sectionItems = new LinkedHashMap<>();

    /** The Titles section, kept so the page can scroll to it. */
    private VBox titlesSection;
    /** Set by a "titles" request until the scroll has run; it waits for the sections and the window. */
    private boolean scrollToTitlesPending = false;

    /** One per rendered control or caption: syncs it with the current value. Cleared
     *  on every rebuild and run after every change. */
    private final List<Runnable> refreshers = new ArrayList<>();

    /**
     * Working copy of the server settings, starting as an empty object. Every control reads and
     * writes this object directly. The constructor replaces it wholesale with the normalised load
     * result, and saveSettings sends a deep copy, so stripping keys for the server leaves the
     * preview's values alone.
     */
    private ObjectNode settings = JsonUtils.newObject();
    /** The text currently on display, read from local storage. */
    private String displayText = LocalStorage.getInstance().get("displayText");
    /**
     * False makes the preview show the fixed sample verse. True shows displayText when it is
     * non-empty. The Sample and On screen buttons set it through setOnScreen.
     */
    private boolean onScreen = false;
    /**
     * The logo to draw, or null when none is stored. A local media path is replaced later by its
     * resolved URL in loadLogo, asynchronously.
     */
    private String logoSource = null;
    /**
     * Stays true until the first settings load succeeds. rebuildSettings returns at once while it
     * is set, so a language change before the load cannot build controls over the empty
     * placeholder object. After a failed load it stays set and the section area stays empty.
     */
    private boolean loading = true;

    // ── Preview pane (336 × 189) ───────────────────────────────────────
    private final StackPane screenPane = new StackPane();
    /**
     * Placed in the chosen corner by applyPreview, with its width taken from logo_size at preview
     * scale.
     */
    private final ImageView logoView = new ImageView();
    /**
     * Holds textWrap; its alignment, set in applyText from text position and alignment, decides
     * where the text block sits on the screen.
     */
    private final StackPane contentPane = new StackPane();
    /**
     * Carries the optional text background box around the flow; it is also the node the entrance
     * animation plays on.
     */
    private final StackPane textWrap = new StackPane();
    /**
     * Rendered from the sample or live text by HtmlText in applyText, replacing its content each
     * time.
     */
    private final TextFlow textFlow = new TextFlow();
    /** The title overlay, shown on the preview when a sample title is asked for. */
    private final LyricsTitleOverlay titlePreview = new LyricsTitleOverlay(false);
    /**
     * Anchored to the bottom centre. It holds at most one marquee band, which applyPreview clears
     * and rebuilds on every redraw.
     */
    private final StackPane scrollTextBox = new StackPane();
    private final Button sampleButton = createButton("Sample", null, "wl-seg-btn");
    private final Button onScreenButton = createButton("On screen", null, "wl-seg-btn");
    /**
     * Its caption flips between "Show title" and "Hide title" in applyPreview, following
     * titlePreviewing.
     */
    private final Button titleToggleButton = createButton(null, null, "btn", "btn-dark", "btn-sm", "wl-sp-replay");

    /** The title look currently in force (possibly edited on this page). */
    private TitleStore.TitleStyle titleLook = TitleStore.getTitleStyle();
    /** Whether the preview is showing a sample title. Off until asked for. */
    private boolean titlePreviewing = false;
    /** Renewed whenever the sample should play again from the start. */
    private long previewStamp = System.currentTimeMillis();
    /** The first saved title, lending the sample its text. */
    private TitleStore.Title savedTitle = null;
    /**
     * The pending delayed save of the title look. Each setTitleLook stops the previous one, so
     * only the last look in a burst of edits reaches the server.
     */
    private PauseTransition saveDelay;

    /** The most recently applied animation, so {@link #putSetting} can tell a real
        change from a refresh that carries the same value. */
    private Object lastAnimation;

    /**
     * Only the fixed parts are built here: toolbar, preview and an empty sections box. Logo and
     * title-look loading start before the settings arrive; their callbacks redraw the preview
     * against the placeholder settings until the settings load completes.
     */
    public SettingsPanel() {
        // Top bar — search and sync.
        searchField.getStyleClass().add("wl-bare");
        bindPromptText(searchField, "Search settings…");
        Button clearButton = createGraphicButton(Icon.close(14), "Clear search", "wl-gallery-search-btn");
        // Binding managed to visible makes the clear button take no room at all while the field is
        // empty, not just turn invisible.
        clearButton.visibleProperty().bind(searchField.textProperty().isNotEmpty());
        clearButton.managedProperty().bind(clearButton.visibleProperty());
        clearButton.setOnAction(e -> { searchField.setText(""); searchField.requestFocus(); });
        // Every keystroke re-runs the filter over the current sections; nothing is debounced.
        searchField.textProperty().addListener((obs, o, n) -> filterSections(n));
        HBox searchBox = createHBox(8, "wl-search wl-settings-search",
                Icon.search(15), growHorizontally(searchField), clearButton);
        searchField.focusedProperty().addListener((obs, o, n) ->
                toggleStyleClass(searchBox, "focused", n));
        HBox.setHgrow(searchBox, Priority.ALWAYS);

        Button syncButton = createButton("Sync to displays",
                IconFont.icon("refresh-02", 12),
                "btn", "btn-dark", "btn-sm", "wl-settings-sync");
        installTooltip(syncButton, "Push the current settings to every open display");
        // This only calls BackgroundReset.flashToken; it does not save the settings first.
        syncButton.setOnAction(e -> BackgroundReset.flashToken());

        HBox toolbar = createHBox(12, "wl-toolbar wl-settings-toolbar", searchBox, syncButton);

        // ── Preview pane ────────────────────────────────────────────
        VBox preview = buildPreview();

        // ── Sections ────────────────────────────────────────────────
        // Built by rebuildSettings() once the settings have loaded; the note and the
        // empty label stay in place across rebuilds.
        HBox autosaveNote = createHBox(6, "wl-settings-autosave",
                createStackPane("wl-settings-autosave-icon", Icon.check(14, 2.2)),
                createBoundLabel("Changes save automatically and show on the preview "
                        + "straight away."));
        VBox.setMargin(autosaveNote, new Insets(0, 2, 12, 2));

        // Hidden at start; filterSections is the only code that shows it.
        setVisibleAndManaged(emptyLabel, false);
        emptyLabel.setMaxWidth(Double.MAX_VALUE);
        emptyLabel.setAlignment(Pos.CENTER);

        VBox body = createVBox(0, "wl-settings-body", autosaveNote, emptyLabel, sectionsBox);
        // scrollToTitles measures this body as the scroll content when it works out the scroll
        // position.
        scrollPane = createScrollPane(body);

        root.getChildren().addAll(toolbar, preview, growVertically(scrollPane));

        // Both loads run in the background; until settings arrive, their preview redraws use the
        // empty settings object and its defaults.
        loadLogo();
        loadTitleLook();

        // Load settings, then build the panels.
        ApiRoutes.SettingsApi.get().then(res -> {
            // The order matters. The settings are normalised first, so the controls built next see
            // "1"/"0" flags and filled-in defaults. loading is cleared before rebuildSettings,
            // which returns while it is set. refreshAll runs after the rebuild, so the fresh
            // refreshers sync their controls. Only then can a pending titles scroll find its
            // section.
            settings = normalizeSettings(res);
            loading = false;
            rebuildSettings();
            refreshAll();
            if (scrollToTitlesPending) scrollToTitles();
        }, err -> ToastCenter.getInstance().danger(ApiClient.errorMessage(err)));
        // A page built off the window (a start on /settings#titles) scrolls once it is in one.
        root.sceneProperty().addListener((obs, o, scene) -> {
            // A titles request can arrive before the page is in a window. Both this listener and
            // the load callback retry the scroll; scrollToTitles returns early until sections and
            // scene both exist, so whichever comes last performs it.
            if (scene != null && scrollToTitlesPending) FxUtils.runOnFxThread(this::scrollToTitles);
        });

        // Rebuild all captions on language change
        Translations.languageProperty().addListener((obs, o, n) -> { rebuildSettings(); refreshAll(); });
    }

    @Override public Node getRoot() { return root; }

    @Override public void dispose() {
        // Disposing the page also disposes the title overlay.
        titlePreview.dispose();
    }

    /**
     * Any query other than exactly "titles" is ignored, including null, because equals is called
     * on the literal.
     */
    @Override public void setSearch(String query) {
        if (!"titles".equals(query)) return;
        // Show the sample title, then bring the Titles section into view, at once if the
        // sections are built, else once the settings have loaded.
        titlePreviewing = true;
        applyPreview();
        // The flag is set before the attempt. If scrollToTitles returns early, the load callback
        // or the scene listener tries again; a run that gets past its checks clears the flag.
        scrollToTitlesPending = true;
        scrollToTitles();
    }

    // ── Settings plumbing ─────────────────────────────────────────────

    private ObjectNode normalizeSettings(JsonNode res) {
        // Works on the copy from JsonUtils.copyObject rather than on res. Each flag in
        // BOOLEAN_KEYS becomes "1" or "0" from JsonUtils.getBool. A missing or empty shadow
        // strength becomes 50, an empty text background colour becomes "#000000", and a missing or
        // empty background opacity becomes 50, so sliders and pickers open at the value in force.
        ObjectNode copy = JsonUtils.copyObject(res);
        for (String key : BOOLEAN_KEYS) copy.put(key, JsonUtils.getBool(copy, key) ? "1" : "0");
        // Unset values the UI presents get their defaults, so the controls show the
        // value in force.
        if (JsonUtils.isMissing(copy.get("text_shadow_strength"))
                || JsonUtils.getText(copy, "text_shadow_strength").isEmpty())
            copy.put("text_shadow_strength", 50);
        if (JsonUtils.getText(copy, "text_background_color").isEmpty())
            copy.put("text_background_color", "#000000");
        if (JsonUtils.isMissing(copy.get("text_background_opacity"))
                || JsonUtils.getText(copy, "text_background_opacity").isEmpty())
            copy.put("text_background_opacity", 50);
        return copy;
    }

    /**
     * Every read goes through JsonUtils.getText. Most callers treat an empty result as "use the
     * default", for example "#000" for the background colour.
     */
    private String getSetting(String key) { return JsonUtils.getText(settings, key); }

    /**
     * Updates the working copy and refreshes but never saves; callers save on blur, on release or
     * through setAndSave. For text_animation, lastAnimation is null when the setting was absent at
     * the last rebuild; the first choice is then only recorded. Going from "fade-in" to "zoom-in"
     * replays the text entrance; picking "zoom-in" again does not.
     */
    private void putSetting(String key, Object value) {
        JsonUtils.putValue(settings, key, value);
        if (key.equals("text_animation")) {
            // Replay the animation only when the choice actually changed.
            if (lastAnimation != null && !value.equals(lastAnimation)) replayAnimation();
            lastAnimation = value;
        }
        refreshAll();
    }

    /** The setting as a plain number, or empty when it is not numeric. */
    private String getNumberText(String key) {
        // A value that parses to 60.0 shows as "60". An unparseable value shows as empty, so the
        // number field falls back to its prompt text.
        double n = JsonUtils.parseDoubleOr(getSetting(key), Double.NaN);
        return Double.isFinite(n) ? formatNumber(n) : "";
    }

    private static String formatNumber(double n) {
        // Whole values drop the decimal part: 60.0 gives "60" while 12.5 gives "12.5".
        return n == Math.floor(n) ? String.valueOf((long) n) : String.valueOf(n);
    }

    private void setPixelSetting(String key, String raw) {
        // The input is rounded to a tenth and stored with a "px" suffix: "12.34" gives
        // round(123.4) = 123, then 12.3, stored as "12.3px". Non-numeric or negative input leaves
        // the setting untouched.
        double n = JsonUtils.parseDoubleOr(raw, Double.NaN);
        if (!Double.isFinite(n) || n < 0) return;
        putSetting(key, formatNumber(Math.round(n * 10) / 10.0) + "px");
    }

    /** Set a value and save straight away. */
    private void setAndSave(String key, Object value) { putSetting(key, value); saveSettings(); }

    /** Switch the text position and reset "lower"; when it was set, save that and
        flash the displays. */
    private void dismissLower(String value) {
        OverlaySettings.setTextPosition(value);
        // "lower" is read before it is zeroed, so the server call and display flash happen only
        // when it was actually set.
        boolean live = JsonUtils.getBool(settings, "lower");
        settings.put("lower", 0);
        refreshAll();
        if (live)
            ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf("lower", 0))
                .then(r -> { LocalStorage.getInstance().put("token_flash", String.valueOf(System.currentTimeMillis()));
                    slideController.flashChannel.emit(null); },
                    e -> System.err.println("Error saving settings: " + e.getMessage()));
    }

    private static Pos toPosition(VPos v, HPos h) {
        // Pos has CENTER, not CENTER_CENTER, so that pair is handled apart. Any other pair builds
        // the constant name: TOP with LEFT gives TOP_LEFT, CENTER with RIGHT gives CENTER_RIGHT,
        // BOTTOM with CENTER gives BOTTOM_CENTER.
        if (v == VPos.CENTER && h == HPos.CENTER) return Pos.CENTER;
        return Pos.valueOf((v == VPos.CENTER ? "CENTER" : v.name()) + "_" + h.name());
    }

    private void setTimerPosition(String value) {
        OverlaySettings.setTimerPosition(value);
        refreshAll();
    }

    private void setTimerScreens(String value) {
        OverlaySettings.setTimerShowOn(value);
        refreshAll();
    }

    private void setTimerMonitor(String value) {
        // A non-numeric value leaves the monitor as it was. The refresh still runs, so the
        // dropdown snaps back to the stored monitor.
        Integer index = JsonUtils.parseIntOrNull(value);
        if (index != null) OverlaySettings.setTimerMonitor(index);
        refreshAll();
    }

    private void setLogoPosition(String value) { OverlaySettings.setLogoPosition(value); refreshAll(); }

    /** Edit a text-background value; the text background is switched on with it. */
    private void setTextBackground(String key, Object value) {
        // Writes directly rather than through putSetting, so nothing is saved here. Picking a
        // colour or dragging opacity while text_background is "0" switches it to "1".
        JsonUtils.putValue(settings, key, value);
        if (!"1".equals(getSetting("text_background"))) settings.put("text_background", "1");
        refreshAll();
    }

    private String getBackgroundOpacityText() {
        // Shows "Off" whenever the background flag is not "1", even though the stored opacity is
        // kept. At 35 with the flag on, it reads "35%"; with no stored opacity it reads "50%".
        return "1".equals(getSetting("text_background"))
                ? formatNumber(JsonUtils.getDoubleOr(settings, "text_background_opacity", 50)) + "%"
                : "Off";
    }

    /** Moving the slider turns the shadow on. */
    private void setShadowStrength(double percent) {
        // The cast truncates any fraction; the shadow slider passes only multiples of 5.
        settings.put("text_shadow_strength", (int) percent);
        if (!"1".equals(getSetting("text_shadow"))) settings.put("text_shadow", "1");
        refreshAll();
    }

    private void saveSettings() {
        // The deep copy lets background_image be stripped for the server while the preview's copy
        // still has it.
        ObjectNode toSave = settings.deepCopy();
        toSave.remove("background_image"); // the background image is not saved with the settings
        ApiRoutes.SettingsApi.save(toSave)
            .then(r -> slideController.flashChannel.emit(null), e -> System.err.println("Error saving settings: " + e.getMessage()));
    }

    /**
     * Re-renders only the text and plays its entrance; the background, logo and scroll band are
     * left as they are.
     */
    private void replayAnimation() { applyText(true); }

    private void setOnScreen(boolean vis) {
        onScreen = vis;
        // Re-read the text currently on display.
        displayText = LocalStorage.getInstance().get("displayText");
        replayAnimation();
        applyPreview();
    }

    // ── Helpers ───────────────────────────────────────────────────────

    /** The preview is drawn at 0.175 of the stage size, so sizes scale by that. */
    private String scaledValue(String value, double defaultPx, double minPx) {
        // A missing value uses defaultPx, and the result never drops below minPx. Font size 50 at
        // 0.175 gives 8.75; 20 gives 3.5, which is raised to a minimum of 7.
        double n = JsonUtils.parseDoubleOr(value, Double.NaN);
        double px = Math.max((Double.isNaN(n) ? defaultPx : n) * 0.175, minPx);
        return String.valueOf(px);
    }

    /** {@link #scaledValue} as a number. */
    private double scaledDouble(String value, double defaultPx, double minPx) {
        // The value goes through scaledValue's string and is parsed back, so both forms always
        // agree.
        return Double.parseDouble(scaledValue(value, defaultPx, minPx));
    }

    private String getSampleText() {
        // Blank-line breaks become "<br/>" for the HtmlText renderer; single newlines are left in
        // place. The fallback sample already uses "<br/>".
        if (onScreen && displayText != null && !displayText.isEmpty())
            return displayText.replace("\n\n", "<br/>");
        return "Amazing grace, how sweet the sound<br/>That saved a wretch like me";
    }

    private double getAnimationDuration() {
        double n = JsonUtils.getDoubleOr(settings, "text_animation_duration", Double.NaN);
        // Positive values are clamped to 0.3–3 s: 5 gives 3 and 0.1 gives 0.3. Zero, negatives,
        // missing and non-numeric values give 1.
        return n > 0 ? Math.min(Math.max(n, 0.3), 3) : 1;
    }

    private double getScrollSpeed() {
        double n = JsonUtils.getDoubleOr(settings, "scroll_text_speed", Double.NaN);
        // Same pattern with a 0.2–4 range: 6 gives 4 and 0.1 gives 0.2. Anything not positive
        // gives 1.
        return n > 0 ? Math.min(Math.max(n, 0.2), 4) : 1;
    }

    /** The scroll-speed slider readout: the factor plus a word for the feel. */
    private String getScrollSpeedLabel() {
        double s = getScrollSpeed();
        // The boundaries, checked in order: 0.5 is Slow, 1.4 is Normal, 2.5 is Fast and 2.6 is
        // Very fast. Locale.ROOT keeps the decimal point a dot in every language, giving "1.0× ·
        // Normal".
        String feel = s < 0.5 ? "Very slow" : s < 0.9 ? "Slow" : s <= 1.4 ? "Normal"
                : s <= 2.5 ? "Fast" : "Very fast";
        return String.format(Locale.ROOT, "%.1f× · %s", s, feel);
    }

    /** The text-animation slider readout: seconds plus a word for the feel. */
    private String getAnimationDurationLabel() {
        double d = getAnimationDuration();
        // 0.5 reads "Fast" here while 1.2 reads "1.2 s · Normal".
        String feel = d < 0.6 ? "Fast" : d <= 1.2 ? "Normal" : d <= 2.0 ? "Slow" : "Very slow";
        return String.format(Locale.ROOT, "%.1f s · %s", d, feel);
    }

    /** The title-speed slider readout: seconds plus a word for the feel. */
    private String getTitleSpeedLabel() {
        // The thresholds differ from the text animation: 0.5 s is "Normal" here but "Fast" there.
        double sec = TitleStore.clampDuration(titleLook);
        String feel = sec < 0.5 ? "Fast" : sec <= 0.9 ? "Normal" : sec <= 1.6 ? "Slow" : "Very slow";
        return String.format(Locale.ROOT, "%.1f s · %s", sec, feel);
    }

    private String getShadowStrengthLabel() {
        // Shows "Off" unless the shadow flag is "1". When on, a missing strength shows as "50%",
        // otherwise the stored text followed by "%".
        return "1".equals(getSetting("text_shadow"))
                ? (JsonUtils.isMissing(settings.get("text_shadow_strength")) ? "50"
                        : getSetting("text_shadow_strength")) + "%"
                : "Off";
    }

    private void loadLogo() {
        // A local path is resolved to a URL the image view can load.
        String stored = LocalStorage.getInstance().getOrEmpty("localLogo");
        if (stored.isEmpty()) return;
        if (!LocalMediaRegistry.isLocalMedia(stored)) { logoSource = stored; return; }
        LocalMediaRegistry.resolveUrl(stored).thenAccept(url ->
                FxUtils.runOnFxThread(() -> { logoSource = url; applyPreview(); }));
    }

    // ── Preview ────────────────────────────────────────────────────────

    private VBox buildPreview() {
        // Screen
        screenPane.getStyleClass().add("wl-sp-screen");
        // Min, pref and max are all set, so the layout can neither stretch nor squeeze the screen
        // away from 336 × 189.
        screenPane.setMinSize(PREVIEW_WIDTH, 189);
        screenPane.setPrefSize(PREVIEW_WIDTH, 189);
        screenPane.setMaxSize(PREVIEW_WIDTH, 189);
        // The corner radius of 10 matches the radius passed to Backgrounds.applyBackground in
        // applyPreview.
        clipRounded(screenPane, 10);

        logoView.setPreserveRatio(true);
        StackPane.setAlignment(logoView, Pos.TOP_LEFT);
        StackPane.setMargin(logoView, new Insets(6, 0, 0, 6));

        // The TextFlow sits in textWrap, which carries the text background.
        textWrap.getChildren().add(textFlow);
        contentPane.getChildren().add(textWrap);
        // The larger bottom padding keeps bottom-positioned text up off the edge.
        contentPane.setPadding(new Insets(10, 14, 24, 14));
        // A starting cap only; applyText resets the width each time according to whether the text
        // background is on.
        textFlow.setMaxWidth(308);

        // Scroll text box
        StackPane.setAlignment(scrollTextBox, Pos.BOTTOM_CENTER);
        // Region.USE_PREF_SIZE is NEGATIVE_INFINITY, so the band stays at its preferred height
        // instead of stretching over the whole screen.
        scrollTextBox.setMaxHeight(Double.NEGATIVE_INFINITY);
        // In a StackPane, later children draw on top: text at the bottom, then the logo, then the
        // title overlay, with the scroll band above all of them.
        screenPane.getChildren().addAll(contentPane, logoView, titlePreview, scrollTextBox);

        // Segmented control
        sampleButton.setOnAction(e -> setOnScreen(false));
        onScreenButton.setOnAction(e -> setOnScreen(true));
        HBox segControl = createHBox(0, "wl-seg wl-sp-seg", sampleButton, onScreenButton);

        Button replayAnimButton = createButton("Replay animation",
                Icon.create(13, 2.2, "M3 12a9 9 0 1 0 3-6.7L3 8", "M3 3v5h5"),
                "btn", "btn-dark", "btn-sm", "wl-sp-replay");
        replayAnimButton.setOnAction(e -> replayAnimation());

        // Show or hide the sample title on the preview.
        installTooltip(titleToggleButton, "Show an example title on the preview");
        // A first press restarts the sample with a fresh stamp. A second press only turns the
        // preview off and redraws, leaving the stamp as it was.
        titleToggleButton.setOnAction(e -> {
            if (titlePreviewing) { titlePreviewing = false; applyPreview(); }
            else restartTitlePreview();
        });

        VBox sideColumn = createVBox(8, "wl-sp-side",
                createBoundLabel("Preview", "wl-sp-title"),
                growBoth(createBoundLabel("Updates as you change the settings below.", "wl-sp-sub")),
                segControl, createSpacer(), replayAnimButton, titleToggleButton);
        // Keeps the segmented control at its preferred width instead of filling the side column.
        segControl.setMaxWidth(Region.USE_PREF_SIZE);

        HBox row = createHBox(16, "wl-sp", screenPane, growHorizontally(sideColumn));
        row.setAlignment(Pos.TOP_LEFT);

        return new VBox(row);
    }

    // ── Apply to preview ─────────────────────────────────────────────

    private void refreshAll() {
        // Redraw the preview, then sync every control and caption.
        applyPreview();
        // The preview is redrawn before the refreshers run, so captions that read derived values
        // see the same state the preview shows.
        refreshers.forEach(Runnable::run);
    }

    private void applyPreview() {
        // Background
        String bgRaw = slideController.liveBackground.get() != null && !slideController.liveBackground.get().isEmpty()
                ? slideController.liveBackground.get() : getSetting("background_image");
        String bgColor = getSetting("background_color").isEmpty() ? "#000" : getSetting("background_color");
        String bgImage = bgRaw.isEmpty() ? null : bgRaw;
        String bgSize = getSetting("background_size").isEmpty() ? "cover" : getSetting("background_size");
        Backgrounds.applyBackground(screenPane, bgColor, bgImage, bgSize, "center", 10);

        // Logo
        boolean showLogo = "1".equals(getSetting("show_logo")) && logoSource != null;
        // The logo is shown only when the flag is "1" and a source is known; otherwise the image
        // is cleared as well as hidden.
        logoView.setImage(showLogo ? loadImage(logoSource) : null);
        logoView.setVisible(showLogo);
        logoView.setFitWidth(scaledDouble(getSetting("logo_size"), 120, 12));
        // Place the logo in the chosen corner.
        String logoPos = OverlaySettings.getLogoPosition();
        // Any position starting with "bottom" maps to a bottom corner and any other to a top one;
        // ending in "right" picks the right side, anything else the left. "bottom-right" gives
        // BOTTOM_RIGHT.
        StackPane.setAlignment(logoView, logoPos.startsWith("bottom")
                ? (logoPos.endsWith("right") ? Pos.BOTTOM_RIGHT : Pos.BOTTOM_LEFT)
                : (logoPos.endsWith("right") ? Pos.TOP_RIGHT : Pos.TOP_LEFT));
        // A uniform 6 px margin replaces the top-left-only margin set in buildPreview, so every
        // corner gets the same inset.
        StackPane.setMargin(logoView, new Insets(6));

        // The clip is a circle whose diameter is the fit width, centred at (s/2, s/2). A logo 21
        // px wide gets a circle of radius 10.5.
        if ("1".equals(getSetting("logo_rounded")) && showLogo) {
            double s = logoView.getFitWidth();
            logoView.setClip(new Circle(s / 2, s / 2, s / 2));
        } else {
            logoView.setClip(null);
        }

        // Text
        applyText(false);

        // Title preview
        titlePreview.setTitleStyle(titleLook);
        // buildTitleSample returns null while the title preview is off, so the overlay gets no
        // title then.
        titlePreview.setTitle(buildTitleSample());

        // Scroll text
        scrollTextBox.getChildren().clear();
        // The reserve is reset before the band is rebuilt; the height listener below raises it
        // again once the new band is laid out.
        titlePreview.setBottomReserve(0);
        if ("1".equals(getSetting("show_scroll_text"))) {
            String scrollText = getSetting("scroll_text").isEmpty()
                    ? Translations.translate("Your scroll message")
                    : getSetting("scroll_text");
            double scrollFontSize = scaledDouble(getSetting("scroll_text_size"), 24, 7);
            String scrollFontFamily = getSetting("scroll_text_font");
            String scrollColor = getSetting("scroll_text_color").isEmpty() ? "#fff" : getSetting("scroll_text_color");
            // An unparseable colour falls back to white.
            Color scrollColorParsed = (Color) HtmlText.parseColor(scrollColor, Color.WHITE);

            // The label is made from values captured now, so the marquee shows this redraw's text,
            // size, font and colour. Its minimum width is its preferred width, so long messages
            // are not cut short with an ellipsis.
            MarqueePane scrollBox = new MarqueePane(false, () -> {
                Label lbl = new Label(scrollText);
                lbl.setStyle("-fx-font-size: " + scrollFontSize + "px;"
                        + (scrollFontFamily.isEmpty() ? "" : "-fx-font-family: '" + scrollFontFamily + "';"));
                lbl.setTextFill(scrollColorParsed);
                lbl.setMinWidth(Region.USE_PREF_SIZE);
                return lbl;
            });
            // The expression simplifies to 48 × speed: 48 at speed 1, 9.6 at 0.2 and 192 at 4.
            scrollBox.setSpeed(672.0 / (14.0 / getScrollSpeed()));
            scrollBox.setPadding(new Insets(2, 0, 2, 0));
            String scrollBgColor = getSetting("scroll_text_background_color").isEmpty() ? "red" : getSetting("scroll_text_background_color");
            // An unset band colour falls back to "red", converted through MonitorView.toRgba.
            scrollBox.setStyle("-fx-background-color: " + MonitorView.toRgba(scrollBgColor) + ";");
            scrollBox.setMaxWidth(Double.MAX_VALUE);

            scrollTextBox.getChildren().add(scrollBox);
            // Keep the title clear of the scroll band as its height is laid out.
            scrollBox.heightProperty().addListener((obs, o, n) -> {
                // Each redraw removes the old band; this check stops a detached band's late height
                // change from overwriting the reserve that belongs to the current one.
                if (scrollBox.getParent() == scrollTextBox) titlePreview.setBottomReserve(n.doubleValue());
            });
        }

        toggleStyleClass(sampleButton, "active", !onScreen);
        toggleStyleClass(onScreenButton, "active", onScreen);
        // Both captions are passed through translation on every redraw, so they follow the
        // language.
        titleToggleButton.setText(Translations.translate(titlePreviewing ? "Hide title" : "Show title"));
        toggleStyleClass(titleToggleButton, "active", titlePreviewing);
    }

    private void applyText(boolean animate) {
        HtmlText.TextStyle style = new HtmlText.TextStyle();
        // Each unset value has its own default: font "System", weight and style "normal", colour
        // white, alignment "center". A missing font size scales from 50 to 8.75.
        style.fontFamily = getSetting("font").isEmpty() ? "System" : getSetting("font");
        double fontSize = scaledDouble(getSetting("font_size"), 50, 7);
        style.fontSize = fontSize;
        style.weight = getSetting("font_weight").isEmpty() ? "normal" : getSetting("font_weight");
        style.fontStyle = getSetting("font_style").isEmpty() ? "normal" : getSetting("font_style");
        style.color = HtmlText.parseColor(getSetting("color").isEmpty() ? "#fff" : getSetting("color"), Color.WHITE);
        style.alignment = HtmlText.parseAlignment(getSetting("text_align").isEmpty() ? "center" : getSetting("text_align"));

        HtmlText.renderInto(textFlow, getSampleText(), style);
        // The shadow is built from the whole settings object at the scaled font size.
        textFlow.setEffect(TextShadows.toEffect(settings, fontSize));

        // Position contentPane from the text position and alignment
        String textAlign = getSetting("text_align");
        String textPosVal = OverlaySettings.getTextPosition();
        // Anything other than "top" or "bottom" counts as centred, and any alignment other than
        // "left" or "right", including empty, centres horizontally. Top with left gives TOP_LEFT.
        VPos v = "top".equals(textPosVal) ? VPos.TOP : "bottom".equals(textPosVal) ? VPos.BOTTOM : VPos.CENTER;
        HPos h = textAlign.equals("left") ? HPos.LEFT : textAlign.equals("right") ? HPos.RIGHT : HPos.CENTER;
        contentPane.setAlignment(toPosition(v, h));

        // ── Text background box ──
        boolean bgOn = TextBackgrounds.applyBackground(textWrap, settings, getSampleText(), fontSize);
        // With the box on, textWrap hugs the text at its preferred size; without it, it may
        // stretch across the content area.
        textWrap.setMaxWidth(bgOn ? Double.NEGATIVE_INFINITY : Double.MAX_VALUE);
        textWrap.setMaxHeight(Double.NEGATIVE_INFINITY);
        // Without a background the text wraps in the 308 px column; with one the flow
        // takes its own width, less room for the box.
        textFlow.setPrefWidth(bgOn ? -1 : 308);
        // With the box on, the flow sizes itself but may not grow past 308 less one line height at
        // this font size, leaving room for the box around it.
        textFlow.setMaxWidth(308 - (bgOn ? TextBackgrounds.lineHeight(fontSize) : 0));

        // Animation replay
        if (animate) {
            String anim = getSetting("text_animation");
            // The chosen name gets a "-text" suffix, so "fade-up" plays "fade-up-text". An unset
            // animation passes an empty name. The 0.175 factor scales the motion to the preview.
            Animations.playEntrance(textWrap, anim.isEmpty() ? "" : anim + "-text",
                    getAnimationDuration(), 0.175);
        }
    }

    // ── Titles ─────────────────────────────────────────────────────────

    /** Load the saved title look; when the server has none, push the local one. Also
        fetch the first saved title for the sample. */
    private void loadTitleLook() {
        // The local look is captured before the fetch, so a server reply with no look can be
        // seeded from it.
        TitleStore.TitleStyle seed = TitleStore.hasTitleStyle() ? TitleStore.getTitleStyle() : null;
        TitleStore.TitleApi.fetchStyle().then(style -> {
            // A non-empty JSON object from the server always wins over the local look. A null,
            // non-object or empty reply keeps the current look and pushes the seed when there is
            // one.
            if (style != null && style.isObject() && style.size() > 0) {
                titleLook = TitleStore.TitleStyle.fromJson(style);
            } else if (seed != null) {
                titleLook = seed;
                TitleStore.TitleApi.saveStyle(seed).then(
                        r -> { }, err -> System.err.println("[EvroDex] could not save the title look"));
            }
            // Runs whether or not either branch changed the look, so the title controls sync once
            // after the fetch.
            refreshAll();
        }, err -> System.err.println("[EvroDex] could not load the title look"));
        TitleStore.TitleApi.getTitles().then(list -> {
            // Only the first entry is kept. A non-array or empty reply leaves the sample on its
            // placeholder text.
            savedTitle = list.isArray() && list.size() > 0
                    ? TitleStore.Title.fromJson(list.get(0)) : null;
            applyPreview();
        }, err -> { /* the sample works without a saved title */ });
    }

    /** Apply a look at once; the save to the server waits until edits pause. */
    private void setTitleLook(TitleStore.TitleStyle look) {
        titleLook = look;
        TitleStore.setTitleStyle(look);
        // A burst of edits inside 500 ms cancels each earlier save, so three quick colour changes
        // lead to one save of the last look. The local store is updated at once, on every call.
        if (saveDelay != null) saveDelay.stop();
        saveDelay = FxUtils.runAfterDelay(500, () ->
                TitleStore.TitleApi.saveStyle(look).then(
                        r -> { }, err -> System.err.println("[EvroDex] could not save the title look")));
    }

    /** The sample title for the preview: the title on air now, else the first saved
        title, else placeholder text. */
    private TitleStore.Title buildTitleSample() {
        // Off until asked for.
        if (!titlePreviewing) return null;
        TitleStore.Title shown = TitleStore.getActiveTitle();
        // A title that is active and live now lends the sample its text; otherwise the first saved
        // title does, and with neither the fixed placeholder text is used.
        TitleStore.Title base = TitleStore.isLiveNow(shown) ? shown : savedTitle;
        TitleStore.Title sample = new TitleStore.Title();
        sample.topic = base != null ? base.topic : "Pastor Samuel";
        sample.body = base != null ? base.body : "Loving Christ · John 3:16";
        sample.timestamp = previewStamp;
        return sample;
    }

    /** Change the look and show the preview; {@code replay} restarts the sample. */
    private void editTitleLook(Consumer<TitleStore.TitleStyle> edit, boolean replay) {
        // The edit works on a copy, so titleLook is swapped for a new object and the look held by
        // an earlier pending save stays as it was.
        TitleStore.TitleStyle look = titleLook.copy();
        edit.accept(look);
        setTitleLook(look);
        titlePreviewing = true; // an edit turns the preview on
        if (replay) restartTitlePreview();
        else refreshAll();
    }

    /** Replay the sample title on the preview at its current look. */
    private void restartTitlePreview() {
        titlePreviewing = true;
        previewStamp = System.currentTimeMillis(); // a fresh stamp replays the sample
        refreshAll();
    }

    /**
     * The defaults go through setTitleLook, so the reset is also saved after the pause, and the
     * sample replays.
     */
    private void resetTitleLook() { setTitleLook(TitleStore.TitleStyle.defaults()); restartTitlePreview(); }

    /** Scroll the Titles section to near the top of the view. */
    private void scrollToTitles() {
        // Nothing to do before the first build, before the page is in the window (it tries again
        // then), or when everything already fits.
        if (titlesSection == null || scrollPane.getContent() == null || root.getScene() == null) return;
        // Cleared before measuring, so a run that finds the content already fits does not leave a
        // retry pending.
        scrollToTitlesPending = false;
        // CSS and layout run now from the window's root, so the page has its size and the
        // section's position and the content height are measured as shown.
        root.getScene().getRoot().applyCss();
        root.getScene().getRoot().layout();
        double contentH = scrollPane.getContent().getBoundsInLocal().getHeight();
        double viewH = scrollPane.getViewportBounds().getHeight();
        if (contentH <= viewH) return; // everything visible already
        // The section's offset within the scroll content: its place in sectionsBox plus
        // sectionsBox's place in the content, less a small gap.
        double sectionY = titlesSection.getBoundsInParent().getMinY()
                + sectionsBox.getBoundsInParent().getMinY() - 12;
        // The vvalue is the section offset over the scrollable range, clamped to 0–1. With content
        // 2000, viewport 500 and section at 1200, it is 1200 / 1500 = 0.8.
        scrollPane.setVvalue(Math.max(0, Math.min(1, sectionY / (contentH - viewH))));
    }

    private void filterSections(String text) {
        // The query is trimmed and lower-cased, and labels are lower-cased too, so matching
        // ignores case and outer spaces. An empty query shows every field.
        String q = text.trim().toLowerCase();
        int shown = 0;
        for (Map.Entry<VBox, List<VBox>> e : sectionItems.entrySet()) {
            boolean any = false;
            for (VBox item : e.getValue()) {
                // Every wrapper must carry a Label under "label", or this cast fails; buildField
                // and the titles button row both store one.
                String label = ((Label) item.getProperties().get("label")).getText().toLowerCase();
                boolean match = q.isEmpty() || label.contains(q);
                setVisibleAndManaged(item, match);
                if (match) { any = true; shown++; }
            }
            // A section whose every field was filtered out disappears with them.
            setVisibleAndManaged(e.getKey(), any);
        }
        // The empty label appears only when the user typed something and no field in any section
        // matched.
        setVisibleAndManaged(emptyLabel, !q.isEmpty() && shown == 0);
    }

    // ── UI builders ──────────────────────────────────────────────────

    private VBox buildSection(String iconPath, String title, String description, int cols, VBox... fields) {
        // The path string is split on "|" into separate paths passed to Icon.create.
        StackPane iconEl = createStackPane("wl-settings-icon", Icon.create(16, 2, iconPath.split("\\|")));
        VBox heading = createVBox(2, null, createBoundLabel(title, "wl-settings-h4"),
                growBoth(createBoundLabel(description, "wl-settings-p")));
        HBox header = createHBox(12, "wl-settings-header", iconEl, growHorizontally(heading));
        header.setAlignment(Pos.TOP_LEFT);
        VBox.setMargin(header, new Insets(0, 0, 14, 0));

        GridPane grid = new GridPane();
        grid.setHgap(14);
        // Each of the cols columns takes an equal share, for example 33.3 % each for three
        // columns.
        for (int i = 0; i < cols; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(100.0 / cols);
            cc.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().add(cc);
        }

        // A full-width field always starts on a fresh row and ends it; half fields fill columns
        // left to right. In the Text section with two columns: Font takes row 0; size and weight
        // row 1; style and align row 2; colour and animation row 3; the speed slider row 4.
        int col = 0, row = 0;
        for (VBox field : fields) {
            boolean full = Boolean.TRUE.equals(field.getProperties().get("span"));
            if (full && col > 0) { row++; col = 0; }
            grid.add(field, col, row, full ? cols : 1, 1);
            if (full) { row++; col = 0; }
            else { col++; if (col == cols) { col = 0; row++; } }
        }

        VBox section = createVBox(0, "settings-section wl-settings-card", header, grid);
        // Search toggles the field wrappers, label and control together.
        sectionItems.put(section, List.of(fields));
        sections.add(section);
        VBox.setMargin(section, new Insets(0, 0, 14, 0));
        return section;
    }

    private VBox buildField(String label, Node control, boolean full) {
        Label labelEl = createBoundLabel(label, "wl-settings-label");
        // The wrapper holds label and control together, so hiding it during a search hides both.
        VBox group = createVBox(6, "form-group", labelEl, control);
        // The label is kept for search and for captions that change with their value.
        group.getProperties().put("label", labelEl);
        // buildSection reads this flag to decide whether the field spans every column.
        group.getProperties().put("span", full);
        VBox.setMargin(group, new Insets(0, 0, 14, 0));
        // Controls that are Regions fill the width of their grid column.
        if (control instanceof Region r) r.setMaxWidth(Double.MAX_VALUE);
        return group;
    }

    /** A field whose label depends on a value; the label is refreshed with the controls. */
    private VBox buildDynamicField(Supplier<String> labelSupplier, Node control, boolean full) {
        // The field starts with an empty label; its text is then set from the supplier on every
        // refresh.
        VBox group = buildField("", control, full);
        Label labelEl = (Label) group.getProperties().get("label");
        // Any binding on the label's text is released first; JavaFX rejects setText on a bound
        // property.
        labelEl.textProperty().unbind();
        Runnable bind = () -> labelEl.setText(labelSupplier.get());
        // Registered as a refresher and run once, so the caption is correct right away and follows
        // later value changes.
        refreshers.add(bind);
        bind.run();
        return group;
    }

    /**
     * A styled dropdown bound to a setting.
     *
     * @param options {value, label} pairs; values starting with "##" are group headers
     */
    private ComboBox<String[]> buildChoice(List<String[]> options, Supplier<String> getter, Consumer<String> setter) {
        ComboBox<String[]> combo = new ComboBox<>();
        combo.getItems().setAll(options);
        combo.setCellFactory(lv -> optionCell(true));
        combo.setButtonCell(optionCell(false));
        combo.getStyleClass().add("form-control");
        // Mark the popup list as grouped so its entry rows are indented under the headers.
        if (options.stream().anyMatch(o -> o[0].startsWith("##"))) {
            combo.setOnShowing(e -> {
                var skin = (ComboBoxListViewSkin<?>) combo.getSkin();
                if (skin != null) skin.getPopupContent().getProperties().put("grouped", true);
            });
        }

        // Programmatic syncs are flagged so they do not reach the setter.
        Runnable load = () -> {
            // Options are matched by value. The comparison is by reference, which works because
            // the stored arrays are the same objects held in items. A value with no match sets the
            // combo to null, which the listener below ignores.
            String cur = getter.get();
            String[] match = options.stream().filter(o -> o[0].equals(cur)).findFirst().orElse(null);
            if (combo.getValue() != match) {
                combo.getProperties().put("syncing", true);
                combo.setValue(match);
                combo.getProperties().remove("syncing");
            }
        };
        refreshers.add(load);
        load.run();

        combo.valueProperty().addListener((obs, o, n) -> {
            // Null values and syncs made by the refresher are ignored, so only a user's choice
            // reaches the setter.
            if (n == null || combo.getProperties().containsKey("syncing")) return;
            if (n[0].startsWith("##")) {
                // A group header is not a value: put the previous selection back.
                combo.getProperties().put("syncing", true);
                // Putting the old value back is itself flagged as a sync, so the setter never sees
                // a header.
                combo.setValue(o);
                combo.getProperties().remove("syncing");
                return;
            }
            setter.accept(n[0]);
        });
        return combo;
    }

    /** A cell for {value, label} rows. Group headers are disabled; with {@code indent},
        entry rows in a grouped popup are indented. */
    private static ListCell<String[]> optionCell(boolean indent) {
        // Cells are recycled between items, so the header style class is removed first; otherwise
        // it would stay on a later normal row.
        return new ListCell<>() {
            @Override protected void updateItem(String[] item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().remove("wl-optgroup");
                // Empty cells are re-enabled, so a recycled header cell does not stay disabled.
                if (empty || item == null) { setText(""); setDisable(false); return; }
                boolean header = item[0].startsWith("##");
                setText(item[1]);
                setDisable(header);
                if (header) getStyleClass().add("wl-optgroup");
                // Only the popup's entry rows are indented, and only when buildChoice marked the
                // list as grouped; the button cell never is.
                boolean nested = indent && !header
                        && Boolean.TRUE.equals(getListView().getProperties().get("grouped"));
                setStyle(nested ? "-fx-padding: 6 10 6 24;" : "");
            }
        };
    }

    /** Each category header, keyed "##category", followed by its fonts. */
    private static List<String[]> fontOptions() {
        // Produces ["##Sans-serif", "Sans-serif"] followed by one row per font whose value and
        // label are both the font name; buildChoice treats the "##" rows as headers.
        List<String[]> out = new ArrayList<>();
        fontCategories.forEach((category, fonts) -> {
            out.add(new String[]{"##" + category, category});
            fonts.forEach(f -> out.add(new String[]{f, f}));
        });
        return out;
    }

    private static List<String[]> options(String... kv) {
        List<String[]> out = new ArrayList<>();
        // Arguments pair up as value, label, and only the label is translated. options("1", "On",
        // "0", "Off") gives ["1","On"] and ["0","Off"]. A trailing unpaired value is dropped.
        for (int i = 0; i + 1 < kv.length; i += 2)
            out.add(new String[]{kv[i], Translations.translate(kv[i + 1])});
        return out;
    }

    /** Numeric input with a "px" unit. */
    private StackPane buildNumberField(Supplier<String> getter, Consumer<String> setter, Runnable onBlur, String placeholder) {
        TextField tf = new TextField();
        tf.getStyleClass().add("form-control");
        // Allow empty, up to 4 integer digits and at most one decimal place.
        tf.setTextFormatter(new TextFormatter<>(change ->
                change.getControlNewText().matches("\\d{0,4}(\\.\\d{0,1})?") ? change : null));
        bindPromptText(tf, placeholder);
        // Skipped while the field has focus, so a refresh does not overwrite what the user is
        // typing.
        Runnable load = () -> { if (!tf.isFocused()) tf.setText(getter.get()); };
        refreshers.add(load);
        load.run();
        // Only typed text reaches the setter, because setText from the refresher runs while the
        // field is unfocused.
        tf.textProperty().addListener((obs, o, n) -> { if (tf.isFocused()) setter.accept(n); });
        // Enter and loss of focus both run onBlur, which for settings fields is the save.
        tf.setOnAction(e -> onBlur.run());
        tf.focusedProperty().addListener((obs, o, n) -> { if (!n) onBlur.run(); });
        Label unit = createLabel("px", "wl-px-unit");
        StackPane.setAlignment(unit, Pos.CENTER_RIGHT);
        StackPane.setMargin(unit, new Insets(0, 12, 0, 0));
        // The unit label lets clicks pass through to the field underneath.
        unit.setMouseTransparent(true);
        return new StackPane(tf, unit);
    }

    /** Colour swatch + hex readout. */
    private HBox buildColorField(Supplier<String> getter, Consumer<String> setter, Runnable onChange) {
        ColorPicker picker = new ColorPicker();
        picker.getStyleClass().addAll("button", "wl-color-swatch");
        Label hex = createLabel("", "wl-color-value");
        Runnable load = () -> {
            String val = getter.get();
            // The readout shows the stored text even when it is not a valid colour; only then is
            // the picker left unchanged.
            hex.setText(val);
            try {
                Color c = Color.web(val);
                // The picker is set only when the colour differs, and the set is flagged so the
                // listener does not write it back.
                if (!c.equals(picker.getValue())) {
                    picker.getProperties().put("syncing", true);
                    picker.setValue(c);
                    picker.getProperties().remove("syncing");
                }
            } catch (Exception ignored) { /* unparseable stored value: keep the hex readout */ }
        };
        refreshers.add(load);
        load.run();

        picker.valueProperty().addListener((obs, o, n) -> {
            if (picker.getProperties().containsKey("syncing") || n == null) return;
            // Stores the colour as lower-case hex via toHex; this updates the preview but does not
            // save.
            setter.accept(toHex(n));
        });
        // Hiding the popup and confirming a colour both run onChange, the save hook for settings
        // colours.
        picker.setOnHidden(e -> onChange.run());
        picker.setOnAction(e -> onChange.run());

        return createHBox(10, "wl-color", picker, hex);
    }

    private static String toHex(Color c) {
        // Each channel is rounded to 0–255; red 1.0, green 0.5 and blue 0.0 give "#ff8000".
        // Opacity is dropped.
        return String.format("#%02x%02x%02x",
                Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
    }

    /** Slider snapped to {@code step}, with optional end labels. The setter gets every
        change; {@code onEnd} runs when a drag or key press ends. */
    private VBox buildSlider(double min, double max, double step, DoubleSupplier getter,
                             DoubleConsumer setter, Runnable onEnd, String lowLabel, String highLabel) {
        // The slider starts at the getter's value. Its refresher is registered but not run here,
        // unlike the other builders.
        Slider slider = new Slider(min, max, getter.getAsDouble());
        slider.setBlockIncrement(step);
        slider.setMajorTickUnit(step);
        slider.setMinorTickCount(0);
        slider.setSnapToTicks(true);
        slider.getStyleClass().add("form-control-range");
        Runnable load = () -> {
            // Skipped while the thumb is dragged or pressed, so a refresh cannot pull it out from
            // under the user.
            if (!slider.isValueChanging() && !slider.isPressed()) {
                slider.getProperties().put("syncing", true);
                slider.setValue(getter.getAsDouble());
                slider.getProperties().remove("syncing");
            }
        };
        refreshers.add(load);

        slider.valueProperty().addListener((obs, o, n) -> {
            if (slider.getProperties().containsKey("syncing")) return;
            // The value is snapped to step before the setter sees it: with step 0.1, 1.26 gives
            // round(12.6) = 13, so about 1.3. The settings setters round again to a tenth.
            setter.accept(Math.round(n.doubleValue() / step) * step);
        });
        // The end of a drag, a mouse release and a key release each run onEnd, so one interaction
        // can trigger it more than once.
        slider.valueChangingProperty().addListener((obs, was, is) -> { if (!is) onEnd.run(); });
        slider.setOnMouseReleased(e -> onEnd.run());
        slider.setOnKeyReleased(e -> onEnd.run());

        VBox box = new VBox(2, slider);
        if (lowLabel != null)
            box.getChildren().add(createHBox(0, "wl-range-ends", createBoundLabel(lowLabel),
                    createSpacer(), createBoundLabel(highLabel)));
        return box;
    }

    // ── Section builders ─────────────────────────────────────────────

    /**
     * Build every settings panel. Does nothing until the initial load has filled in
     * the settings.
     */
    private void rebuildSettings() {
        // The refreshers, sections and search index are cleared, so controls from the previous
        // build stop being synced and searched before their replacements register.
        if (loading) return; // build once the load has finished
        refreshers.clear();
        sections.clear();
        sectionItems.clear();
        // Seed with the loaded value so building the page does not count as a change.
        lastAnimation = settings.get("text_animation") == null ? null : getSetting("text_animation");
        // Dropdowns save on selection through setAndSave. Number and colour fields update the
        // preview while editing and save on blur or close. The speed slider saves and replays the
        // entrance when a drag ends.
        VBox textSection = buildSection(
            "M4 7V4h16v3M9 20h6M12 4v16", "Text", "How lyrics and scripture look on the screen.", 2,
            buildField("Font", buildChoice(fontOptions(), () -> getSetting("font"), v -> setAndSave("font", v)), true),
            buildField("Font size (px)", buildNumberField(() -> getNumberText("font_size"), v -> setPixelSetting("font_size", v), this::saveSettings, "e.g. 60"), false),
            buildField("Font weight", buildChoice(options("normal", "Normal", "bold", "Bold", "bolder", "Bolder", "lighter", "Lighter"), () -> getSetting("font_weight"), v -> setAndSave("font_weight", v)), false),
            buildField("Font style", buildChoice(options("normal", "Normal", "italic", "Italic", "oblique", "Oblique"), () -> getSetting("font_style"), v -> setAndSave("font_style", v)), false),
            buildField("Text align", buildChoice(options("left", "Left", "center", "Center", "right", "Right"), () -> getSetting("text_align"), v -> setAndSave("text_align", v)), false),
            buildField("Text color", buildColorField(() -> getSetting("color"), v -> putSetting("color", v), this::saveSettings), false),
            buildField("Text animation", buildChoice(animations.stream().map(a -> new String[]{a[0], Translations.translate(a[1])}).toList(), () -> getSetting("text_animation"), v -> setAndSave("text_animation", v)), false),
            buildDynamicField(() ->
                Translations.translate("Text animation speed: " + getAnimationDurationLabel()),
                buildSlider(0.3, 3, 0.1, this::getAnimationDuration, v -> putSetting("text_animation_duration", Math.round(v * 10) / 10.0), () -> { saveSettings(); replayAnimation(); }, "Fast", "Slow"), true)
        );

        // These dropdowns store through OverlaySettings instead of the settings object, so
        // saveSettings is not involved. A text position change also clears "lower".
        VBox layoutSection = buildSection(
            Icon.roundedRectPath(3, 4, 18, 16, 2) + "|M7 15h10|M7 8h3",
            "Layout", "Where the words and the logo go on the screens, the NDI output and the live preview.", 2,
            buildField("Text position", buildChoice(options("center", "Center", "top", "Top", "bottom", "Bottom"), OverlaySettings::getTextPosition, this::dismissLower), false),
            buildField("Logo position", buildChoice(options("top-left", "Top left", "top-right", "Top right", "bottom-left", "Bottom left", "bottom-right", "Bottom right"), OverlaySettings::getLogoPosition, this::setLogoPosition), false)
        );

        // Where the countdown shows: main screen, a monitor, or both.
        List<String[]> monitors = new ArrayList<>();
        // Each screen becomes an option whose value is its index as a string, which matches the
        // getter's String.valueOf of the stored monitor.
        for (DisplayManager.ScreenInfo s : DisplayManager.listScreens())
            monitors.add(new String[]{String.valueOf(s.index()), s.friendlyName()});
        VBox timerSection = buildSection(
            Icon.circlePath(12, 13, 8) + "|M12 9v4l2 2|M9 2h6",
            "Timer",
            "Where the countdown from the Timers panel shows: on the main screen with the words, full screen on a monitor (for example one facing the stage), or both.",
            2,
            buildField("Show timer on", buildChoice(
                options("screens", "Main screen", "monitor", "Monitor (full screen)", "both", "Both"),
                OverlaySettings::getTimerShowOn, this::setTimerScreens), false),
            buildField("Timer monitor", buildChoice(monitors,
                () -> String.valueOf(OverlaySettings.getTimerMonitor()), this::setTimerMonitor), false),
            buildField("Timer position on the main screen", buildChoice(
                options("top-left", "Top left", "top-center", "Top centre", "top-right", "Top right",
                    "bottom-left", "Bottom left", "bottom-center", "Bottom centre", "bottom-right", "Bottom right"),
                OverlaySettings::getTimerPosition, this::setTimerPosition), false)
        );

        // Shadow strength is 0–100 % in 5 % steps; moving the slider turns the shadow on.
        Slider shadowSlider = new Slider(0, 100, JsonUtils.getDoubleOr(settings, "text_shadow_strength", 50));
        // Snapping in steps of 5 also makes the keyboard move it by 5.
        shadowSlider.setBlockIncrement(5);
        shadowSlider.setMajorTickUnit(5);
        shadowSlider.setMinorTickCount(0);
        shadowSlider.setSnapToTicks(true);
        Label shadowValue = createLabel("", "wl-range-value");
        // Applied on every change, saved on release.
        refreshers.add(() -> {
            // The caption is refreshed on every change. The thumb is moved only when the user is
            // not holding it.
            shadowValue.setText(Translations.translate(getShadowStrengthLabel()));
            if (!shadowSlider.isValueChanging() && !shadowSlider.isPressed())
                shadowSlider.setValue(JsonUtils.getDoubleOr(settings, "text_shadow_strength", 50));
        });
        // The listener acts only while the user is interacting (dragging, pressed or focused), so
        // the refresher's setValue does not turn the shadow on. A raw 37 snaps to round(7.4) × 5 =
        // 35.
        shadowSlider.valueProperty().addListener((obs, o, n) -> {
            if (shadowSlider.isValueChanging() || shadowSlider.isPressed() || shadowSlider.isFocused())
                setShadowStrength(Math.round(n.doubleValue() / 5) * 5L);
        });
        // Changes apply to the preview as they happen; only the mouse or key release saves.
        shadowSlider.setOnMouseReleased(e -> saveSettings());
        shadowSlider.setOnKeyReleased(e -> saveSettings());
        HBox shadowRow = createHBox(12, "wl-range", createBoundLabel("Light", "wl-range-end"),
                growHorizontally(shadowSlider), createBoundLabel("Strong", "wl-range-end"), shadowValue);
        shadowValue.setMinWidth(44);
        shadowValue.setAlignment(Pos.CENTER_RIGHT);
        // The shadow on/off dropdown saves at once, while the colour and strength save on close or
        // release.
        VBox shadowSection = buildSection(
            Icon.roundedRectPath(3, 3, 13, 13, 2) + "|M8 21h11a2 2 0 0 0 2-2V8",
            "Text shadow", "A shadow behind the words keeps them readable on any background. Drag the slider for a lighter or stronger shadow.", 2,
            buildField("Text shadow", buildChoice(options("1", "On", "0", "Off"), () -> getSetting("text_shadow"), v -> setAndSave("text_shadow", v)), false),
            buildField("Shadow color", buildColorField(() -> getSetting("text_shadow_color"), v -> putSetting("text_shadow_color", v), this::saveSettings), false),
            buildField("Shadow strength", shadowRow, true)
        );

        // Background opacity is 0–100 % in 5 % steps; moving the slider turns the box on.
        Slider bgSlider = new Slider(0, 100, JsonUtils.getDoubleOr(settings, "text_background_opacity", 50));
        // Same pattern as the shadow slider; here moving it switches the text background on
        // through setTextBackground.
        bgSlider.setBlockIncrement(5);
        bgSlider.setMajorTickUnit(5);
        bgSlider.setMinorTickCount(0);
        bgSlider.setSnapToTicks(true);
        Label bgValue = createLabel("", "wl-range-value");
        refreshers.add(() -> {
            bgValue.setText(Translations.translate(getBackgroundOpacityText()));
            if (!bgSlider.isValueChanging() && !bgSlider.isPressed())
                bgSlider.setValue(JsonUtils.getDoubleOr(settings, "text_background_opacity", 50));
        });
        // A raw 62 snaps to round(12.4) × 5 = 60, stored as an int.
        bgSlider.valueProperty().addListener((obs, o, n) -> {
            if (bgSlider.isValueChanging() || bgSlider.isPressed() || bgSlider.isFocused())
                setTextBackground("text_background_opacity", (int) (Math.round(n.doubleValue() / 5) * 5L));
        });
        bgSlider.setOnMouseReleased(e -> saveSettings());
        bgSlider.setOnKeyReleased(e -> saveSettings());
        HBox bgRow = createHBox(12, "wl-range", createBoundLabel("Clear", "wl-range-end"),
                growHorizontally(bgSlider), createBoundLabel("Solid", "wl-range-end"), bgValue);
        bgValue.setMinWidth(44);
        bgValue.setAlignment(Pos.CENTER_RIGHT);
        // The background colour field shows "#000000" while the setting is empty, matching the
        // default used by normalizeSettings.
        VBox textBgSection = buildSection(
            Icon.roundedRectPath(2, 6, 20, 12, 1) + "|M7 12h10",
            "Text background", "A see-through box behind the words so they stand out on any picture or video. "
                + "Drag the slider to make the box lighter or more solid.", 2,
            buildField("Use background on text", buildChoice(options("1", "On", "0", "Off"), () -> getSetting("text_background"), v -> setAndSave("text_background", v)), false),
            buildField("Background color", buildColorField(() -> getSetting("text_background_color").isEmpty() ? "#000000" : getSetting("text_background_color"), v -> setTextBackground("text_background_color", v), this::saveSettings), false),
            buildField("Background opacity", bgRow, true)
        );

        // Only the colour here goes through putSetting with a save on close; the fit and the
        // preferred-settings flag save on selection.
        VBox bgSection = buildSection(
            Icon.roundedRectPath(3, 3, 18, 18, 2) + "|" + Icon.circlePath(9, 9, 2) + "|m21 15-5-5L5 21",
            "Background", "The color and picture behind the text.", 2,
            buildField("Background color", buildColorField(() -> getSetting("background_color"), v -> putSetting("background_color", v), this::saveSettings), false),
            buildField("Picture fit", buildChoice(options("cover", "Fill the screen (cover)", "contain", "Show the whole picture (contain)", "auto", "Original size (auto)"), () -> getSetting("background_size"), v -> setAndSave("background_size", v)), false),
            buildField("Use preferred background settings", buildChoice(options("1", "Yes", "0", "No"), () -> getSetting("default_settings_active"), v -> setAndSave("default_settings_active", v)), true)
        );

        // With three columns, the three half-width fields share one row.
        VBox logoSection = buildSection(
            "M12 2v6M9 5h6|M5 22V12l7-4 7 4v10|M10 22v-5h4v5",
            "Church logo", "Your logo in the corner of the screen.", 3,
            buildField("Show logo", buildChoice(options("1", "Yes", "0", "No"), () -> getSetting("show_logo"), v -> setAndSave("show_logo", v)), false),
            buildField("Logo size (px)", buildNumberField(() -> getNumberText("logo_size"), v -> setPixelSetting("logo_size", v), this::saveSettings, "e.g. 120"), false),
            buildField("Round logo", buildChoice(options("0", "No", "1", "Yes"), () -> getSetting("logo_rounded"), v -> setAndSave("logo_rounded", v)), false)
        );

        TextField scrollField = new TextField();
        scrollField.getStyleClass().add("form-control");
        bindPromptText(scrollField, "e.g. Welcome! Service starts at 10am");
        // The message field follows the same rule as the number fields: a refresh does not
        // overwrite it while focused.
        Runnable loadScroll = () -> { if (!scrollField.isFocused()) scrollField.setText(getSetting("scroll_text")); };
        refreshers.add(loadScroll);
        // Each typed change redraws the preview with the new message; saving waits for Enter or
        // loss of focus.
        scrollField.textProperty().addListener((obs, o, n) -> { if (scrollField.isFocused()) putSetting("scroll_text", n); });
        scrollField.setOnAction(e -> saveSettings());
        scrollField.focusedProperty().addListener((obs, o, n) -> { if (!n) saveSettings(); });

        // Size and speed follow the same patterns as the Text section: the size saves on blur, the
        // speed saves when the slider is released.
        VBox scrollSection = buildSection(
            "M3 12h13M12 7l5 5-5 5|M21 5v14",
            "Scroll text message", "A moving message along the bottom of the screen.", 2,
            buildField("Show scroll text", buildChoice(options("1", "Yes", "0", "No"), () -> getSetting("show_scroll_text"), v -> setAndSave("show_scroll_text", v)), false),
            buildField("Scroll text size (px)", buildNumberField(() -> getNumberText("scroll_text_size"), v -> setPixelSetting("scroll_text_size", v), this::saveSettings, "e.g. 24"), false),
            buildDynamicField(() ->
                Translations.translate("Scroll text speed: " + getScrollSpeedLabel()),
                buildSlider(0.2, 4, 0.1, this::getScrollSpeed, v -> putSetting("scroll_text_speed", Math.round(v * 10) / 10.0), this::saveSettings, "Slow", "Fast"), true),
            buildField("Scroll text", scrollField, true),
            buildField("Scroll text font", buildChoice(fontOptions(), () -> getSetting("scroll_text_font"), v -> setAndSave("scroll_text_font", v)), true),
            buildField("Scroll text color", buildColorField(() -> getSetting("scroll_text_color"), v -> putSetting("scroll_text_color", v), this::saveSettings), false),
            buildField("Scroll text background", buildColorField(() -> getSetting("scroll_text_background_color"), v -> putSetting("scroll_text_background_color", v), this::saveSettings), false)
        );

        // ── Titles ──────────
        // Every change writes {@link #titleLook}, repaints the preview and saves after
        // a short pause.
        List<String[]> tplOptions = TitleStore.TEMPLATES.stream()
                .map(t -> new String[]{t.value(), Translations.translate(t.label()) + " — " + Translations.translate(t.hint())})
                .toList();
        // Values come straight from TitleStore; only the labels are translated here.
        List<String[]> posOptions = TitleStore.POSITIONS.stream()
                .map(p -> new String[]{p.value(), Translations.translate(p.label())}).toList();
        List<String[]> titleAnimOptions = TitleStore.ANIMATIONS.stream()
                .map(a -> new String[]{a.value(), Translations.translate(a.label())}).toList();
        List<String[]> hideOptions = new ArrayList<>();
        // Zero gives the "Never" option. Every other delay gives "After N seconds", translated as
        // one whole string. Values are "0", "5" and so on, which match
        // formatNumber(autoHideSeconds): 5.0 gives "5".
        for (int sec : hideDelays)
            hideOptions.add(new String[]{String.valueOf(sec),
                    Translations.translate(sec > 0 ? "After " + sec + " seconds" : "Never (hide it yourself)")});

        Button previewBtn = createButton("Preview title", null, "btn", "btn-dark", "btn-sm");
        previewBtn.setOnAction(e -> restartTitlePreview());
        Button resetBtn = createButton("Reset title look", null, "btn", "btn-dark", "btn-sm");
        resetBtn.setOnAction(e -> resetTitleLook());
        // The leading spacer pushes the buttons to the bottom of the grid cell, level with the
        // neighbouring controls.
        VBox previewField = createVBox(0, "form-group", createSpacer(), createHBox(8, null, previewBtn, resetBtn));
        // Not shown; it lets search find the buttons.
        Label previewLabel = createBoundLabel("Reset title look");
        // The label is never added to the scene; it exists so filterSections can cast and match
        // it. A search for "reset" keeps the buttons visible.
        previewField.getProperties().put("label", previewLabel);
        previewField.getProperties().put("span", false);
        previewField.setAlignment(Pos.BOTTOM_LEFT);

        // Every control here edits titleLook through editTitleLook. Template, position and
        // animation changes replay the sample; the others redraw in place. The no-op onBlur and
        // onChange hooks are enough because setTitleLook already saves after the pause.
        titlesSection = buildSection(
            Icon.roundedRectPath(3, 13, 18, 7, 1.5) + "|M6 16h7M6 18h4",
            "Titles", "How titles from the Titles menu look and come onto the screen. Saved to your account.", 2,
            buildField("Title template", buildChoice(tplOptions, () -> titleLook.template,
                    v -> editTitleLook(t -> t.template = v, true)), true),
            buildField("Title position", buildChoice(posOptions, () -> titleLook.position,
                    v -> editTitleLook(t -> t.position = v, true)), false),
            buildField("Title animation", buildChoice(titleAnimOptions, () -> titleLook.animation,
                    v -> editTitleLook(t -> t.animation = v, true)), false),

            buildField("Title topic font", buildChoice(fontOptions(), () -> titleLook.topicFont,
                    v -> editTitleLook(t -> t.topicFont = v, false)), true),
            buildField("Title topic size (px)", buildNumberField(() -> formatNumber(titleLook.topicSize),
                    v -> setTitleSize(true, v), () -> {}, "e.g. 56"), false),
            buildField("Title topic color", buildColorField(() -> titleLook.topicColor,
                    v -> editTitleLook(t -> t.topicColor = v, false), () -> {}), false),

            buildField("Title body font", buildChoice(fontOptions(), () -> titleLook.bodyFont,
                    v -> editTitleLook(t -> t.bodyFont = v, false)), true),
            buildField("Title body size (px)", buildNumberField(() -> formatNumber(titleLook.bodySize),
                    v -> setTitleSize(false, v), () -> {}, "e.g. 36"), false),
            buildField("Title body color", buildColorField(() -> titleLook.bodyColor,
                    v -> editTitleLook(t -> t.bodyColor = v, false), () -> {}), false),

            buildField("Title background", buildColorField(() -> titleLook.background,
                    v -> editTitleLook(t -> t.background = v, false), () -> {}), false),
            buildField("Title accent bar color", buildColorField(() -> titleLook.accentColor,
                    v -> editTitleLook(t -> t.accentColor = v, false), () -> {}), false),

            buildDynamicField(() ->
                Translations.translate("Title background opacity: "
                    + formatNumber(titleLook.backgroundOpacity) + "%"),
                buildSlider(0, 100, 1, () -> titleLook.backgroundOpacity,
                    v -> editTitleLook(t -> t.backgroundOpacity = Math.round(v), false), () -> {}, null, null), true),

            buildDynamicField(() ->
                Translations.translate("Title animation speed: " + getTitleSpeedLabel()),
                buildSlider(0.3, 3, 0.1, () -> titleLook.durationSeconds,
                    v -> editTitleLook(t -> t.durationSeconds = Math.round(v * 10) / 10.0, false),
                    this::restartTitlePreview, "Fast", "Slow"), true),

            buildField("Hide title automatically", buildChoice(hideOptions,
                    () -> formatNumber(titleLook.autoHideSeconds),
                    v -> editTitleLook(t -> t.autoHideSeconds = JsonUtils.parseDoubleOr(v, 0.0), false)), false),

            previewField
        );

        // setAll swaps out the previous build's cards, in this fixed order.
        sectionsBox.getChildren().setAll(textSection, layoutSection, timerSection, shadowSection,
                textBgSection, bgSection, logoSection, scrollSection, titlesSection);
        // Search survives the form being rebuilt — apply it to the fresh controls.
        filterSections(searchField.getText());
    }

    /** A size entry for the title topic or body font, rounded to a tenth. */
    private void setTitleSize(boolean topic, String raw) {
        // Zero, negative and non-numeric input is ignored. "56.3" is stored as 56.3; a value with
        // more decimals would round to a tenth, though the number field allows only one.
        double n = JsonUtils.parseDoubleOr(raw, Double.NaN);
        if (!Double.isFinite(n) || n <= 0) return;
        double size = Math.round(n * 10) / 10.0;
        editTitleLook(t -> {
            if (topic) t.topicSize = size;
            else t.bodySize = size;
        }, false);
    }

}
