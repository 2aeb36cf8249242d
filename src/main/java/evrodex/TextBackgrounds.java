/*
 * Decides whether to paint a solid color box behind text and how, from the text_background,
 * text_background_opacity and text_background_color fields of a JSON settings node.
 * applyBackground shows the box only when the text has visible content and the settings enable it,
 * and pads it in proportion to the font. Helpers convert colors to CSS rgba, map alignment words
 * to JavaFX positions and give a line height.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;

import javafx.geometry.Insets;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/** Optional solid-color badge behind text. */
public final class TextBackgrounds {
    private TextBackgrounds() {}

    /**
     * Only tags and non-breaking spaces are removed, so "<p>&nbsp;</p>" counts as blank. Other
     * entities count as text.
     */
    public static boolean hasVisibleText(String html) {
        if (html == null) return false;
        // Removes anything from "<" to the next ">": "a<b>c" becomes "ac", while "3 < 4" with no
        // closing ">" is kept.
        String withoutTags = html.replaceAll("<[^>]*>", "");
        String collapsed = withoutTags.replaceAll("(?i)&nbsp;|&#160;", " ");
        return !collapsed.trim().isEmpty();
    }

    private static boolean hasTextBackground(JsonNode source) {
        JsonNode node = source == null ? null : source.get("text_background");
        if (node == null || node.isNull()) return false;
        // A JSON true, or the text "1" or "true" in any case, enables the badge. A numeric 1.0
        // reads as "1.0" and does not.
        if (node.isBoolean()) return node.asBoolean();
        String text = node.asText().trim();
        return text.equals("1") || text.equalsIgnoreCase("true");
    }

    /** The badge color read straight from the text_background* fields, or null when there is none. */
    public static Color backgroundColor(JsonNode source) {
        if (!hasTextBackground(source)) return null;
        double percent = JsonUtils.getDoubleOr(source, "text_background_opacity", 50);
        if (!Double.isFinite(percent)) percent = 50;
        // Non-finite values fall back to 50, then the value is clamped to 0..100. It is later
        // rounded to a whole percent: 37.6 gives 38, so alpha 0.38.
        percent = Math.max(0, Math.min(100, percent));
        Color base = parseHexColor(JsonUtils.getText(source, "text_background_color"));
        double alpha = Math.round(percent) / 100.0;
        return Color.color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
    }

    private static Color parseHexColor(String input) {
        String hex = input == null ? "" : input.trim().replaceFirst("^#", "");
        // Three-digit shorthand is doubled per digit: "#abc" becomes "aabbcc". Anything not six
        // hex digits afterwards falls back to black.
        if (hex.matches("(?i)[0-9a-f]{3}")) hex = hex.replaceAll("(.)", "$1$1");
        if (!hex.matches("(?i)[0-9a-f]{6}")) return Color.BLACK;
        return Color.rgb(
            Integer.parseInt(hex.substring(0, 2), 16),
            Integer.parseInt(hex.substring(2, 4), 16),
            Integer.parseInt(hex.substring(4, 6), 16));
    }

    public static String toCssRgba(Color color) {
        // Locale.ROOT keeps a dot as the decimal separator. Opaque white gives
        // "rgba(255,255,255,1.00)".
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.2f)",
            (int) Math.round(color.getRed() * 255),
            (int) Math.round(color.getGreen() * 255),
            (int) Math.round(color.getBlue() * 255),
            color.getOpacity());
    }

    public static javafx.geometry.Pos parseAlignment(String value) {
        String trimmed = value == null ? "" : value.trim();
        // Matching is exact and case-sensitive after trimming, so "Left" or null centers.
        if (trimmed.equals("left")) return javafx.geometry.Pos.CENTER_LEFT;
        if (trimmed.equals("right")) return javafx.geometry.Pos.CENTER_RIGHT;
        return javafx.geometry.Pos.CENTER;
    }

    /**
     * Applies (or removes) the solid-color badge on a region, with padding
     * proportional to fontScale. Returns whether a badge was applied.
     */
    public static boolean applyBackground(Region element, JsonNode source, String text, double fontScale) {
        Color color = hasVisibleText(text) ? backgroundColor(source) : null;
        if (color == null) {
            element.setBackground(null);
            element.setPadding(Insets.EMPTY);
            return false;
        }
        element.setBackground(new Background(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)));
        // With fontScale 20 this pads 5 above and below and 12 at each side.
        element.setPadding(new Insets(0.25 * fontScale, 0.6 * fontScale, 0.25 * fontScale, 0.6 * fontScale));
        return true;
    }

    public static double lineHeight(double fontSize) {
        // For example, a font size of 20 gives a line height of 24.
        return fontSize * 1.2;
    }
}
