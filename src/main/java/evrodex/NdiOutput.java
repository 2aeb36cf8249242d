package evrodex;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javafx.animation.AnimationTimer;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * Sends the projector output as an NDI source on the network. The lyrics
 * screen is drawn offscreen at 1920x1080 and every frame is handed to the NDI
 * sender as BGRA pixels.
 */
public final class NdiOutput {
    /** The name receivers see for this source. Override with the
     *  {@code wl.ndi.name} system property or the {@code WL_NDI_NAME}
     *  environment variable (wl.ndi.name wins). Defaults to "Worship Light". */
    public static final String sourceName = readSourceName();

    /**
     * A blank property falls through to the environment variable, and a blank variable falls
     * through to the default. Whichever name is chosen is trimmed.
     */
    private static String readSourceName() {
        String name = System.getProperty("wl.ndi.name");
        if (name == null || name.isBlank()) name = System.getenv("WL_NDI_NAME");
        return name != null && !name.isBlank() ? name.trim() : "Worship Light";
    }

    /** local-storage flag */
    public static final String settingKey = "wlNdiOutput";

    /** Size and rate of the NDI frames. */
    private static final int WIDTH = 1920, HEIGHT = 1080, FRAME_RATE = 30;

    private static NdiLibrary ndi;
    private static boolean initialized;
    private static Pointer sender;                 // NDIlib_send_instance_t
    private static LyricsScreen screen;
    private static Scene scene;
    private static AnimationTimer frameTimer;
    private static WritableImage snapshotImage;
    /** Two frame buffers alternate so the sender can read one while the next
     *  snapshot writes the other (NDI's asynchronous send contract). */
    private static final ByteBuffer[] frameBuffers = new ByteBuffer[2];
    private static final NdiLibrary.VideoFrame[] frameHeaders = new NdiLibrary.VideoFrame[2];
    private static int bufferIndex;

    private NdiOutput() {}

    public static boolean isRunning() { return sender != null; }

    /** True when the NDI runtime could be loaded on this machine. */
    public static boolean ensureLibrary() {
        // Loading is tried only while ndi is null, so a failed load is tried again on every later
        // call.
        if (ndi == null) ndi = NdiLibrary.load();
        return ndi != null;
    }

    /** Brings up the NDI source and starts sending frames. */
    public static boolean start() {
        // Calling start again while a sender exists does nothing and reports success.
        if (sender != null) return true;
        if (!ensureLibrary()) return false;
        try {
            // Once initialization succeeds it is never repeated. After a failure it is tried again
            // on the next start.
            if (!initialized) initialized = ndi.NDIlib_initialize();
            if (!initialized) return false;
            NdiLibrary.SendSettings send = new NdiLibrary.SendSettings();
            send.p_ndi_name = sourceName;
            send.clock_video = 0;
            send.clock_audio = 0;
            sender = ndi.NDIlib_send_create(send);
            if (sender == null) return false;
        } catch (Throwable e) {
            System.err.println("[EvroDex] NDI could not start: " + e);
            // Clearing the sender keeps isRunning false and makes sendFrame return early.
            sender = null;
            return false;
        }

        // A transparent scene at the full resolution, drawn offscreen.
        screen = new LyricsScreen();
        StackPane root = new StackPane(screen);
        root.setStyle("-fx-background-color: transparent;");
        scene = new Scene(root, WIDTH, HEIGHT, Color.TRANSPARENT);
        EvroDexApp.applyStylesheet(scene);
        screen.resize(WIDTH, HEIGHT);
        screen.attach(null);

        snapshotImage = new WritableImage(WIDTH, HEIGHT);
        for (int i = 0; i < 2; i++) {
            // Each buffer holds 1920 * 1080 * 4 = 8,294,400 bytes. It is direct so the native
            // sender can read it through a raw pointer.
            frameBuffers[i] = ByteBuffer.allocateDirect(WIDTH * HEIGHT * 4).order(ByteOrder.nativeOrder());
            NdiLibrary.VideoFrame f = new NdiLibrary.VideoFrame();
            f.xres = WIDTH;
            f.yres = HEIGHT;
            f.FourCC = NdiLibrary.FOURCC_BGRA;     // 'BGRA'
            // 30 * 1000 / 1000 gives 30 frames per second.
            f.frame_rate_N = FRAME_RATE * 1000;
            f.frame_rate_D = 1000;
            f.picture_aspect_ratio = 16f / 9f;
            f.frame_format_type = NdiLibrary.FRAME_FORMAT_PROGRESSIVE;
            f.timecode = NdiLibrary.TIMECODE_SYNTHESIZE;
            // The pointer is taken once here, so these buffers must not be swapped or reallocated
            // while the sender is alive.
            f.p_data = Native.getDirectBufferPointer(frameBuffers[i]);
            f.line_stride_in_bytes = WIDTH * 4;
            frameHeaders[i] = f;
        }

        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        // Ticks that come sooner than one frame interval (less 2 ms of slack)
        // after the last sent frame are skipped.
        final long frameIntervalNanos = 1_000_000_000L / FRAME_RATE;
        frameTimer = new AnimationTimer() {
            private long lastTick;

            @Override public void handle(long now) {
                // One interval is 33,333,333 ns, so ticks closer than 31,333,333 ns to the last
                // sent frame are dropped. This keeps a 60 Hz pulse near 30 frames per second.
                if (now - lastTick < frameIntervalNanos - 2_000_000L) return; // too soon after the last frame: skip
                lastTick = now;
                sendFrame(params);
            }
        };
        frameTimer.start();
        return true;
    }

    static void sendFrame(SnapshotParameters params) {
        if (sender == null) return;
        try {
            // the offscreen scene is not in a shown window: apply the
            // stylesheet and layout ourselves, then draw it into the frame.
            screen.getParent().applyCss();
            screen.getParent().layout();
            screen.snapshot(params, snapshotImage);

            ByteBuffer buf = frameBuffers[bufferIndex];
            // Resetting the position makes the pixel rows fill the buffer from its start on every
            // frame.
            buf.clear();
            snapshotImage.getPixelReader().getPixels(0, 0, WIDTH, HEIGHT,
                    PixelFormat.getByteBgraInstance(), buf, WIDTH * 4);
            NdiLibrary.VideoFrame header = frameHeaders[bufferIndex];
            // Copies the Java field values into the native struct before it is handed to the
            // native call.
            header.write();
            // Async send: this buffer stays untouched until the NEXT
            // send_video_async call, and nothing writes it a second time
            // before that.
            ndi.NDIlib_send_send_video_async_v2(sender, header);
            // Alternates between buffer 0 and buffer 1.
            bufferIndex = 1 - bufferIndex;
        } catch (Throwable e) {
            System.err.println("[EvroDex] NDI frame failed: " + e);
        }
    }

    public static void stop() {
        // The timer stops first so no frame is sent against a sender that is being destroyed.
        if (frameTimer != null) frameTimer.stop();
        frameTimer = null;
        if (sender != null) {
            try {
                // flush any in-flight async frame (passing null) before
                // destroying the sender it belongs to.
                ndi.NDIlib_send_send_video_async_v2(sender, null);
                ndi.NDIlib_send_destroy(sender);
            } catch (Throwable ignored) {}
        }
        sender = null;
        if (screen != null) screen.dispose();
        screen = null;
        scene = null;
        snapshotImage = null;
        frameHeaders[0] = frameHeaders[1] = null;  // release JNA's references
        frameBuffers[0] = frameBuffers[1] = null;
    }

    /** Receivers currently watching the source (0 when none or not running). */
    public static int getConnectionCount() {
        if (sender == null) return 0;
        try { return ndi.NDIlib_send_get_no_connections(sender, 0); }
        catch (Throwable e) { return 0; }
    }

    public static boolean isEnabled() {
        // Only the exact string "1" counts as enabled. Disabling removes the key rather than
        // storing another value.
        return "1".equals(LocalStorage.getInstance().getOrNull(settingKey));
    }

    public static void setEnabled(boolean enabled) {
        if (enabled) LocalStorage.getInstance().put(settingKey, "1");
        else LocalStorage.getInstance().remove(settingKey);
    }
}
