/*
 * Draws a fixed-size busy indicator: a grey full ring with a purple quarter arc on top. The whole
 * pane turns one full circle every 0.8 seconds at a constant speed. The rotation starts when the
 * pane is added to a scene and stops when it is removed, so a detached spinner does not keep
 * animating.
 */
package evrodex;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

/**
 * A small spinner: a faint full ring plus a purple arc that rotates while the spinner is in a scene.
 */
public final class LoadingSpinner extends StackPane {

    public LoadingSpinner() {
        this(26);
    }

    public LoadingSpinner(double size) {
        // Half of the 3-pixel stroke is taken off the radius so the stroke stays inside the box;
        // for the default size 26 the radius is 11.5 and the outer stroke edge reaches 13.
        double radius = size / 2 - 1.5;
        Circle track = new Circle(radius);
        track.setFill(javafx.scene.paint.Color.TRANSPARENT);
        track.setStroke(javafx.scene.paint.Color.web("#33354b"));
        track.setStrokeWidth(3);
        Arc arc = new Arc(0, 0, radius, radius, 45, 90);
        arc.setType(ArcType.OPEN);
        arc.setFill(javafx.scene.paint.Color.TRANSPARENT);
        arc.setStroke(javafx.scene.paint.Color.web("#9b8afb"));
        arc.setStrokeWidth(3);
        getChildren().addAll(track, arc);
        setMinSize(size, size);
        setMaxSize(size, size);

        // The transition rotates the pane itself, so the track and the arc turn together.
        RotateTransition spin = new RotateTransition(Duration.seconds(0.8), this);
        spin.setByAngle(360);
        spin.setCycleCount(RotateTransition.INDEFINITE);
        spin.setInterpolator(Interpolator.LINEAR);
        sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                spin.stop();
            } else {
                spin.play();
            }
        });
    }
}
