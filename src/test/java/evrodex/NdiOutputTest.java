/*
 * Checks the "Send to NDI" choice in the sidebar's Displays picker, first with no NDI library
 * findable and then with a library compiled by gcc from stubs/ndi/ndi_stub.c, which writes what it
 * receives into the NDI_STUB_DIR folder. The tests must run in their @Order, because the second
 * one adds the library's search path, which the first one relies on being absent. Frames are
 * judged by counting green pixels in last-frame.bgra, and the sender's settings by reading
 * sender.txt.
 */
package evrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.sun.jna.NativeLibrary;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * "Send to NDI" from the sidebar's display picker, against the NDI runtime stand-in
 * (stubs/ndi/ndi_stub.c, built here with gcc), which records what arrives in NDI_STUB_DIR.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NdiOutputTest {
    /**
     * Folder that receives the compiled libndi.so.
     */
    @TempDir
    static Path build;

    /**
     * The folder named by NDI_STUB_DIR, where sender.txt and last-frame.bgra are read.
     */
    private static Path records;

    @BeforeAll
    static void start() throws Exception {
        String dir = System.getenv("NDI_STUB_DIR");
        assertNotNull(dir, "the test run sets NDI_STUB_DIR for the stand-in's records");
        records = Files.createDirectories(Path.of(dir));
        // Old record files are deleted first, so a file left by an earlier run cannot satisfy the
        // checks.
        Files.deleteIfExists(records.resolve("sender.txt"));
        Files.deleteIfExists(records.resolve("last-frame.bgra"));
        FxHarness.startApp();
        FxHarness.signIn("ndi@example.com", true);
        FxHarness.navigate("/songs");
    }

    /** Opens the sidebar's "Displays" picker and clicks its "Send to NDI" row, as a user does. */
    private static void clickSendToNdi() {
        // Clicks Displays to open the picker and then the Send to NDI row; the same two clicks
        // turn output on and, when it is running, off.
        click("Displays");
        click("Send to NDI");
    }

    private static void click(String text) {
        var label = FxHarness.byText(text);
        // The click is fired at the found label with (0,0) coordinates, the primary button down
        // and the synthesized flag set.
        FxHarness.fx(() -> Event.fireEvent(label, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null)));
    }

    @Test
    @Order(1)
    void withoutTheRuntimeTheCodesModalAppears() {
        // Without the library, a modal shows the install message and wlNdiOutput stays unset;
        // clicking OK closes the modal before the next test.
        clickSendToNdi();
        FxHarness.byText("NDI isn't installed on this computer. Install the free NDI Tools from ndi.video, then try again.");
        assertNull(FxHarness.fx(() -> LocalStorage.getInstance().getOrNull("wlNdiOutput")));
        FxHarness.click("OK");
    }

    @Test
    @Order(2)
    void sendsTheLyricsScreenInTheSavedStyleAndStops() throws Exception {
        // Builds libndi.so from the C source, whose path is relative to the working directory;
        // exit code 0 means it compiled.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2", "-o",
                build.resolve("libndi.so").toString(), "stubs/ndi/ndi_stub.c").inheritIO().start();
        assertEquals(0, gcc.waitFor());
        // "ndi" is the runtime's unversioned name, the last one NdiLibrary tries on Linux.
        NativeLibrary.addSearchPath("ndi", build.toString());
        CompletableFuture<Object> saved = new CompletableFuture<>();
        // Saves green as the text colour through the settings API and waits up to 10 seconds for
        // the save.
        FxHarness.fx(() -> ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf("color", "#00ff00"))
                .then(saved::complete, saved::completeExceptionally));
        saved.get(10, TimeUnit.SECONDS);
        // The words the lyrics screen renders into the frames.
        FxHarness.fx(() -> LocalStorage.getInstance().put("displayText", "Amazing grace how sweet the sound"));

        clickSendToNdi();
        FxHarness.waitFor(NdiOutput::isRunning);
        // Starting output sets wlNdiOutput to "1".
        assertEquals("1", FxHarness.fx(() -> LocalStorage.getInstance().getOrNull("wlNdiOutput")));
        // The words arrive in the saved colour once the offscreen screen has fetched its config.
        long end = System.currentTimeMillis() + 15_000;
        // Polls every 200 ms for up to 15 seconds until at least 2000 green pixels appear; a frame
        // file that does not exist yet counts as 0.
        while (greenPixels() < 2000) {
            assertTrue(System.currentTimeMillis() < end, "no frame with the green words arrived");
            FxHarness.sleep(200);
        }
        String sender = Files.readString(records.resolve("sender.txt"));
        // The sender must report the source name and a 1920×1080 BGRA frame whose stride is 1920 ×
        // 4 = 7680 bytes.
        assertTrue(sender.contains("name=" + NdiOutput.sourceName + "\n"), sender);
        assertTrue(sender.contains("xres=1920\nyres=1080\nstride=7680\nfourcc=BGRA\n"), sender);

        // A second Send to NDI stops the output and clears wlNdiOutput.
        clickSendToNdi();
        FxHarness.waitFor(() -> !NdiOutput.isRunning());
        assertNull(FxHarness.fx(() -> LocalStorage.getInstance().getOrNull("wlNdiOutput")));
    }

    /** Pixels of the last recorded frame (BGRA) that are pure green text. */
    private static int greenPixels() {
        try {
            byte[] frame = Files.readAllBytes(records.resolve("last-frame.bgra"));
            int count = 0;
            // Steps through the frame four bytes at a time in B, G, R, A order; the i + 3 < length
            // test skips a trailing partial pixel, and & 0xff reads each byte as 0–255, so a pixel
            // counts when blue and red are below 60 and green is above 200.
            for (int i = 0; i + 3 < frame.length; i += 4) {
                if ((frame[i] & 0xff) < 60 && (frame[i + 1] & 0xff) > 200 && (frame[i + 2] & 0xff) < 60) count++;
            }
            return count;
        } catch (java.io.IOException notYet) {
            return 0;
        }
    }
}
