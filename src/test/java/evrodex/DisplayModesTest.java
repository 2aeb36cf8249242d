/*
 * Checks how the monitor column in the main window and a display window draw the layouts picked by
 * the server's display_type: a PDF sheet, the live-video layout with its buttons, the camera, and
 * video with notes. Each test saves settings through SettingsApi.updatePartial, waits for the
 * saved record, then flashes the SlideController token so both screens refetch; nodes are told
 * apart by the window their scene sits in. System.err is copied into a buffer and uncaught
 * exceptions are collected, so the camera test can count log lines and prove nothing was thrown.
 * After each test every display window is closed and waited for. Fixtures are made on the fly in a
 * shared temporary folder: a two-page PDF with PDFBox and a short video by running the ffmpeg
 * command.
 */
package evrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaPlayer;
import javafx.scene.text.Text;

/**
 * The display modes the server's settings record chooses (display_type 2, 3, 4, 222), as the
 * monitor column and a display window opened from the sidebar's picker draw them.
 */
class DisplayModesTest {
    /**
     * Used both as stored displayText and as posted text, then looked for in the display's Text
     * nodes.
     */
    private static final String WORDS = "Amazing grace how sweet the sound";

    /**
     * Static, so one folder serves the whole class; the fixtures reuse fixed names and each call
     * overwrites the last file.
     */
    @TempDir
    static Path files;

    /**
     * Everything written to System.err is copied here; access is synchronized on the buffer
     * because writes can come from any thread while the test reads it.
     */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    /**
     * A copy-on-write list because the handler may add from any thread while the test reads.
     */
    private static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() {
        PrintStream err = System.err;
        // The replacement stream writes into a null stream but overrides write(byte[], int, int),
        // so output still reaches the original console and is also copied into the buffer;
        // autoflush is on.
        System.setErr(new PrintStream(OutputStream.nullOutputStream(), true) {
            @Override public void write(byte[] buf, int off, int len) {
                err.write(buf, off, len);
                synchronized (errors) {
                    errors.write(buf, off, len);
                }
            }
        });
        // Records errors from any thread instead of letting them only print, so a test can assert
        // the list stays empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        FxHarness.startApp();
        FxHarness.signIn("modes@example.com", true);
        FxHarness.navigate("/songs");
    }

    @AfterEach
    void closeDisplays() {
        FxHarness.fx(DisplayManager::closeAll);
        // Waiting until no node belongs to a DisplayWindow keeps a closing window from being
        // counted by the next test's displayNodes.
        FxHarness.waitFor(() -> displayNodes(Node.class).isEmpty());
    }

    /** Saves these settings as the client's partial update does, then tells the screens to refetch. */
    private static JsonNode serverSets(Object... keysAndValues) throws Exception {
        CompletableFuture<JsonNode> saved = new CompletableFuture<>();
        // The request's then(success, failure) is bridged to a CompletableFuture; keys and values
        // alternate in objectOf.
        FxHarness.fx(() -> ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf(keysAndValues))
                .then(saved::complete, saved::completeExceptionally));
        // Blocks the test thread up to 10 seconds; a stub that never answers gives a
        // TimeoutException instead of a hang.
        JsonNode record = saved.get(10, TimeUnit.SECONDS);
        FxHarness.fx(() -> SlideController.getInstance().flashToken());
        return record;
    }

    /** Opens the lyrics screen on the first screen, as the sidebar's picker does. */
    private static void openDisplay() {
        // Screen index 0 is the first screen.
        FxHarness.fx(() -> DisplayManager.showLyricsOnScreen(0));
    }

    private static <T extends Node> List<T> displayNodes(Class<T> type) {
        // Run on the FX thread; a node counts only if its scene's window is a DisplayWindow.
        return FxHarness.fx(() -> FxHarness.findAll(type, n -> n.getScene().getWindow() instanceof DisplayWindow));
    }

    private static <T extends Node> List<T> monitorNodes(Class<T> type) {
        return FxHarness.fx(() -> FxHarness.findAll(type, n -> n.getScene().getWindow() == EvroDexApp.getPrimaryStage()));
    }

    private static boolean playing(BackgroundVideoView view) {
        MediaPlayer player = view.getPlayer();
        // A started player whose time has not moved past 0 is not yet counted as playing.
        return player != null && player.getStatus() == MediaPlayer.Status.PLAYING
                && player.getCurrentTime().toMillis() > 0;
    }

    /** A two-page PDF sheet: a blue page, then a red one. */
    private static Path twoPagePdf() throws Exception {
        Path pdf = files.resolve("sheet.pdf");
        try (PDDocument document = new PDDocument()) {
            for (Color color : new Color[]{Color.BLUE, Color.RED}) {
                // 5 x 3 inches: 550 x 330 pixels at 110 dpi.
                PDPage page = new PDPage(new PDRectangle(360, 216));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(color);
                    // Fills the whole 360 by 216 page so any sampled pixel has the page colour.
                    content.addRect(0, 0, 360, 216);
                    content.fill();
                }
            }
            document.save(pdf.toFile());
        }
        return pdf;
    }

    @Test
    void pdfSheetShowsEveryPageOnTheDisplay() throws Exception {
        serverSets("display_type", 2, "breaker_active", 0, "file", twoPagePdf().toUri().toString());
        openDisplay();

        // One PdfPane whose VBox holds two children, one per page; both must hold before the
        // images are read.
        FxHarness.waitFor(() -> displayNodes(PdfPane.class).size() == 1
                && ((VBox) displayNodes(PdfPane.class).getFirst().getContent()).getChildren().size() == 2);
        List<Image> pages = FxHarness.fx(() -> ((VBox) displayNodes(PdfPane.class).getFirst().getContent())
                .getChildren().stream().map(n -> ((ImageView) n).getImage()).toList());
        // 550 pixels wide, the 5-inch page rendered at 110 dpi.
        assertEquals(550, pages.get(0).getWidth());
        // 275,165 is the centre of the 550 by 330 page image.
        assertEquals(javafx.scene.paint.Color.BLUE, pages.get(0).getPixelReader().getColor(275, 165));
        assertEquals(javafx.scene.paint.Color.RED, pages.get(1).getPixelReader().getColor(275, 165));
    }

    @Test
    void pdfSheetShowsOnTheMonitorAsOnTheDisplay() throws Exception {
        // The monitor column needs no display window to be opened.
        serverSets("display_type", 2, "breaker_active", 0, "file", twoPagePdf().toUri().toString());
        FxHarness.waitFor(() -> monitorNodes(PdfPane.class).size() == 1
                && ((VBox) monitorNodes(PdfPane.class).getFirst().getContent()).getChildren().size() == 2);
    }

    @Test
    void liveLayoutButtonsClearTheTextAndPause() throws Exception {
        // Stored first so the clear button has text to remove.
        FxHarness.fx(() -> LocalStorage.getInstance().put("displayText", WORDS));
        serverSets("display_type", 3, "breaker_active", 0);
        // The ■ glyph shows that the live layout is drawn.
        FxHarness.waitFor(() -> monitorNodes(Button.class).stream().anyMatch(b -> glyph(b, "■")));

        // ✕ clears the text: the stored value is removed and the preview goes back to its empty
        // message.
        FxHarness.fx(() -> monitorNodes(Button.class).stream().filter(b -> glyph(b, "✕")).findFirst().orElseThrow().fire());
        assertNull(FxHarness.fx(() -> LocalStorage.getInstance().getOrNull("displayText")));
        assertTrue(FxHarness.showsText("Nothing on screen"));

        FxHarness.fx(() -> monitorNodes(Button.class).stream().filter(b -> glyph(b, "■")).findFirst().orElseThrow().fire());
        FxHarness.byText("Paused");
        // The pause also sets display_type 1, so once saved the monitor leaves the live layout.
        FxHarness.waitFor(() -> monitorNodes(Button.class).stream().noneMatch(b -> glyph(b, "▶")));
        // The pause itself is saved on the server as breaker_active 1.
        assertEquals(1, settingsNow().path("breaker_active").asInt());
    }

    private static boolean glyph(Button button, String text) {
        // These buttons carry their symbol as a Label graphic, not as button text.
        return button.getGraphic() instanceof Label label && text.equals(label.getText());
    }

    private static JsonNode settingsNow() throws Exception {
        CompletableFuture<JsonNode> answer = new CompletableFuture<>();
        // Same bridge as serverSets, but a plain read of the current record.
        FxHarness.fx(() -> ApiRoutes.SettingsApi.get().then(answer::complete, answer::completeExceptionally));
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    void cameraModeWithoutACameraTakesTheNotFoundPath() throws Exception {
        synchronized (errors) {
            // Cleared so only lines written during this test are counted.
            errors.reset();
        }
        serverSets("display_type", 4, "breaker_active", 0);
        // The monitor must show the camera first; the display window then shows both a
        // SlidePreview and a CameraView.
        FxHarness.waitFor(() -> monitorNodes(CameraView.class).size() == 1);
        openDisplay();
        FxHarness.waitFor(() -> displayNodes(SlidePreview.class).size() == 1
                && displayNodes(CameraView.class).size() == 1);

        // Logged once by the monitor and once by the display window; nothing is thrown.
        FxHarness.waitFor(() -> {
            synchronized (errors) {
                // The limit -1 keeps trailing empty pieces, so n occurrences always give n + 1
                // pieces; the message twice gives 3, which passes.
                return errors.toString().split("could not open the camera: NotFoundError", -1).length > 2;
            }
        });
        // Compared as lists, so this passes only when no uncaught exception was recorded.
        assertEquals(List.of(), uncaught);
    }

    /** A four-second blue video. */
    private static Path clip() throws Exception {
        Path clip = files.resolve("clip.mp4");
        // A lavfi colour source of 320 by 180 at 25 frames per second, cut to 4 seconds and
        // encoded as H.264 in yuv420p; inheritIO lets ffmpeg's errors show in the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "color=c=blue:size=320x180:rate=25", "-t", "4", "-c:v", "libx264",
                "-pix_fmt", "yuv420p", clip.toString()).inheritIO().start();
        // Exit code 0 means the clip was written; anything else fails here rather than in a
        // playback wait.
        assertEquals(0, ffmpeg.waitFor());
        return clip;
    }

    @Test
    void liveVideoKeepsOnePlayerAcrossRefreshes() throws Exception {
        serverSets("display_type", 3, "breaker_active", 0, "active_video", clip().toUri().toString());
        // Waits for a player that is really playing, then keeps it to compare after the refresh.
        FxHarness.waitFor(() -> monitorNodes(BackgroundVideoView.class).stream().anyMatch(DisplayModesTest::playing));
        MediaPlayer first = FxHarness.fx(() -> monitorNodes(BackgroundVideoView.class).stream()
                .filter(DisplayModesTest::playing).findFirst().orElseThrow().getPlayer());
        // Posting text makes the screens refresh while the same video stays active.
        FxHarness.fx(() -> SlideController.getInstance().postText(WORDS));
        // The player shown before the refresh is still the one shown, or it was let go.
        assertTrue(FxHarness.fx(() -> first.getStatus() == MediaPlayer.Status.DISPOSED
                || monitorNodes(BackgroundVideoView.class).stream().anyMatch(v -> v.getPlayer() == first)));
    }

    @Test
    void activeVideoPlaysWithTheNotes() throws Exception {
        FxHarness.fx(() -> LocalStorage.getInstance().put("displayText", WORDS));
        // Layout 222 combines the stored words with the video, so both must appear.
        serverSets("display_type", 222, "breaker_active", 0, "active_video", clip().toUri().toString());

        // The monitor plays it at half speed.
        FxHarness.waitFor(() -> monitorNodes(BackgroundVideoView.class).stream()
                .anyMatch(v -> playing(v) && v.getPlayer().getRate() == 0.5));
        openDisplay();
        // The display window must show the same playing video and the stored words together.
        FxHarness.waitFor(() -> displayNodes(BackgroundVideoView.class).stream().anyMatch(DisplayModesTest::playing)
                && displayNodes(Text.class).stream().anyMatch(t -> WORDS.equals(t.getText())));
    }
}
