package evrodex;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Closes stages one at a time through a FIFO queue. Each stage is marked
 * "wl-safe-closing", its scene is blanked to black, it is taken out of
 * fullscreen, and it is closed after a short pause (a longer one when it was
 * fullscreen).
 */
public final class StageCloser {
    private static final String CLOSING_KEY = "wl-safe-closing";

    /** Pause before closing a stage that was fullscreen. */
    private static final Duration closeDelay = Duration.millis(1400);

    /** Stages marked for close whose closing has not started yet, in order. */
    private static final Deque<Stage> closeQueue = new ArrayDeque<>();
    /**
     * Busy stays true from the start of one close until its pause finishes, so only one stage
     * closes at a time.
     */
    private static boolean busy = false;

    private StageCloser() {}

    public static boolean isMarkedForClose(Stage stage) {
        return stage.getProperties().containsKey(CLOSING_KEY);
    }

    /** Marks a visible Stage for safe closing (FIFO order) and starts processing. No-op for null/hidden/already-marked. */
    public static void markForClose(Stage stage) {
        if (stage == null || !stage.isShowing() || isMarkedForClose(stage)) return;
        // The mark is never removed, so marking the same stage again stays a no-op.
        stage.getProperties().put(CLOSING_KEY, true);
        closeQueue.add(stage);
        processQueue();
    }

    /** Pumps the FIFO: close the next marked stage once the previous one has finished closing. */
    private static void processQueue() {
        if (busy) return;
        Stage stage = closeQueue.poll();
        if (stage == null) return;       // queue drained
        // Stages closed elsewhere are skipped, with one recursive call per skipped stage.
        if (!stage.isShowing()) {        // already closed; move on
            processQueue();
            return;
        }

        busy = true;

        // Empty the window first so it shows black instead of its content.
        Scene scene = stage.getScene();
        if (scene != null) {
            StackPane blank = new StackPane();
            blank.setStyle("-fx-background-color: #000;");
            scene.setRoot(blank);
        }

        boolean fullScreen = stage.isFullScreen();
        if (fullScreen) {
            stage.setFullScreen(false);
        }
        // The pause is 1400 ms after leaving fullscreen, and 50 ms otherwise.
        PauseTransition pause = new PauseTransition(fullScreen ? closeDelay : Duration.millis(50));
        pause.setOnFinished(e -> Platform.runLater(() -> {
            try {
                if (stage.isShowing()) {
                    stage.close();
                }
            } finally {
                busy = false;
                processQueue();
            }
        }));
        pause.play();
    }
}
