/*
 * Turns the text_shadow, text_shadow_color and text_shadow_strength settings into up to five
 * ShadowLayer records. Their offsets and blur are relative units, later multiplied by a display
 * scale. toEffect stacks the layers into a chain of JavaFX Blend effects. Two fixed effects, a
 * plain shadow and an emboss, are also provided.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

/** Layered text shadows built from the text_shadow* settings. */
public final class TextShadows {
    private TextShadows() {}

    /**
     * Unlike the badge color parser, this returns null for unreadable input and leaves the
     * fallback to the caller.
     */
    static Color parseColor(String input) {
        String hex = String.valueOf(input == null ? "" : input).trim().replaceFirst("^#", "");
        if (hex.matches("(?i)^[0-9a-f]{3}$")) hex = hex.replaceAll("(.)", "$1$1");
        if (!hex.matches("(?i)^[0-9a-f]{6}$")) return null;
        return Color.rgb(
            Integer.parseInt(hex.substring(0, 2), 16),
            Integer.parseInt(hex.substring(2, 4), 16),
            Integer.parseInt(hex.substring(4, 6), 16));
    }

    private static boolean parseBoolean(JsonNode value) {
        if (JsonUtils.isMissing(value)) return false;
        if (value.isBoolean()) return value.asBoolean();
        // Numbers count as on only when exactly 1. Strings accept "1", "1.0" or "true" in any
        // case.
        if (value.isNumber()) return value.asDouble() == 1.0;
        String text = value.asText().trim();
        return text.equals("1") || text.equals("1.0") || text.equalsIgnoreCase("true");
    }

    /** Builds the shadow layers for the enabled flag, color and strength (0-100, default 50). */
    public static List<ShadowLayer> createLayers(JsonNode enabledValue, String colorValue, JsonNode strengthValue) {
        List<ShadowLayer> layers = new ArrayList<>();
        if (!parseBoolean(enabledValue)) return layers;
        // A missing or empty strength means 50. Text that does not parse gives NaN, which also
        // falls back to 50 on the next line.
        double strength = JsonUtils.isMissing(strengthValue) || strengthValue.asText().isEmpty()
            ? 50 : (strengthValue.isNumber() ? strengthValue.asDouble() : JsonUtils.parseDoubleOr(strengthValue.asText(), Double.NaN));
        if (!Double.isFinite(strength)) strength = 50;
        strength = Math.max(0, Math.min(100, strength));
        // Strength 0 yields an empty list, so toEffect returns null.
        if (strength == 0) return layers;
        double s = strength / 100.0;

        Color tint = parseColor(colorValue);
        if (tint == null) tint = Color.BLACK;
        final Color shadowColor = tint;
        // Alpha is capped at 1 and rounded to two decimals.
        java.util.function.DoubleFunction<Color> withAlpha = alpha -> Color.color(
            shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue(),
            Math.round(Math.min(1.0, alpha) * 100) / 100.0);

        // At strength 50 (s = 0.5) the layers are blur 0.07 with alpha 0.75, offset 0.06 with blur
        // 0.14 and alpha 0.7, and blur 0.45 with alpha 0.6.
        layers.add(new ShadowLayer(0, 0, 0.02 + s * 0.10, withAlpha.apply(0.5 + s * 0.5)));
        layers.add(new ShadowLayer(0.02 + s * 0.08, 0.02 + s * 0.08, 0.04 + s * 0.20, withAlpha.apply(0.4 + s * 0.6)));
        layers.add(new ShadowLayer(0, 0, 0.10 + s * 0.70, withAlpha.apply(0.2 + s * 0.8)));
        // These two extra halos fade in above strengths 30 and 40. At s = 0.5 their alphas are 0.2
        // × 1.43 ≈ 0.29 and 0.1 × 1.67 ≈ 0.17. At s = 1 each reaches about 1.0 and is capped.
        if (s > 0.3) layers.add(new ShadowLayer(0, 0, 0.04 + s * 0.12, withAlpha.apply((s - 0.3) * 1.43)));
        if (s > 0.4) layers.add(new ShadowLayer(0, 0, 0.3 + s * 1.2, withAlpha.apply((s - 0.4) * 1.67)));
        return layers;
    }

    /** Reads the text_shadow* fields straight from the given settings node. */
    public static List<ShadowLayer> shadowLayers(JsonNode item) {
        // A null item leaves all three inputs empty, which yields no layers.
        return createLayers(
            item == null ? null : item.get("text_shadow"),
            JsonUtils.getText(item, "text_shadow_color"),
            item == null ? null : item.get("text_shadow_strength"));
    }

    /**
     * Renders the layered shadow as a blended Effect stack scaled by
     * displayScale. Returns null when there are no layers.
     */
    public static Effect toEffect(List<ShadowLayer> layers, double displayScale) {
        if (layers == null || layers.isEmpty()) return null;
        Effect combined = null;
        // Walk from the last layer to the first so earlier layers are blended on top.
        for (int index = layers.size() - 1; index >= 0; index--) {
            ShadowLayer layer = layers.get(index);
            // Blur radius is scaled by 1.5 and capped at JavaFX's maximum of 127.
            double radius = Math.min(127, Math.max(0, layer.blur() * displayScale * 1.5));
            double spread = 0;
            // Layers without offset use Shadow, which has no offset. The others use DropShadow
            // with their offsets scaled like the blur.
            Effect shadow = (layer.x() == 0 && layer.y() == 0)
                ? new javafx.scene.effect.Shadow(javafx.scene.effect.BlurType.GAUSSIAN, layer.color(), radius)
                : new javafx.scene.effect.DropShadow(javafx.scene.effect.BlurType.GAUSSIAN,
                    layer.color(), radius, spread, layer.x() * displayScale, layer.y() * displayScale);
            combined = combined == null ? shadow : new javafx.scene.effect.Blend(javafx.scene.effect.BlendMode.SRC_OVER, combined, shadow);
        }
        // A transparent, zero-radius drop shadow blended on top of the stack.
        Effect cacheAnchor = new javafx.scene.effect.DropShadow(javafx.scene.effect.BlurType.GAUSSIAN, Color.TRANSPARENT, 0, 0, 0, 0);
        // The result is always a Blend, even for a single layer.
        return new javafx.scene.effect.Blend(javafx.scene.effect.BlendMode.SRC_OVER, combined, cacheAnchor);
    }

    public static Effect toEffect(JsonNode item, double displayScale) {
        return toEffect(shadowLayers(item), displayScale);
    }

    /** A plain black DropShadow behind readable labels. */
    public static Effect simpleShadow() {
        // Centered with no offset, using a box blur of radius 9.
        return new javafx.scene.effect.DropShadow(javafx.scene.effect.BlurType.ONE_PASS_BOX, Color.BLACK, 9, 1, 0, 0);
    }

    public static Effect embossEffect() {
        javafx.scene.effect.DropShadow darkBottomRight = new javafx.scene.effect.DropShadow(
            javafx.scene.effect.BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.8), 7.5, 0, 2, 2);
        javafx.scene.effect.DropShadow lightTopLeft = new javafx.scene.effect.DropShadow(
            javafx.scene.effect.BlurType.GAUSSIAN, Color.rgb(255, 255, 255, 0.8), 7.5, 0, -2, -2);
        // Chaining makes the light up-left shadow take the dark-shadowed text as its input, so
        // both offsets show on opposite sides.
        lightTopLeft.setInput(darkBottomRight);
        return lightTopLeft;
    }

    /**
     * x, y and blur are relative units that toEffect multiplies by the display scale.
     */
    public record ShadowLayer(double x, double y, double blur, Color color) {}
}
