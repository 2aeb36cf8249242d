/*
 * Loads .pptx decks with Apache POI and renders their slides to JavaFX images, with every load and
 * render queued on one shared worker thread, so these tasks run one after another and never
 * overlap. open and openById both build a Presentation from a stream and store it in the static
 * current field under the class lock. openById hands back current directly when its id already
 * matches. renderSlide scales the slide's page size to a requested width, paints the slide over a
 * white ARGB image and converts the result for JavaFX.
 */
package evrodex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;

/**
 * A .pptx opened with Apache POI. Slides are drawn to images on request, on a
 * single background thread.
 * <p>
 * Only the most recently opened deck is kept as {@link #current}.
 */
public final class Presentation {
    /**
     * A daemon thread, so queued tasks run in submission order and a pending render does not keep
     * the JVM alive at exit.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "wl-pptx"); t.setDaemon(true); return t;
    });
    /**
     * Shared between the worker and calling threads, so it is read and written only inside
     * synchronized (Presentation.class) blocks.
     */
    private static Presentation current;

    public final String id;
    public final String name;
    private final XMLSlideShow slideShow;
    private final List<XSLFSlide> slides;
    /**
     * Page size from getPageSize; renderSlide and the view's fit calculations scale from these two
     * values.
     */
    public final double width;
    public final double height;

    private Presentation(String id, String name, XMLSlideShow slideShow) {
        this.id = id;
        this.name = name;
        this.slideShow = slideShow;
        this.slides = slideShow.getSlides();
        Dimension page = slideShow.getPageSize();
        this.width = page.getWidth();
        this.height = page.getHeight();
    }

    public int getSlideCount() { return slides.size(); }

    /**
     * Completes exceptionally, with a RuntimeException wrapping the read error, when the file
     * cannot be read or parsed; on success the new deck replaces current.
     */
    public static CompletableFuture<Presentation> open(String id, Path file) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = Files.newInputStream(file)) {
                Presentation p = new Presentation(id, file.getFileName().toString(), new XMLSlideShow(in));
                synchronized (Presentation.class) { current = p; }
                return p;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    /**
     * Opens the document an id names, reading it from the local-media registry,
     * caching it as {@link #current} so asking again for the same one is free.
     * Completes with null when the registry holds no document with that id.
     */
    public static CompletableFuture<Presentation> openById(String id) {
        // Fast path: a cached match completes at once, without queueing a task behind slower
        // renders.
        synchronized (Presentation.class) {
            if (current != null && current.id.equals(id)) {
                return CompletableFuture.completedFuture(current);
            }
        }
        return CompletableFuture.supplyAsync(() -> {
            // Checked again on the worker, because an earlier queued open may have set current to
            // this id while this task waited.
            synchronized (Presentation.class) {
                if (current != null && current.id.equals(id)) return current;
            }
            LocalMediaRegistry.LocalMediaEntry entry = LocalMediaRegistry.getCurrent();
            // Only the registry's current entry can be opened; any other id completes with null
            // rather than failing.
            if (entry == null || !entry.id().equals(id)) return null;
            try (InputStream in = Files.newInputStream(entry.file())) {
                Presentation p = new Presentation(entry.id(), entry.name(), new XMLSlideShow(in));
                synchronized (Presentation.class) { current = p; }
                return p;
            } catch (Exception e) {
                System.err.println("[EvroDex] could not read the presentation: " + e);
                return null;
            }
        }, executor);
    }

    /** One slide, at roughly the width asked for. */
    public CompletableFuture<Image> renderSlide(int index, double targetWidth) {
        return CompletableFuture.supplyAsync(() -> {
            if (index < 0 || index >= slides.size()) return null;

            // Example: a 960x540 slide with targetWidth 480 gives scale 0.5 and a 480x270 image;
            // the 0.05 floor keeps a zero or negative target from yielding a degenerate scale.
            double scale = Math.max(0.05, targetWidth / width);
            int w = Math.max(1, (int) Math.round(width * scale));
            int h = Math.max(1, (int) Math.round(height * scale));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                // white background behind the slide
                g.setPaint(Color.WHITE);
                g.fillRect(0, 0, w, h);
                // From here the slide draws in its own coordinates, and this transform maps them
                // onto image pixels.
                g.setTransform(AffineTransform.getScaleInstance(scale, scale));
                slides.get(index).draw(g);
            } catch (Exception e) {
                // a slide that fails to draw still yields what was drawn so far
                System.err.println("[EvroDex] could not draw slide " + (index + 1) + ": " + e);
            } finally {
                g.dispose();
            }
            // The conversion runs on the worker, so callers must move to the FX thread before
            // showing the image.
            return SwingFXUtils.toFXImage(img, null);
        }, executor);
    }

    /**
     * Close errors are swallowed, and current is left as it is.
     */
    public void close() {
        try { slideShow.close(); } catch (Exception ignored) {}
    }
}
