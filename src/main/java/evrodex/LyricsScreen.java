package evrodex;

import static evrodex.JsonUtils.copyObject;
import static evrodex.JsonUtils.getBool;
import static evrodex.JsonUtils.getDoubleOr;
import static evrodex.JsonUtils.getText;
import static evrodex.JsonUtils.parseJson;
import static evrodex.JsonUtils.storedJson;
import static evrodex.JsonUtils.toJson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

/**
 * The audience-facing lyrics screen. It renders the background, the lyrics text,
 * the scroll text, the slide and timer overlays and the title footer, and reacts
 * to changes of the relevant settings keys.
 */
public final class LyricsScreen extends AbstractDisplay {

    /** Configured background video, possibly a {@code wl-local-video:} reference. */
    private String backgroundVideo = settings.getOrNull("localBackgroundVideo");
    /** Playable background video URL, with {@code wl-local-video:} resolved. */
    private String videoUrl;
    /** Background image shown during a break. */
    private String pauseBackgroundImage = settings.getOrNull("localPauseBackgroundImage");
    /** Live PowerPoint slide state. */
    private JsonNode slideJson = nonNull(storedJson("wlPptSlide"));
    /** Active countdown timer, or null when stopped. */
    private JsonNode timerJson = nonNull(storedJson("wlActiveTimer"));
    /** Last timer tick, milliseconds since epoch. */
    private long lastTick = System.currentTimeMillis();

    // Scene graph. The background and the videos fill the window. The logo, lyrics,
    // notes and scroll text live in the content layer, which [layoutChildren] places;
    // the slide, timer and footer sit on top.
    private final Region background = new Region();
    private final BackgroundVideoView backgroundVideoView = new BackgroundVideoView(true);
    private final BackgroundVideoView activeVideoView = new BackgroundVideoView(true);
    private final PdfPane pdfView = new PdfPane();
    /** Content layer; children are positioned in [layoutChildren]. */
    private final Pane contentPane = new Pane() {
        @Override protected void layoutChildren() { /* children are placed by the screen instead */ }
    };
    private final ResizeFrame logoOverlay = createOverlay(ResizeFrame.Anchor.TOP_LEFT);
    private final ResizeFrame lyricsOverlay = createOverlay(ResizeFrame.Anchor.CENTER).withSize(0.9, 1.0);
    private final StackPane lyricsHolder = new StackPane();
    private final StackPane lyricsFrame = new StackPane();
    private final TextFlow lyricsText = new TextFlow();
    // Notes text shown in display type 222.
    private final StackPane notesHolder = new StackPane();
    private final StackPane notesFrame = new StackPane();
    private final TextFlow notesText = new TextFlow();
    private StackPane scrollTextHolder = new StackPane();
    private Node scrollNode;
    private String scrollKey = "";
    private final PresentationView slideView = new PresentationView();
    private final ResizeFrame timerOverlay = createOverlay(ResizeFrame.Anchor.TOP_RIGHT);
    private final VBox timerBox = new VBox();
    private final Label timerLabel = new Label();
    private final Label timerTime = new Label();
    private final LyricsTitleOverlay footerBar = new LyricsTitleOverlay(false);

    private final Timeline ticker;

    /** Signature of the laid-out lyrics element, used to animate only on change. */
    private String lastLayoutKey = null;
    /** Display type shown last; a change replays the entrance animation. */
    private int lastDisplayType = -1;

    /** The settings-store value as a node, or null when absent or JSON null. */
    private static JsonNode nonNull(JsonNode value) {
        return value == null || value.isNull() || value.isMissingNode() ? null : value;
    }

    /** An overlay container for the audience screen that is transparent to clicks. */
    private static ResizeFrame createOverlay(ResizeFrame.Anchor anchor) {
        ResizeFrame frame = new ResizeFrame(anchor, null, false, false);
        frame.setMouseTransparent(true);
        frame.setCursor(Cursor.DEFAULT);
        return frame;
    }

    public LyricsScreen() {
        getStyleClass().add("wl-lyrics-screen");
        lyricsText.setPickOnBounds(false);
        lyricsFrame.getChildren().add(lyricsText);
        lyricsFrame.setPickOnBounds(false);
        // Size the frame to its content.
        lyricsFrame.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        lyricsHolder.getChildren().add(lyricsFrame);
        lyricsHolder.setAlignment(Pos.CENTER);
        lyricsHolder.setPickOnBounds(false);
        lyricsOverlay.setTarget(lyricsHolder);
        lyricsOverlay.getContent().setAlignment(Pos.CENTER);
        // Track the overlay scale so the text grows/shrinks with the box the user resizes.
        lyricsOverlay.scaleProperty().addListener((o, a, b) -> updateLyrics(false));
        // Pad the content area of the lyrics overlay.
        lyricsOverlay.setPadding(new Insets(10));
        // Track the overlay scale so the logo grows/shrinks with the box the user resizes.
        logoOverlay.scaleProperty().addListener((o, a, b) -> updateLogo());

        // Timer: label + large time.
        timerLabel.getStyleClass().add("wl-timer-label");
        timerTime.getStyleClass().add("wl-timer-time");
        timerBox.getChildren().addAll(timerLabel, timerTime);
        timerBox.setAlignment(Pos.CENTER);
        timerBox.getStyleClass().add("wl-timer");
        timerOverlay.setTarget(timerBox);
        timerOverlay.scaleProperty().addListener((o, a, b) -> updateTimer());

        // The 222 layout's notes, positioned in layoutChildren.
        notesFrame.getChildren().add(notesText);
        notesFrame.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        notesHolder.getChildren().add(notesFrame);
        notesHolder.setAlignment(Pos.CENTER);
        // Notes are pure display over the background/video; clicks pass through.
        notesHolder.setMouseTransparent(true);

        // The background is click-transparent; the content layer only picks on its children.
        background.setMouseTransparent(true);
        contentPane.setPickOnBounds(false);

        // Refresh the countdown every 250 ms.
        ticker = new Timeline(new KeyFrame(Duration.millis(250), event -> {
            lastTick = System.currentTimeMillis();
            updateTimer();
        }));
        // Runs until dispose stops it.
        ticker.setCycleCount(Animation.INDEFINITE);
        ticker.play();

        // Resolves videoUrl before the first redraw. It redraws itself as well.
        updateBackgroundVideo();
        slideView.showNode(slideJson);

        addEventFilter(KeyEvent.KEY_PRESSED, this::onKeyPressed);
        widthProperty().addListener((o, a, b) -> {
            // Re-fit the lyrics against the new width.
            updateLyrics(false);
            updateTimer();
        });
        heightProperty().addListener((o, a, b) -> {
            // The lyrics margins are a share of the height.
            updateLyrics(false);
            updateTimer();
        });

        redraw();
    }

    @Override
    public void dispose() {
        // Stop the countdown ticker and release the video players.
        super.dispose();
        ticker.stop();
        backgroundVideoView.release();
        activeVideoView.release();
        footerBar.dispose();
    }

    @Override
    protected void applyConfig(JsonNode message) {
        // Display type 4 switches the window to video mode.
        if ((int) getDoubleOr(message, "display_type", 0) == 4 && window != null) {
            // Runs the mode switch on the JavaFX thread.
            FxUtils.runOnFxThread(() -> window.showMode(DisplayWindow.DisplayMode.VIDEO));
        }
    }

    @Override
    protected void onSettingChanged(String key, String oldValue, String newValue) {
        super.onSettingChanged(key, oldValue, newValue);
        switch (key) {
            case "wlPptSlide" -> {
                // A removed key (null) and a stored JSON null both clear the slide.
                slideJson = newValue == null ? null : nonNull(parseJson(newValue));
                slideView.showNode(slideJson);
                redraw();
            }
            case "wlActiveTimer" -> {
                timerJson = newValue == null ? null : nonNull(parseJson(newValue));
                redraw();
            }
            case "localPauseBackgroundImage" -> {
                // An empty value counts as unset, so a break falls back to the normal background
                // image.
                pauseBackgroundImage = newValue == null || newValue.isEmpty() ? null : newValue;
                redraw();
            }
            case "localBackgroundVideo" -> {
                // An empty value counts as no video. updateBackgroundVideo also redraws.
                backgroundVideo = newValue == null || newValue.isEmpty() ? null : newValue;
                updateBackgroundVideo();
            }
            default -> {
                // Overlay layout keys: redraw and re-place the overlays.
                if (OverlaySettings.isOverlaySetting(key)) {
                    redraw();
                    requestLayout();
                }
            }
        }
    }

    // ==================================================================================
    // Display-type / settings plumbing
    // ==================================================================================

    private boolean isBreakerActive() {
        // Only exactly 1 activates the break. Other nonzero values do not, unlike show_logo and
        // show_scroll_text, which accept any nonzero value.
        return getDoubleOr(this.config, "breaker_active", 0) == 1;
    }

    private int displayType() {
        // Truncates, so 1.9 reads as display type 1.
        return (int) getDoubleOr(this.config, "display_type", 0);
    }

    private boolean showLogo() {
        return getDoubleOr(this.config, "show_logo", 0) != 0;
    }

    private boolean showScrollText() {
        return getDoubleOr(this.config, "show_scroll_text", 0) != 0;
    }

    private void updateBackgroundVideo() {
        String raw = this.backgroundVideo;
        // A local reference plays only while it names the current registry entry. For example,
        // "wl-local-video:abc" resolves only while that entry's id is "abc". Otherwise videoUrl is
        // null and the image background shows.
        if (raw != null && raw.startsWith("wl-local-video:")) {
            LocalMediaRegistry.LocalMediaEntry entry = LocalMediaRegistry.currentVideo();
            if (entry != null && raw.equals("wl-local-video:" + entry.id())) {
                videoUrl = entry.file().toUri().toString();
            } else {
                videoUrl = null;
            }
        } else {
            videoUrl = raw;
        }
        redraw();
    }

    // ==================================================================================
    // Drawing
    // ==================================================================================

    @Override
    protected void redraw() {
        if (contentPane == null) {
            return; // An event arrived before the constructor finished building the scene.
        }

        int mode = displayType();
        boolean breakerActive = isBreakerActive();

        // Both layers are rebuilt on every redraw, so paint order is the add order: background,
        // video, content, slide, timer, footer.
        getChildren().clear();
        contentPane.getChildren().clear();
        updateBackground();

        if (mode != 222) {
            // The active video is kept only in display type 222, so its player survives redraws
            // within that mode.
            activeVideoView.release();
        }

        if (mode == 1) {
            // Lyrics mode: the video layer replaces the background image only when not in
            // a break and a background video is configured.
            boolean videoLayerVisible = !breakerActive && videoUrl != null;
            // A break uses its own image if set; otherwise the resolved background image,
            // then the configured one.
            String image;
            if (breakerActive && pauseBackgroundImage != null) {
                image = pauseBackgroundImage;
            } else if (resolvedBackgroundImage != null && !resolvedBackgroundImage.isEmpty()) {
                image = resolvedBackgroundImage;
            } else {
                image = getConfigString("background_image");
            }
            // A transparent window gets neither color nor image.
            if (transparentBackground) {
                background.setStyle("");
                background.setBackground(null);
            } else {
                background.setStyle("");
                // An empty background_color falls back to "#333". The image is dropped while the
                // video layer shows, so nothing is drawn under the video.
                Backgrounds.applyBackground(background,
                        getConfigString("background_color").isEmpty() ? "#333" : getConfigString("background_color"),
                        videoLayerVisible ? null : image,
                        "100% 100%", getConfigString("background_position"), 0);
            }
            getChildren().add(background);
            background.resize(getWidth(), getHeight());

            // The background video plays only while it is actually on screen.
            if (videoUrl != null && !breakerActive && !transparentBackground) {
                backgroundVideoView.setMediaUrl(videoUrl);
                getChildren().add(backgroundVideoView);
            } else {
                backgroundVideoView.release();
            }

            // Content layer holds the logo, lyrics and scroll text; they are placed in
            // [layoutChildren] and animated on change only.
            getChildren().add(contentPane);
            if (showLogo()) {
                updateLogo();
                contentPane.getChildren().add(logoOverlay);
            }
            // Compared before lastDisplayType is updated below, so entering this mode from another
            // replays the entrance.
            boolean typeChanged = mode != lastDisplayType;
            updateLyrics(typeChanged);
            contentPane.getChildren().add(lyricsOverlay);
            // Called even when the scroll text is hidden so its key stays current. It rebuilds
            // only on a change.
            updateScrollText();
            if (showScrollText()) {
                contentPane.getChildren().add(scrollTextHolder);
            }
        } else if (mode == 2) {
            // PDF mode: the PDF fills the entire window.
            backgroundVideoView.release();
            String image = resolvedBackgroundImage != null ? resolvedBackgroundImage
                    : getConfigString("background_image");
            Backgrounds.applyBackground(background, getConfigString("background_color"),
                    image, "100% 100%", getConfigString("background_position"), 0);
            getChildren().addAll(background, contentPane);
            if (showLogo()) {
                updateLogo();
                contentPane.getChildren().add(logoOverlay);
            }
            // The PDF viewer's toolbar is hidden.
            pdfView.showPdf(getConfigString("file") + "#toolbar=0");
            // Index 0 puts the PDF under the logo and scroll text.
            contentPane.getChildren().add(0, pdfView);
            updateScrollText();
            if (showScrollText()) {
                contentPane.getChildren().add(scrollTextHolder);
            }
        } else if (mode == 222) {
            // Active mode: the configured video fills the background with the notes on top.
            backgroundVideoView.release();
            background.setStyle("-fx-background-color: #333;");
            getChildren().addAll(background, contentPane);
            if (showLogo()) {
                updateLogo();
                contentPane.getChildren().add(logoOverlay);
            }
            activeVideoView.setMediaUrl(getConfigString("active_video"));
            // Index 0 puts the video under the logo and notes.
            contentPane.getChildren().add(0, activeVideoView);
            boolean typeChanged = mode != lastDisplayType;
            // The notes share lastLayoutKey with the lyrics. Their "222|" prefix keeps the keys
            // distinct, so switching between the modes with the same text still animates.
            updateNotes(typeChanged);
            contentPane.getChildren().add(notesHolder);
            updateScrollText();
            if (showScrollText()) {
                contentPane.getChildren().add(scrollTextHolder);
            }
        } else {
            // Any other mode: no background video.
            backgroundVideoView.release();
        }
        // Updated only after every branch has read the previous value.
        lastDisplayType = mode;

        // Slide overlay floats on top of either mode (suppressed while in a break).
        if (slideJson != null && !breakerActive) {
            getChildren().add(slideView);
        }

        // The countdown floats in its own overlay layer on top (after the slide).
        if (timerJson != null && OverlaySettings.timerShowsOnScreens()) {
            updateTimer();
            // A fresh layer is made on each redraw. Adding timerOverlay to it detaches it from the
            // previous layer, which was dropped when the children were cleared.
            Pane timerLayer = new Pane(timerOverlay);
            timerLayer.setPickOnBounds(false);
            getChildren().add(timerLayer);
        }
        // The event-title footer sits on top of every mode.
        getChildren().add(footerBar);
        requestLayout();
    }

    /** The root layers fill the window; the content layer's children are placed here
     *  per the overlay settings. */
    @Override
    protected void layoutChildren() {
        double w = getWidth(), h = getHeight();
        for (Node child : getChildren()) {
            // Only Region children are stretched, which covers the timer layer pane.
            if (child instanceof Region region) region.resizeRelocate(0, 0, w, h);
        }

        for (Node child : contentPane.getChildren()) {
            // Only the PDF and the active video fill the window. Other content children keep their
            // own placement.
            if (child == pdfView || child == activeVideoView) {
                ((Region) child).resizeRelocate(0, 0, w, h);
            }
            if (child == notesHolder) {
                // Anchor the notes per the configured text position (top / center / bottom).
                double notesH = notesHolder.prefHeight(w);
                String pos = OverlaySettings.getTextPosition();
                // This is 6% of the height but at least 10. For example, 1080 gives 64.8 and 100
                // gives 10.
                double inset = Math.max(10, h * 0.06);
                // Bottom placement also clears 120 px for the scroll text. For example, h=1080 and
                // notesH=200 give 1080-200-64.8-120 = 695.2.
                double y = "top".equals(pos) ? inset
                        : "bottom".equals(pos) ? h - notesH - inset
                                - (showScrollText() ? 120 : 0)
                        : (h - notesH) / 2.0;
                // Clamped to 0 when the notes are taller than the space above them.
                notesHolder.resizeRelocate(0, Math.max(0, y), w, notesH);
            }
        }
        // The scroll text spans the full width at the bottom. The footer reserves its height so
        // the two do not overlap.
        if (contentPane.getChildren().contains(scrollTextHolder)) {
            double scrollHeight = scrollTextHolder.prefHeight(w);
            double margin = 0;
            scrollTextHolder.resizeRelocate(0, h - scrollHeight - margin, w, scrollHeight);
            footerBar.setBottomReserve(scrollHeight + margin);
        } else {
            footerBar.setBottomReserve(0);
        }
        // Each overlay applies its own layout; then the timer overlay is positioned.
        for (Node overlay : new Node[] { logoOverlay, lyricsOverlay }) {
            // Only overlays attached in the current mode are laid out.
            if (overlay.getParent() != null) ((ResizeFrame) overlay).updateLayout();
        }
        if (timerOverlay.getParent() != null) {
            updateTimerPosition();
        }
        // Place the logo overlay in the configured corner (inset proportional to the window).
        if (logoOverlay.getParent() != null) {
            // This is 2% of the shorter side, rounded. For example, 1920x1080 gives round(21.6) =
            // 22.
            double inset = Math.round(Math.min(w, h) * 0.02);
            // Reads the size set by updateLayout above, so this placement must stay after that
            // loop.
            double lw = logoOverlay.getWidth(), lh = logoOverlay.getHeight();
            String pos = OverlaySettings.getLogoPosition();
            // A position ending in "right" goes to the right edge and one starting with "bottom"
            // goes to the bottom edge. Anything else lands in the top-left.
            double x = pos.endsWith("right") ? w - lw - inset : inset;
            double y = pos.startsWith("bottom") ? h - lh - inset : inset;
            logoOverlay.relocate(x, y);
        }
    }

    private void updateLogo() {
        // Rebuilds the logo at the overlay's current scale. This is also called from the scale
        // listener.
        logoOverlay.setTarget(createLogoView(logoOverlay.scale()));
    }

    /** The lyrics' own font size: the user's setting scaled by the lyrics overlay. */
    private double lyricsFontSize() {
        // For example, a font size of 48 at overlay scale 1.5 gives 72.
        return getFontSize() * lyricsOverlay.scale();
    }

    private void updateLyrics(boolean animateLayout) {
        // Null text renders as empty.
        String text = displayText == null ? "" : displayText;
        double fontSize = lyricsFontSize();
        HtmlText.TextStyle style = createTextStyle(fontSize);
        HtmlText.renderInto(lyricsText, text, style);

        // The result acts as "has a background". It narrows the wrap width and enables the
        // text_align setting.
        boolean hasBackground = applyTextBackground(lyricsFrame, fontSize);
        // Align the text box per the configured text position.
        String pos = OverlaySettings.getTextPosition();
        boolean topPos = "top".equals(pos);
        boolean bottomPos = "bottom".equals(pos);
        Pos boxAlignment = topPos ? Pos.TOP_CENTER : bottomPos ? Pos.BOTTOM_CENTER : Pos.CENTER;
        lyricsOverlay.getContent().setAlignment(boxAlignment);
        lyricsHolder.setAlignment(boxAlignment);
        // Margin above (top) or below (bottom, plus room for the scroll text) the text.
        double topMargin = Math.max(10, getHeight() * 0.06);
        double bottomMargin = topMargin + (showScrollText() ? 120 : 0);
        lyricsOverlay.setPadding(
                topPos ? new Insets(topMargin, 10, 10, 10) : bottomPos ? new Insets(10, 10, bottomMargin, 10) : new Insets(10));
        // Wrap width, capped at the natural (unwrapped) text width.
        double frameWidth = Math.max(10, getWidth() * 0.9 - 20 - (hasBackground ? TextBackgrounds.lineHeight(fontSize) : 0));
        lyricsText.setMaxWidth(frameWidth);
        // Two pixels of slack over the measured width. Short text keeps its natural width; long
        // text wraps at frameWidth.
        lyricsText.setPrefWidth(Math.min(frameWidth, measureWidth(lyricsText) + 2));
        // Honor the text-align setting: left / center / right.
        Pos textAlign = hasBackground
                ? TextBackgrounds.parseAlignment(getConfigString("text_align")) : Pos.CENTER;
        StackPane.setAlignment(lyricsFrame, combineAlign(boxAlignment, textAlign));
        // The fade-right-text animation uses the plain shadow instead of createEffect.
        lyricsText.setEffect("fade-right-text".equals(getAnimationName())
                ? TextShadows.simpleShadow() : createEffect(fontSize));

        // Font size and position are not in the key, so resizing or moving does not replay the
        // entrance. animateLayout forces a replay.
        String key = text + "|" + getAnimationName() + "|" + getAnimationDuration();
        if (!key.equals(lastLayoutKey) || animateLayout) {
            lastLayoutKey = key;
            Animations.playEntrance(lyricsFrame, getAnimationName(), getAnimationDuration(), 1.0);
        }
    }

    /** Combines a wrap box's content alignment (only the vertical axis matters
     *  there) with the configured text alignment (only the horizontal axis),
     *  e.g. center + left = CENTER_LEFT. */
    private static Pos combineAlign(Pos boxAlignment, Pos textAlignment) {
        javafx.geometry.VPos v = boxAlignment.getVpos();
        javafx.geometry.HPos h = textAlignment.getHpos();
        // Pos has no CENTER_CENTER constant.
        if (v == javafx.geometry.VPos.CENTER && h == javafx.geometry.HPos.CENTER) return Pos.CENTER;
        String vName = v == javafx.geometry.VPos.CENTER ? "CENTER" : v.name();
        // For example, BOTTOM and RIGHT give BOTTOM_RIGHT, and BASELINE and LEFT give
        // BASELINE_LEFT.
        return Pos.valueOf(vName + "_" + h.name());
    }

    /** The widest line of a TextFlow's content (segments split on newlines): the
     *  natural wrap-free text width. */
    private static double measureWidth(javafx.scene.text.TextFlow flow) {
        double max = 0, line = 0;
        for (Node child : flow.getChildren()) {
            // Only Text children are measured.
            if (child instanceof javafx.scene.text.Text seg) {
                // The limit -1 keeps trailing empties, so "ab\n" yields "ab" and "" and the line
                // closes. A line is not reset between segments, so styled runs on one line add up.
                String[] parts = seg.getText().split("\n", -1);
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) {
                        max = Math.max(max, line);
                        line = 0;
                    }
                    // A detached Text in the segment's font measures each piece.
                    javafx.scene.text.Text m = new javafx.scene.text.Text(parts[i]);
                    m.setFont(seg.getFont());
                    line += m.getLayoutBounds().getWidth();
                }
            }
        }
        return Math.max(max, line);
    }

    /** Renders the 222-layout notes into the notes frame. */
    private void updateNotes(boolean animateLayout) {
        String text = displayText == null ? "" : displayText;
        HtmlText.TextStyle style = createTextStyle(getFontSize());
        // The setTextAlignment call below overrides this centering. An empty text_align means
        // center.
        style.alignment = TextAlignment.CENTER;
        HtmlText.renderInto(notesText, text, style);
        notesText.setTextAlignment(HtmlText.parseAlignment(
                getConfigString("text_align").isEmpty() ? "center" : getConfigString("text_align")));
        notesText.setEffect(createEffect(getFontSize()));

        // The result again acts as "has a background". It narrows the width and enables
        // text_align.
        boolean hasBackground = applyTextBackground(notesFrame, getFontSize());
        notesText.setMaxWidth(Math.max(10,
                getWidth() * 0.9 - (hasBackground ? TextBackgrounds.lineHeight(getFontSize()) : 0)));
        // Align the frame per the text-align setting when it has a background; center otherwise.
        Pos notesAlign = hasBackground
                ? TextBackgrounds.parseAlignment(getConfigString("text_align")) : Pos.CENTER;
        StackPane.setAlignment(notesFrame, notesAlign);

        // The duration is not in the key, so changing only the duration does not replay the notes
        // entrance.
        String key = "222|" + text + "|" + getAnimationName();
        if (!key.equals(lastLayoutKey) || animateLayout) {
            lastLayoutKey = key;
            Animations.playEntrance(notesFrame, getAnimationName(), getAnimationDuration(), 1.0);
        }
    }

    // ==================================================================================
    // Background, scroll text, and animations
    // ==================================================================================

    @Override
    protected void onTextChanged() {
        // Re-laid-out by redraw, which animates the entrance only when the text changed.
        redraw();
    }

    private void updateBackground() {
        // A transparent window when "transparentBackground" is toggled;
        // otherwise an opaque black backdrop behind the lyrics.
        setStyle(transparentBackground ? "-fx-background-color: transparent;" : "-fx-background-color: #000;");
        // No window may be attached yet.
        if (window != null) {
            window.setTransparent(transparentBackground);
        }
    }

    @Override
    protected void onTransparencyChanged() {
        // Release the background video once the background becomes transparent.
        if (transparentBackground) {
            backgroundVideoView.release();
        }
    }

    /** Rebuilds the scrolling text when its settings changed. */
    private void updateScrollText() {
        // Every scroll setting and the speed form the key, so any change rebuilds the marquee.
        String key = getConfigString("scroll_text") + "|" + getConfigString("scroll_text_size")
                + "|" + getConfigString("scroll_text_font") + "|" + getConfigString("scroll_text_color")
                + "|" + getConfigString("scroll_text_background_color") + "|" + getScrollSpeed();
        if (!key.equals(scrollKey) || scrollNode == null) {
            // Stops the old marquee's frame timer before it is replaced.
            if (scrollNode instanceof MarqueePane scrollPane) {
                scrollPane.stop();
            }
            // A null scrollNode forces the first build even when the key matches.
            scrollNode = createScrollText(getScrollSpeed());
            // setAll (not add) so scrollTextHolder keeps exactly one child.
            scrollTextHolder.getChildren().setAll(scrollNode);
            scrollKey = key;
        }
    }

    // ==================================================================================
    // Countdown timer (audience screen)
    // ==================================================================================

    /** Remaining whole seconds of the active countdown (may be negative once expired). */
    private int remainingSeconds() {
        if (timerJson == null) {
            // With no timer, the countdown reads as 0.
            return 0;
        }
        // A paused timer shows its stored seconds, truncated. A running timer rounds up from
        // endsAt. For example, 10,500 ms left shows 11, and 1,200 ms past shows -1.
        return getBool(timerJson, "paused")
                ? (int) getDoubleOr(timerJson, "remaining", 0)
                : (int) Math.ceil((getDoubleOr(timerJson, "endsAt", 0) - lastTick) / 1000.0);
    }

    private void updateTimer() {
        if (timerJson == null) return;
        int remaining = remainingSeconds();
        // User scale of the timer overlay composed with the screen size, so the
        // countdown resizes with the window.
        double s = timerOverlay.scale();
        // For example, a width of 1920 gives 19.2.
        double mu = getWidth() / 100.0;   // ~1% of the width
        double mv = getHeight() / 100.0;  // ~1% of the height
        timerLabel.setText(getText(timerJson, "label"));
        timerTime.setText(MonitorView.formatTime(remaining));
        // The label font is 1.8 width-percent clamped to 14..32, then scaled. The time font is 5
        // width-percent clamped to 32..96. At 1280 wide and scale 1, these are 23.04 and 64.
        double labelFont = Math.min(Math.max(14, 1.8 * mu), 32) * s;
        double timeFont = Math.min(Math.max(32, 5.0 * mu), 96) * s;
        // Red once expired, amber in the last 60 s, white otherwise.
        String accent = remaining <= 0 ? "#ff4d4f" : remaining <= 60 ? "#ffb020" : "#ffffff";
        // Blink the time once expired.
        boolean expiredHidden = remaining <= 0 && (lastTick / 500) % 2 == 1;
        timerLabel.setStyle("-fx-font-family: 'Roboto'; -fx-font-size: " + labelFont + "px; -fx-text-fill: #c8cce0;");
        timerTime.setStyle("-fx-font-family: 'Roboto'; -fx-font-weight: bold; -fx-font-size: " + timeFont
                + "px; -fx-text-fill: " + accent + ";");
        timerTime.setVisible(!expiredHidden);
        timerBox.setStyle("-fx-background-color: rgba(0,0,0,0.72); -fx-background-radius: " + (12 * s)
                + "; -fx-padding: " + (mv * s) + " " + (1.6 * mu * s) + " " + (mv * s) + " " + (1.6 * mu * s) + ";");
        // A paused timer is dimmed.
        timerBox.setOpacity(getBool(timerJson, "paused") ? 0.6 : 1);
        updateTimerPosition();
    }

    /** Anchors the timer overlay at the configured corner, above a visible scroll text. */
    private void updateTimerPosition() {
        // The scroll text is counted only while it is attached.
        double scrollHeight = contentPane.getChildren().contains(scrollTextHolder)
                ? scrollTextHolder.prefHeight(getWidth())
                : 0;
        timerOverlay.setAnchor(OverlaySettings.parsePosition(OverlaySettings.getTimerPosition()), scrollHeight);
    }

    // ==================================================================================
    // PowerPoint slide controls
    // ==================================================================================

    /** Steps through the slides with the arrow, page and space keys. */
    private void onKeyPressed(KeyEvent event) {
        // Space also steps forward.
        boolean next = event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.PAGE_DOWN
                || event.getCode() == KeyCode.SPACE;
        boolean previous = event.getCode() == KeyCode.LEFT || event.getCode() == KeyCode.PAGE_UP;
        if (!next && !previous) {
            return;
        }
        // Keys pass through unless the slide state has a numeric index and a nonzero count.
        if (slideJson == null || !slideJson.path("index").isNumber()
                || getDoubleOr(slideJson, "count", 0) == 0) {
            return; // Slide control is unavailable.
        }
        // Consumed even when the step would leave the range, so keys at the first or last slide do
        // nothing.
        event.consume();
        int newIndex = slideJson.get("index").asInt() + (next ? 1 : -1);
        // Valid indices run from 0 to count-1.
        if (newIndex < 0 || newIndex >= (int) getDoubleOr(slideJson, "count", 0)) {
            return;
        }
        ObjectNode update = copyObject(slideJson);
        update.put("index", newIndex);
        update.put("t", System.currentTimeMillis());
        // The local copy lets the next key press step from the new index.
        settings.put("wlPptSlide", toJson(update));
        // Apply the new state locally.
        slideJson = update;
    }

}
