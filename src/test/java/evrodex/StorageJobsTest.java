package evrodex;

import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.BackendStub;

/**
 * Quitting and keeping state between runs (local-storage.json in the data folder). Quitting ends the
 * process, so a run that quits is a child JVM (see {@link Probe}); the next run is this test's program,
 * started on the data folder the child left.
 */
class StorageJobsTest {
    @TempDir
    static Path temp;

    private static Path saved;
    private static Run quit;

    @BeforeAll
    static void start() throws Exception {
        BackendStub backend = FxHarness.backend();
        String token = backend.createUser("Kept User", "kept@example.com", "secret123");
        backend.givePlan("kept@example.com", 1, 30);
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2", "-o",
                temp.resolve("libndi.so").toString(), "stubs/ndi/ndi_stub.c").inheritIO().start();
        assertEquals(0, gcc.waitFor());

        saved = Files.createDirectory(temp.resolve("saved"));
        Files.writeString(saved.resolve("local-storage.json"), "{\"wlToken\":\"" + token + "\",\"wlNdiOutput\":\"1\"}");
        quit = run(saved, "/timers");

        // The next run: this JVM's program, on the folder the child left.
        System.setProperty("wl.data.dir", saved.toString());
        FxHarness.startApp("/timers");
    }

    @Test
    void closingTheMainWindowStopsNdiSavesAndEndsTheProcess() throws Exception {
        assertEquals(0, quit.exit(), quit.err());
        assertTrue(quit.out().contains("ndi-running-before-close=true"), quit.out());
        assertTrue(quit.out().contains("ndi-running-at-exit=false"), quit.out());
        JsonNode file = JsonUtils.MAPPER.readTree(saved.resolve("local-storage.json").toFile());
        assertEquals("fr", file.path("wlLanguage").asText());
        assertEquals("bottom-left", file.path("wlTimerPosition").asText());
        assertEquals("Amazing grace", file.path("displayText").asText());
        assertEquals("Preaching", JsonUtils.parseJson(file.path("wlActiveTimer").asText()).path("label").asText());
    }

    @Test
    void theNextRunComesBackLoggedInWithTheSameSettingsAndScreen() {
        waitFor(() -> PageRouter.getInstance().path().equals("/timers"));
        assertEquals("fr", fx(() -> Translations.getLanguage()));
        assertTrue(fx(() -> NdiOutput.isEnabled()));
        waitFor(() -> FxHarness.showsText("Amazing grace"));
        waitFor(() -> !FxHarness.findAll(Label.class, l -> "Preaching".equals(l.getText())
                && l.getStyleClass().contains("wl-timer-monitor-label")).isEmpty());
        assertEquals(Pos.BOTTOM_LEFT, fx(() -> StackPane.getAlignment(FxHarness.findAll(Label.class,
                l -> l.getStyleClass().contains("wl-timer-monitor-label")).getFirst().getParent())));
        // The default timers were written in the first run and read back in this one.
        assertTrue(JsonUtils.storedJson("wlTimers").toString().contains("Praise & Worship"));
    }

    @Test
    void aCorruptFileStartsFreshAndLoggedOut() throws Exception {
        String token = FxHarness.backend.createUser("Lost User", "lost@example.com", "secret123");
        FxHarness.backend.givePlan("lost@example.com", 1, 30);
        Path broken = Files.createDirectory(temp.resolve("broken"));
        Files.writeString(broken.resolve("local-storage.json"), "{\"wlToken\":\"" + token + "\",\"wlLanguage\":\"fr\"");

        Run run = run(broken, "/login");
        assertEquals(0, run.exit(), run.err());
        assertTrue(run.err().contains("could not read"), run.err());
        assertTrue(run.out().contains("language=en"), run.out());
        // Quitting wrote a whole file again, without the lost token.
        JsonNode file = JsonUtils.MAPPER.readTree(broken.resolve("local-storage.json").toFile());
        assertTrue(file.isObject());
        assertFalse(file.has("wlToken"));
    }

    record Run(int exit, String out, String err) {
    }

    /** Runs {@link Probe} in a child JVM on this data folder and waits for it to end. */
    private static Run run(Path dataDir, String path) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Probe.class.getName(), path);
        Map<String, String> env = builder.environment();
        env.put("WL_DATA_DIR", dataDir.toString());
        env.put("WL_API_URL", FxHarness.backend.url());
        env.put("WL_NDI_LIBRARY", temp.resolve("libndi.so").toString());
        env.remove("NDI_STUB_DIR");
        Path out = temp.resolve("out-" + dataDir.getFileName());
        Path err = temp.resolve("err-" + dataDir.getFileName());
        Process process = builder.redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        assertTrue(process.waitFor(90, TimeUnit.SECONDS), "the child program did not end");
        return new Run(process.exitValue(), Files.readString(out), Files.readString(err));
    }

    /**
     * The child run: starts the program as Launcher does, waits for the page, on /timers uses the
     * program (a countdown, a text on screen, language, timer position), then closes the main window
     * as the window manager's close button does. Exit code 3 means the close did not end the process, 4 that the probe failed.
     */
    static final class Probe {
        public static void main(String[] args) {
            Runtime.getRuntime().addShutdownHook(new Thread(() ->
                    System.out.println("ndi-running-at-exit=" + NdiOutput.isRunning())));
            try {
                Thread app = new Thread(() -> Launcher.main(new String[]{args[0]}), "launcher");
                app.setDaemon(true);
                app.start();
                waitFor(() -> PageRouter.getInstance().path().equals(args[0]));
                if (args[0].equals("/timers")) {
                    waitFor(() -> NdiOutput.isRunning());
                    System.out.println("ndi-running-before-close=" + fx(() -> NdiOutput.isRunning()));
                    FxHarness.click("Start");
                    fx(() -> {
                        SlideController.getInstance().postText("Amazing grace");
                        OverlaySettings.setTimerPosition("bottom-left");
                        Translations.setLanguage("fr");
                    });
                }
                System.out.println("language=" + fx(() -> Translations.getLanguage()));
                Platform.runLater(() -> {
                    Stage stage = EvroDexApp.getPrimaryStage();
                    stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                });
            } catch (Throwable failed) {
                failed.printStackTrace();
                System.exit(4);
            }
            FxHarness.sleep(30_000);
            System.exit(3);
        }
    }
}
