/*
 * Builds and starts JavaFX Timeline entrance animations on a node by key-framing its opacity,
 * translation, scale, rotation or a temporary blur effect. playEntrance first calls resetNode and
 * takes a duration from defaultDuration unless one is passed in. It then adds key frames for the
 * requested "-text" type, either directly or through the slide and scale frame helpers, and plays
 * the timeline. Every entrance starts with the node fully transparent, and motionFactor scales the
 * travel distances and the blur radius. slideIn is a separate, shorter motion that moves only
 * translateY and leaves opacity alone.
 */
package evrodex;

import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.effect.Effect;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

/**
 * Entrance animations for display nodes. Each plays on a single node.
 */
public final class Animations {

    /**
     * Keys are the short names; values are the "-text" type names that defaultDuration and
     * playEntrance switch on. Map.ofEntries is immutable and throws at class initialisation on a
     * duplicate key.
     */
    public static final Map<String, String> entranceClasses = Map.ofEntries(
            Map.entry("fade-up", "fade-up-text"),
            Map.entry("fade-down", "fade-down-text"),
            Map.entry("fade-right", "fade-right-text"),
            Map.entry("fade-left", "fade-left-text"),
            Map.entry("fade-in", "fade-in-text"),
            Map.entry("zoom-in", "zoom-in-text"),
            Map.entry("zoom-out", "zoom-out-text"),
            Map.entry("bounce-in", "bounce-in-text"),
            Map.entry("flip-x", "flip-x-text"),
            Map.entry("flip-y", "flip-y-text"),
            Map.entry("rotate-in", "rotate-in-text"),
            Map.entry("blur-in", "blur-in-text"),
            Map.entry("drop-in", "drop-in-text"),
            Map.entry("swing-in", "swing-in-text")
    );

    // cubic-bezier(0.25, 0.1, 0.25, 1) = CSS "ease"; 0.42/0.58 = "ease-in-out".
    private static final Interpolator ease = Interpolator.SPLINE(0.25, 0.1, 0.25, 1);
    private static final Interpolator easeInOut = Interpolator.SPLINE(0.42, 0.0, 0.58, 1);
    /**
     * Same control points as CSS "ease-out": it has no acceleration phase and only slows down at
     * the end.
     */
    private static final Interpolator easeOut = Interpolator.SPLINE(0.0, 0.0, 0.58, 1);

    /**
     * All members are static, so the class is never instantiated.
     */
    private Animations() {
    }

    /** Default duration in seconds for an animation type. */
    public static double defaultDuration(String type) {
        // Only the three scale-based types get the shorter 0.8 s. Every other string, including
        // the short map keys and unknown values, gets 1.0 s.
        return switch (type) {
            case "zoom-in-text", "zoom-out-text", "bounce-in-text" -> 0.8;
            default -> 1.0;
        };
    }

    /**
     * Play the entrance animation {@code type} on {@code node}. Returns the
     * timeline, or null when the type is empty or unknown.
     */
    public static Animation playEntrance(Node node, String type, Double durationOverride, double motionFactor) {
        // The reset runs before the type check, so a null, empty or unknown type still clears any
        // offset, scale or rotation left on the node.
        resetNode(node);
        if (type == null || type.isEmpty()) {
            return null;
        }

        // An explicit override always wins. Otherwise the per-type default applies; for example,
        // zoom-in-text with a null override runs for 0.8 s.
        double d = durationOverride != null ? durationOverride : defaultDuration(type);
        // motionFactor scales the distance/radius of the motion cues.
        Rotate rotate = new Rotate(0, Rotate.Z_AXIS);
        Timeline timeline = new Timeline();

        // In each case, frames at Duration.ZERO carry no interpolator and only set the start
        // values; the later frames ease toward the final state.
        switch (type) {
            // Positive translateY points down in JavaFX, so with motionFactor 1 the node rises
            // from 200 px below its place to 0 while it fades in. fade-down starts 200 px above.
            case "fade-up-text" ->
                    addSlideFrames(timeline, node, 0, 200 * motionFactor, d, easeInOut);
            case "fade-down-text" ->
                    addSlideFrames(timeline, node, 0, -200 * motionFactor, d, easeInOut);
            // fade-left starts 300 px to the right (positive X) and moves left into place;
            // fade-right mirrors this from -300.
            case "fade-left-text" ->
                    addSlideFrames(timeline, node, 300 * motionFactor, 0, d, easeInOut);
            case "fade-right-text" ->
                    addSlideFrames(timeline, node, -300 * motionFactor, 0, d, easeInOut);
            // Opacity and scale share one eased curve, from transparent at 90% size to opaque at
            // full size.
            case "fade-in-text" -> timeline.getKeyFrames().addAll(
                    scaleKeyFrame(0, node, 0, 0.9, 0.9),
                    scaleKeyFrameEased(d, node, 1, 1, 1, easeInOut)
            );
            // zoom-in grows from half size and zoom-out shrinks from 1.5x; both decelerate with
            // easeOut.
            case "zoom-in-text" -> timeline.getKeyFrames().addAll(
                    scaleKeyFrame(0, node, 0, 0.5, 0.5),
                    scaleKeyFrameEased(d, node, 1, 1, 1, easeOut)
            );
            case "zoom-out-text" -> timeline.getKeyFrames().addAll(
                    scaleKeyFrame(0, node, 0, 1.5, 1.5),
                    scaleKeyFrameEased(d, node, 1, 1, 1, easeOut)
            );
            // Overshoot then settle. With d = 0.8 the scale runs 0.3 at 0 s, 1.05 at 0.4 s, 0.9 at
            // 0.56 s and 1 at 0.8 s; opacity reaches 1 at the 0.4 s frame.
            case "bounce-in-text" -> timeline.getKeyFrames().addAll(
                    scaleKeyFrame(0, node, 0, 0.3, 0.3),
                    scaleKeyFrameEased(d * 0.5, node, 1, 1.05, 1.05, easeInOut),
                    new KeyFrame(Duration.seconds(d * 0.7),
                            new KeyValue(node.scaleXProperty(), 0.9, easeInOut),
                            new KeyValue(node.scaleYProperty(), 0.9, easeInOut)),
                    scaleKeyFrameEased(d, node, 1, 1, 1, easeInOut)
            );
            // This flip uses only scale: scaleY goes from zero back to 1, so there is no 3D
            // rotation. flip-y does the same with scaleX.
            case "flip-x-text" -> timeline.getKeyFrames().addAll(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(node.opacityProperty(), 0),
                            new KeyValue(node.scaleYProperty(), 0.0)),
                    new KeyFrame(Duration.seconds(d),
                            new KeyValue(node.opacityProperty(), 1, easeInOut),
                            new KeyValue(node.scaleYProperty(), 1, easeInOut))
            );
            case "flip-y-text" -> timeline.getKeyFrames().addAll(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(node.opacityProperty(), 0),
                            new KeyValue(node.scaleXProperty(), 0.0)),
                    new KeyFrame(Duration.seconds(d),
                            new KeyValue(node.opacityProperty(), 1, easeInOut),
                            new KeyValue(node.scaleXProperty(), 1, easeInOut))
            );
            // The node starts turned -200 degrees and unwinds to 0 as it fades in.
            case "rotate-in-text" -> timeline.getKeyFrames().addAll(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(node.opacityProperty(), 0),
                            new KeyValue(node.rotateProperty(), -200)),
                    new KeyFrame(Duration.seconds(d),
                            new KeyValue(node.opacityProperty(), 1, easeInOut),
                            new KeyValue(node.rotateProperty(), 0, easeInOut))
            );
            case "blur-in-text" -> {
                // The radius is capped at 63, the largest radius JavaFX GaussianBlur accepts. For
                // example, motionFactor 3 would give 90, which becomes 63.
                GaussianBlur blur = new GaussianBlur(Math.min(63.0, 30.0 * motionFactor));
                // The blur is placed in front of any effect already on the node, so that effect
                // still renders underneath while the blur animates.
                node.setEffect(chainBlur(blur, node.getEffect()));
                timeline.getKeyFrames().addAll(
                        new KeyFrame(Duration.ZERO,
                                new KeyValue(node.opacityProperty(), 0),
                                new KeyValue(blur.radiusProperty(), Math.min(63.0, 30.0 * motionFactor))),
                        new KeyFrame(Duration.seconds(d),
                                new KeyValue(node.opacityProperty(), 1, easeInOut),
                                new KeyValue(blur.radiusProperty(), 0, easeInOut))
                );
                // When the timeline finishes, the node's effect is set back to the blur's input,
                // which is the effect that was there before.
                timeline.setOnFinished(e -> node.setEffect(blur.getInput()));
            }
            // A fall with a bounce. With d = 1 and motionFactor 1, translateY goes -300 → 20 at
            // 0.6 s → -10 at 0.8 s → 0 at 1 s. The node is fully opaque from the 0.6 s frame on.
            case "drop-in-text" -> timeline.getKeyFrames().addAll(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(node.opacityProperty(), 0),
                            new KeyValue(node.translateYProperty(), -300 * motionFactor)),
                    new KeyFrame(Duration.seconds(d * 0.6),
                            new KeyValue(node.opacityProperty(), 1, easeOut),
                            new KeyValue(node.translateYProperty(), 20 * motionFactor, easeOut)),
                    new KeyFrame(Duration.seconds(d * 0.8),
                            new KeyValue(node.translateYProperty(), -10 * motionFactor, easeOut)),
                    new KeyFrame(Duration.seconds(d),
                            new KeyValue(node.opacityProperty(), 1),
                            new KeyValue(node.translateYProperty(), 0, easeOut))
            );
            // A damped swing. The rotation goes 15 → -10 → 5 → -5 → 0 degrees at quarter steps of
            // d, and the fade-in completes at the first quarter.
            case "swing-in-text" -> timeline.getKeyFrames().addAll(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(node.opacityProperty(), 0),
                            new KeyValue(node.rotateProperty(), 15)),
                    new KeyFrame(Duration.seconds(d * 0.25),
                            new KeyValue(node.opacityProperty(), 1, easeInOut),
                            new KeyValue(node.rotateProperty(), -10, easeInOut)),
                    new KeyFrame(Duration.seconds(d * 0.5),
                            new KeyValue(node.rotateProperty(), 5, easeInOut)),
                    new KeyFrame(Duration.seconds(d * 0.75),
                            new KeyValue(node.rotateProperty(), -5, easeInOut)),
                    new KeyFrame(Duration.seconds(d),
                            new KeyValue(node.rotateProperty(), 0, easeInOut))
            );
            // Unknown types return here, before opacity is set to 0, so the node stays visible in
            // the state resetNode left it.
            default -> {
                return null;
            }
        }

        // Hides the node before the timeline's first pulse applies its zero-time frame, so it does
        // not show at full opacity for one frame.
        node.setOpacity(0);
        timeline.play();
        return timeline;
    }

    // Chains the blur in front of the node's existing effect.
    private static Effect chainBlur(GaussianBlur blur, Effect previous) {
        // Sets the chain to blur, then previous. A null previous makes the blur read the node's
        // own content.
        blur.setInput(previous);
        return blur;
    }

    /** Resets opacity, translation, scale and rotation to their defaults. */
    public static void resetNode(Node node) {
        // Resets only these six properties. The node's effect and any running timeline are left as
        // they are.
        node.setOpacity(1);
        node.setTranslateX(0);
        node.setTranslateY(0);
        node.setScaleX(1);
        node.setScaleY(1);
        node.setRotate(0);
    }

    /**
     * Both axes get a start value even when one offset is 0, so every slide ends with the node at
     * translate (0, 0).
     */
    private static void addSlideFrames(Timeline timeline, Node node, double fromX, double fromY,
                                       double d, Interpolator easing) {
        timeline.getKeyFrames().addAll(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(node.opacityProperty(), 0),
                        new KeyValue(node.translateXProperty(), fromX),
                        new KeyValue(node.translateYProperty(), fromY)),
                new KeyFrame(Duration.seconds(d),
                        new KeyValue(node.opacityProperty(), 1, easing),
                        new KeyValue(node.translateXProperty(), 0, easing),
                        new KeyValue(node.translateYProperty(), 0, easing))
        );
    }

    /**
     * Builds a start-value frame: no interpolator is attached, so it only pins opacity and scale
     * at atSeconds.
     */
    private static KeyFrame scaleKeyFrame(double atSeconds, Node node,
                                          double opacity, double scaleX, double scaleY) {
        return new KeyFrame(Duration.seconds(atSeconds),
                new KeyValue(node.opacityProperty(), opacity),
                new KeyValue(node.scaleXProperty(), scaleX),
                new KeyValue(node.scaleYProperty(), scaleY));
    }

    /**
     * Opacity and both scale axes use the same easing, so they arrive together at atSeconds.
     */
    private static KeyFrame scaleKeyFrameEased(double atSeconds, Node node,
                                               double opacity, double scaleX, double scaleY,
                                               Interpolator easing) {
        return new KeyFrame(Duration.seconds(atSeconds),
                new KeyValue(node.opacityProperty(), opacity, easing),
                new KeyValue(node.scaleXProperty(), scaleX, easing),
                new KeyValue(node.scaleYProperty(), scaleY, easing));
    }

    /** Slides the node up into place over 0.5s, starting 100 * motionFactor below. */
    public static Animation slideIn(Node node, double motionFactor) {
        // For example, motionFactor 0.5 starts the node 50 px below its place.
        double startY = 100 * motionFactor;
        node.setTranslateY(startY);
        // With only an end frame, the timeline starts from the translateY set just above, because
        // that is the property's value when play is called.
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(0.5),
                new KeyValue(node.translateYProperty(), 0, easeOut)));
        timeline.play();
        return timeline;
    }
}
