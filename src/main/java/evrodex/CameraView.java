package evrodex;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

/** A live webcam feed as a fully resizable region. */
public final class CameraView extends Region {

    private final ImageView imageView = new ImageView();
    private final boolean coverMode;

    private WebcamManager.StreamSubscription session;
    private String currentDevice;

    /** Stale callbacks (a device switch during slow opens) compare against this. */
    private int generation = 0;

    /**
     * @param coverMode false = fit the width (preserve ratio, picture at the
     *                  top, blank strip below); true = "cover" (fill the
     *                  frame, crop the overflow).
     */
    public CameraView(boolean coverMode) {
        this.coverMode = coverMode;
        imageView.setSmooth(true);
        imageView.setPreserveRatio(true);
        getChildren().add(imageView);

        Rectangle clip = new Rectangle();
        // The clip tracks the region size, so a cover-scaled or tall frame never draws outside the
        // region.
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);

        // Lets a parent shrink the view to nothing instead of being held open by the frame size.
        setMinSize(0, 0);
    }

    /** Start a device (null/"" = default camera). Safe to call again to switch devices. */
    public void startCamera(String deviceName) {
        stop();
        // An empty id marks the default camera as running.
        currentDevice = deviceName == null ? "" : deviceName;
        // Captured per start. The open callback compares it with the current generation to spot a
        // start or stop made in between.
        final int gen = ++generation;

        WebcamManager.open(deviceName,
                this::showFrame,
                stream -> {
                    if (gen != generation) {      // a newer start or stop happened meanwhile
                        stream.close();
                        return;
                    }
                    session = stream;
                },
                error -> {
                    System.err.println("[EvroDex] could not open the camera: " + error.getMessage());
                    // A failed open leaves the view stopped, unless a newer start or stop came since.
                    if (gen == generation) currentDevice = null;
                }
        );
    }

    /** Release the camera. */
    public void stop() {
        // Bumped even without a session, so an open still pending closes its stream on arrival.
        generation++;
        if (session != null) {
            session.close();
        }
        session = null;
        currentDevice = null;
        imageView.setImage(null);
    }

    /** Running? */
    public boolean isRunning() {
        return currentDevice != null;
    }

    /** The device we're using, or null if stopped. */
    public String deviceId() {
        return currentDevice;
    }

    /** Switching is just "start this device". */
    public void selectDevice(String deviceName) {
        startCamera(deviceName);
    }

    private void showFrame(Image frame) {
        imageView.setImage(frame);
        requestLayout();
    }

    /** Size the image: fit the width, or fill the frame (cover). */
    @Override
    protected void layoutChildren() {
        Image img = imageView.getImage();
        double w = getWidth();
        double h = getHeight();
        if (img == null || img.getWidth() <= 0) {
            imageView.relocate(0, 0);
            return;
        }
        // Example: a 640x480 frame in an 800x450 region. Cover gives max(1.25, 0.9375) = 1.25, so
        // 800x600 at y = -75. Fit-width gives the same 1.25 at y = 0, and the clip hides the
        // bottom 150.
        double scale = coverMode
                ? Math.max(w / img.getWidth(), h / img.getHeight())
                : w / img.getWidth();
        double dw = img.getWidth() * scale;
        double dh = img.getHeight() * scale;
        imageView.setFitWidth(dw);
        imageView.setFitHeight(dh);
        imageView.relocate((w - dw) / 2.0, coverMode ? (h - dh) / 2.0 : 0);
    }

    @Override
    protected double computePrefHeight(double width) {
        Image img = imageView.getImage();
        // Cover mode reports no preferred height, so the parent decides. Fit-width example: a
        // 640x480 frame at width 800 gives 600.
        if (coverMode || img == null || img.getWidth() <= 0 || width <= 0) {
            return 0;
        }
        return width * img.getHeight() / img.getWidth();
    }
}
