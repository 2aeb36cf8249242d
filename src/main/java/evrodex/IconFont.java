/*
 * Loads a glyph-name table and an icon font once, in the static initializer, and builds Labels
 * that show a named glyph in that font. Load failures are swallowed: a missing table leaves every
 * lookup empty, and a failed font load keeps the default family name.
 */
package evrodex;

import java.io.InputStream;
import java.util.Properties;

import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;

public final class IconFont {
    private static String fontFamily = "Nucleo";
    private static final Properties glyphs = new Properties();

    static {
        try (InputStream in = IconFont.class.getResourceAsStream(
                "/com/evrodex/desktop/nucleo-icons.properties")) {
            glyphs.load(in);
        } catch (Exception ignored) {}
        try (InputStream in = IconFont.class.getResourceAsStream(
                "/com/evrodex/desktop/fonts/nucleo.ttf")) {
            Font applied = Font.loadFont(in, 16);
            // The family name is read back from the loaded font, so the Label style names the
            // family that was actually registered.
            if (applied != null) fontFamily = applied.getFamily();
        } catch (Exception ignored) {}
    }

    private IconFont() {}

    public static String getFontFamily() { return fontFamily; }

    public static Label icon(String name, double size) {
        String hex = glyphs.getProperty(name, "");
        // Unknown names give an empty label. A stored value that is not valid hex throws
        // NumberFormatException.
        String text = hex.isEmpty() ? "" : new String(Character.toChars(Integer.parseInt(hex, 16)));
        Label icon = new Label(text);
        icon.getStyleClass().add("tim-icons");
        icon.setStyle("-fx-font-family: '" + fontFamily + "'; -fx-font-size: " + size + "px;");
        icon.setMinWidth(Region.USE_PREF_SIZE);
        return icon;
    }
}
