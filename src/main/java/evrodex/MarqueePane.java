package evrodex;

import java.util.function.Supplier;

import javafx.animation.AnimationTimer;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

/**
 * A single-line horizontal marquee that scrolls its content across the width of
 * this pane, driven by a per-frame {@link AnimationTimer}.
 *
 * <p>Two behaviours, selected at construction:
 * <ul>
 *   <li><b>Loop</b> ({@code loop == true}) — two copies of the content (built by
 *       {@code contentSupplier}) are laid out one pattern length apart and the
 *       offset wraps, so the scroll continues without a gap.</li>
 *   <li><b>One-shot</b> ({@code loop == false}) — the content enters from the right
 *       edge and leaves fully off the left before the offset resets and the cycle
 *       repeats.</li>
 * </ul>
 *
 * <p>Content is vertically centered and clipped to the pane bounds. The frame timer
 * runs only while the pane is attached to a scene.
 */
public final class MarqueePane extends Pane {

    private final boolean loop;
    private final Supplier<Node> contentSupplier;

    /** The first content copy, and the second one in loop mode. */
    private Node content;
    private Node secondContent;

    private double speed = 50.0;     // px / second
    private double offset = 0.0;     // horizontal translation of the first content

    /** Timestamp of the previous frame, or -1 before the first one. */
    long lastNanos = -1;

    private final AnimationTimer frameTimer = new AnimationTimer() {
        @Override public void handle(long now) {
            if (lastNanos < 0) lastNanos = now;
            // Converts nanoseconds to seconds.
            double dt = (now - lastNanos) / 1_000_000_000.0;
            lastNanos = now;
            advance(dt);
        }
    };

    /**
     * @param loop            true to scroll two copies in a seamless loop
     * @param contentSupplier builds one copy of the content node; invoked by
     *                        {@link #rebuildContent()} (a second copy is made in loop mode)
     */
    public MarqueePane(boolean loop, Supplier<Node> contentSupplier) {
        this.loop = loop;
        this.contentSupplier = contentSupplier;
        // Clip the content to the pane so the scrolling text cannot spill outside it.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);
        rebuildContent();
        // Run only while attached to a scene.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            // The timer stops on detach. Resetting lastNanos on reattach keeps the detached time
            // out of the first step.
            if (newScene == null) frameTimer.stop();
            else {
                lastNanos = -1;
                frameTimer.start();
            }
        });
    }

    /** Scroll speed in pixels per second (clamped to at least 1). */
    public void setSpeed(double pixelsPerSecond) {
        // A zero or negative speed becomes 1, so the content always moves left.
        this.speed = Math.max(1.0, pixelsPerSecond);
    }

    /** Converts a scroll-speed rate into pixels per second. */
    public void setSpeedFromRate(int rate) {
        final double RATE_TO_PX = 0.085;
        // For example, rate 17 gives 200 px/s. Rate 0 is clamped to 1.
        setSpeed(rate / RATE_TO_PX);
    }

    /**
     * Replaces the children with fresh content from the supplier — one copy, or
     * two in loop mode — and restarts the one-shot scroll from the right edge.
     */
    public void rebuildContent() {
        content = contentSupplier.get();
        // setAll drops the previous copies.
        getChildren().setAll(content);
        if (loop) {
            secondContent = contentSupplier.get();
            getChildren().add(secondContent);
        } else {
            secondContent = null;
            // NaN marks a pending restart. advance and layoutChildren both read it as the right
            // edge.
            offset = Double.NaN; // re-enter from the right edge on the next frame
        }
        requestLayout();
    }

    /** Preferred width of the current content. */
    private double contentWidth() {
        return content == null ? 0 : content.prefWidth(-1);
    }

    @Override protected double computePrefHeight(double width) {
        return content == null ? 0 : content.prefHeight(-1) + snappedTopInset() + snappedBottomInset();
    }
    @Override protected double computeMinHeight(double width) { return computePrefHeight(width); }
    /**
     * The marquee never requests its content's width. The parent decides the width and the clip
     * hides the overflow.
     */
    @Override protected double computePrefWidth(double height) { return 0; }
    @Override protected double computeMinWidth(double height) { return 0; }

    /** Advances the animation by the given number of seconds. */
    void advance(double dt) {
        double w = getWidth();
        double cw = contentWidth();
        if (loop) {
            // Wrap one pattern length (at least the viewport) so the two copies
            // always cover it and the cycle continues without a gap.
            double pattern = Math.max(cw, w);
            // For example, cw 300 and w 1000 give a pattern of 1000. The offset wraps back once it
            // reaches -1000, while the second copy covers the rest.
            offset -= speed * dt;
            // Skipping a zero pattern avoids an endless wrap loop when there is no content and no
            // width.
            if (pattern > 0) {
                while (-offset >= pattern) offset += pattern;
            }
        } else {
            if (Double.isNaN(offset)) offset = w; // start one width to the right
            offset -= speed * dt;
            // The content restarts only after its right end passes the left edge.
            if (offset < -cw) offset = w; // entirely off the left: start over
        }
        requestLayout();
    }

    @Override protected void layoutChildren() {
        double innerH = getHeight() - snappedTopInset() - snappedBottomInset();
        double top = snappedTopInset();
        double cw = contentWidth();
        double w = getWidth();
        if (content == null) return;
        // Center vertically and place the leading edge at the current (rounded) offset.
        double dy = top + Math.max(0, (innerH - content.prefHeight(-1)) / 2.0);
        if (loop) {
            double pattern = Math.max(cw, w);
            double start = Double.isNaN(offset) ? 0 : offset;
            // Rounded to whole pixels.
            content.resizeRelocate(Math.round(start), dy, cw, content.prefHeight(-1));
            if (secondContent != null) {
                // The second copy sits one pattern to the right, sized by the first copy's height.
                secondContent.resizeRelocate(Math.round(start + pattern), dy, cw, content.prefHeight(-1));
            }
        } else {
            double start = Double.isNaN(offset) ? w : offset;
            content.resizeRelocate(Math.round(start), dy, cw, content.prefHeight(-1));
        }
    }

    /** Stops the frame timer; the pane and its content are left in place. */
    public void stop() {
        frameTimer.stop();
    }
}
