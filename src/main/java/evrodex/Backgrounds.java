package evrodex;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Side;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/** Shared backdrop-application helpers used by every display surface. */
public final class Backgrounds {

    /**
     * Key under which the latest call's token is stored in the target's properties map.
     */
    private static final String BACKDROP_KEY = "wl-backdrop-latest";

    private Backgrounds() {
    }

    /**
     * Turn a background image config value into a location loadImage can
     * use, or null for empty values and the markers "none", "null" and
     * "undefined".
     */
    public static String normalize(String value) {
        // Example: "  none " and "" both give null; " bg.jpg " gives "bg.jpg".
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.isEmpty() || v.equals("none")
                || v.equals("null") || v.equals("undefined")) {
            return null;
        }
        return v;
    }

    /**
     * Paint a Region backdrop from the config values: the colour at once,
     * then the background image as soon as it has loaded. The latest call
     * wins against a slower earlier one.
     */
    public static void applyBackground(final Region target,
            String colorName, String imageUrl, String imageSize,
            String imagePosition, double borderRadius) {
        // Each call invalidates the previous one: a big image still decoding
        // from an earlier call must not paint over the newer decision.
        final Object token = new Object();
        // The token is a fresh object, so only identity matters; the next call's put replaces it.
        target.getProperties().put(BACKDROP_KEY, token);

        final Paint paint = HtmlText.parseColor(colorName, Color.BLACK);
        final CornerRadii radius = borderRadius > 0
                ? new CornerRadii(borderRadius) : CornerRadii.EMPTY;
        final BackgroundFill colorFill = new BackgroundFill(paint, radius, null);

        String url = normalize(imageUrl);
        if (url == null) {
            target.setBackground(new Background(colorFill));
            return;
        }

        final Image image = FxUtils.loadImage(url);
        // With no loadable image, the colour alone is painted.
        if (image == null) {
            target.setBackground(new Background(colorFill));
            return;
        }

        final Runnable apply = () -> {
            // Reference comparison: any later call to applyBackground on this target makes this
            // callback do nothing.
            if (target.getProperties().get(BACKDROP_KEY) != token) {
                return;                 // superseded by newer config
            }
            if (image.isError()) {
                target.setBackground(new Background(colorFill));
                return;
            }
            BackgroundImage bgImage = new BackgroundImage(image,
                    BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT,
                    positionFor(imagePosition), sizeFor(imageSize));
            target.setBackground(new Background(new BackgroundFill[]{colorFill},
                    new BackgroundImage[]{bgImage}));
        };

        // An image that has already finished loading or failed is applied at once. No progress
        // event would fire for it.
        if (image.getProgress() >= 1.0 || image.isError()) {
            apply.run();
        } else {
            // The colour shows while the image loads, replacing any older backdrop right away.
            target.setBackground(new Background(colorFill));
            final ChangeListener<Number> progress = new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    if (newValue.doubleValue() >= 1.0) {
                        // Each listener removes itself so apply runs at most once per path.
                        image.progressProperty().removeListener(this);
                        apply.run();
                    }
                }
            };
            final ChangeListener<Boolean> error = new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue) {
                        image.errorProperty().removeListener(this);
                        image.progressProperty().removeListener(progress);
                        apply.run();
                    }
                }
            };
            image.progressProperty().addListener(progress);
            image.errorProperty().addListener(error);
        }
    }

    /**
     * Map the background size option onto a BackgroundSize, with the
     * CSS background-size meanings: cover (the default) fills the whole
     * area, cropping the overflow; contain keeps the WHOLE image
     * (letterbox/pillarbox round the edges); 100% 100% stretches the image
     * to the display; auto keeps its natural size.
     */
    public static BackgroundSize sizeFor(String imageSize) {
        // Null and unknown values fall through to cover.
        switch (imageSize == null ? "" : imageSize.trim()) {
            case "contain":
                // keep the whole image inside the area
                return new BackgroundSize(BackgroundSize.AUTO, BackgroundSize.AUTO,
                        true, true, /*contain*/ true, /*cover*/ false);
            case "auto":
                return BackgroundSize.DEFAULT;
            case "100% 100%":
                // 1 and 1 read as percentages here: 100% of the width and of the height.
                return new BackgroundSize(1, 1, true, true, false, false);
            default:
                return new BackgroundSize(BackgroundSize.AUTO, BackgroundSize.AUTO,
                        true, true, /*contain*/ false, /*cover*/ true);
        }
    }

    /** The background position from keywords such as "top center"; anything else is centred. */
    public static BackgroundPosition positionFor(String imagePosition) {
        // Keywords are matched by substring. "right" is tested after "left", and "bottom" after
        // "top", so the later one wins when both appear. Example: "top center" gives (0.5, 0).
        String pos = imagePosition == null ? "center" : imagePosition.trim().toLowerCase();
        double hOffset = 0.5;
        double vOffset = 0.5;
        if (pos.contains("left")) {
            hOffset = 0;
        }
        if (pos.contains("right")) {
            hOffset = 1;
        }
        if (pos.contains("top")) {
            vOffset = 0;
        }
        if (pos.contains("bottom")) {
            vOffset = 1;
        }
        return new BackgroundPosition(Side.LEFT, hOffset, true, Side.TOP, vOffset, true);
    }
}
