package evrodex;

import java.io.InputStream;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * The music-sheet pane: a vertically scrolling stack of PDF pages rendered
 * with PDFBox.
 */
public final class PdfPane extends ScrollPane {
    private final VBox pages = new VBox(8);
    private String url;
    /** Bumped on every showPdf: rendering is asynchronous, so a slow document
     *  must not paint its pages over a newer one. */
    private int renderGeneration = 0;

    public PdfPane() {
        pages.setAlignment(Pos.TOP_CENTER);
        pages.setStyle("-fx-background-color: #525659; -fx-padding: 8;");
        setContent(pages);
        setFitToWidth(true);
        getStyleClass().add("wl-scroll-pane");
        // the dark grey gutter behind the pages
        setStyle("-fx-background: #525659; -fx-background-color: #525659;");
        // Every child is cast to ImageView, which holds because showPdf adds only ImageViews.
        // Pages are 24 px narrower than the pane and never narrower than 1.
        widthProperty().addListener((o, ov, nw) -> pages.getChildren().forEach(n ->
                ((ImageView) n).setFitWidth(Math.max(1, nw.doubleValue() - 24))));
    }

    /** Render the PDF at this URL. A repeated call with the same URL does not
     *  re-parse the file. */
    public void showPdf(String newUrl) {
        // A repeat of the current URL returns here, and that includes null after null.
        if (Objects.equals(newUrl, url)) return;
        url = newUrl;
        // The generation is bumped before clearing, so pages still queued from an older document
        // are dropped.
        int generation = ++renderGeneration;
        pages.getChildren().clear();
        // A blank URL leaves the pane empty but is still recorded, so repeating it is a no-op.
        if (newUrl == null || newUrl.isBlank() || newUrl.equals("about:blank")) return;

        // strip any fragment, then resolve to a loadable URL
        String resolved = AppConfig.resolvePath(newUrl.replaceAll("#.*$", ""));
        CompletableFuture.runAsync(() -> {
            try (InputStream in = URI.create(resolved).toURL().openStream();
                 PDDocument pdf = PDDocument.load(in)) {
                PDFRenderer r = new PDFRenderer(pdf);
                // At 110 dpi, a page 8.5 inches wide renders 935 pixels wide.
                float dpi = 110;
                for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                    // Stops rendering the remaining pages once a newer document has been asked
                    // for.
                    if (generation != renderGeneration) return; // superseded
                    WritableImage img = SwingFXUtils.toFXImage(r.renderImageWithDPI(i, dpi), null);
                    Platform.runLater(() -> {
                        // Checked again on the FX thread, because a page rendered just before the
                        // switch may already be queued.
                        if (generation != renderGeneration) return;
                        ImageView view = new ImageView(img);
                        view.setPreserveRatio(true);
                        view.setSmooth(true);
                        view.setFitWidth(Math.max(1, getWidth() - 24));
                        pages.getChildren().add(view);
                    });
                }
            } catch (Exception e) {
                System.err.println("[EvroDex] could not show the PDF "
                        + resolved + ": " + e.getMessage());
            }
        });
    }
}
