package evrodex;

import com.github.eduramiba.webcamcapture.drivers.NativeDriver;
import com.github.sarxos.webcam.Webcam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

/**
 * Captures frames from local webcams through {@code webcam-capture}. Each
 * webcam is opened once and its captured frames, converted to JavaFX images,
 * are fanned out to every listener on the JavaFX application thread.
 */
public final class WebcamManager {

    /** One listener of a shared camera stream — {@link #close()} removes its frame listener. */
    public static final class StreamSubscription {
        private final WebcamStream stream;
        private final Consumer<Image> listener;

        StreamSubscription(WebcamStream stream, Consumer<Image> listener) {
            this.stream = stream;
            this.listener = listener;
        }

        /**
         * Removes only this listener; the device is closed and unregistered only when the last
         * listener leaves.
         */
        public void close() {
            stream.frameListeners.remove(listener);
            // Taken under the same lock as open, so a concurrent open cannot add a listener
            // between the emptiness check and the teardown.
            synchronized (WebcamManager.class) {
                if (stream.frameListeners.isEmpty() && stream.running) {
                    // Stops the capture loop after its current iteration, and makes a second close
                    // of the same stream a no-op.
                    stream.running = false;
                    openStreams.remove(stream.name);
                    // Close the device off-thread, under the same lock. An open of the same camera
                    // that came first has reused the still-open device, so it is left open.
                    new Thread(() -> {
                        synchronized (WebcamManager.class) {
                            if (openStreams.containsKey(stream.name)) return;
                            try {
                                // Close failures are ignored because the stream is already
                                // unregistered.
                                stream.webcam.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    }, "wl-camera-close").start();
                }
            }
        }
    }

    /** One open webcam, captured by a thread that fans frames out to every listener. */
    public static final class WebcamStream {
        final String name;
        final Webcam webcam;
        final CopyOnWriteArrayList<Consumer<Image>> frameListeners = new CopyOnWriteArrayList<>();
        /**
         * Written by the closing thread and read by the capture thread.
         */
        volatile boolean running = true;
        WritableImage lastFrame;

        WebcamStream(String name, Webcam webcam) {
            this.name = name;
            this.webcam = webcam;
            // Capture starts in the constructor on a daemon thread, so it never keeps the JVM
            // alive.
            Thread t = new Thread(this::captureLoop, "wl-camera-" + name);
            t.setDaemon(true);
            t.start();
        }

        private void captureLoop() {
            while (running) {
                try {
                    BufferedImage frame = webcam.getImage();
                    if (frame != null) {
                        // A fresh image is made per frame, and that one instance is handed to
                        // every listener.
                        WritableImage fx = SwingFXUtils.toFXImage(frame, null);
                        // Listeners are iterated over a copy-on-write snapshot, so closing a
                        // subscription during delivery does not disturb the iteration.
                        Platform.runLater(() -> frameListeners.forEach(c -> c.accept(fx)));
                    }
                    // Roughly 30 frames per second.
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable error) {
                    // A single bad frame must not stop the capture.
                    System.err.println("[EvroDex] camera frame: " + error);
                    try {
                        // Backs off after an error so a failing camera does not spin the loop.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /** One enumerated camera: {@code deviceId} is the webcam's name, {@code label} is what the UIs show. */
    public record DeviceInfo(String deviceId, String label) {
    }

    private static boolean driverSet = false;

    private static synchronized void installDriver() {
        if (driverSet) {
            return;
        }
        // Set before the attempt, so a failed native install is not retried and the library
        // default driver stays.
        driverSet = true;
        try {
            Webcam.setDriver(new NativeDriver());
        } catch (Throwable t) {
            System.err.println("[EvroDex] native camera driver unavailable, using the default: " + t);
        }
    }

    static final Map<String, WebcamStream> openStreams = new ConcurrentHashMap<>();

    private WebcamManager() {
    }

    /**
     * Enumerates the attached cameras.
     *
     * @throws IllegalStateException with a {@code NotReadableError} message
     *         when the enumeration times out
     */
    public static List<DeviceInfo> listDevices() {
        installDriver();
        List<DeviceInfo> devices = new ArrayList<>();
        List<Webcam> webcams;
        try {
            // Waits at most 5000 ms for enumeration.
            webcams = Webcam.getWebcams(5000L);
        } catch (TimeoutException e) {
            // Enumeration timed out; report it as a readable error.
            throw new IllegalStateException("NotReadableError", e);
        }
        for (Webcam webcam : webcams) {
            // The name serves as both id and label; open looks devices up by this same name.
            devices.add(new DeviceInfo(webcam.getName(), webcam.getName()));
        }
        return devices;
    }

    /**
     * Opens a camera (or an extra listener on an already-open one) and
     * delivers frames to {@code frameListener} on the JavaFX thread, or
     * {@code deviceId} null = the default camera. Opening the hardware can be
     * slow, so it runs on a worker thread; {@code onOpen} (with the
     * subscription to close later) and {@code onError} run on the JavaFX
     * thread. Errors carry DOMException-style names such as
     * {@code NotFoundError} and {@code NotReadableError}. */
    public static void open(String deviceId, Consumer<Image> frameListener,
                            Consumer<StreamSubscription> onOpen, Consumer<Throwable> onError) {
        Thread worker = new Thread(() -> {
            try {
                installDriver();
                StreamSubscription subscription;
                // Lookup, opening and registration share one lock, so two opens of the same camera
                // reuse one stream instead of opening the device twice.
                synchronized (WebcamManager.class) {
                    Webcam webcam;
                    String name;
                    if (deviceId == null) {
                        webcam = Webcam.getDefault(5000L);
                        if (webcam == null) {
                            throw new IllegalStateException("NotFoundError");
                        }
                        // Keyed by the device's own name, so a later open by that name reuses this
                        // stream.
                        name = webcam.getName();
                    } else {
                        name = deviceId;
                        webcam = Webcam.getWebcamByName(deviceId);
                        if (webcam == null) {
                            throw new IllegalStateException("NotFoundError");
                        }
                    }
                    WebcamStream stream = openStreams.get(name);
                    if (stream == null) {
                        // A device that is already open keeps its current view size.
                        if (!webcam.isOpen()) {
                            // Pick the widest view size no wider than 1280 pixels.
                            Dimension[] sizes = webcam.getViewSizes();
                            if (sizes != null && sizes.length > 0) {
                                // sizes[0] is kept only when no size is 1280 or narrower; e.g.
                                // widths 1920, 640, 1280 give 1280, while only 1920 keeps 1920.
                                Dimension best = sizes[0];
                                for (Dimension size : sizes) {
                                    if (size.width <= 1280 && (size.width > best.width || best.width > 1280)) {
                                        best = size;
                                    }
                                }
                                webcam.setViewSize(best);
                            }
                            if (!webcam.open()) {
                                throw new IllegalStateException("NotReadableError");
                            }
                        }
                        stream = new WebcamStream(name, webcam);
                        openStreams.put(name, stream);
                    }
                    // The listener is added before onOpen runs, so frames can arrive before the
                    // caller holds the subscription.
                    stream.frameListeners.add(frameListener);
                    subscription = new StreamSubscription(stream, frameListener);
                }
                Platform.runLater(() -> onOpen.accept(subscription));
            } catch (Throwable e) {
                // The error name is the exception message, e.g. "NotFoundError"; library failures
                // arrive unchanged.
                Platform.runLater(() -> onError.accept(e));
            }
        }, "wl-camera-open");
        worker.setDaemon(true);
        worker.start();
    }
}
