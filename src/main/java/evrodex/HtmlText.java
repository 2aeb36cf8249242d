/*
 * Turns a small subset of HTML into styled JavaFX text. sanitize first strips script-like elements
 * and inline event handlers. renderInto then scans the rest with tagPattern, buffers the text
 * between tags, and emits a Text node whenever a tag breaks the line or changes the style. Inline
 * tags push a RunStyle onto a stack and any closing inline tag pops it, so nested styles inherit
 * and compound: scale and opacity multiply. TextStyle supplies the base font, size, color and
 * alignment, and the entity, escape, color, weight, font and alignment helpers also work on their
 * own.
 */
package evrodex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

public final class HtmlText {
    /**
     * Group 1 is "/" for a closing tag and empty otherwise, group 2 is the tag name, and group 3
     * is the attribute text up to the first '>'. The comment alternative leaves all groups null,
     * which renderInto uses to drop comments whole.
     */
    private static final Pattern tagPattern =
            Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|<!--[\\s\\S]*?-->");

    private HtmlText() {}

    /**
     * Three passes run in order. The first removes whole script, iframe, object, embed and style
     * elements with their content; the backreference requires a closing tag with the same name,
     * and the lazy match stops at the nearest one. The second removes any opening tag of the first
     * four kinds that is left over. The third removes attributes whose names start with "on",
     * whether the value is quoted or not. Null gives "". Example: "<a onclick=\"x()\">hi</a>"
     * gives "<a>hi</a>".
     */
    public static String sanitize(String input) {
        return String.valueOf(input == null ? "" : input)
                .replaceAll("(?i)<\\s*(script|iframe|object|embed|style)[\\s\\S]*?<\\s*/\\s*\\1\\s*>", "")
                .replaceAll("(?i)<\\s*(script|iframe|object|embed)[^>]*>", "")
                .replaceAll("(?i)\\son\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", "");
    }
    /**
     * br becomes a space before other tags are removed, so lines don't run together. Entities are
     * decoded after tag removal, so "&lt;b&gt;" stays as literal text. Example: "a<br>b &amp; c"
     * gives "a b & c".
     */
    public static String toPlainText(String input) {
        String s = String.valueOf(input == null ? "" : input)
                .replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "");
        // Java's \s does not include U+00A0, so a decoded &nbsp; survives both the collapse and
        // trim().
        return decodeEntities(s).replaceAll("\\s+", " ").trim();
    }

    /**
     * Unlike the other helpers, input must not be null, because indexOf on null throws
     * NullPointerException.
     */
    public static String decodeEntities(String input) {
        // Nothing to decode without an ampersand.
        if (input.indexOf('&') < 0) return input;
        // A named entity must be letters only. A numeric one is "#" followed by digits, or "#x"
        // followed by hex digits. The digit class also admits hex letters after a bare "#", which
        // the catch below handles. Names are matched case-sensitively, so "&AMP;" and unknown
        // names such as "&foo;" are kept verbatim. Example: "&#65;" gives "A".
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);").matcher(input);
        StringBuilder out = new StringBuilder();

        while (m.find()) {
            String value = m.group(1);
            String replacement = switch (value) {
                case "nbsp" -> "\u00A0";
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos", "#39" -> "'";
                case "copy" -> "\u00A9";
                case "ldquo" -> "\u201C";
                case "rdquo" -> "\u201D";
                case "lsquo" -> "\u2018";
                case "rsquo" -> "\u2019";
                case "middot" -> "\u00B7";
                case "mdash" -> "\u2014";
                case "ndash" -> "\u2013";
                case "hellip" -> "\u2026";
                default -> {
                    // NumberFormatException extends IllegalArgumentException, so this one catch
                    // covers both an unparsable or int-overflowing number and Character.toChars
                    // rejecting an out-of-range code point.
                    try {
                        if (value.startsWith("#x") || value.startsWith("#X")) {
                            int code = Integer.parseInt(value.substring(2), 16);
                            yield new String(Character.toChars(code));
                        }
                        if (value.startsWith("#")) {
                            int code = Integer.parseInt(value.substring(1));
                            yield new String(Character.toChars(code));
                        }
                    } catch (IllegalArgumentException notACodePoint) {
                        // Hex letters in a decimal reference ("&#1a;") or a number past U+10FFFF
                        // name no character; the reference is kept verbatim below.
                    }
                    // m.group() is the whole reference, including '&' and ';'.
                    yield m.group();
                }
            };
            // Decoded text may contain '$' or '\' (for example "&#36;"). Without quoting,
            // appendReplacement would read these as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }

        m.appendTail(out);
        return out.toString();
    }

    /**
     * '&' is replaced first so the entities added by the later replacements are not escaped again.
     * Example: "a<b" gives "a&lt;b".
     */
    public static String escape(String input) {
        // Null gives "".
        return String.valueOf(input == null ? "" : input)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Matching ignores case and surrounding spaces. Anything unrecognised, including "normal" and
     * "400", gives NORMAL. "bolder" and "lighter" map to fixed weights and do not depend on the
     * parent's weight.
     */
    public static FontWeight parseWeight(String weight) {
        if (weight == null) return FontWeight.NORMAL;
        return switch (weight.trim().toLowerCase()) {
            case "bold", "bolder", "700" -> FontWeight.BOLD;
            case "900" -> FontWeight.BLACK;
            case "800" -> FontWeight.EXTRA_BOLD;
            case "600" -> FontWeight.SEMI_BOLD;
            case "500" -> FontWeight.MEDIUM;
            case "300" -> FontWeight.LIGHT;
            case "200" -> FontWeight.EXTRA_LIGHT;
            case "100", "lighter" -> FontWeight.THIN;
            default -> FontWeight.NORMAL;
        };
    }

    /**
     * Null, blank or unparsable values give fallback. Color.web reads CSS-style names and hex or
     * rgb() forms, so "#ff0000" gives red and "nope" gives fallback.
     */
    public static Paint parseColor(String value, Paint fallback) {
        if (value == null || value.isBlank()) return fallback;
        try { return Color.web(value.trim()); }
        catch (Exception ignored) { return fallback; }
    }

    public static TextFlow render(String html, TextStyle baseStyle) {
        TextFlow flow = new TextFlow();
        renderInto(flow, html, baseStyle);
        return flow;
    }

    /**
     * Renders {@code html} into {@code flow}, replacing its current children.
     * The flow's maximum height is pinned to its preferred height.
     */
    public static void renderInto(TextFlow flow, String html, TextStyle baseStyle) {
        flow.getChildren().clear();
        flow.setMaxHeight(Region.USE_PREF_SIZE);
        flow.setTextAlignment(baseStyle.alignment);
        flow.setLineSpacing(baseStyle.lineSpacing);
        // Sanitising happens before scanning, so the text inside removed elements never reaches
        // the output.
        String source = sanitize(html);
        Deque<RunStyle> styles = new ArrayDeque<>();
        // This is the bottom of the stack: scale 1, opacity 1, the base color and base weight, no
        // underline, and bold and italic set to null, meaning not set. The size check before each
        // pop keeps this entry, so stray closing tags cannot empty the stack.
        styles.push(new RunStyle(1, 1, baseStyle.color, null, null, false,
                baseStyle.weight));
        // Holds raw text since the last flush, with entities still encoded. flushText decodes and
        // clears it.
        StringBuilder pending = new StringBuilder();
        Matcher m = tagPattern.matcher(source);
        int cursor = 0;
        // True when nothing has been emitted yet or the last emitted run ended with "\n". It
        // drives leading-space removal and prevents doubled block newlines.
        boolean atLineStart = true;

        while (m.find()) {
            pending.append(source, cursor, m.start());
            cursor = m.end();
            // Comments consume their text and carry no tag name, so their content is dropped.
            if (m.group(2) == null) continue;

            String name = m.group(2).toLowerCase();
            boolean close = !m.group(1).isEmpty();
            String attrs = m.group(3) == null ? "" : m.group(3);
            switch (name) {
                // Both "<br>" and "</br>" add the newline. Pending text is flushed first, so it
                // lands before the break.
                case "br" -> {
                    atLineStart = flushText(flow, pending, styles.peek(),
                            baseStyle, atLineStart);
                    flow.getChildren().add(createText("\n", styles.peek(), baseStyle));
                    atLineStart = true;
                }
                // Opening and closing block tags both count. Tracing "<p>a</p><p>b</p>" gives
                // "a\nb\n". At the first <p> the flow is empty, so nothing is added. At </p>, "a"
                // is flushed with atLineStart false, so a newline is added. The second <p> then
                // sees atLineStart true and adds nothing.
                case "p", "div", "li", "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    // A block boundary starts a new line unless the text already ends with one.
                    atLineStart = flushText(flow, pending, styles.peek(),
                            baseStyle, atLineStart);
                    if (!flow.getChildren().isEmpty() && !atLineStart) {
                        flow.getChildren().add(createText("\n", styles.peek(), baseStyle));
                        atLineStart = true;
                    }
                }
                // Pending text is flushed before the stack changes so it keeps the style in force
                // when it was read. A closing tag pops the top entry whatever tag it names. An
                // opening tag ending in "/", such as "<span/>", pushes nothing.
                case "b", "strong", "i", "em", "u", "span", "font", "small", "big",
                        "sup", "sub", "a" -> {
                    atLineStart = flushText(flow, pending, styles.peek(),
                            baseStyle, atLineStart);
                    if (close) {
                        if (styles.size() > 1) styles.pop();
                    } else if (!attrs.trim().endsWith("/")) {
                        styles.push(applyStyle(styles.peek(), name, attrs));
                    }
                }
                // Unlisted tags are dropped, but the text between them is kept.
                default -> { }
            }
        }

        // Whatever follows the last tag. The returned line-start flag is not needed after this
        // final flush.
        pending.append(source.substring(cursor));
        flushText(flow, pending, styles.peek(), baseStyle, atLineStart);
    }

    /**
     * Builds a child style that starts as a copy of the parent. The tag's own effect is applied
     * first, then the declarations in a style attribute, which can override it. Scale compounds:
     * <small> inside <big> gives 1.2 × 0.833 ≈ 1.0.
     */
    private static RunStyle applyStyle(
            RunStyle current,
            String name,
            String attrs
    ) {
        double scale = current.scale();
        double opacity = current.opacity();
        Paint color = current.color();
        Boolean bold = current.bold();
        Boolean italic = current.italic();
        boolean underline = current.underline();
        String weight = current.weight();
        switch (name) {
            case "b", "strong" -> bold = true;
            case "i", "em" -> italic = true;
            case "u" -> underline = true;
            case "small" -> scale *= 0.833;
            case "big" -> scale *= 1.2;
            default -> {}
        }

        // Only the first style attribute is read, and only when its value is in double quotes
        // (group 2) or single quotes (group 3). An unquoted style= is ignored.
        Matcher styleMatcher = Pattern.compile(
                "style\\s*=\\s*(\"([^\"]*)\"|'([^']*)')",
                Pattern.CASE_INSENSITIVE
        ).matcher(attrs);
        if (styleMatcher.find()) {
            String value = styleMatcher.group(2) != null
                    ? styleMatcher.group(2) : styleMatcher.group(3);
            // Declarations without a colon are skipped. Property names are lowercased, but values
            // keep their case apart from a removed "!important".
            for (String declaration : value.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon < 0) continue;
                String property = declaration.substring(0, colon).trim().toLowerCase();
                String propertyValue = declaration.substring(colon + 1)
                        .replace("!important", "").trim();
                switch (property) {
                    case "font-size" -> {
                        // Only em and % sizes scale the text. Other units, such as px, leave scale
                        // unchanged.
                        if (propertyValue.endsWith("em"))
                            scale *= JsonUtils.parseDoubleOr(propertyValue, 1);
                        else if (propertyValue.endsWith("%"))
                            scale *= JsonUtils.parseDoubleOr(propertyValue, 100) / 100;
                    }
                    // Opacity multiplies the parent's value, so two nested 0.5 spans give 0.25.
                    case "opacity" -> opacity *= JsonUtils.parseDoubleOr(propertyValue, 1);
                    // An unparsable color keeps the parent's color.
                    case "color" -> color = parseColor(propertyValue, color);
                    // Stored as raw text and parsed later by parseWeight. A true bold flag from an
                    // enclosing b or strong still wins in createText.
                    case "font-weight" -> weight = propertyValue;
                    // Any other value, such as "normal", sets italic to false explicitly, which
                    // overrides the base fontStyle.
                    case "font-style" -> italic = propertyValue.contains("italic")
                            || propertyValue.contains("oblique");
                    // A value without "underline", such as "none", turns off underline inherited
                    // from the parent.
                    case "text-decoration" -> underline = propertyValue.contains("underline");
                    default -> {}
                }
            }
        }

        return new RunStyle(scale, opacity, color, bold, italic, underline, weight);
    }

    /**
     * Emits pending text as one Text node in the given style and returns the new line-start state.
     * Empty input, before or after whitespace handling, leaves the state unchanged.
     */
    private static boolean flushText(
            TextFlow flow,
            StringBuilder pending,
            RunStyle style,
            TextStyle base,
            boolean atLineStart
    ) {
        if (pending.length() == 0) return atLineStart;
        // Entities are decoded before whitespace collapsing, so &nbsp; becomes U+00A0, which the
        // collapsing patterns leave alone.
        String text = decodeEntities(pending.toString());
        pending.setLength(0);

        if (base.preserveWhitespace) {
            text = text.replace("\r\n", "\n");
        } else {
            // Runs of spaces, tabs and form feeds become one space, and one space on either side
            // of a newline is dropped. Example: "a \t b \n c" becomes "a b\nc".
            text = text.replace("\r\n", "\n")
                    .replaceAll("[ \\t\\f]+", " ")
                    .replaceAll(" ?\n ?", "\n");
            // Removes a space carried over from the end of a previous line or from the start of
            // the markup.
            if (atLineStart && text.startsWith(" ")) {
                text = text.substring(1);
            }
        }
        // Text of only a single space is empty once the leading space has been dropped.
        if (text.isEmpty()) return atLineStart;

        flow.getChildren().add(createText(text, style, base));
        return text.endsWith("\n");
    }

    /**
     * Resolves a JavaFX font for {@code family} at the requested {@code weight}.
     * For Inter, Roboto and Poppins some weights are mapped to a separately
     * named face, which is then requested at normal weight; everything else
     * goes through Font.font directly.
     */
    public static Font font(String family, FontWeight weight,
                            FontPosture posture, double size) {
        // Null or blank families fall back to "System".
        String f = family == null || family.isBlank() ? "System" : family;

        if (f.equals("Inter") || f.equals("Roboto") || f.equals("Poppins")) {
            // weight must not be null. Example: Inter at SEMI_BOLD (600) requests "Inter SemiBold"
            // at NORMAL weight. Inter at BOLD (700) maps to null and falls through to
            // Font.font("Inter", BOLD, …). Roboto from 500 to 699 uses "Roboto Medium", and
            // Poppins maps only 600 to 699.
            int w = weight.getWeight();
            String mapped = switch (f) {
                case "Inter" -> w >= 800 ? "Inter ExtraBold"
                        : w >= 700 ? null
                        : w >= 600 ? "Inter SemiBold"
                        : w >= 500 ? "Inter Medium" : null;
                case "Roboto" -> w >= 700 ? null
                        : w >= 500 ? "Roboto Medium" : null;
                case "Poppins" -> w >= 600 && w < 700 ? "Poppins SemiBold" : null;
                default -> null;
            };
            if (mapped != null) {
                return Font.font(mapped, FontWeight.NORMAL, posture, size);
            }
        }

        return Font.font(f, weight, posture, size);
    }

    private static Node createText(
            String text,
            RunStyle runStyle,
            TextStyle baseStyle
    ) {
        Text node = new Text(text);
        // A null or false bold flag defers to the run's weight text, which starts as the base
        // weight.
        FontWeight weight = runStyle.bold() != null && runStyle.bold()
                ? FontWeight.BOLD : parseWeight(runStyle.weight());
        // A null italic flag defers to the base fontStyle, so "italic" or "oblique" there gives
        // italic text unless a tag or style set the flag.
        boolean italic = runStyle.italic() != null
                ? runStyle.italic()
                : baseStyle.fontStyle != null && !baseStyle.fontStyle.equals("normal");

        node.setFont(font(baseStyle.fontFamily, weight,
                italic ? FontPosture.ITALIC : FontPosture.REGULAR,
                Math.max(1, baseStyle.fontSize * runStyle.scale())));
        node.setFill(runStyle.color());
        node.setOpacity(runStyle.opacity());
        node.setUnderline(runStyle.underline());
        return node;
    }

    /**
     * Matching is case-sensitive after trimming, so "Center" gives LEFT, as do null and unknown
     * values.
     */
    public static TextAlignment parseAlignment(String value) {
        if (value == null) return TextAlignment.LEFT;
        return switch (value.trim()) {
            case "center" -> TextAlignment.CENTER;
            case "right" -> TextAlignment.RIGHT;
            case "justify" -> TextAlignment.JUSTIFY;
            default -> TextAlignment.LEFT;
        };
    }

    /**
     * LEFT and JUSTIFY both give CENTER_LEFT.
     */
    public static Pos toPos(TextAlignment alignment) {
        return switch (alignment) {
            case CENTER -> Pos.CENTER;
            case RIGHT -> Pos.CENTER_RIGHT;
            default -> Pos.CENTER_LEFT;
        };
    }

    /**
     * One entry of the style stack. bold and italic are Boolean so that null can mean "not set
     * here". createText treats a null or false bold the same way, but a null italic falls back to
     * the base style while false forces regular.
     */
    record RunStyle(
            double scale,double opacity,Paint color,Boolean bold,
            Boolean italic,boolean underline,String weight
    ) {}

    /**
     * Mutable base settings read by renderInto and createText. The defaults are white 15-point
     * System text, left aligned, with whitespace collapsed.
     */
    public static final class TextStyle {
        public String fontFamily = "System";
        public double fontSize = 15;
        public String weight = "normal";
        public String fontStyle = "normal";
        public Paint color = Color.WHITE;
        public TextAlignment alignment = TextAlignment.LEFT;
        public boolean preserveWhitespace = false;
        public double lineSpacing = 0;

        /**
         * A field-by-field copy, so a caller can adjust a variant without changing the original's
         * fields.
         */
        public TextStyle copy() {
            TextStyle out = new TextStyle();
            out.fontFamily = fontFamily;
            out.fontSize = fontSize;
            out.weight = weight;
            out.fontStyle = fontStyle;
            out.color = color;
            out.alignment = alignment;
            out.preserveWhitespace = preserveWhitespace;
            out.lineSpacing = lineSpacing;
            return out;
        }
    }
}
