/*
 * Shows a full-screen window with a caption, a large countdown and a progress bar for the timer
 * stored under one local-storage key, or a placeholder message when none is stored. timerState is
 * loaded at construction and replaced whenever the storage listener sees that key change. refresh
 * reads it and recomputes every size, colour and text. refresh runs on a 250 ms repeating
 * timeline, on each resize and on each storage change, so the countdown advances between storage
 * updates. Hiding the window stops the ticker and removes the storage listener.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Full-screen countdown: a ticking countdown (negative once it has ended,
 * flashing), the timer label and a progress bar. State is read from the
 * {@code wlActiveTimer} storage key.
 */
public final class TimerStage extends Stage {

    private static final String TIMER_KEY = "wlActiveTimer";

    private final Label captionLabel = new Label();
    private final Label countdownLabel = new Label();
    private final Label placeholderLabel = new Label();
    private final Region progressFill = new Region();
    private final StackPane progressTrack = new StackPane(progressFill);
    private final VBox timerBox = new VBox();
    private final StackPane rootPane = new StackPane();
    private final Timeline tickTimeline;
    private final Runnable unsubscribe;

    /**
     * Loaded once here; after that, only the storage listener below replaces it.
     */
    private JsonNode timerState = JsonUtils.storedJson(TIMER_KEY);

    public TimerStage(Screen screen) {
        EvroDexApp.applyIcons(this);
        setTitle("Worship Light · Timer");
        rootPane.setStyle("-fx-background-color: #000;");
        var scene = new Scene(rootPane, 800, 600, Color.BLACK);
        EvroDexApp.applyStylesheet(scene);
        setScene(scene);

        // The window is sized to the target screen's bounds before going full screen, so leaving
        // full screen still covers that screen.
        var bounds = screen.getBounds();
        setX(bounds.getMinX());
        setY(bounds.getMinY());
        setWidth(bounds.getWidth());
        setHeight(bounds.getHeight());
        setFullScreenExitHint("");
        // No key leaves full screen by default; the F key and a double-click toggle it instead.
        setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
        setFullScreen(true);

        captionLabel.setTextFill(Color.web("#c8cce0"));
        captionLabel.setWrapText(true);
        captionLabel.setAlignment(Pos.CENTER);
        captionLabel.setTextAlignment(TextAlignment.CENTER);

        countdownLabel.setTextFill(Color.WHITE);
        countdownLabel.setMinWidth(Region.USE_PREF_SIZE);

        placeholderLabel.setTextFill(Color.web("#6b6f85"));

        progressTrack.setAlignment(Pos.CENTER_LEFT);
        progressTrack.setStyle("-fx-background-color: #1c1d29; -fx-background-radius: 999;");
        progressFill.setStyle("-fx-background-radius: 999;");

        timerBox.setAlignment(Pos.CENTER);
        timerBox.getChildren().addAll(captionLabel, countdownLabel, progressTrack);
        rootPane.getChildren().addAll(timerBox, placeholderLabel);

        rootPane.widthProperty().addListener((obs, ov, nv) -> refresh());
        rootPane.heightProperty().addListener((obs, ov, nv) -> refresh());
        scene.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                // Escape dismisses the whole timer display rather than only leaving full screen.
                DisplayManager.dismissTimer();
            } else if (event.getCode() == KeyCode.F && !event.isControlDown() && !event.isMetaDown()
                    && !event.isAltDown()) {
                // F with no modifier toggles full screen; combinations with Ctrl, Meta or Alt are
                // ignored.
                setFullScreen(!isFullScreen());
            }
        });
        scene.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() == 2) {
                setFullScreen(!isFullScreen());
            }
        });

        unsubscribe = LocalStorage.getInstance().addListener((key, oldValue, newValue) -> {
            if (TIMER_KEY.equals(key)) {
                // A null value, which is the key being removed, clears the state, so refresh shows
                // the placeholder.
                timerState = newValue == null ? null : JsonUtils.parseJson(newValue);
                refresh();
            }
        });

        // Four ticks a second keep the whole-second display and the half-second flash phase
        // current.
        tickTimeline = new Timeline(new KeyFrame(Duration.millis(250), event -> refresh()));
        tickTimeline.setCycleCount(Animation.INDEFINITE);
        tickTimeline.play();

        setOnHidden(event -> {
            tickTimeline.stop();
            // Runs the unsubscribe handle that addListener returned, so no stale listener calls
            // refresh on a hidden window.
            unsubscribe.run();
        });
        refresh();
    }

    public boolean canExit() {
        return StageCloser.isMarkedForClose(this);
    }

    /**
     * Stops ticking first, then marks the stage so canExit reports true.
     */
    public void shutdown() {
        tickTimeline.stop();
        StageCloser.markForClose(this);
    }

    private boolean hasTimer() {
        // Any stored value that is not a JSON object counts as no timer.
        return timerState != null && timerState.isObject();
    }

    /** Remaining seconds at wall-clock now; negative once the timer has ended. */
    private int remainingSeconds() {
        if (!hasTimer()) {
            return 0;
        }
        if (JsonUtils.getBool(timerState, "paused")) {
            // While paused, the stored "remaining" value is shown as is, without any clock
            // arithmetic.
            return (int) JsonUtils.getDoubleOr(timerState, "remaining", 0);
        }
        double ends = JsonUtils.getDoubleOr(timerState, "endsAt", 0);
        // The value is rounded up to whole seconds. For example, 1.2 s left shows 2, 0.2 s past
        // the end gives 0, and 1.2 s past gives -1.
        return (int) Math.ceil((ends - System.currentTimeMillis()) / 1000.0);
    }

    private void refresh() {
        // The widths are clamped to 1 so the font and bar calculations stay positive before the
        // first layout, when the pane reports 0.
        double width = Math.max(1, rootPane.getWidth());
        double height = Math.max(1, rootPane.getHeight());
        boolean active = hasTimer();
        timerBox.setVisible(active);
        placeholderLabel.setVisible(!active);
        placeholderLabel.setText(Translations.translate("No timer running"));
        // The placeholder font is 5% of the shorter side with an 18 px floor; for example, on a
        // 1920x1080 screen it is 54 px.
        placeholderLabel.setFont(Font.font("Roboto", Math.max(18, Math.min(width, height) * 0.05)));
        if (!active) {
            return;
        }

        int remaining = remainingSeconds();
        int duration = (int) JsonUtils.getDoubleOr(timerState, "duration", 0);
        boolean paused = JsonUtils.getBool(timerState, "paused");
        String time = MonitorView.formatTime(remaining);

        // The font size fits the text's width, assuming about 0.6 em per character (at least 4
        // em), capped at 45% of the height. For example, 5 characters on 1920x1080 gives 1728 / 4
        // = 432 px, under the 486 px cap.
        double countdownSize = Math.min(width * 0.9 / Math.max(4, time.length() * 0.6), height * 0.45);
        countdownLabel.setFont(Font.font("Roboto", FontWeight.BOLD, countdownSize));
        countdownLabel.setText(time);
        // There are three colour bands: ended (0 or below), the last minute (1 to 60 seconds), and
        // everything else.
        Color countdownColor = remaining <= 0 ? Color.web("#ff4d4f")
                : remaining <= 60 ? Color.web("#ffb020") : Color.WHITE;
        countdownLabel.setTextFill(countdownColor);
        // A paused timer is dimmed. An ended timer flashes by switching to 0.25 opacity in every
        // odd half-second of the wall clock.
        countdownLabel.setOpacity(paused ? 0.55 : remaining <= 0 && System.currentTimeMillis() / 500 % 2 == 1 ? 0.25 : 1);

        captionLabel.setText(JsonUtils.getText(timerState, "label") + (paused ? "  ·  " + Translations.translate("Paused") : ""));
        captionLabel.setFont(Font.font("Roboto", Math.max(18, height * 0.06)));
        captionLabel.setMaxWidth(width * 0.9);

        double barWidth = width * 0.6;
        double barHeight = Math.max(6, height * 0.012);
        progressTrack.setMinSize(barWidth, barHeight);
        progressTrack.setMaxSize(barWidth, barHeight);
        // This is the fraction elapsed, clamped to 0..1. For example, duration 300 with 120 s left
        // gives 0.6; a negative remaining clamps to 1, and a zero duration shows a full bar.
        double elapsed = duration > 0 ? Math.min(Math.max(1 - (double) remaining / duration, 0), 1) : 1;
        // Equal min and max sizes stop the track from stretching the fill, and the track's left
        // alignment makes the fill grow from the left.
        progressFill.setMinSize(barWidth * elapsed, barHeight);
        progressFill.setMaxSize(barWidth * elapsed, barHeight);
        String fillGradient = remaining <= 0 ? "#ff5a6e"
                : remaining <= 60 ? "linear-gradient(to right, #ffcf6b, #ffb020)"
                : "linear-gradient(to right, #a594ff, #7c67f5)";
        // The whole style string is replaced, so the radius is repeated here alongside the fill
        // colour.
        progressFill.setStyle("-fx-background-radius: 999; -fx-background-color: " + fillGradient + ";");
        timerBox.setSpacing(height * 0.03);
    }
}
