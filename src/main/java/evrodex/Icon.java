/*
 * Builds fixed-size, non-interactive icon nodes from SVG path strings, plus helpers that generate
 * path data for circles, rounded rectangles and lines. Each path becomes its own SVGPath, tagged
 * with a stroke or fill style class so that colour comes from the stylesheet. The group of paths
 * is then scaled from viewBox units to the requested pixel size. The named factories combine
 * literal path data with generated shapes on a 24-unit viewBox, except chevronDown, which uses 12.
 */
package evrodex;

import java.util.Locale;

import javafx.scene.Group;
import javafx.scene.layout.Region;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Scale;

/** Icon built from SVG paths (stroked or filled), styled by the app stylesheet. */
public final class Icon extends Region {

    /**
     * Holds every path. It is scaled as one unit and left unmanaged so the Region's layout never
     * moves or resizes it.
     */
    private final Group g = new Group();

    private Icon(double size, double viewBox, double strokeWidth, boolean fill, String... paths) {
        getStyleClass().add("wl-ico");
        for (String d : paths) {
            // A path prefixed "F:" is filled even inside a stroked icon, and the prefix is
            // stripped before parsing, so one call can mix outlined and filled parts.
            boolean isFill = fill || d.startsWith("F:");
            SVGPath p = new SVGPath();
            p.setContent(d.startsWith("F:") ? d.substring(2) : d);
            // Stroke width and round caps and joins apply only to outlined paths; filled paths
            // keep their defaults.
            p.getStyleClass().add(isFill ? "wl-ico-fill" : "wl-ico-stroke");
            if (!isFill) {
                p.setStrokeWidth(strokeWidth);
                p.setStrokeLineCap(StrokeLineCap.ROUND);
                p.setStrokeLineJoin(StrokeLineJoin.ROUND);
            }
            g.getChildren().add(p);
        }
        // Scale factor from viewBox units to pixels, pivoting at the origin; size 18 on a 24
        // viewBox gives 0.75, so the point (24,24) lands at (18,18).
        double s = size / viewBox;
        g.getTransforms().add(new Scale(s, s, 0, 0));
        g.setManaged(false);
        getChildren().add(g);

        // Min, pref and max are all pinned to size so parent layouts cannot stretch or shrink the
        // icon.
        setMinSize(size, size);
        setPrefSize(size, size);
        setMaxSize(size, size);
        // Clicks pass through to the control the icon sits in.
        setMouseTransparent(true);
    }

    /**
     * Stroked icon on a 24-unit viewBox; paths prefixed "F:" are still filled.
     */
    public static Icon create(double size, double strokeWidth, String... paths) {
        return new Icon(size, 24, strokeWidth, false, paths);
    }

    /** Filled icons (viewBox 24). */
    public static Icon create(double size, String... paths) {
        // fill=true makes every path filled, so the stroke width of 0 never applies.
        return new Icon(size, 24, 0, true, paths);
    }

    /** Icon with an explicit viewBox and stroke/fill mode. */
    public static Icon create(double size, double viewBox, double strokeWidth, boolean fill, String... paths) {
        return new Icon(size, viewBox, strokeWidth, fill, paths);
    }

    /** Formats a path coordinate. */
    private static String num(double v) {
        // Up to 3 decimals, trailing zeros/dot stripped.
        return String.format(Locale.ROOT, "%.3f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** SVG path "d" for a circle. */
    public static String circlePath(double cx, double cy, double r) {
        // Draws two half-circle arcs from the leftmost point, one to the rightmost point (+2r) and
        // one back (-2r), because a single SVG arc whose start and end coincide draws nothing.
        // circlePath(11,11,7) gives "M4 11 a7 7 0 1 0 14 0 a7 7 0 1 0 -14 0 Z".
        return "M" + num(cx - r) + " " + num(cy)
                + " a" + num(r) + " " + num(r) + " 0 1 0 " + num(2 * r) + " 0 a"
                + num(r) + " " + num(r) + " 0 1 0 " + num(-2 * r) + " 0 Z";
    }

    /** SVG path "d" for a rounded rectangle. */
    public static String roundedRectPath(double x, double y, double w, double h, double rx) {
        // With rx <= 0 the result is a plain rectangle using relative h and v moves. Otherwise it
        // starts just after the top-left corner and draws four edges with a clockwise quarter arc
        // at each corner. roundedRectPath(5,5,14,14,2) starts at M7 5, runs to H17 and arcs to 19
        // 7.
        if (rx <= 0) {
            return "M" + num(x) + " " + num(y) + " h" + num(w) + " v" + num(h) + " h" + num(-w) + " Z";
        }
        double x2 = x + w;
        double y2 = y + h;
        return "M" + num(x + rx) + " " + num(y) + " H" + num(x2 - rx)
                + " A" + num(rx) + " " + num(rx) + " 0 0 1 " + num(x2) + " " + num(y + rx)
                + " V" + num(y2 - rx)
                + " A" + num(rx) + " " + num(rx) + " 0 0 1 " + num(x2 - rx) + " " + num(y2)
                + " H" + num(x + rx) + " A" + num(rx) + " " + num(rx) + " 0 0 1 " + num(x) + " " + num(y2 - rx)
                + " V" + num(y + rx) + " A" + num(rx) + " " + num(rx) + " 0 0 1 " + num(x + rx) + " " + num(y) + " Z";
    }

    /** SVG path "d" for a straight line. */
    public static String linePath(double x1, double y1, double x2, double y2) {
        return "M" + num(x1) + " " + num(y1) + " L" + num(x2) + " " + num(y2);
    }

    // Common icons.
    public static Icon search(double size) {
        return create(size, 2.2, circlePath(11, 11, 7), "m20 20-3.5-3.5");
    }

    public static Icon close(double size) {
        return create(size, 2.2, "M18 6 6 18M6 6l12 12");
    }

    public static Icon plus(double size) {
        return create(size, 2.4, "M12 5v14M5 12h14");
    }

    public static Icon chevronLeft(double size) {
        return create(size, 2.2, "m15 18-6-6 6-6");
    }

    public static Icon chevronRight(double size) {
        return create(size, 2.0, "m9 18 6-6-6-6");
    }

    public static Icon check(double size, double stroke) {
        return create(size, stroke, "M20 6 9 17l-5-5");
    }

    public static Icon music(double size) {
        return create(size, 2.0, "M9 18V5l12-2v13", circlePath(6, 18, 3), circlePath(18, 16, 3));
    }

    public static Icon bookOpen(double size) {
        return create(size, 2.0,
                "M4 19.5A2.5 2.5 0 0 1 6.5 17H20", "M6.5 2H20v20H6.5A2.5 2.5 0 0 1 4 19.5v-15A2.5 2.5 0 0 1 6.5 2z");
    }

    public static Icon microphone(double size) {
        return create(size,
                "M12 14a3 3 0 0 0 3-3V5a3 3 0 0 0-6 0v6a3 3 0 0 0 3 3z",
                "M19 11a1 1 0 1 0-2 0 5 5 0 0 1-10 0 1 1 0 1 0-2 0 7 7 0 0 0 6 6.92V21H9a1 1 0 1 0 0 2h6a1 1 0 1 0 0-2h-2v-3.08A7 7 0 0 0 19 11z");
    }

    public static Icon edit(double size) {
        return create(size, 2.0, "M12 20h9", "M16.5 3.5a2.1 2.1 0 0 1 3 3L7 19l-4 1 1-4Z");
    }

    public static Icon trash(double size, boolean showCap) {
        // Both variants share the same bin outline; showCap only adds the two vertical lines at
        // x=10 and x=14.
        if (showCap) {
            return create(size, 2.0, "M3 6h18M8 6V4h8v2M19 6l-1 14H6L5 6", "M10 11v6M14 11v6");
        }
        return create(size, 2.0, "M3 6h18M8 6V4h8v2M19 6l-1 14H6L5 6");
    }

    public static Icon play(double size) {
        return create(size, "M8 5v14l11-7z");
    }

    public static Icon stop(double size) {
        // Filled rounded square built from the generated path; play and microphone also use the
        // fill-only overload.
        return create(size, roundedRectPath(5, 5, 14, 14, 2));
    }

    public static Icon folder(double size) {
        return create(size, 2.0, "M3 7a2 2 0 0 1 2-2h4l2 2h8a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2z");
    }

    public static Icon image(double size, double stroke) {
        return create(size, stroke, roundedRectPath(3, 3, 18, 18, 2), circlePath(9, 9, 2), "m21 15-5-5L5 21");
    }

    public static Icon lock(double size, double stroke) {
        return create(size, stroke, roundedRectPath(3, 11, 18, 11, 2), "M7 11V7a5 5 0 0 1 10 0v4");
    }

    public static Icon info(double size) {
        return create(size, 2.0, circlePath(12, 12, 10), "M12 16v-4M12 8h.01");
    }

    public static Icon externalLink(double size) {
        return create(size, 2.2, "M15 3h6v6", "M10 14 21 3", "M18 13v6a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2h6");
    }

    /** Chevron-down caret used for dropdowns. */
    public static Icon chevronDown(double size) {
        // Uses a 12-unit viewBox, so its coordinates are half the scale of the other icons.
        return create(size, 12, 1.6, false, "M2.5 4.5 6 8l3.5-3.5");
    }
}
