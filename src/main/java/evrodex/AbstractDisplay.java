/*
 * Base JavaFX pane for the display screens. It keeps a JSON config seeded with defaults, merges
 * server settings over it once attached to a window, and follows local storage changes to text,
 * logo, background and transparency. Local logo and background media are resolved asynchronously
 * before use. Subclasses implement redraw and build their content with the style, effect, logo and
 * scrolling-text helpers here. Redraw can run from the constructor, before attach, while window is
 * null and configLoaded is false.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.effect.Effect;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public abstract class AbstractDisplay extends Pane
{
    /**
     * Shared storage instance. The listener registered on it in the constructor is removed by
     * dispose.
     */
    protected final LocalStorage settings = LocalStorage.getInstance();

    /**
     * Defaults that fetchConfig merges server data over. Keys absent here, such as font_size,
     * scroll_text_speed and text_animation_duration, come only from the server, and their getters
     * fall back until then.
     */
    protected ObjectNode config = JsonUtils.objectOf(
            "font", "", "color", "red", "text_align", "left",
            "text_animation", "fade-right", "text_shadow", 1, "text_shadow_color", "black",
            "background_image", "", "background_size", "cover", "background_position", "center",
            "background_color", "#000", "logo", "", "logo_size", "50px", "logo_rounded", 1,
            "show_scroll_text", 0, "scroll_text", "", "scroll_text_size", "8px",
            "scroll_text_background_color", "red", "scroll_text_color", "white"
                                                        );

    protected String displayText = settings.getOrNull("displayText");
    /**
     * Raw setting value. resolvedLogo holds the URL actually loaded, set by loadLogo once
     * resolution finishes.
     */
    protected String localLogo = settings.getOrNull("localLogo");
    protected String resolvedLogo;
    protected String localBackgroundImage = settings.getOrNull("localBackgroundImage");
    protected String resolvedBackgroundImage;
    /**
     * Set on the first successful fetch and never reset.
     */
    protected boolean configLoaded = false;
    protected boolean transparentBackground =
            "1".equals(settings.getOrNull("wlTransparentBackground"));
    /**
     * Null until attach.
     */
    protected DisplayWindow window;
    protected final List<Runnable> disposeCallbacks = new ArrayList<>();

    /**
     * The clip is bound to the pane's size, so children drawn past its edges, such as scrolling
     * text, are cut off.
     */
    protected AbstractDisplay()
    {
        getStyleClass().add("wl-display");
        setStyle("-fx-background-color: #000;");
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);
        // The Runnable returned by addListener is kept so that dispose runs it. DisplayWindow
        // calls dispose when it replaces this display or is hidden.
        disposeCallbacks.add(settings.addListener(this::onSettingChanged));
        loadLogo();
        loadBackgroundImage();
    }

    /**
     * Called by DisplayWindow.showMode after this pane is placed in the window's root, so the
     * config fetch starts only once the display is on a stage.
     */
    void attach(DisplayWindow window)
    {
        this.window = window;
        fetchConfig();
    }

    public void dispose()
    {
        disposeCallbacks.forEach(Runnable::run);
    }

    /**
     * Each result is merged over the current config, so a refetch triggered by token_flash layers
     * onto earlier values. applyConfig receives only the new data before redraw. On error the
     * message is printed and config is left unchanged.
     */
    protected void fetchConfig()
    {
        ApiRoutes.SettingsApi.get().onResultOrError(data ->
                                                {
                                                    config = JsonUtils.merge(config, data);
                                                    configLoaded = true;
                                                    applyConfig(data);
                                                    redraw();
                                                }, error ->
                                                        System.err.println("Error fetching JSON data: " + error.getMessage()));
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    protected void applyConfig(JsonNode data)
    {
    }

    protected void onSettingChanged(String key,
                                    String previousValue,
                                    String value)
    {
        // Keys not listed are ignored. Empty logo and background values become null, so their
        // loaders take the direct branch and clear the resolved value. An empty displayText is
        // kept as is.
        switch(key)
        {
            case "token_flash" -> fetchConfig();
            case "displayText" ->
            {
                displayText = value;
                onTextChanged();
            }
            case "localLogo" ->
            {
                localLogo = value == null || value.isEmpty() ? null : value;
                loadLogo();
            }
            case "localBackgroundImage" ->
            {
                localBackgroundImage = value == null || value.isEmpty() ? null : value;
                loadBackgroundImage();
            }
            case "wlTransparentBackground" ->
            {
                transparentBackground = "1".equals(value);
                onTransparencyChanged();
                redraw();
            }
        }
    }

    /**
     * Hook run before the redraw that follows a transparency change.
     */
    protected void onTransparencyChanged()
    {
    }

    protected boolean applyTextBackground(Region textRegion,
                                          double baseFontSize)
    {
        return TextBackgrounds.applyBackground(textRegion, config, displayText, baseFontSize);
    }

    protected void onTextChanged()
    {
        redraw();
    }

    /**
     * Local media is resolved asynchronously, and the result is applied on the FX thread only if
     * localLogo still equals the captured source. For example, if the logo changes from A to B
     * before A resolves, A's URL is dropped. Any other value, null included, is used directly and
     * redrawn at once.
     */
    private void loadLogo()
    {
        String source = localLogo;
        if(source != null && LocalMediaRegistry.isLocalMedia(source))
        {
            LocalMediaRegistry.resolveUrl(source).thenAccept(url -> FxUtils.runOnFxThread(() ->
            {
                if(Objects.equals(localLogo, source))
                {
                    resolvedLogo = url;
                    redraw();
                }
            }));
        }
        else
        {
            resolvedLogo = source;
            redraw();
        }
    }

    /**
     * Works like loadLogo, for the background image.
     */
    private void loadBackgroundImage()
    {
        String source = localBackgroundImage;
        if(source != null && LocalMediaRegistry.isLocalMedia(source))
        {
            LocalMediaRegistry.resolveUrl(source).thenAccept(url -> FxUtils.runOnFxThread(() ->
            {
                if(Objects.equals(localBackgroundImage, source))
                {
                    resolvedBackgroundImage = url;
                    redraw();
                }
            }));
        }
        else
        {
            resolvedBackgroundImage = source;
            redraw();
        }
    }

    /**
     * Called from the constructor, after each config fetch and after setting changes.
     */
    protected abstract void redraw();

    protected String getConfigString(String key)
    {
        return JsonUtils.getText(config, key);
    }

    protected double getConfigDouble(String key,
                                     double fallback)
    {
        return JsonUtils.parseDoubleOr(getConfigString(key), fallback);
    }

    /**
     * Velocidad (px/s): 50 por el multiplicador guardado, acotado entre 0.2 y 4 (1 si falta).
     */
    protected double getScrollSpeed()
    {
        double stored = JsonUtils.getDoubleOr(config, "scroll_text_speed", Double.NaN);
        // For example, a stored 10 clamps to 4 and gives 200 px/s, and 0.1 clamps to 0.2 and gives
        // 10. A missing value (NaN), zero or a negative value gives 1, so 50 px/s.
        double multiplier = stored > 0 ? Math.min(Math.max(stored, 0.2), 4.0) : 1.0;
        return 50 * multiplier;
    }

    /**
     * Duración (s) de la animación de entrada guardada, acotada entre 0.3 y 3. Nulo si falta.
     */
    protected Double getAnimationDuration()
    {
        double stored = JsonUtils.getDoubleOr(config, "text_animation_duration", Double.NaN);
        // NaN, zero or a negative value gives null. A stored 5 clamps to 3.0.
        return stored > 0 ? Math.min(Math.max(stored, 0.3), 3.0) : null;
    }

    protected String getAnimationName()
    {
        // An animation name without an entry gives an empty class name.
        return Animations.entranceClasses.getOrDefault(getConfigString("text_animation"), "");
    }

    protected HtmlText.TextStyle createTextStyle(double fontSize)
    {
        HtmlText.TextStyle style = new HtmlText.TextStyle();
        style.fontFamily = getConfigString("font").isEmpty() ? "System" : getConfigString("font");
        style.fontSize = fontSize;
        style.weight = getConfigString("font_weight");
        style.fontStyle = getConfigString("font_style").isEmpty() ? "normal" : getConfigString("font_style");
        style.color = HtmlText.parseColor(getConfigString("color"), Color.RED);
        style.alignment = HtmlText.parseAlignment(getConfigString("text_align"));
        // This works out to 0.3 × fontSize, e.g. 12 for a 40 px font.
        style.lineSpacing = fontSize * 0.60 - fontSize * 0.30;
        return style;
    }

    protected Effect createEffect(double fontSize)
    {
        return TextShadows.toEffect(config, fontSize);
    }

    protected double getFontSize()
    {
        // font_size is not among the defaults, so 16 is used until the server sends a value that
        // parses.
        return getConfigDouble("font_size", 16);
    }

    protected ImageView createLogoView(double scale)
    {
        ImageView view = new ImageView(resolvedLogo == null ? null : FxUtils.loadImage(resolvedLogo));
        view.setPreserveRatio(true);
        view.setSmooth(true);
        view.setFitWidth(getLogoSize(scale));
        // The image loads in the background, so the display is laid out again once its size is
        // known and the logo's frame fits it.
        view.layoutBoundsProperty().addListener((obs, ov, nv) -> requestLayout());
        // The defaults set logo_rounded to 1, so the logo is rounded unless the server sends 0.
        if(JsonUtils.getDoubleOr(config, "logo_rounded", 0) != 0)
        {
            // The clip is rebuilt whenever the fit width or the image changes, because its height
            // depends on both.
            view.fitWidthProperty().addListener((obs, ov, nv) -> applyLogoClip(view));
            view.imageProperty().addListener((obs, o, n) -> applyLogoClip(view));
            applyLogoClip(view);
        }
        return view;
    }

    private static void applyLogoClip(ImageView view)
    {
        // The height follows the image's aspect ratio. For example, a fit width of 100 with a
        // 400×200 image gives a height of 50 and an ellipse centred at (50, 25) with radii 50 and
        // 25. With no image, or an image of zero width, it is a circle as wide as the fit width.
        double width = view.getFitWidth();
        double height = view.getImage() == null || view.getImage().getWidth() <= 0 ? width :
                width * view.getImage().getHeight() / view.getImage().getWidth();
        view.setClip(new Ellipse(width / 2, height / 2, width / 2, height / 2));
    }

    /**
     * Valor de logo_size ("50px" si falta), multiplicado por la escala cuando es positiva.
     */
    protected double getLogoSize(double scale)
    {
        String value = getConfigString("logo_size").isEmpty() ? "50px" : getConfigString("logo_size");
        // The parsed value is used as is when scale is 0 or less. Otherwise it is multiplied by the
        // scale, e.g. 50 × 1.5 = 75. If parsing fails, 50 is used.
        return JsonUtils.parseDoubleOr(value, 50) * (scale <= 0 ? 1.0 : scale);
    }

    protected Node createScrollText(double speed)
    {
        // Text, size and font are read once here. The color is read inside the supplier, each time
        // MarqueePane builds a node. The gap is right padding of twice the size, e.g. 60 px for
        // size 30, and it separates repetitions.
        String scrollText = getConfigString("scroll_text");
        double size = getConfigDouble("scroll_text_size", 30);
        String font = getConfigString("scroll_text_font");
        final double gap = 2 * size;
        MarqueePane marquee = new MarqueePane(true, () ->
        {
            HtmlText.TextStyle textStyle = new HtmlText.TextStyle();
            textStyle.fontFamily = font.isEmpty() ? "Arial" : font;
            textStyle.fontSize = size;
            textStyle.color = HtmlText.parseColor(getConfigString("scroll_text_color"), Color.WHITE);
            TextFlow flow = HtmlText.render(scrollText, textStyle);
            flow.setPadding(new Insets(0, gap, 0, 0));
            // The minimum width is tied to the preferred width, so the flow is not squeezed below
            // its measured width.
            flow.setMinWidth(USE_PREF_SIZE);
            flow.setPrefWidth(measureTextWidth(flow));
            return flow;
        });
        marquee.setSpeed(speed);
        marquee.setPadding(new Insets(10, 0, 10, 0));
        marquee.setStyle("-fx-background-color: " +
                         MonitorView.toRgba(getConfigString("scroll_text_background_color")) + ";");
        return marquee;
    }

    /**
     * Sums the widths of the Text children on a single line. Runs that are just a newline are
     * skipped, and newlines inside runs count as spaces. Non-Text children are ignored. Example:
     * runs of 120 and 80 with a 60 gap give 120 + 80 + 0 + 60 + 2 = 262.
     */
    private static double measureTextWidth(TextFlow flow)
    {
        double width = 0;
        for(Node child : flow.getChildren())
        {
            if(child instanceof Text text)
            {
                String content = text.getText();
                if(content.equals("\n")) continue;
                Text measure = new Text(content.replace("\n", " "));
                measure.setFont(text.getFont());
                width += measure.getLayoutBounds().getWidth();
            }
        }
        return width + flow.getPadding().getLeft() + flow.getPadding().getRight() + 2;
    }
}
