/*
 * Builds the operator's live preview panel for the display. It shows a status header, a preview
 * area, quick action buttons, an "on screen now" line and a formatting footer. State comes from a
 * server settings object plus local storage values, and is kept current by pushes from the slide
 * controller's channels, the storage listener and the in-app ChannelBus. Each handler updates a
 * field or a config key and then calls refresh, which rebuilds the preview area for the current
 * display type. A 250 ms ticker keeps the countdown timer current between refreshes. The action
 * buttons patch config at once, refresh, then persist through the settings API and bump
 * token_flash. dispose must be called to end the subscriptions, the ticker, the camera and the
 * media players.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

/**
 * A VBox whose children, in order, are the header, the preview pane, the action row, the "on
 * screen now" row and the footer. Every UI change goes through refresh, and refresh only acts on
 * the FX thread.
 */
public final class MonitorView extends VBox {
    private final SlideController slideController = SlideController.getInstance();
    private final LocalStorage settings = LocalStorage.getInstance();
    /**
     * Snapshot of the server settings. loadGeneralSettings and loadBreakerSettings replace it
     * wholesale, while channel handlers and buttons put single keys into it, so a later reload
     * overwrites those puts.
     */
    private ObjectNode config = JsonUtils.newObject();
    /**
     * These start from local storage so the preview has something to show before the first server
     * answer arrives.
     */
    private String displayText = settings.getOrNull("displayText");
    private JsonNode pptSlide = JsonUtils.storedJsonOrNull("wlPptSlide");
    private String pageUrl = "";
    private String backgroundImage = settings.getOrNull("localBackgroundImage");
    private String pauseBackgroundImage = settings.getOrNull("localPauseBackgroundImage");
    private String backgroundVideo = settings.getOrNull("localBackgroundVideo");
    /**
     * Playable form of backgroundVideo, computed by refreshVideo; null when there is no video or
     * when a local video id does not match the registry's current entry.
     */
    private String resolvedVideo;
    private String logoImage = settings.getOrNull("localLogo");
    /**
     * logoUrl and backgroundUrl are the resolved forms of logoImage and backgroundImage, set by
     * resolveImage, possibly after an async lookup.
     */
    private String logoUrl;
    private String backgroundUrl;
    private JsonNode activeTimer = JsonUtils.storedJsonOrNull("wlActiveTimer");
    /**
     * Only the stored string "1" turns this on; an absent or any other value means off.
     */
    private boolean transparentBackground = "1".equals(settings.getOrNull("wlTransparentBackground"));
    /**
     * Clock sample refreshed by the ticker and read by remainingSeconds, so the countdown can lag
     * real time by up to one 250 ms tick.
     */
    private long now = System.currentTimeMillis();

    private final Label statusLabel = FxUtils.createLabel("", "wl-mon-status-text");
    private final HBox statusBox;
    private final StackPane previewPane = new StackPane();
    private final StackPane previewCard = new StackPane();
    private final PresentationView pptView = new PresentationView();
    private final LyricsTitleOverlay overlay = new LyricsTitleOverlay(false);
    /**
     * Three separate players: videoView plays the background video in the default layout,
     * videoPreview plays the active video in layout 222, and liveVideo plays it in layout 3.
     */
    private final BackgroundVideoView videoView = new BackgroundVideoView(true);
    private final BackgroundVideoView videoPreview = new BackgroundVideoView(true);
    private final BackgroundVideoView liveVideo = new BackgroundVideoView(false);
    private final CameraView cameraView = new CameraView(true);
    private final PdfPane pdfView = new PdfPane();
    private final VBox bodyBox = new VBox();
    private final ImageView logoView = new ImageView();
    private final TextFlow textFlow = new TextFlow();
    private final StackPane textWrap = new StackPane();
    private final StackPane textContainer = new StackPane();
    /**
     * Replaced on every buildScrollText call, which first stops the previous marquee; dispose
     * stops the last one.
     */
    private MarqueePane scrollText;
    private final HBox timerBox;
    private final Label timerLabel = FxUtils.createLabel("", "wl-timer-monitor-label");
    private final Label timerTime = FxUtils.createLabel("", "wl-timer-monitor-time");
    private final HBox actionsBox = FxUtils.createHBox(6, "monitor-actions");
    private final Label nowText = FxUtils.createLabel("", "wl-mon-now-text");
    /**
     * Unsubscribe actions returned by every subscription made in the constructor, run in order by
     * dispose.
     */
    private final List<Runnable> disposers = new ArrayList<>();
    private final TextFormattingPanel footer = new TextFormattingPanel();

    private final Timeline ticker;
    private String lastValue = null;
    /**
     * Starts at -1, a value no display type uses, so the first refresh always starts or stops the
     * camera.
     */
    private int lastDisplayType = -1;

    /**
     * Builds the fixed nodes first, then subscribes to every source, starts the ticker, and
     * resolves stored media last, so the first refresh sees all initial state.
     */
    public MonitorView() {
        getStyleClass().add("monitor");
        setSpacing(10);
        setFillWidth(true);
        Region statusDot = FxUtils.addStyleClasses(new Region(), "wl-mon-status-dot");
        this.statusBox = FxUtils.createHBox(6, "wl-mon-status", statusDot, statusLabel);
        HBox head = FxUtils.createHBox(10, "wl-mon-head", FxUtils.createBoundLabel("Live preview", "wl-mon-title"),
                this.statusBox, FxUtils.createSpacer());
        previewCard.getStyleClass().add("card-user");
        // An arc of 20 gives a 10 px corner radius, matching the CornerRadii(10) used for the card
        // backgrounds. Binding the clip size keeps the rounding on the card's edges as it resizes.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        clip.widthProperty().bind(previewCard.widthProperty());
        clip.heightProperty().bind(previewCard.heightProperty());
        previewCard.setClip(clip);

        logoView.setPreserveRatio(true);
        logoView.setFitWidth(40);
        textFlow.getStyleClass().add("card-description");
        bodyBox.getStyleClass().add("card-body");
        textWrap.getChildren().add(textFlow);
        textContainer.getChildren().add(textWrap);
        bodyBox.getChildren().addAll(textContainer);

        previewPane.getChildren().add(previewCard);
        // The preview pane takes all spare vertical space in this VBox but never drops below 260
        // px.
        VBox.setVgrow(previewPane, Priority.ALWAYS);
        previewPane.setMinHeight(260);

        // The timer floats over whatever layout is shown. Mouse transparency lets clicks reach the
        // layout under it, and capping its max size at the preferred size stops the StackPane from
        // stretching it, so the alignment can place it in a corner. updateTimer later replaces the
        // alignment and margin set here.
        timerBox = FxUtils.createHBox(8, "wl-timer-monitor", timerLabel, timerTime);
        timerBox.setAlignment(Pos.BASELINE_LEFT);
        timerBox.setMouseTransparent(true);
        timerBox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        StackPane.setAlignment(timerBox, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(timerBox, new Insets(0, 12, 12, 0));

        Label nowTag = FxUtils.createUpperCaseLabel("On screen now", "wl-mon-now-label");
        nowTag.setMinWidth(Region.USE_PREF_SIZE);
        HBox nowBox = FxUtils.createHBox(10, "wl-mon-now", nowTag, FxUtils.growHorizontally(nowText));

        getChildren().addAll(head, previewPane, actionsBox, nowBox, footer);

        videoView.setErrorHandler(msg -> {
        });
        // The preview player runs at half speed.
        videoPreview.setRate(0.5);

        // Asynchronous: until the answer arrives config is empty, so getDisplayType falls back to
        // 1 and the default layout is shown.
        loadGeneralSettings();

        // Each channel handler writes the pushed value into config under the key the renderers
        // read, then rebuilds the preview.
        disposers.add(slideController.backgroundChannel.subscribe(url -> {
            config.put("background_image", url);
            refresh();
        }));

        disposers.add(slideController.videoChannel.subscribe(video -> {
            config.put("active_video", video);
            refresh();
        }));

        disposers.add(slideController.displayTypeChannel.subscribe(type -> {
            config.put("display_type", type);
            refresh();
        }));

        // A flash token carries no data; it only triggers a reload of the full settings from the
        // server.
        disposers.add(slideController.flashChannel.subscribe(token -> loadBreakerSettings()));

        // The text is stored locally as well as held in the field. The storage listener's equality
        // check then skips a second refresh when the field already holds the value.
        disposers.add(slideController.textChannel.subscribe(text -> {
            // New text replaces any PowerPoint slide.
            if (pptSlide != null && pptSlide.isObject()) clearPptSlide();
            settings.put("displayText", text);
            displayText = text;
            refresh();
        }));

        disposers.add(slideController.pageUrlChannel.subscribe(url -> {
            pageUrl = url;
            refresh();
        }));

        // Storage changes can come from elsewhere in the app. Media keys are passed through
        // emptyToNull, so an empty string clears the media the same way a removed key does.
        disposers.add(settings.addListener((key, oldValue, value) -> {
            switch (key) {
                case "displayText" -> {
                    if (!Objects.equals(displayText, value)) {
                        displayText = value;
                        refresh();
                    }
                }
                case "localBackgroundImage" -> setBackgroundImage(emptyToNull(value));
                case "localPauseBackgroundImage" -> {
                    pauseBackgroundImage = emptyToNull(value);
                    refresh();
                }
                case "localBackgroundVideo" -> setBackgroundVideo(emptyToNull(value));
                case "localLogo" -> setLogoImage(emptyToNull(value));
                case "wlPptName" -> refresh();
                case "wlPptSlide" -> setPptSlide(value == null ? null : JsonUtils.parseJson(value));
                case "wlActiveTimer" -> {
                    // A timer value that parses as missing counts as no timer, which hides the
                    // timer box.
                    activeTimer = value == null || JsonUtils.isMissing(JsonUtils.parseJson(value)) ? null : JsonUtils.parseJson(value);
                    updateTimer();
                }
                case "wlTransparentBackground" -> setTransparentBackground("1".equals(value));
                // Positions are read from OverlaySettings at render time, so a rebuild is all
                // these keys need.
                case "wlTextPosition", "wlLogoPosition", "wlTimerPosition", "wlTimerShowOn" -> refresh();
            }
        }));

        // In-app channel updates.
        disposers.add(ChannelBus.subscribe("evrodex:localBackgroundImage", v -> setBackgroundImage((String) v)));
        disposers.add(ChannelBus.subscribe("evrodex:localPauseBackgroundImage", v -> {
            pauseBackgroundImage = (String) v;
            refresh();
        }));
        disposers.add(ChannelBus.subscribe("evrodex:localBackgroundVideo", v -> setBackgroundVideo((String) v)));
        disposers.add(ChannelBus.subscribe("evrodex:localLogo", v -> setLogoImage((String) v)));
        disposers.add(ChannelBus.subscribe("evrodex:timer", v -> {
            activeTimer = v == null || JsonUtils.isMissing((JsonNode) v) ? null : (JsonNode) v;
            updateTimer();
        }));
        disposers.add(ChannelBus.subscribe("evrodex:pptSlide", v -> setPptSlide((JsonNode) v)));
        disposers.add(ChannelBus.subscribe("evrodex:language", v -> refresh()));

        // Timeline key frames run on the FX thread. Each tick only resamples the clock and updates
        // the timer box, without rebuilding the preview.
        ticker = new Timeline(new KeyFrame(Duration.millis(250), e -> {
            now = System.currentTimeMillis();
            updateTimer();
        }));
        ticker.setCycleCount(Timeline.INDEFINITE);
        ticker.play();

        // Each of these ends in refresh, so the preview is rebuilt a few times during
        // construction; the final refresh covers the PowerPoint slide shown just before it.
        resolveImage("logo", logoImage);
        resolveImage("background", backgroundImage);
        refreshVideo();
        pptView.showNode(pptSlide);
        refresh();
    }

    /**
     * Treats null and "" alike, e.g. "" becomes null, while "a.png" is returned unchanged.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * The channel subscriptions and the indefinite ticker keep running until this is called. It
     * also stops the camera, releases the video views and stops the current scroll band.
     */
    public void dispose() {
        // Unsubscribes first so that no channel or storage event can trigger a refresh while the
        // media players are being released.
        disposers.forEach(Runnable::run);
        footer.dispose();
        ticker.stop();
        cameraView.stop();
        videoView.release();
        videoPreview.release();
        liveVideo.release();
        overlay.dispose();
        if (scrollText != null) scrollText.stop();
    }

    /**
     * Copies the "general" display settings into config. Display type 4 starts the camera at once;
     * any other type stops it. A failure shows the API error message as a danger toast.
     */
    private void loadGeneralSettings() {
        ApiRoutes.SettingsApi.display("general").then(data -> {
            this.config = JsonUtils.copyObject(data);
            if ((int) JsonUtils.getDoubleOr(data, "display_type", 1) == 4) {
                cameraView.startCamera(null);
            } else {
                cameraView.stop();
            }
            refresh();
        }, e -> ToastCenter.getInstance().danger(ApiClient.errorMessage(e)));
    }

    /** Reloads the settings and refreshes the preview. */
    public void loadBreakerSettings() {
        // On failure config keeps its previous contents and the preview is not rebuilt.
        ApiRoutes.SettingsApi.get().then(data -> {
            this.config = JsonUtils.copyObject(data);
            refresh();
        }, e -> {
        });
    }

    private boolean isBreakerActive() {
        return JsonUtils.getBool(config, "breaker_active");
    }

    private int getDisplayType() {
        // Defaults to 1, and a fractional value is truncated, e.g. 2.7 becomes 2.
        return (int) JsonUtils.getDoubleOr(config, "display_type", 1);
    }

    private boolean isShowScrollText() {
        return JsonUtils.getBool(config, "show_scroll_text");
    }

    private int getScrollSpeed() {
        // Worked values: a missing speed gives NaN, which fails raw > 0, so the factor is 1 and
        // the result is 6. A raw 0.1 is raised to 0.2, and 6 × 0.2 = 1.2 rounds to 1. A raw 1.5
        // gives 9. A raw 10 is capped at 4, giving 24. The result always lies in 1 to 24.
        double raw = JsonUtils.getDoubleOr(config, "scroll_text_speed", Double.NaN);
        double factor = raw > 0 ? Math.min(Math.max(raw, 0.2), 4) : 1;
        return (int) Math.max(1, Math.round(6 * factor));
    }

    private boolean isShowLogo() {
        return JsonUtils.getBool(config, "show_logo");
    }

    /**
     * Source line of the breadcrumb: the active PowerPoint or the on-screen text
     * flattened to plain text.
     */
    private String getPreviewText() {
        // A PowerPoint slide takes precedence over text. For example, the name "Sermon.PPTX" with
        // index 2 yields "PowerPoint · Sermon · slide 3", because the suffix is removed
        // case-insensitively and the index is zero-based.
        if (pptSlide != null && pptSlide.isObject()) {
            String name = settings.getOrEmpty("wlPptName");
            if (name.isEmpty()) name = "PowerPoint";
            name = name.replaceAll("(?i)\\.pptx$", "");
            return "PowerPoint · " + name + " · slide " + (pptSlide.path("index").asInt() + 1);
        }
        if (displayText == null || displayText.isEmpty()) return "";
        return HtmlText.toPlainText(displayText);
    }

    // region Media resolution

    private void setBackgroundImage(String value) {
        backgroundImage = value;
        resolveImage("background", value);
    }

    private void setLogoImage(String value) {
        logoImage = value;
        resolveImage("logo", value);
    }

    private void setBackgroundVideo(String value) {
        backgroundVideo = value;
        refreshVideo();
    }

    /**
     * Local media is resolved asynchronously. The callback hops to the FX thread and only stores
     * the URL if the field still holds the same stored value, so a slow lookup cannot overwrite a
     * newer choice. Any other value, including null, is used directly as the URL.
     */
    private void resolveImage(String kind, String stored) {
        boolean isLogo = kind.equals("logo");
        if (stored != null && LocalMediaRegistry.isLocalMedia(stored)) {
            LocalMediaRegistry.resolveUrl(stored).thenAccept(url -> FxUtils.runOnFxThread(() -> {
                if (isLogo && Objects.equals(logoImage, stored)) logoUrl = url;
                if (!isLogo && Objects.equals(backgroundImage, stored)) backgroundUrl = url;
                refreshBackground();
            }));
            return;
        }
        if (isLogo) logoUrl = stored;
        else backgroundUrl = stored;
        refreshBackground();
    }

    /** Recomputes the displayed background URL (the local choice wins over the server setting). */
    private void refreshBackground() {
        // For example, if backgroundUrl is null and config has background_image "bg.jpg", then
        // "bg.jpg" is published. With neither set, "" is published instead of null.
        String current = backgroundUrl != null && !backgroundUrl.isEmpty()
                ? backgroundUrl
                : JsonUtils.getText(config, "background_image");
        slideController.liveBackground.set(current == null ? "" : current);
        refresh();
    }

    private void refreshVideo() {
        String stored = backgroundVideo;
        // A local video only resolves if its id matches the registry's current video, in which
        // case it becomes a file URI. Otherwise resolvedVideo is null and no background video
        // plays. Any other stored value is used as-is.
        if (stored != null && stored.startsWith("wl-local-video:")) {
            LocalMediaRegistry.LocalMediaEntry entry = LocalMediaRegistry.currentVideo();
            resolvedVideo = entry != null
                    && stored.equals("wl-local-video:" + entry.id())
                    ? entry.file().toUri().toString()
                    : null;
            refresh();
            return;
        }
        resolvedVideo = stored;
        refresh();
    }

    // endregion

    // region Transparent background

    /** Switches the preview between the normal and the transparent (checkerboard) background. */
    private void setTransparentBackground(boolean value) {
        // The early return makes a repeated value a no-op, so the listener and the direct call in
        // toggleTransparentBackground rebuild only once between them.
        if (value == transparentBackground) return;
        transparentBackground = value;
        refresh();
    }

    /** Button toggle: persists the choice and applies it. */
    private void toggleTransparentBackground() {
        // The off state is stored by removing the key, not by writing "0". Both read as off.
        boolean next = !transparentBackground;
        if (next) settings.put("wlTransparentBackground", "1");
        else settings.remove("wlTransparentBackground");
        setTransparentBackground(next);
    }

    /** Checkerboard shown on the preview card while the background is transparent. */
    private static Background createCheckerBackground() {
        // A 20 × 20 tile split into four 10 px squares. The square is light when x and y fall on
        // the same side of 10. For example, (3, 4) is light and (3, 15) is dark. The tile repeats
        // every 20 px, and the 10 px radius matches the card clip.
        var image = new WritableImage(20, 20);
        Color dark = Color.web("#2a2b33");
        Color light = Color.web("#3b3d48");
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                boolean lightSquare = (x < 10) == (y < 10);
                image.getPixelWriter().setColor(x, y, lightSquare ? light : dark);
            }
        }
        var pattern = new ImagePattern(image, 0, 0, 20, 20, false);
        return new Background(new BackgroundFill(pattern, new CornerRadii(10), Insets.EMPTY));
    }

    // endregion

    /**
     * Configures the native FX text container alignment + optional color boxing.
     */
    private void updateTextLayout(String raw) {
        // When TextBackgrounds paints a box, the wrapper shrinks to its preferred width so the box
        // hugs the text, and text_align positions it. Without a box, the wrapper spans the full
        // width from the top-left, and the TextFlow's own alignment arranges the lines. The 25 is
        // the same font size used for the text itself.
        boolean hasBg = TextBackgrounds.applyBackground(textWrap, config, raw, 25);
        textWrap.setMaxWidth(hasBg ? Region.USE_PREF_SIZE : Double.MAX_VALUE);
        StackPane.setAlignment(textWrap, hasBg
                ? TextBackgrounds.parseAlignment(JsonUtils.getTextOr(config, "text_align", "left"))
                : Pos.TOP_LEFT);
    }

    // region PowerPoint slide

    private void setPptSlide(JsonNode next) {
        // A JSON null node is treated the same as no slide.
        pptSlide = (next == null || next.isNull()) ? null : next;
        pptView.showNode(pptSlide);
        refresh();
    }

    // endregion

    // region Native style builder

    private HtmlText.TextStyle buildTextStyle(double fontSize) {
        // Each property falls back to a fixed default when config lacks it. An unparsable color
        // becomes red.
        HtmlText.TextStyle style = new HtmlText.TextStyle();
        style.fontFamily = JsonUtils.getTextOr(config, "font", "Courier New");
        style.fontSize = fontSize;
        style.fontStyle = JsonUtils.getTextOr(config, "font_style", "normal");
        style.weight = JsonUtils.getTextOr(config, "font_weight", "normal");
        style.color = HtmlText.parseColor(JsonUtils.getTextOr(config, "color", "red"), javafx.scene.paint.Color.RED);
        style.alignment = HtmlText.parseAlignment(JsonUtils.getTextOr(config, "text_align", "left"));
        return style;
    }

    // endregion

    private void refresh() {
        // A call from another thread does nothing, so async callbacks must reach this through
        // runOnFxThread, as resolveImage does.
        if (!FxUtils.isFxThread()) return;

        boolean breaker = isBreakerActive();
        String statusKey = breaker ? "Paused" : "Live";

        statusLabel.setText(Translations.translate(statusKey));
        FxUtils.toggleStyleClass(statusBox, "paused", breaker);
        FxUtils.toggleStyleClass(statusBox, "live", !breaker);
        // The pause state is shown only through statusBox's classes; this class on the view itself
        // is always cleared.
        FxUtils.toggleStyleClass(this, "pause", false);

        int type = getDisplayType();
        // Every layout adds fresh content to the pane, so the pane is emptied first. The timer box
        // is re-added afterwards.
        previewPane.getChildren().clear();

        // Starting or stopping the camera only on a change of type keeps the frequent refreshes
        // from restarting it.
        if (type != lastDisplayType) {
            if (type == 4) cameraView.startCamera(null);
            else cameraView.stop();
            lastDisplayType = type;
        }
        // The half-rate preview video only plays in the video layout (type 222), the live video
        // only in the live layout (type 3) and the background video only in the default layout.
        if (type != 222) videoPreview.release();
        if (type != 3) liveVideo.release();
        // The background player is released for every non-default type. In the default layout,
        // showPreviewLayout decides whether it plays.
        if (type == 2 || type == 3 || type == 4 || type == 222) videoView.release();

        // Any type other than 2, 3, 4 or 222, including the default 1, gets the default layout.
        switch (type) {
            case 2 -> showWebLayout();
            case 3 -> showLiveLayout();
            case 4 -> showCameraLayout();
            case 222 -> showVideoLayout();
            default -> showPreviewLayout();
        }

        // Adding the timer last places it above the layout in the StackPane's stacking order.
        if (!previewPane.getChildren().contains(timerBox)) {
            previewPane.getChildren().add(timerBox);
        }
        updateTimer();

        buildActions();

        // An empty source line shows the translated placeholder, gets the "empty" class and has no
        // tooltip.
        String previewText = getPreviewText();
        nowText.setText(previewText.isEmpty() ? Translations.translate("Nothing on screen") : previewText);
        FxUtils.toggleStyleClass(nowText, "empty", previewText.isEmpty());
        nowText.setTooltip(previewText.isEmpty() ? null : new Tooltip(previewText));
    }

    // region Preview layouts

    private void showPreviewLayout() {
        // Image choice: while paused, a pause image wins if one is set. While a resolved video
        // plays and the view is not paused, no image is used because the video covers the card.
        // Otherwise the local URL is used, then config's background_image. The local backgroundUrl
        // shadows the field.
        boolean breakerActive = isBreakerActive();

        String backgroundSource = breakerActive && pauseBackgroundImage != null
                ? pauseBackgroundImage
                : backgroundUrl;
        String backgroundUrl = resolvedVideo != null && !breakerActive
                ? null
                : backgroundSource != null ? backgroundSource : JsonUtils.getText(config, "background_image");

        if (transparentBackground) {
            previewCard.setBackground(createCheckerBackground());
        } else {
            Backgrounds.applyBackground(previewCard,
                    JsonUtils.getTextOr(config, "background_color", "black"),
                    backgroundUrl,
                    JsonUtils.getTextOr(config, "background_size", "cover"),
                    JsonUtils.getTextOr(config, "background_position", "center"),
                    10);
        }
        // The video layout moves textContainer into its own box, and a node has only one parent.
        // This check moves it back into bodyBox.
        previewCard.getChildren().clear();

        if (textContainer.getParent() != bodyBox || bodyBox.getChildren().size() != 1) {
            bodyBox.getChildren().setAll(textContainer);
        }

        // The background video plays only when not paused and not transparent. In every other case
        // the player is released.
        if (resolvedVideo != null && !breakerActive && !transparentBackground) {
            videoView.setMediaUrl(resolvedVideo);
            previewCard.getChildren().add(videoView);
        } else {
            videoView.release();
        }

        logoView.setImage(isShowLogo() && logoUrl != null ? FxUtils.loadImage(logoUrl) : null);
        // logoView is shared with showVideoLayout, which sizes it at 60.
        logoView.setFitWidth(40);
        FxUtils.setVisibleAndManaged(logoView, isShowLogo());

        String displayText = this.displayText == null ? "" : this.displayText;
        HtmlText.renderInto(textFlow, displayText, buildTextStyle(25));
        textFlow.setEffect(TextShadows.toEffect(config, 25));
        textFlow.setTextAlignment(HtmlText.parseAlignment(JsonUtils.getTextOr(config, "text_align", "left")));
        updateTextLayout(displayText);
        FxUtils.setVisibleAndManaged(textContainer, true);
        // Padding example: with the text at the bottom, the logo at the bottom and scroll text on,
        // the bottom padding is 55 + 40 = 95. With the text at the top and the logo at the top,
        // the top padding is 55. Every other case gets 15.
        String textPos = OverlaySettings.getTextPosition();
        boolean textAtTop = "top".equals(textPos);
        boolean textAtBottom = "bottom".equals(textPos);
        StackPane.setAlignment(bodyBox, Pos.TOP_LEFT);
        bodyBox.setAlignment(textAtTop ? Pos.TOP_LEFT : (textAtBottom ? Pos.BOTTOM_LEFT : Pos.CENTER_LEFT));
        bodyBox.setFillWidth(true);
        String logoPos = isShowLogo() ? OverlaySettings.getLogoPosition() : "";
        double textTopPad = textAtTop && logoPos.startsWith("top") ? 55 : 15;
        double textBotPad = textAtBottom
                ? (logoPos.startsWith("bottom") ? 55 : 15) + (isShowScrollText() ? 40 : 0)
                : 15;
        bodyBox.setPadding(new Insets(textTopPad, 15, textBotPad, 15));
        VBox.setMargin(textContainer, Insets.EMPTY);
        textFlow.setMaxWidth(Double.MAX_VALUE);
        previewCard.getChildren().add(bodyBox);

        // The position maps to a corner: a value starting with "bottom" gives a bottom corner, and
        // one ending with "right" gives a right corner. For example, "center" falls back to
        // TOP_LEFT.
        if (isShowLogo()) {
            String position = OverlaySettings.getLogoPosition();
            Pos alignment = position.startsWith("bottom")
                    ? (position.endsWith("right") ? Pos.BOTTOM_RIGHT : Pos.BOTTOM_LEFT)
                    : (position.endsWith("right") ? Pos.TOP_RIGHT : Pos.TOP_LEFT);
            StackPane.setAlignment(logoView, alignment);
            StackPane.setMargin(logoView, new Insets(12));
            previewCard.getChildren().add(logoView);
        }

        // Title / lyrics overlay.
        previewCard.getChildren().add(overlay);

        // PowerPoint slide, below the announcement band.
        if (pptSlide != null && pptSlide.isObject() && !breakerActive) {
            // Children stack in the order added: video, text, logo, overlay, slide, band. A slide
            // therefore covers the overlay, and the band is drawn over the slide.
            previewCard.getChildren().add(pptView);
        }

        if (isShowScrollText()) {
            Node scrollNode = createScrollNode(20);
            StackPane.setAlignment(scrollNode, Pos.BOTTOM_CENTER);
            previewCard.getChildren().add(scrollNode);
        }

        previewPane.getChildren().add(previewCard);
    }

    /**
     * Shows the config's active_video on black at half rate. It borrows the shared textContainer,
     * which removes it from bodyBox until the default layout takes it back.
     */
    private void showVideoLayout() {
        previewCard.getChildren().clear();
        Backgrounds.applyBackground(previewCard, "#000", null, null, null, 10);

        videoPreview.setMediaUrl(JsonUtils.getText(config, "active_video"));

        logoView.setImage(isShowLogo() && logoUrl != null ? FxUtils.loadImage(logoUrl) : null);
        logoView.setFitWidth(60);
        FxUtils.setVisibleAndManaged(logoView, isShowLogo());

        Button fullscreenBtn = new Button();

        VBox layoutBox = FxUtils.createVBox(10, null);
        layoutBox.setPadding(new Insets(16));

        HBox topBar = FxUtils.createHBox(0, null, logoView, FxUtils.createSpacer());
        layoutBox.getChildren().add(topBar);

        HtmlText.TextStyle style = buildTextStyle(25);
        HtmlText.renderInto(textFlow, this.displayText == null ? "" : this.displayText, style);
        textFlow.setEffect(TextShadows.toEffect(config, 25));
        updateTextLayout(this.displayText);
        FxUtils.setVisibleAndManaged(textContainer, true);
        layoutBox.getChildren().add(textContainer);

        previewCard.getChildren().addAll(videoPreview, layoutBox);

        // The scroll band here goes into the pane, above the card, not into the card itself.
        fullscreenBtn.setVisible(false);

        previewPane.getChildren().add(previewCard);

        if (isShowScrollText()) {
            Node scrollNode = createScrollNode(20);
            StackPane.setAlignment(scrollNode, Pos.BOTTOM_CENTER);
            previewPane.getChildren().add(scrollNode);
        }
    }

    private void showWebLayout() {
        // A published page, else the PDF the display windows show (the settings' file). A repeated
        // URL is not parsed again, and an empty one shows a blank pane.
        pdfView.showPdf(pageUrl.isEmpty() ? JsonUtils.getText(config, "file") : pageUrl);

        VBox pdfBox = FxUtils.createVBox(0, null, pdfView);
        // The PDF gets half the scene height, with a minimum of 200. For example, a 300 px scene
        // gives 150, which is raised to 200. With no scene yet, 400 is used.
        pdfView.setPrefHeight(Math.max(200, this.getScene() == null ? 400 : this.getScene().getHeight() * 0.5));

        if (isShowScrollText()) {
            pdfBox.getChildren().add(createScrollNode(20));
        }

        previewPane.getChildren().add(pdfBox);
        StackPane.setAlignment(pdfBox, Pos.TOP_CENTER);
    }

    /**
     * Every node here is created again on each refresh, apart from the liveVideo player. The
     * breaker button shows "▶" while paused and "■" otherwise, and toggles between resume and
     * pause.
     */
    private void showLiveLayout() {
        VBox layoutBox = FxUtils.createVBox(8, "card-body");
        layoutBox.setStyle("-fx-background-color: black; -fx-padding: 15;");

        Label liveLabel = FxUtils.createBoundLabel("Live");
        liveLabel.setStyle("-fx-text-fill: darkred; -fx-font-weight: bold;");
        layoutBox.getChildren().add(liveLabel);

        if (isShowLogo()) {
            ImageView logoView = new ImageView(logoUrl != null ? FxUtils.loadImage(logoUrl) : null);
            logoView.setFitWidth(40);
            logoView.setPreserveRatio(true);
            layoutBox.getChildren().add(logoView);
        }

        liveVideo.setMinHeight(200);
        liveVideo.setMediaUrl(JsonUtils.getText(config, "active_video"));
        layoutBox.getChildren().add(FxUtils.growVertically(liveVideo));

        if (isShowScrollText()) {
            layoutBox.getChildren().add(createScrollNode(20));
        }

        Button closeBtn = FxUtils.createGraphicButton(new Label("✕"), "Clear screen text", "btn", "btn-dark", "btn-sm");
        closeBtn.setOnAction(e -> clearText());

        Button breakBtn = FxUtils.createGraphicButton(new Label(isBreakerActive() ? "▶" : "■"), "Session breaker", "btn", "btn-dark", "btn-sm");
        breakBtn.setOnAction(e -> {
            if (isBreakerActive()) resumeBreaker();
            else pauseBreaker();
        });

        layoutBox.getChildren().add(FxUtils.createHBox(8, null, closeBtn, breakBtn));
        previewPane.getChildren().add(layoutBox);
    }

    /**
     * Builds fresh nodes each refresh, with local variables shadowing the shared text fields. Only
     * one of the two appears at the bottom: the text caption, or the scroll band when scroll text
     * is on.
     */
    private void showCameraLayout() {
        StackPane cameraRoot = new StackPane();
        cameraRoot.setStyle("-fx-background-color: green;");
        cameraRoot.getChildren().add(cameraView);

        if (isShowLogo()) {
            ImageView logoView = new ImageView(logoUrl != null ? FxUtils.loadImage(logoUrl) : null);
            logoView.setFitWidth(40);
            logoView.setPreserveRatio(true);
            StackPane.setAlignment(logoView, Pos.TOP_LEFT);
            StackPane.setMargin(logoView, new Insets(10, 0, 0, 5));
            cameraRoot.getChildren().add(logoView);
        }

        if (!isShowScrollText()) {
            HtmlText.TextStyle style = buildTextStyle(25);
            TextFlow textFlow = HtmlText.render(displayText == null ? "" : displayText, style);

            textFlow.setEffect(TextShadows.toEffect(config, 25));

            StackPane wrap = new StackPane(textFlow);
            wrap.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            boolean hasBg = TextBackgrounds.applyBackground(wrap, config, displayText, 25);
            if (hasBg) {
                StackPane.setAlignment(wrap, TextBackgrounds.parseAlignment(
                        JsonUtils.getTextOr(config, "text_align", "left")));
            }

            StackPane textContainer = new StackPane(wrap);
            textContainer.setStyle("-fx-background-color: rgba(0,0,0,0.7); -fx-padding: 10 20 10 20;");
            textContainer.setMaxHeight(Region.USE_PREF_SIZE);
            // The caption box hugs its content because its max height is its preferred height, and
            // the text is always centered here, whatever text_align says.
            textFlow.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);

            StackPane.setAlignment(textContainer, Pos.BOTTOM_CENTER);
            cameraRoot.getChildren().add(textContainer);
        } else {
            Node scrollNode = createScrollNode(20);
            StackPane.setAlignment(scrollNode, Pos.BOTTOM_CENTER);
            cameraRoot.getChildren().add(scrollNode);
        }

        previewPane.getChildren().add(cameraRoot);
    }

    // endregion

    // region Scroll text and timer

    private Node createScrollNode(double fontSize) {
        // The overlay reserves the band's height at the bottom. The parent listener resets the
        // reserve to 0 when the band is removed, for example by the pane being cleared on the next
        // refresh.
        Node node = buildScrollText(fontSize);
        // Keep live text/lyrics overlays clear of the announcement band.
        if (node instanceof Region region) {
            region.heightProperty().addListener((obs, o, n) ->
                    overlay.setBottomReserve(region.getParent() == null ? 0 : n.doubleValue()));
            region.parentProperty().addListener((obs, o, p) ->
                    overlay.setBottomReserve(p == null ? 0 : region.getHeight()));
        }
        return node;
    }

    /**
     * The previous marquee is stopped before a new one replaces it. The factory builds the label
     * in the configured font size and color, and "inherit" means no font family is set.
     */
    private Node buildScrollText(double fontSize) {
        String textRaw = JsonUtils.getText(config, "scroll_text");
        String font = JsonUtils.getTextOr(config, "scroll_text_font", "inherit");
        String color = JsonUtils.getTextOr(config, "scroll_text_color", "white");
        javafx.scene.paint.Paint paint = HtmlText.parseColor(color, javafx.scene.paint.Color.WHITE);

        if (scrollText != null) scrollText.stop();

        scrollText = new MarqueePane(false, () -> {
            Label label = new Label(textRaw);
            label.setStyle("-fx-font-size: " + fontSize + "px;"
                    + (font.equals("inherit") ? "" : "-fx-font-family: '" + font + "';"));
            label.setTextFill(paint);
            label.setMinWidth(Region.USE_PREF_SIZE);
            return label;
        });
        scrollText.setSpeedFromRate(getScrollSpeed());

        String bgColor = JsonUtils.getTextOr(config, "scroll_text_background_color", "red");
        scrollText.setStyle("-fx-background-color: " + toRgba(bgColor) + ";");
        // Equal min and max heights fix the band at its preferred height, while it may stretch to
        // any width.
        scrollText.setMaxHeight(Region.USE_PREF_SIZE);
        scrollText.setMinHeight(Region.USE_PREF_SIZE);
        scrollText.setMaxWidth(Double.MAX_VALUE);
        return scrollText;
    }

    /**
     * Example: "#ff000080" becomes "rgba(255,0,0,0.502)", since 128/255 rounds to 0.502.
     * Locale.ROOT keeps a dot as the decimal mark. Any value Color.web rejects, including null
     * through the trim call, yields "red".
     */
    public static String toRgba(String color) {
        try {
            javafx.scene.paint.Color c = javafx.scene.paint.Color.web(color.trim());
            int r = (int) Math.round(c.getRed() * 255);
            int g = (int) Math.round(c.getGreen() * 255);
            int b = (int) Math.round(c.getBlue() * 255);
            return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)", r, g, b, c.getOpacity());
        } catch (Exception e) {
            return "red";
        }
    }

    /**
     * A paused timer reports its stored remaining seconds. A running one counts down to endsAt.
     * For example, 1500 ms left rounds up to 2, -500 ms gives 0, and -1500 ms gives -1. A missing
     * or non-object timer gives 0.
     */
    private int remainingSeconds() {
        JsonNode t = this.activeTimer;
        if (t == null || !t.isObject()) return 0;
        if (JsonUtils.getBool(t, "paused")) {
            return (int) JsonUtils.getDoubleOr(t, "remaining", 0);
        }
        return (int) Math.ceil((JsonUtils.getDoubleOr(t, "endsAt", 0) - now) / 1000.0);
    }

    /**
     * Examples: 3725 gives "1:02:05", 65 gives "1:05", and -75 gives "+1:15". Overtime uses the
     * absolute value with a plus sign, and hours appear only from 3600 seconds up.
     */
    public static String formatTime(int s) {
        int total = Math.abs(s);
        int hours = total / 3600;
        int minutes = (total % 3600) / 60;
        int secs = total % 60;
        String sign = s < 0 ? "+" : "";
        String time = hours > 0
                ? hours + ":" + String.format("%02d", minutes)
                : String.valueOf(minutes);
        return sign + time + ":" + String.format("%02d", secs);
    }

    /**
     * A hidden timer returns before any update, so its labels keep their last text. At the bottom,
     * the margin grows by 40 while scroll text is on so the timer clears the band.
     */
    private void updateTimer() {
        boolean visible = activeTimer != null && activeTimer.isObject() && OverlaySettings.timerShowsOnScreens();
        timerBox.setVisible(visible);
        if (!visible) return;

        Pos pos = OverlaySettings.parsePosition(OverlaySettings.getTimerPosition());
        StackPane.setAlignment(timerBox, pos);
        boolean atBottom = pos.getVpos() == javafx.geometry.VPos.BOTTOM;
        StackPane.setMargin(timerBox, atBottom
                ? new Insets(0, 12, 12 + (isShowScrollText() ? 40 : 0), 12)
                : new Insets(12, 12, 0, 12));

        int remaining = remainingSeconds();
        timerLabel.setText(JsonUtils.getText(activeTimer, "label"));
        timerTime.setText(formatTime(remaining));
        // A remaining time of 0 or less marks the timer as over. A time of 1 to 60 seconds marks a
        // warning, so the two classes never apply together.
        FxUtils.toggleStyleClass(timerBox, "is-over", remaining <= 0);
        FxUtils.toggleStyleClass(timerBox, "is-warning", remaining > 0 && remaining <= 60);
        FxUtils.toggleStyleClass(timerBox, "is-paused", JsonUtils.getBool(activeTimer, "paused"));
    }

    // endregion

    // region Quick actions

    private Button createActionButton(String text, Node icon, Runnable action) {
        // Every button grows horizontally with equal priority, so the buttons share the row's
        // width.
        StackPane iconBox = FxUtils.createStackPane("monitor-action-icon", icon);
        Label label = FxUtils.createBoundLabel(text, "monitor-action-label");
        VBox vbox = FxUtils.createVBox(4, null, iconBox, label);
        vbox.setAlignment(Pos.CENTER);

        Button button = new Button();
        button.setGraphic(vbox);
        button.getStyleClass().add("monitor-action-btn");
        button.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(button, Priority.ALWAYS);
        button.setOnAction(ev -> action.run());
        return button;
    }

    private void buildActions() {
        // The row is rebuilt on every refresh, so each label, icon and active class follows the
        // current state.
        actionsBox.getChildren().clear();

        Icon clearIcon = Icon.create(20, 29, 0, true, new String[]{"M14.5 26.3667C12.8861 26.3667 11.3694 " +
                "26.0604 9.94998 25.4479C8.53054 24.8354 7.29581 24.0042 6.24581 22.9542C5.19581 21.9042 4.36456 20.6695 3.75206 " +
                "19.25C3.13956 17.8306 2.83331 16.3139 2.83331 14.7C2.83331 13.0861 3.13956 11.5695 3.75206 10.15C4.36456 8.73057 " +
                "5.19581 7.49584 6.24581 6.44584C7.29581 5.39584 8.53054 4.56459 9.94998 3.95209C11.3694 3.33959 12.8861 3.03334 " +
                "14.5 3.03334C16.1139 3.03334 17.6305 3.33959 19.05 3.95209C20.4694 4.56459 21.7041 5.39584 22.7541 6.44584C23.8041 " +
                "7.49584 24.6354 8.73057 25.2479 10.15C25.8604 11.5695 26.1666 13.0861 26.1666 14.7C26.1666 16.3139 25.8604 17.8306 " +
                "25.2479 19.25C24.6354 20.6695 23.8041 21.9042 22.7541 22.9542C21.7041 24.0042 20.4694 24.8354 19.05 25.4479C17.6305 " +
                "26.0604 16.1139 26.3667 14.5 26.3667ZM14.5 24.0333C15.55 24.0333 16.5611 23.8632 17.5333 23.5229C18.5055 23.1827 " +
                "19.4 22.6917 20.2166 22.05L7.14998 8.98334C6.50831 9.80001 6.01734 10.6945 5.67706 11.6667C5.33679 12.6389 5.16665 " +
                "13.65 5.16665 14.7C5.16665 17.3056 6.07081 19.5125 7.87915 21.3208C9.68748 23.1292 11.8944 24.0333 14.5 24.0333ZM21.85 " +
                "20.4167C22.4916 19.6 22.9826 18.7056 23.3229 17.7333C23.6632 16.7611 23.8333 15.75 23.8333 14.7C23.8333 12.0945 22.9291 " +
                "9.88751 21.1208 8.07918C19.3125 6.27084 17.1055 5.36668 14.5 5.36668C13.45 5.36668 12.4389 5.53682 11.4666 5.87709C10.4944 " +
                "6.21737 9.59998 6.70834 8.78331 7.35001L21.85 20.4167Z"});
        actionsBox.getChildren().add(createActionButton("Clear Text", clearIcon, this::clearText));

        if (!isBreakerActive()) {
            Icon pauseIcon = Icon.create(20, 29, 0, true, new String[]{"M10 7H12V22H10V7Z", "M17 7H19V22H17V7Z"});
            actionsBox.getChildren().add(createActionButton("Pause Presentation", pauseIcon, this::pauseBreaker));
        } else {
            Icon resumeIcon = Icon.create(20, 29, 0, true, new String[]{"M10 7L22 14.5L10 22V7Z"});
            Button resumeBtn = createActionButton("Resume Presentation", resumeIcon, this::resumeBreaker);
            resumeBtn.getStyleClass().add("active");
            actionsBox.getChildren().add(resumeBtn);
        }

        Icon checkerIcon = Icon.create(20, 2, new String[]{
                // Rounded rectangle
                Icon.roundedRectPath(3, 3, 18, 18, 2),
                "M3 9h6V3M9 9v6h6V9h6M15 15v6M3 15h6M15 9V3"
        });
        Button transparentBtn = createActionButton("Transparent", checkerIcon, this::toggleTransparentBackground);
        FxUtils.toggleStyleClass(transparentBtn, "active", transparentBackground);
        FxUtils.installTooltip(transparentBtn, transparentBackground
                ? "Transparent background on: click to show the background again"
                : "Make the display background transparent (for OBS, Wirecast...)");
        actionsBox.getChildren().add(transparentBtn);

        Icon bellIcon = Icon.create(20, new String[]{"M12 22c1.1 0 2-.9 2-2h-4c0 1.1.89 2 2 2Zm6-6v-5c0-3.07-1.63-5.64-4.5-6.32V4a1.5 1.5 0 0 0-3 0v.68C7.64 5.36 6 7.92 6 11v5l-2 2v1h16v-1l-2-2Z"});
        Button announcementBtn = createActionButton("Announcement", bellIcon, this::toggleScrollText);
        FxUtils.toggleStyleClass(announcementBtn, "announcement-active", isShowScrollText());
        actionsBox.getChildren().add(announcementBtn);
    }

    private void pauseBreaker() {
        // Updates the local state first so the preview switches at once. The server patch also
        // forces display type 1. On success, the on-screen text is cleared, the settings_updated
        // and token_flash timestamps are bumped, and config is reloaded. A failure only shows a
        // message.
        config.put("breaker_active", true);
        refresh();
        ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf(
                "display_type", 1, "breaker_active", true
        )).then(data -> {
            settings.put("settings_updated", String.valueOf(System.currentTimeMillis()));
            settings.remove("displayText");
            settings.put("token_flash", String.valueOf(System.currentTimeMillis()));
            displayText = null;
            loadBreakerSettings();
        }, err -> FxUtils.showTranslatedText("Failed to save settings. Please try again later."));
    }

    private void resumeBreaker() {
        // Resumes optimistically like pauseBreaker, but leaves the display type and the text
        // untouched.
        config.put("breaker_active", false);
        refresh();
        ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf("breaker_active", false))
                .then(data -> {
                    settings.put("token_flash", String.valueOf(System.currentTimeMillis()));
                    loadBreakerSettings();
                }, err -> FxUtils.showTranslatedText("Failed to save settings. Please try again later."));
    }

    private void saveSetting(String key, Object value) {
        ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf(key, value)).then(data -> {
            settings.put("token_flash", String.valueOf(System.currentTimeMillis()));
            loadBreakerSettings();
            // Only the Integer 4 matches here, not 4.0 or "4". That case reloads the general
            // settings, which start the camera; any other saved key stops it.
            if (key.equals("display_type") && Integer.valueOf(4).equals(value)) {
                loadGeneralSettings();
            } else {
                cameraView.stop();
            }
        }, err -> FxUtils.showTranslatedText("Failed to save settings. Please try again later."));
    }

    private void toggleScrollText() {
        boolean isShow = isShowScrollText();
        // The toggle flips between 1 and 0 and applies it locally at once. The failure handler
        // restores the old value and rebuilds before showing the message.
        int newVal = isShow ? 0 : 1;

        config.put("show_scroll_text", newVal);
        refresh();

        ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf("show_scroll_text", newVal))
                .then(data ->
                        settings.put("token_flash", String.valueOf(System.currentTimeMillis())
                ), err -> {
            config.put("show_scroll_text", isShow ? 1 : 0);
            refresh();
            FxUtils.showTranslatedText("Failed to save settings. Please try again later.");
        });
    }

    /** Clears the on-screen text and any PowerPoint slide. */
    private void clearText() {
        // The text is removed from storage as well as from the field, so a stored value cannot
        // bring it back on the next change.
        settings.remove("displayText");
        displayText = null;
        clearPptSlide();
        refresh();
    }

    private void clearPptSlide() {
        // Returns early when there is neither a stored nor a held slide. Otherwise it clears both,
        // blanks the slide view and publishes null so other subscribers drop the slide too.
        if (settings.getOrNull("wlPptSlide") == null && pptSlide == null) return;
        settings.remove("wlPptSlide");
        pptSlide = null;
        pptView.showNode(null);
        ChannelBus.publish("evrodex:pptSlide", null);
    }

    // endregion
}
