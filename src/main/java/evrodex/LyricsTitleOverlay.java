/*
 * Shows the currently live title (a topic and a body) as one styled panel, and rebuilds that panel
 * whenever the title or the style changes. Titles and styles reach it through LocalStorage change
 * events, ChannelBus messages or the setTitle/setTitleStyle overrides. refreshTitle and
 * refreshStyle pass them to showTitle and rebuild, which build a fresh node tree for the chosen
 * template and then run animateIn. Each layout pass, layoutChildren sizes and places that single
 * content node, using either the style's named position or, in editable mode, a saved Placement
 * that the drag and corner-resize handlers update and persist. A half-second ticker re-checks
 * expiry, a fade plus a delayed clear removes the panel, and dispose detaches the listeners and
 * timers.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Scale;
import javafx.util.Duration;

/**
 * Title overlay shown while a title is live.
 *
 * Renders the active topic/body with the stored typography, accent color, position and
 * template (classic, glow, card, elegant, minimal, ribbon, split, badge), playing the chosen
 * entry animation on show and a fade on hide. In edit mode the panel can be dragged (clamped
 * to the stage) and scaled from a corner handle; the placement persists.
 */
public final class LyricsTitleOverlay extends Pane {
    /**
     * Lower and upper bounds on the scale factor that startResize can produce while a corner is
     * dragged.
     */
    private static final double MIN_SCALE = 0.3;
    private static final double MAX_SCALE = 4.0;
    /**
     * Ease-out curve used by every entry keyframe: the motion starts fast and settles slowly.
     */
    private static final Interpolator EASE_OUT = Interpolator.SPLINE(0.22, 1.0, 0.36, 1.0);
    /**
     * Used only by fadeOut, so the exit eases in and out instead of starting abruptly.
     */
    private static final Interpolator EASE_IN_OUT = Interpolator.SPLINE(0.42, 0.0, 1.0, 1.0);

    /** Saved placement: x/y in 0–100 % of the stage, scale in fractional units. */
    record Placement(double x, double y, double scale, String forPosition) {}

    /**
     * Fixed at construction. It gates loading the saved placement, building the drag frame and
     * handles, activeCustomPosition and both mouse handlers.
     */
    private final boolean editable;
    /**
     * LocalStorage key that loadSavedPosition reads and savePosition writes.
     */
    private final String positionKey;
    /**
     * Each entry undoes one subscription made in the constructor; dispose runs all of them.
     */
    private final List<Runnable> disposers = new ArrayList<>();
    /**
     * Half-second timeline that re-evaluates title expiry. It repeats until dispose stops it.
     */
    private final Timeline ticker;
    /**
     * Corner handles of the current panel. They are cleared on every rebuild because the old ones
     * belong to the replaced node, refilled by makeDraggable, and positioned by layoutChildren.
     */
    private final List<Region> handles = new ArrayList<>();

    /**
     * Stored title and style, updated by the storage and bus listeners. A non-null overrideTitle
     * or overrideStyle takes precedence in refreshTitle and resolveStyle.
     */
    private TitleStore.Title activeTitle;
    private TitleStore.TitleStyle titleStyle;
    private TitleStore.Title overrideTitle;
    private TitleStore.TitleStyle overrideStyle;
    /**
     * Time passed to TitleStore.isLive. It is set at construction and refreshed only by the
     * ticker, and only when the active title has a positive until.
     */
    private long clock;

    /**
     * The title currently on screen. It stays set during the fade-out and becomes null only when
     * the hide pause finishes.
     */
    private TitleStore.Title shownTitle;
    /**
     * "timestamp:template" of the last build. refreshStyle compares it to decide whether the entry
     * animation replays.
     */
    private String layoutKey;
    /**
     * True from the start of the fade until the hide pause clears the panel. While set, it blocks
     * rebuilds, moves and a second fade.
     */
    private boolean exiting;
    /**
     * The single child node, or null when nothing is shown. layoutChildren does nothing while it
     * is null.
     */
    private Region content;
    /**
     * Kept from the last build so animateIn can target the text block and the two labels.
     */
    private VBox textBox;
    private Label titleLabel;
    private Label subtitleLabel;
    /**
     * Placement loaded from storage or set by dragging. It only takes effect through
     * activeCustomPosition.
     */
    private Placement customPosition;
    /**
     * Read by the hover handler so the frame and handles stay visible during a move or a resize.
     */
    private boolean dragging;
    private boolean resizing;
    private PauseTransition hideTransition;
    /**
     * Entry or exit timeline currently running. It is stopped before a new one starts, so two
     * timelines never drive the same properties.
     */
    private Animation animation;
    /**
     * Starts at -1 so the first real width change always passes the 0.5 px test in the width
     * listener.
     */
    private double lastWidth = -1;

    /** Distance in px that the panel keeps from the stage bottom. */
    private double bottomReserve;

    /** The panel background fill: a colour with the style's opacity baked into the alpha. */
    private static Paint parsePaint(String bg, double opacity) {
        // A null or blank colour falls back to a dark default instead of failing.
        String hex = (bg == null || bg.isBlank()) ? "#101018" : bg.trim();
        Color base;
        try {
            // Color.web rejects unparseable strings by throwing, and that case yields a
            // transparent fill.
            base = Color.web(hex);
        } catch (Exception e) {
            return Color.TRANSPARENT;
        }
        // Opacity is a 0–100 percentage, clamped before scaling: 82 gives alpha 0.82, and 150
        // gives 1.0. Any alpha written in the colour string itself is discarded.
        double alpha = Math.min(Math.max(opacity, 0.0), 100.0) / 100.0;
        return Color.color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
    }

    /**
     * A null hex throws on trim and lands in the catch as well, so callers get the fallback for
     * null, blank or malformed input.
     */
    private static Color parseColor(String hex, Color fallback) {
        try {
            return Color.web(hex.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** @param editable operator mode: the panel can be dragged and resized. */
    public LyricsTitleOverlay(boolean editable) {
        // Uses the default storage key, so all instances created this way share one saved
        // placement.
        this(editable, "wl-lyrics-title-position");
    }

    /**
     * @param positionKey LocalStorage key under which this instance saves its placement.
     */
    public LyricsTitleOverlay(boolean editable, String positionKey) {
        // Snapshots the stored title and style so the first refreshTitle has something to show
        // before any event arrives.
        this.editable = editable;
        this.positionKey = positionKey;
        this.activeTitle = TitleStore.getActiveTitle();
        this.titleStyle = TitleStore.getTitleStyle();
        this.clock = System.currentTimeMillis();

        // Lets clicks on empty parts of the overlay reach nodes beneath it. Only the panel, which
        // sets pickOnBounds itself, catches presses.
        setPickOnBounds(false);
        setMinSize(0, 0);
        // Clip to the overlay's bounds.
        var clip = new Rectangle();
        // Bound rather than set once, so the clip follows every resize and slide animations that
        // start off-stage stay hidden.
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);

        // Only editable instances restore a placement; others always use the preset positions.
        if (editable) customPosition = loadSavedPosition();

        // A wlActiveTitle change is parsed from the new value directly, while a wlTitleStyle
        // change re-reads the style through TitleStore.
        disposers.add(LocalStorage.getInstance().addListener((key, oldVal, newVal) -> {
            if ("wlActiveTitle".equals(key)) {
                activeTitle = TitleStore.Title.fromJson(JsonUtils.parseJson(newVal));
                refreshTitle();
            }
            if ("wlTitleStyle".equals(key)) {
                titleStyle = TitleStore.getTitleStyle();
                refreshStyle();
            }
        }));
        // Bus messages replace the stored title or style just like the storage events do, then
        // trigger the same refresh path.
        disposers.add(ChannelBus.subscribe("evrodex:title", m -> {
            activeTitle = (TitleStore.Title) m;
            refreshTitle();
        }));
        disposers.add(ChannelBus.subscribe("evrodex:titleStyle", m -> {
            // A message that is not a TitleStyle causes the style to be re-read from storage
            // instead of being ignored.
            titleStyle = m instanceof TitleStore.TitleStyle s ? s : TitleStore.getTitleStyle();
            refreshStyle();
        }));
        TitleStore.TitleApi.loadStyle();

        // Re-evaluate presence every half second so timer-expired titles disappear.
        ticker = new Timeline(new KeyFrame(Duration.millis(500), e -> {
            // Titles without a positive until never expire, so the ticker skips them and leaves
            // the clock unchanged.
            if (activeTitle != null && activeTitle.until != null && activeTitle.until > 0) {
                clock = System.currentTimeMillis();
                refreshTitle();
            }
        }));
        ticker.setCycleCount(Animation.INDEFINITE);
        ticker.play();

        // A resize rebuilds without animation, because all sizes and fonts are derived from the
        // current width.
        widthProperty().addListener((obs, oldW, newW) -> {
            // Only rebuild on a meaningful resize (>0.5 px).
            if (Math.abs(newW.doubleValue() - lastWidth) > 0.5 && shownTitle != null) rebuild(false);
        });

        // Shows a title that is already live immediately, with its entry animation.
        refreshTitle();
    }

    /** Stops the subscriptions, the expiry ticker and any pending hide. */
    public void dispose() {
        // Runs every stored unsubscribe and stops the ticker. A pending hide is stopped as well,
        // so its clear never fires after disposal.
        disposers.forEach(Runnable::run);
        ticker.stop();
        if (hideTransition != null) hideTransition.stop();
    }

    /** Override: render this title instead of the stored one. */
    public void setTitle(TitleStore.Title t) {
        // Passing null clears the override and falls back to the stored title, subject to its
        // liveness.
        overrideTitle = t;
        refreshTitle();
    }

    /** Override: render with this style instead of the stored one. */
    public void setTitleStyle(TitleStore.TitleStyle s) {
        // Passing null returns to the stored style.
        overrideStyle = s;
        refreshStyle();
    }

    private TitleStore.TitleStyle resolveStyle() {
        return overrideStyle != null ? overrideStyle : titleStyle;
    }

    private void refreshTitle() {
        // An override is shown without any liveness check; the stored title is shown only while
        // TitleStore.isLive accepts it at the current clock.
        TitleStore.Title shown = overrideTitle != null ? overrideTitle :
                TitleStore.isLive(activeTitle, clock) ? activeTitle : null;
        showTitle(shown);
    }

    private void showTitle(TitleStore.Title shown) {
        TitleStore.Title prev = shownTitle;
        if (shown == null) {
            // Nothing to hide, or a fade is already running; starting another would restart the
            // pause timer.
            if (prev == null || exiting) return;
            // Fade out, then drop the node.
            exiting = true;
            fadeOut();
            // Waits slightly longer than the fade. With a 1 s duration the fade takes 750 ms and
            // the node is cleared at 800 ms, so the fade finishes first.
            hideTransition = new PauseTransition(Duration.millis(
                    TitleStore.clampDuration(resolveStyle()) * 750 + 50));
            // Resets all display state together, so the next title starts from an empty pane.
            hideTransition.setOnFinished(e -> { shownTitle = null; exiting = false; getChildren().clear(); content = null; });
            hideTransition.play();
            return;
        }
        // A title arriving during a fade cancels the pending clear. Because exiting is still true,
        // changed becomes true and the panel is rebuilt.
        if (hideTransition != null) hideTransition.stop();
        // Titles are compared by timestamp, topic and body, so republishing an identical title
        // leaves the panel and its animation untouched.
        boolean changed = prev == null || prev.timestamp != shown.timestamp
                || !prev.topic.equals(shown.topic) || !prev.body.equals(shown.body) || exiting;
        if (!changed) return;
        exiting = false;
        shownTitle = shown;
        rebuild(true);
    }

    private void refreshStyle() {
        // Style edits while nothing is shown are picked up by the next rebuild through
        // resolveStyle.
        if (shownTitle == null) return;
        // The entry animation replays only when the template changes for the same title. Other
        // style edits rebuild the panel in place without animating; during a fade-out rebuild
        // does nothing.
        String key = shownTitle.timestamp + ":" + resolveStyle().template;
        rebuild(!key.equals(layoutKey) && !exiting);
    }

    // ---------------------------------------------------------------------
    // Sizing: layout units are percentages of the live stage.
    // ---------------------------------------------------------------------
    /** One percent of the stage width. */
    private double vb() {
        // Clamped to 1 px so the unit is 0.01 instead of 0 before the first layout. On a 1920 px
        // stage the unit is 19.2 px.
        return Math.max(1.0, getWidth()) / 100.0;
    }

    /** One percent of the stage height. */
    private double vbH() {
        // Vertical counterpart of vb, used for margins and slide distances that should follow the
        // stage height.
        return Math.max(1.0, getHeight()) / 100.0;
    }

    /**
     * Keep the visible panel this many px above the stage bottom.
     */
    public void setBottomReserve(double px) {
        // Negative values count as zero, and an unchanged value skips the layout request.
        double v = Math.max(0.0, px);
        if (v == bottomReserve) return;
        bottomReserve = v;
        requestLayout();
    }

    // ---------------------------------------------------------------------
    // Building
    // ---------------------------------------------------------------------
    /** (Re)builds the panel for [shownTitle] using the active style's template + animation. */
    private void rebuild(boolean animateIn) {
        // A panel that is fading out is left to finish; a new one would show at full opacity.
        if (shownTitle == null || exiting) return;
        TitleStore.TitleStyle s = resolveStyle();
        // Recorded before building so refreshStyle can tell later whether the template changed for
        // this title.
        layoutKey = shownTitle.timestamp + ":" + s.template;
        // Stored so the width listener ignores changes smaller than 0.5 px from the width this
        // panel was built for.
        lastWidth = getWidth();
        // The previous timeline would otherwise keep animating a node that is about to be
        // replaced.
        if (animation != null) animation.stop();

        double unit = vb();
        // Font scale relative to a 1920 px wide stage.
        double fontScale = Math.max(1.0, getWidth()) / 1920.0;
        // A null or empty template falls back to classic. Unknown names also reach the classic
        // branch through the switch default.
        String template = (s.template == null || s.template.isEmpty()) ? "classic" : s.template;
        String pos = s.position;
        // Any other position string, including bottom-left, top-left and unknown values, is
        // treated as left-anchored.
        boolean rightAnchored = pos.equals("bottom-right") || pos.equals("top-right");
        boolean centered = pos.equals("bottom-center") || pos.equals("center");

        Paint fill = parsePaint(s.background, s.backgroundOpacity);
        // Without an accent colour in the style, the default purple is used; a malformed one falls
        // back to the same colour.
        Color accent = parseColor(s.accentColor != null && !s.accentColor.isEmpty() ? s.accentColor : "#9b8afb", Color.web("#9b8afb"));

        // ---- Labels ----
        Label title = null, sub = null;
        // An empty topic produces no title label, so every template below checks for null before
        // using it.
        if (!shownTitle.topic.isEmpty()) {
            // Only ribbon and elegant show the topic in capitals; the stored text is not changed.
            title = new Label(template.equals("ribbon") || template.equals("elegant")
                    ? shownTitle.topic.toUpperCase() : shownTitle.topic);
            title.setFont(HtmlText.font(s.topicFont != null && !s.topicFont.isEmpty() ? s.topicFont : "System",
                    template.equals("card") ? FontWeight.EXTRA_BOLD : FontWeight.BOLD, FontPosture.REGULAR,
                    Math.max(1.0, s.topicSize * fontScale)));
            title.setTextFill(parseColor(s.topicColor, Color.WHITE));
            title.setWrapText(true);
            // Keeps wrapped labels from being squeezed below the height their text needs.
            title.setMinHeight(Region.USE_PREF_SIZE);
            // Negative line spacing tightens wrapped topic lines by a tenth of the font size: 48
            // px at scale 1 gives -4.8.
            title.setLineSpacing(-0.1 * s.topicSize * fontScale);
        }
        if (!shownTitle.body.isEmpty()) {
            sub = new Label(shownTitle.body);
            sub.setFont(HtmlText.font(s.bodyFont != null && !s.bodyFont.isEmpty() ? s.bodyFont : "System",
                    FontWeight.NORMAL, FontPosture.REGULAR, Math.max(1.0, s.bodySize * fontScale)));
            sub.setTextFill(parseColor(s.bodyColor, Color.web("#e6e6f0")));
            sub.setWrapText(true);
            sub.setMinHeight(Region.USE_PREF_SIZE);
        }
        titleLabel = title;
        subtitleLabel = sub;

        // The card template always centres its text; others follow the anchor side.
        TextAlignment align = (centered || template.equals("card")) ? TextAlignment.CENTER
                : (rightAnchored ? TextAlignment.RIGHT : TextAlignment.LEFT);
        Pos lineAlign = align == TextAlignment.CENTER ? Pos.TOP_CENTER
                : align == TextAlignment.RIGHT ? Pos.TOP_RIGHT : Pos.TOP_LEFT;
        // Sets both the multi-line alignment and the label's own content alignment, so single and
        // wrapped lines line up the same way.
        for (Label l : new Label[]{title, sub}) {
            if (l != null) { l.setTextAlignment(align); l.setAlignment(lineAlign); }
        }

        textBox = new VBox();
        textBox.setAlignment(align == TextAlignment.CENTER ? Pos.CENTER
                : align == TextAlignment.RIGHT ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        // Labels keep their own preferred width instead of stretching to the box, which lets
        // ribbon blocks hug their text.
        textBox.setFillWidth(false);

        // Only the classic/default branch places this accent rule; the other templates build their
        // own decoration.
        Region rule = new Region();
        rule.setBackground(new Background(new BackgroundFill(accent, new CornerRadii(0.3 * unit), null)));

        Region panel;
        switch (template) {
            case "elegant" -> {
                if (title != null) textBox.getChildren().add(title);
                if (sub != null) { VBox.setMargin(sub, new Insets(0.35 * unit, 0, 0, 0)); textBox.getChildren().add(sub); }
                // Only the text block gets the shadow here; the gradient panel behind it gets
                // none.
                textBox.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.6), 0.8 * unit, 0, 0, 0.1 * unit));

                // Fading accent rules that sweep outward from the text block.
                Color edge = accent.deriveColor(0, 1.0, 1.0, 0.0);  // transparent accent
                LinearGradient ruleFill;
                // The rules are brightest where the text sits and fade toward the open side: both
                // ends when centred, otherwise the side away from the anchor.
                if (centered) {
                    ruleFill = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                            new Stop(0, edge), new Stop(0.5, accent), new Stop(1, edge));
                } else if (rightAnchored) {
                    ruleFill = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                            new Stop(0, edge), new Stop(1, accent));
                } else {
                    ruleFill = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                            new Stop(0, accent), new Stop(1, edge));
                }
                Region ruleTop = new Region();
                Region ruleBot = new Region();
                for (Region r : new Region[]{ruleTop, ruleBot}) {
                    // Min, pref and max are pinned to one thickness so the VBox cannot stretch the
                    // rules vertically, while maxWidth lets them span the box.
                    r.setMinHeight(0.16 * unit); r.setPrefHeight(0.16 * unit); r.setMaxHeight(0.16 * unit);
                    r.setMaxWidth(Double.MAX_VALUE);
                    r.setBackground(new Background(new BackgroundFill(ruleFill, null, null)));
                }

                VBox box = new VBox(1.0 * unit, ruleTop, textBox, ruleBot);
                box.setFillWidth(true);
                box.setAlignment(textBox.getAlignment());
                box.setPadding(new Insets(1.0 * unit, 2.4 * unit, 1.0 * unit, 2.4 * unit));
                // The pattern match extracts the fill's colour; parsePaint returns a Color in each
                // of its paths.
                Color solidBg = fill instanceof Color c ? c : Color.rgb(16, 16, 24, 0.82);
                // The panel fill fades out toward the open edge(s). deriveColor scales the fill's own
                // alpha, so the middle keeps 75 % of it.
                Color mid = solidBg.deriveColor(0, 1.0, 1.0, 0.75);
                Color out = solidBg.deriveColor(0, 1.0, 1.0, 0.0);
                Paint elegantFill;
                // Centred panels fade at both ends over the outer 20 %. Anchored panels stay solid
                // on the anchor side and fade over the far 35 %.
                if (centered) {
                    elegantFill = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                            new Stop(0, out), new Stop(0.2, mid), new Stop(0.8, mid), new Stop(1, out));
                } else if (rightAnchored) {
                    elegantFill = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                            new Stop(0, out), new Stop(0.35, mid), new Stop(1, mid));
                } else {
                    elegantFill = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                            new Stop(0, mid), new Stop(0.65, mid), new Stop(1, out));
                }
                box.setBackground(new Background(new BackgroundFill(elegantFill, null, null)));
                panel = box;
            }
            // Title and body become separate blocks with their own padding and backgrounds: the
            // title on the accent colour, the body on the panel fill.
            case "ribbon" -> {
                textBox.setFillWidth(false);
                if (title != null) {
                    title.setPadding(new Insets(0.55 * unit, 1.6 * unit, 0.55 * unit, 1.6 * unit));
                    title.setBackground(new Background(new BackgroundFill(accent, null, null)));
                    title.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.3), 2.4 * unit, 0, 0, 0.5 * unit));
                    textBox.getChildren().add(title);
                }
                if (sub != null) {
                    sub.setPadding(new Insets(0.55 * unit, 1.6 * unit, 0.55 * unit, 1.6 * unit));
                    sub.setBackground(new Background(new BackgroundFill(fill, null, null)));
                    sub.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.3), 2.4 * unit, 0, 0, 0.5 * unit));
                    textBox.getChildren().add(sub);
                }
                // The StackPane wrapper has no background of its own, so only the two label blocks
                // are visible.
                StackPane wrap = new StackPane(textBox);
                wrap.setAlignment(textBox.getAlignment());
                panel = wrap;
            }
            case "card" -> {
                // Centred card with an accent rule above the body, always centred regardless of
                // the position setting.
                textBox.setAlignment(Pos.CENTER);
                if (title != null) textBox.getChildren().add(title);
                if (sub != null) {
                    // The body is slightly dimmed relative to the title.
                    sub.setOpacity(0.92);
                    // The accent line and extra spacing above the body appear only when a title
                    // sits above it.
                    if (title != null) {
                        sub.setPadding(new Insets(0.55 * unit, 0, 0, 0));
                        VBox.setMargin(sub, new Insets(0.55 * unit, 0, 0, 0));
                        sub.setBorder(new Border(new BorderStroke(accent, Color.TRANSPARENT,
                                Color.TRANSPARENT, Color.TRANSPARENT, BorderStrokeStyle.SOLID,
                                BorderStrokeStyle.NONE, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE,
                                null, new BorderWidths(0.14 * unit, 0, 0, 0), null)));
                        // Lets the body, and so its top accent line, stretch across the whole card
                        // width once fillWidth is switched on below.
                        sub.setMaxWidth(Double.MAX_VALUE);
                    }
                    textBox.getChildren().add(sub);
                }
                textBox.setFillWidth(true);
                StackPane card = new StackPane(textBox);
                card.setPadding(new Insets(1.3 * unit, 3.0 * unit, 1.4 * unit, 3.0 * unit));
                card.setBackground(new Background(new BackgroundFill(fill, new CornerRadii(2.0 * unit), null)));
                // Top-only accent border that follows the card's rounded corners.
                card.setBorder(new Border(new BorderStroke(accent, Color.TRANSPARENT, Color.TRANSPARENT,
                        Color.TRANSPARENT, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE,
                        BorderStrokeStyle.NONE, BorderStrokeStyle.NONE,
                        new CornerRadii(2.0 * unit), new BorderWidths(0.45 * unit, 0, 0, 0), null)));
                card.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.4), 4.5 * unit, 0, 0, 1.0 * unit));
                panel = card;
            }
            // No background: the strong shadow keeps the text readable on any video, and the title
            // gets an accent underline.
            case "minimal" -> {
                textBox.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.85), 0.75 * unit, 0, 0, 0.12 * unit));
                if (title != null) {
                    title.setPadding(new Insets(0, 0, 0.35 * unit, 0));
                    title.setBorder(new Border(new BorderStroke(Color.TRANSPARENT, Color.TRANSPARENT, accent,
                            Color.TRANSPARENT, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE,
                            BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE, null,
                            new BorderWidths(0, 0, 0.28 * unit, 0), null)));
                    textBox.getChildren().add(title);
                }
                if (sub != null) { VBox.setMargin(sub, new Insets(0.5 * unit, 0, 0, 0)); textBox.getChildren().add(sub); }
                StackPane wrap = new StackPane(textBox);
                wrap.setAlignment(textBox.getAlignment());
                panel = wrap;
            }
            case "split" -> {
                // Two blocks side by side: title on the accent colour (at the outer edge),
                // body on the panel fill.
                HBox duo = new HBox();
                duo.setFillHeight(true);
                if (title != null) {
                    title.setPadding(new Insets(0.9 * unit, 1.8 * unit, 0.9 * unit, 1.8 * unit));
                    // CornerRadii order is top-left, top-right, bottom-right, bottom-left, so the
                    // title rounds only its outer side: the right side when anchored right, the
                    // left otherwise.
                    CornerRadii outer = rightAnchored ? new CornerRadii(0, 0.6 * unit, 0.6 * unit, 0, false)
                            : new CornerRadii(0.6 * unit, 0, 0, 0.6 * unit, false);
                    title.setBackground(new Background(new BackgroundFill(accent, outer, null)));
                    title.setAlignment(Pos.CENTER);
                    title.setTextAlignment(TextAlignment.CENTER);
                    // Together with setFillHeight on the HBox, this stretches both blocks to the
                    // height of the taller one.
                    title.setMaxHeight(Double.MAX_VALUE);
                }
                if (sub != null) {
                    sub.setPadding(new Insets(0.9 * unit, 2.0 * unit, 0.9 * unit, 2.0 * unit));
                    // A body without a title rounds all four corners; otherwise only the side away
                    // from the title is rounded.
                    CornerRadii endRadii = (title == null) ? new CornerRadii(0.6 * unit)
                            : (rightAnchored ? new CornerRadii(0.6 * unit, 0, 0, 0.6 * unit, false)
                                : new CornerRadii(0, 0.6 * unit, 0.6 * unit, 0, false));
                    sub.setBackground(new Background(new BackgroundFill(fill, endRadii, null)));
                    sub.setAlignment(rightAnchored ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
                    sub.setMaxHeight(Double.MAX_VALUE);
                }
                // The title stays at the outer edge, so the order is reversed for right-anchored
                // panels.
                if (rightAnchored) {
                    if (sub != null) duo.getChildren().add(sub);
                    if (title != null) duo.getChildren().add(title);
                } else {
                    if (title != null) duo.getChildren().add(title);
                    if (sub != null) duo.getChildren().add(sub);
                }
                duo.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.35), 3.6 * unit, 0, 0, 0.6 * unit));
                panel = duo;
            }
            case "glow" -> {
                // Pill-shaped capsule with an accent gradient fill.
                if (title != null) textBox.getChildren().add(title);
                if (sub != null) { VBox.setMargin(sub, new Insets(0.25 * unit, 0, 0, 0)); textBox.getChildren().add(sub); }
                StackPane inner = new StackPane(textBox);
                inner.setAlignment(textBox.getAlignment());
                inner.setPadding(new Insets(1.2 * unit, 3.0 * unit, 1.3 * unit, 3.0 * unit));
                Color solid = fill instanceof Color c ? c : Color.rgb(16, 16, 24, 0.82);
                Color edge = solid;                                           // panel colour
                // Darkened accent whose alpha is the accent's own alpha times the panel's, so an
                // opaque accent matches the panel's transparency.
                Color peak = accent.deriveColor(0, 1.0, 0.75, solid.getOpacity()); // accent, alpha matches the panel
                Paint pillFill;
                // Centred pills glow through the middle; anchored pills are brightest at the
                // anchor side and blend into the panel colour at the far end.
                if (centered) {
                    // Accent lit through the middle, panel colour at the rounded ends.
                    pillFill = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                            new Stop(0, edge), new Stop(0.5, peak), new Stop(1, edge));
                } else {
                    Color from = rightAnchored ? edge : peak;
                    Color to = rightAnchored ? peak : edge;
                    pillFill = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                            new Stop(0, from), new Stop(1, to));
                }
                // A radius of 50 units is far larger than the panel's height, so the ends render
                // fully round.
                inner.setBackground(new Background(new BackgroundFill(pillFill, new CornerRadii(50 * unit), null)));
                inner.setBorder(new Border(new BorderStroke(accent.deriveColor(0, 1.0, 1.2, 0.55),
                        BorderStrokeStyle.SOLID, new CornerRadii(50 * unit), new BorderWidths(0.12 * unit))));
                // The drop shadow uses the accent colour with a little spread, which makes it read
                // as a glow rather than a shadow.
                inner.setEffect(new DropShadow(BlurType.GAUSSIAN, accent.deriveColor(0, 1.0, 1.0, 0.55),
                        5.0 * unit, 0.05, 0, 0.3 * unit));
                panel = inner;
            }
            case "badge" -> {
                // Circular accent monogram + text card.
                if (title != null) textBox.getChildren().add(title);
                if (sub != null) { VBox.setMargin(sub, new Insets(0.2 * unit, 0, 0, 0)); textBox.getChildren().add(sub); }
                // The monogram comes from the topic, or from the body when there is no topic.
                String lead = (shownTitle.topic.isEmpty() ? shownTitle.body : shownTitle.topic);
                // Takes the first code point rather than the first char, so a character outside
                // the basic plane is not split. "hello" gives "H", and an empty lead gives an
                // empty mark.
                String mono = lead.isEmpty() ? "" : lead.substring(0, lead.offsetByCodePoints(0, 1)).toUpperCase();
                Label mark = new Label(mono);
                mark.setFont(HtmlText.font(s.topicFont != null && !s.topicFont.isEmpty() ? s.topicFont : "System",
                        FontWeight.EXTRA_BOLD, FontPosture.REGULAR, Math.max(1.0, s.topicSize * fontScale * 0.9)));
                mark.setTextFill(parseColor(s.topicColor, Color.WHITE));
                mark.setAlignment(Pos.CENTER);
                // The circle is at least 4.5 units wide. On a 1920 px stage with topicSize 48 that
                // is max(86.4, 81.6), so 86.4 px.
                double dia = Math.max(4.5 * unit, s.topicSize * fontScale * 1.7);
                mark.setMinSize(dia, dia); mark.setPrefSize(dia, dia); mark.setMaxSize(dia, dia);
                mark.setBackground(new Background(new BackgroundFill(
                        new LinearGradient(0, 0, 1, 1, true, CycleMethod.NO_CYCLE,
                                new Stop(0, accent.deriveColor(0, 1.0, 1.15, 1.0)),
                                new Stop(1, accent.deriveColor(0, 1.0, 0.7, 1.0))),
                        new CornerRadii(50, true), null)));

                // The monogram sits on the anchor side; the padding below is tighter on that side
                // so the circle nearly touches the pill edge.
                HBox card = rightAnchored
                        ? new HBox(1.3 * unit, textBox, mark) : new HBox(1.3 * unit, mark, textBox);
                card.setAlignment(Pos.CENTER_LEFT);
                card.setPadding(rightAnchored
                        ? new Insets(0.8 * unit, 0.8 * unit, 0.8 * unit, 2.6 * unit)
                        : new Insets(0.8 * unit, 2.6 * unit, 0.8 * unit, 0.8 * unit));
                card.setBackground(new Background(new BackgroundFill(fill, new CornerRadii(50 * unit), null)));
                card.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.4), 4.0 * unit, 0, 0, 0.8 * unit));
                panel = card;
            }
            default -> {
                // classic (and unknown templates): accent bar beside the text, or under it when centred.
                if (title != null) textBox.getChildren().add(title);
                if (sub != null) { VBox.setMargin(sub, new Insets(0.3 * unit, 0, 0, 0)); textBox.getChildren().add(sub); }
                // In centred layouts the rule is a short horizontal bar under the text.

                Region inner;
                // Centred layouts put a short 6-unit bar under the text; other layouts use a thin
                // vertical bar beside it.
                if (centered) {
                    rule.setMinSize(6 * unit, 0.4 * unit);
                    rule.setMaxSize(6 * unit, 0.4 * unit);
                    VBox box = new VBox(0.8 * unit, textBox, rule);
                    box.setAlignment(Pos.CENTER);
                    box.setPadding(new Insets(1.1 * unit, 2.2 * unit, 1.1 * unit, 2.2 * unit));
                    inner = box;
                } else {
                    rule.setMinWidth(0.45 * unit); rule.setPrefWidth(0.45 * unit); rule.setMaxWidth(0.45 * unit);
                    // With fillHeight on the row, the unbounded max height makes the bar match the
                    // text block's height.
                    rule.setMaxHeight(Double.MAX_VALUE);
                    HBox row = rightAnchored ? new HBox(1.1 * unit, textBox, rule)
                            : new HBox(1.1 * unit, rule, textBox);
                    row.setFillHeight(true);
                    row.setPadding(rightAnchored
                            ? new Insets(1.1 * unit, 1.3 * unit, 1.2 * unit, 2.0 * unit)
                            : new Insets(1.1 * unit, 2.0 * unit, 1.2 * unit, 1.3 * unit));
                    inner = row;
                }
                inner.setBackground(new Background(new BackgroundFill(fill, new CornerRadii(0.6 * unit), null)));
                inner.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.35), 3.6 * unit, 0, 0, 0.6 * unit));
                panel = inner;
            }
        }

        // Wrap width: 72 % of the stage minus the template's padding and decorations.
        double chrome;
        // Horizontal space that padding and decorations take from the 72-unit limit. Card and glow
        // use 3.0 + 3.0 units of side padding, and badge adds its 0.8 + 2.6 padding, the monogram
        // diameter and the 1.3 gap. Minimal and unrecognised names get 0.
        switch (template) {
            case "elegant" -> chrome = 4.8 * unit;
            case "classic"  -> chrome = 4.0 * unit;
            case "card"     -> chrome = 6.0 * unit;
            case "ribbon"   -> chrome = 0.0;     // shrink-wrapped blocks
            case "glow"     -> chrome = 6.0 * unit;
            case "split"    -> chrome = 0.0;     // two hugged blocks
            case "badge"    -> chrome = 3.4 * unit + Math.max(4.5 * unit, s.topicSize * fontScale * 1.7) + 1.3 * unit;
            default         -> chrome = 0.0;
        }
        // On a 1920 px stage the card template wraps at 1382.4 − 115.2 = 1267.2 px.
        double wrapWidth = 72.0 * unit - chrome;
        // The split title is capped at 26 units and the body gets the rest of the 72. With a 300
        // px title on a 1920 px stage, the body may be up to 1082.4 px wide.
        if (template.equals("split")) {
            if (title != null) title.setMaxWidth(26 * unit);   // narrow hugged end block
            if (sub != null)   sub.setMaxWidth(72 * unit - (title == null ? 0 : Math.min(26 * unit, title.prefWidth(-1))));
        } else {
            if (title != null) title.setMaxWidth(wrapWidth);
            // The card body is not capped here; it takes the width the card's text box gives it.
            if (sub != null && !template.equals("card")) sub.setMaxWidth(wrapWidth);
        }

        // 72 % of the stage width at most, then shrink-wrap the content.
        panel.setMaxWidth(72 * unit);
        // The overlay itself passes clicks through, so the panel needs this to catch presses on
        // its transparent gaps for dragging.
        panel.setPickOnBounds(true);
        content = panel;
        // Replaces any previous content, including a panel that was still fading out.
        getChildren().setAll(content);
        handles.clear();
        if (editable) makeDraggable(content);
        // Lay out now so sizes are known before the entry animation.
        requestLayout();
        // CSS and layout run synchronously so that the new labels have their skins, and sizes and
        // position are set, before animateIn reads prefWidth, prefHeight and the label widths.
        applyCss();
        // Runs after requestLayout so that this pass computes the final sizes immediately instead
        // of on the next pulse.
        layout();

        // Width-triggered and style-only rebuilds pass false, so the new panel appears at once
        // with full opacity.
        if (animateIn) animateIn(template, pos, rightAnchored);
    }

    // ---------------------------------------------------------------------
    // Layout (content size + custom position + resize handles)
    // ---------------------------------------------------------------------
    private Placement activeCustomPosition() {
        // A placement applies only to the style position it was saved under. Switching the
        // position uses the preset until the panel is dragged again.
        if (!editable || customPosition == null) return null;
        return customPosition.forPosition().equals(resolveStyle().position) ? customPosition : null;
    }

    @Override
    protected void layoutChildren() {
        if (content == null) return;
        double w = getWidth(), h = getHeight();
        double unit = vb(), vbh = vbH();
        // Width is capped at 72 units, and height is measured at that width so wrapped lines
        // count.
        double cw = Math.min(content.prefWidth(-1), 72 * unit);
        double ch = content.prefHeight(cw);
        content.resize(cw, ch);

        double x, y;
        Placement custom = activeCustomPosition();
        // A saved scale is applied as a Scale transform about the top-left corner.
        content.getTransforms().removeIf(t -> t instanceof Scale);
        if (custom != null) {
            // Placements are stored as percentages: x = 25 on a 1920 px stage puts the panel's
            // left edge at 480 px.
            x = custom.x() / 100.0 * w;
            y = custom.y() / 100.0 * h;
            content.getTransforms().add(new Scale(custom.scale(), custom.scale(), 0, 0));
        } else {
            // Preset margins are 4 % of the width at the sides and 6 % of the height at the top or
            // bottom. On 1920×1080, bottom-left gives x = 76.8 and y = 1015.2 − ch.
            switch (resolveStyle().position) {
                case "bottom-left" -> { x = 4 * unit; y = h - 6 * vbh - ch; }
                case "top-left" -> { x = 4 * unit; y = 6 * vbh; }
                case "top-right" -> { x = w - 4 * unit - cw; y = 6 * vbh; }
                case "bottom-center" -> { x = (w - cw) / 2; y = h - 6 * vbh - ch; }
                case "center" -> { x = (w - cw) / 2; y = (h - ch) / 2; }
                case "bottom-right" -> { x = w - 4 * unit - cw; y = h - 6 * vbh - ch; }
                default -> { x = 4 * unit; y = h - 6 * vbh - ch; }
            }
        }
        // Keep the (scaled) panel above the reserved bottom strip.
        if (bottomReserve > 0) {
            double reserveScale = custom != null ? custom.scale() : 1.0;
            // Uses the scaled height for a custom placement. With h = 1080, a 100 px reserve and
            // ch = 200, maxY is 758.4; a panel too tall to fit is pinned at y = 0.
            double maxY = h - bottomReserve - 2 * vbh - ch * reserveScale;
            if (y > maxY) y = Math.max(0, maxY);
        }
        content.relocate(x, y);

        // Corner resize handles sit just outside the panel's corners.
        double sc = custom != null ? custom.scale() : 1.0;
        for (Region handle : handles) {
            double hs = 16 / sc;
            handle.resize(hs, hs);
            String corner = (String) handle.getUserData();
            // The corner name stored in user data picks the side; handles overhang the panel
            // corner by 14 screen px.
            double hx = corner.endsWith("left") ? -14 / sc : cw - hs + 14 / sc;
            double hy = corner.startsWith("top") ? -14 / sc : ch - hs + 14 / sc;
            handle.relocate(hx, hy);
        }
    }

    // ---------------------------------------------------------------------
    // Animations
    // ---------------------------------------------------------------------
    private void animateIn(String template, String pos, boolean rightAnchored) {
        TitleStore.TitleStyle s = resolveStyle();
        // Every duration below derives from this clamped value, so entry timing follows the
        // style's duration setting.
        double sec = TitleStore.clampDuration(s);
        double unit = vb();
        double vbh = vbH();
        Region c = content;
        Timeline tl = new Timeline();
        Duration d = Duration.seconds(sec);
        // Unrecognised animation names use the slide-left default.
        switch (s.animation) {
            case "fade" -> tl.getKeyFrames().addAll(
                    new KeyFrame(Duration.ZERO, new KeyValue(c.opacityProperty(), 0)),
                    new KeyFrame(d, new KeyValue(c.opacityProperty(), 1, EASE_OUT)));
            // The panel rises from 12 % of the stage height below its place while fading in.
            case "slide-up" -> tl.getKeyFrames().addAll(
                    new KeyFrame(Duration.ZERO, new KeyValue(c.opacityProperty(), 0),
                            new KeyValue(c.translateYProperty(), 12 * vbh)),
                    new KeyFrame(d, new KeyValue(c.opacityProperty(), 1, EASE_OUT),
                            new KeyValue(c.translateYProperty(), 0, EASE_OUT)));
            case "slide-right" -> tl.getKeyFrames().addAll(
                    new KeyFrame(Duration.ZERO, new KeyValue(c.opacityProperty(), 0),
                            new KeyValue(c.translateXProperty(), 40 * unit)),
                    new KeyFrame(d, new KeyValue(c.opacityProperty(), 1, EASE_OUT),
                            new KeyValue(c.translateXProperty(), 0, EASE_OUT)));
            case "zoom" -> tl.getKeyFrames().addAll(
                    new KeyFrame(Duration.ZERO, new KeyValue(c.opacityProperty(), 0),
                            new KeyValue(c.scaleXProperty(), 0.7), new KeyValue(c.scaleYProperty(), 0.7)),
                    new KeyFrame(d, new KeyValue(c.opacityProperty(), 1, EASE_OUT),
                            new KeyValue(c.scaleXProperty(), 1, EASE_OUT),
                            new KeyValue(c.scaleYProperty(), 1, EASE_OUT)));
            // The wipe animates a clip on the panel instead of its opacity.
            case "wipe" -> {
                // Clip rectangle reveals the panel: entry edge depends on anchor.
                Rectangle wipeClip = new Rectangle();
                c.setClip(wipeClip);
                double cw = c.prefWidth(-1);
                // The clip extends 2 units above and below the panel so the edges of a shadow are
                // not cut during the wipe.
                wipeClip.setHeight(c.prefHeight(cw) + 4 * unit);
                wipeClip.setY(-2 * unit);
                boolean enterRight = pos.equals("bottom-right") || pos.equals("top-right");
                // The wipe runs 1.35 times the style duration: 1.35 s for 1 s.
                Duration wipeDur = Duration.seconds(sec * 1.35);
                // Right-anchored panels reveal right to left by moving the clip's x from the right
                // edge while its width grows; others keep x fixed and grow the width left to
                // right.
                if (enterRight) {
                    tl.getKeyFrames().addAll(
                            new KeyFrame(Duration.ZERO, new KeyValue(wipeClip.xProperty(), cw),
                                    new KeyValue(wipeClip.widthProperty(), 0)),
                            new KeyFrame(wipeDur, new KeyValue(wipeClip.xProperty(), -2 * unit, EASE_OUT),
                                    new KeyValue(wipeClip.widthProperty(), cw + 4 * unit, EASE_OUT)));
                } else {
                    tl.getKeyFrames().addAll(
                            new KeyFrame(Duration.ZERO, new KeyValue(wipeClip.xProperty(), -2 * unit),
                                    new KeyValue(wipeClip.widthProperty(), 0)),
                            new KeyFrame(wipeDur, new KeyValue(wipeClip.widthProperty(), cw + 4 * unit, EASE_OUT)));
                }
                // Once revealed, the clip is removed so the shadow, the hover frame and the
                // handles are not cut off.
                tl.setOnFinished(e -> c.setClip(null));
            }
            default -> tl.getKeyFrames().addAll(   // slide-left
                    new KeyFrame(Duration.ZERO, new KeyValue(c.opacityProperty(), 0),
                            new KeyValue(c.translateXProperty(), -40 * unit)),
                    new KeyFrame(d, new KeyValue(c.opacityProperty(), 1, EASE_OUT),
                            new KeyValue(c.translateXProperty(), 0, EASE_OUT)));
        }
        // Inner reveals for two-block templates: title, then body follows.
        if (template.equals("ribbon") || template.equals("split")) {
            if (titleLabel != null) revealLabel(tl, titleLabel, 0.0, sec * 0.85);
            if (subtitleLabel != null) revealLabel(tl, subtitleLabel, sec * 0.25, sec * 0.85);
        } else if (!s.animation.equals("wipe")) {
            // Hold the text hidden briefly, then let it settle in after the panel.
            // The text stays hidden until 30 % of the duration and settles at 115 %. With 1 s, it
            // appears from 0.3 s and finishes at 1.15 s, after the panel's own keyframes.
            Duration hold = Duration.seconds(sec * 0.3);
            Duration done = Duration.seconds(sec * 0.3 + sec * 0.85);
            tl.getKeyFrames().addAll(
                    new KeyFrame(Duration.ZERO, new KeyValue(textBox.opacityProperty(), 0),
                            new KeyValue(textBox.translateYProperty(), 0.8 * unit)),
                    new KeyFrame(hold, new KeyValue(textBox.opacityProperty(), 0),
                            new KeyValue(textBox.translateYProperty(), 0.8 * unit)),
                    new KeyFrame(done, new KeyValue(textBox.opacityProperty(), 1, EASE_OUT),
                            new KeyValue(textBox.translateYProperty(), 0, EASE_OUT)));
        }
        // Stored so the next rebuild or fadeOut can stop this timeline.
        animation = tl;
        tl.play();
    }

    /** Reveals a label left-to-right (clip width) after [delay] seconds. */
    private static void revealLabel(Timeline tl, Label l, double delay, double spanSec) {
        Rectangle wipeClip = new Rectangle();
        // The clip height is bound so it follows the label if its height changes after this call.
        l.setClip(wipeClip);
        wipeClip.heightProperty().bind(l.heightProperty());
        // The target width is measured once here, which relies on rebuild having already run CSS
        // and layout.
        double w = l.prefWidth(-1);
        tl.getKeyFrames().addAll(
                new KeyFrame(Duration.ZERO, new KeyValue(l.opacityProperty(), 0),
                        new KeyValue(wipeClip.widthProperty(), 0)),
                new KeyFrame(Duration.seconds(delay), new KeyValue(l.opacityProperty(), 0),
                        new KeyValue(wipeClip.widthProperty(), 0)),
                // Each label drops its own clip here; the Timeline's one onFinished is shared.
                new KeyFrame(Duration.seconds(delay + spanSec), e -> l.setClip(null),
                        new KeyValue(l.opacityProperty(), 1, EASE_OUT),
                        new KeyValue(wipeClip.widthProperty(), w, EASE_OUT)));
    }

    private void fadeOut() {
        // Nothing is on screen, so there is nothing to fade.
        if (content == null) return;
        // Stops an entry animation that is still running so it cannot fight the fade.
        if (animation != null) animation.stop();
        // The fading node is click-through; it is dropped right after.
        content.setMouseTransparent(true);
        Region c = content;
        double sec = TitleStore.clampDuration(resolveStyle()) * 0.75;
        // Starts from the current opacity, so interrupting an entry does not make the panel jump
        // to full opacity before fading.
        Timeline tl = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(c.opacityProperty(), c.getOpacity())),
                new KeyFrame(Duration.seconds(sec),
                        new KeyValue(c.opacityProperty(), 0, EASE_IN_OUT),
                        new KeyValue(c.translateYProperty(), 2 * vbH(), EASE_IN_OUT)));
        animation = tl;
        tl.play();
    }

    // ---------------------------------------------------------------------
    // Operator move/resize + position persistence
    // ---------------------------------------------------------------------
    private Placement loadSavedPosition() {
        // Missing, non-object or incomplete data (x or y not numeric) yields null, so the preset
        // position is used.
        JsonNode p = JsonUtils.storedJson(positionKey);
        if (!p.isObject() || !p.path("x").isNumber() || !p.path("y").isNumber()) return null;
        double sc = JsonUtils.getDoubleOr(p, "s", 1.0);
        // A zero or negative saved scale is replaced with 1.
        return new Placement(p.get("x").asDouble(), p.get("y").asDouble(), sc > 0 ? sc : 1.0,
                JsonUtils.getText(p, "for"));
    }

    private void savePosition() {
        if (customPosition == null) return;
        // Writes the same keys that loadSavedPosition reads, so a saved placement round-trips.
        Object out = JsonUtils.objectOf(
                "x", customPosition.x(), "y", customPosition.y(),
                "s", customPosition.scale(), "for", customPosition.forPosition());
        LocalStorage.getInstance().put(positionKey, JsonUtils.toJson(out));
    }

    private void setCustomPosition(double x, double y, double scale) {
        // Pixel coordinates become stage percentages, with the size clamped to 1 px to avoid
        // dividing by zero. x = 480 on a 1920 px stage is stored as 25.
        double w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        // The placement is tagged with the current style position so it applies only while that
        // position is selected.
        customPosition = new Placement(x / w * 100.0, y / h * 100.0, scale, resolveStyle().position);
        requestLayout();
    }

    /** Make [p] draggable + add its corner resize handles (operator mode only). */
    private void makeDraggable(Region p) {
        p.setCursor(Cursor.OPEN_HAND);
        // Dashed hover frame; sizes are divided by the scale so it looks the same at any scale.
        Rectangle frame = new Rectangle();
        frame.setFill(Color.TRANSPARENT);
        frame.setStroke(Color.TRANSPARENT);
        frame.getStrokeDashArray().addAll(6.0, 4.0);
        // Unmanaged, so the frame and handles do not change the panel's preferred size or its
        // layout; they are placed by hand instead.
        frame.setManaged(false);
        frame.setMouseTransparent(true);
        // Every template builds a VBox, HBox or StackPane, so this branch adds the frame and
        // handles for each of them.
        if (p instanceof Pane pane) {
            pane.getChildren().add(frame);
            for (String corner : new String[]{"top-left", "top-right", "bottom-left", "bottom-right"}) {
                Region h = new Region();
                h.setUserData(corner);
                h.setManaged(false);
                h.setStyle("-fx-background-color: #fff; -fx-border-color: #1e88e5; -fx-border-width: 2; -fx-background-radius: 3; -fx-border-radius: 3; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.6), 3, 0, 0, 0);");
                // Handles stay invisible until the hover handler reveals them.
                h.setOpacity(0);
                h.setCursor(corner.equals("top-left") || corner.equals("bottom-right") ? Cursor.NW_RESIZE : Cursor.NE_RESIZE);
                // An event filter, so the handle receives the press first; startResize consumes
                // it, and the panel's own move handler then does not run.
                h.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> startResize(e, corner));
                handles.add(h);
                pane.getChildren().add(h);
            }
            // Frame hugs the (unscaled) content, 6 px out and zoom-invariant.
            pane.layoutBoundsProperty().addListener((obs, o, n) -> {
                double sc = activeCustomPosition() != null ? activeCustomPosition().scale() : 1.0;
                frame.setX(-6.0 / sc); frame.setY(-6.0 / sc);
                frame.setWidth(n.getWidth() + 12.0 / sc);
                frame.setHeight(n.getHeight() + 12.0 / sc);
                frame.setStrokeWidth(2.0 / sc);
            });
            Runnable showEdit = () -> {
                // The frame and handles stay visible while the pointer is over the panel or a move
                // or resize is running.
                boolean active = pane.isHover() || dragging || resizing;
                if (!exiting) pane.setClip(active ? null : pane.getClip()); // clip only at rest
                frame.setStroke(active ? Color.rgb(255, 255, 255, 0.7) : Color.TRANSPARENT);
                handles.forEach(hd -> hd.setOpacity(active ? 1.0 : 0.0));
            };
            // Only hover changes run the handler; changes to the drag and resize flags alone do
            // not.
            pane.hoverProperty().addListener((obs, o, n) -> showEdit.run());
        }
        p.setOnMousePressed(e -> startMove(e, p));
    }

    private void startMove(MouseEvent e, Region p) {
        // Presses are ignored during a fade-out and for any button other than the primary one.
        if (!editable || exiting || e.getButton() != MouseButton.PRIMARY) return;
        e.consume();
        // The current scale is captured once, so a move never changes it.
        double sc = (activeCustomPosition() != null ? activeCustomPosition().scale() : 1.0);
        // The panel's own (scaled) box, without the drop shadow, frame and handles that overhang it.
        Bounds b = p.localToParent(p.getLayoutBounds());
        double ox = b.getMinX(), oy = b.getMinY(), cw = b.getWidth(), ch = b.getHeight();
        double mx = e.getSceneX(), my = e.getSceneY();
        dragging = true;
        p.setCursor(Cursor.CLOSED_HAND);
        // Keeps the whole box on the stage. With a 1920 px stage and a 600 px wide panel, x stays
        // within 0–1320; a panel wider than the stage is pinned at 0.
        p.setOnMouseDragged(ev ->
                setCustomPosition(
                        Math.min(Math.max(ox + ev.getSceneX() - mx, 0), Math.max(getWidth() - cw, 0)),
                        Math.min(Math.max(oy + ev.getSceneY() - my, 0), Math.max(getHeight() - ch, 0)),
                        sc));
        // Release ends the drag, removes the drag handler and persists the final placement once.
        p.setOnMouseReleased(ev -> { dragging = false; p.setCursor(Cursor.OPEN_HAND); p.setOnMouseDragged(null); savePosition(); });
    }

    /** Corner drag: scale about the anchored (opposite) corner; position follows the corner. */
    private void startResize(MouseEvent e, String corner) {
        if (!editable || e.getButton() != MouseButton.PRIMARY) return;
        e.consume();
        Region p = content;
        double sc = (activeCustomPosition() != null ? activeCustomPosition().scale() : 1.0);
        // The panel's own box in parent coordinates, without the shadow, frame and handles. It
        // already includes the Scale, so dividing by the scale gives the size the panel would have
        // at scale 1.
        Bounds b = p.localToParent(p.getLayoutBounds());
        // Example: an 800 px wide box at scale 2 has a base width of 400 px.
        double baseW = b.getWidth() / sc, baseH = b.getHeight() / sc; // unscaled size
        boolean resOnLeft = corner.endsWith("left");
        boolean resOnTop = corner.startsWith("top");
        // Pane origin in the scene, used to convert between the scene coordinates of the mouse and
        // the pane coordinates of the placement.
        Point2D paneOffset = localToScene(0, 0);        // pane origin in scene coords
        // Anchor = the opposite corner, in scene coordinates.
        double anchorX = (resOnLeft ? b.getMaxX() : b.getMinX()) + paneOffset.getX();
        double anchorY = (resOnTop ? b.getMaxY() : b.getMinY()) + paneOffset.getY();
        // Floored at 1 px so the ratio below never divides by zero.
        double start = Math.max(1.0, Math.hypot(e.getSceneX() - anchorX, e.getSceneY() - anchorY));
        resizing = true;
        Node src = (Node) e.getSource();
        src.setOnMouseDragged(ev -> {
            ev.consume();
            // The new scale is the old scale times the ratio of the current to the starting
            // distance from the anchor. Going from 500 px to 750 px at scale 1 gives 1.5, clamped
            // to 0.3–4.
            double factor = Math.min(MAX_SCALE, Math.max(MIN_SCALE,
                    sc * Math.hypot(ev.getSceneX() - anchorX, ev.getSceneY() - anchorY) / start));
            // New top-left keeps the anchor fixed; the scale is rounded to 3 decimals.
            double nx = resOnLeft ? anchorX - baseW * factor : anchorX;
            double ny = resOnTop ? anchorY - baseH * factor : anchorY;
            setCustomPosition(nx - paneOffset.getX(), ny - paneOffset.getY(),
                    Math.round(factor * 1000.0) / 1000.0);
        });
        // Release consumes the event, clears the resize flag, removes the drag handler and saves
        // the placement.
        src.setOnMouseReleased(ev -> { ev.consume(); resizing = false; src.setOnMouseDragged(null); savePosition(); });
    }
}
