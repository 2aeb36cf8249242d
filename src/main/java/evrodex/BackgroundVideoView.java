/*
 * Wraps a JavaFX MediaPlayer in a clipped, mouse-transparent region that plays a muted video on an
 * endless loop. setMediaUrl releases any previous player and builds a new one, and layoutChildren
 * sizes the MediaView from the media's pixel size whenever the region or the player's readiness
 * requests layout. A clip bound to the region's size hides whatever a cover-scaled frame pushes
 * past the edges. The nested FittedVideoPane applies the same cover sizing to a player created
 * elsewhere.
 */
package evrodex;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.scene.layout.Region;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.shape.Rectangle;

/**
 * Muted, looping background video. The video is either scaled to cover the region
 * (center-cropped) or fitted inside it, depending on the constructor flag.
 */
public final class BackgroundVideoView extends Region {

    private final MediaView mediaView = new MediaView();
    private MediaPlayer player;
    private String mediaUrl;
    private final boolean cover;
    /**
     * Kept so that a rate set before any player exists is still applied when setMediaUrl creates
     * one.
     */
    private double rate = 1;
    /**
     * A no-op default, so a URL can be loaded before any handler is set.
     */
    private Consumer<String> errorHandler = message -> {};

    /**
     * @param cover true → fill the region and center-crop overflow; false → fit the whole frame,
     *              letterboxed.
     */
    public BackgroundVideoView(boolean cover) {
        this.cover = cover;
        getChildren().add(mediaView);
        // layoutChildren sets both fit width and fit height; keeping the ratio stops the frame
        // from being distorted inside that box.
        mediaView.setPreserveRatio(true);
        mediaView.setSmooth(true);
        // The clip follows the region's size through bindings, so cropped overflow stays hidden as
        // the region resizes.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);
        // Clicks pass through to whatever is underneath
        setMouseTransparent(true);
        // Allow the region to shrink below the media's native size
        setMinSize(0, 0);
    }

    // Where playback problems get reported
    public void setErrorHandler(Consumer<String> handler) {
        errorHandler = handler;
    }

    public void setRate(double rate) {
        this.rate = rate;
        if (player != null) {
            player.setRate(rate);
        }
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String url) {
        // The same URL with a live player does nothing, so repeated calls do not restart playback;
        // after release() the player is null, so the same URL loads again.
        if (Objects.equals(url, mediaUrl) && player != null) {
            return;
        }
        release();
        mediaUrl = url;
        // A null or empty URL leaves the view empty, because the release above has already run.
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            // Any exception thrown while building the Media or the player is caught below and sent
            // to the error handler instead of being thrown.
            Media media = new Media(AppConfig.resolvePath(url));
            player = new MediaPlayer(media);
            player.setMute(true);
            player.setCycleCount(MediaPlayer.INDEFINITE);
            player.setAutoPlay(true);
            player.setRate(rate);
            // Report playback failures instead of silently showing an empty region
            player.setOnError(() -> {
                String reason = player.getError() == null ? "unknown" : player.getError().getMessage();
                System.err.println("[EvroDex] local background video failed: " + reason + " (" + url + ")");
                errorHandler.accept(reason);
            });
            media.setOnError(() -> System.err.println("[EvroDex] video could not be read: " + url));
            mediaView.setMediaPlayer(player);
            // The media reports width 0 until the player is ready, so layout is requested again
            // once real dimensions exist.
            player.setOnReady(this::requestLayout);
        } catch (Exception ex) {
            System.err.println("[EvroDex] video failed: " + ex.getMessage() + " (" + url + ")");
            errorHandler.accept(String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Also clears mediaUrl, so a later setMediaUrl with the same URL builds a fresh player instead
     * of returning early.
     */
    public void release() {
        // Stop first, then dispose
        if (player != null) {
            player.stop();
            player.dispose();
        }
        player = null;
        mediaUrl = null;
        mediaView.setMediaPlayer(null);
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        // Until the media's dimensions are known, the view simply fills the region from its
        // top-left corner.
        if (player == null || player.getMedia() == null || player.getMedia().getWidth() <= 0) {
            mediaView.setFitWidth(w);
            mediaView.setFitHeight(h);
            mediaView.relocate(0, 0);
            return;
        }
        double mw = player.getMedia().getWidth();
        double mh = player.getMedia().getHeight();
        // For example, a 1000×1000 region and 1920×1080 media give a cover scale of max(0.521,
        // 0.926) = 0.926, so the view is 1777.8×1000 at x = −388.9 and the sides are clipped. Fit
        // mode uses min = 0.521, giving 1000×562.5 at y = 218.75, with bands above and below.
        double scale = cover ? Math.max(w / mw, h / mh) : Math.min(w / mw, h / mh);
        double fitW = mw * scale;
        double fitH = mh * scale;
        mediaView.setFitWidth(fitW);
        mediaView.setFitHeight(fitH);
        mediaView.relocate((w - fitW) / 2, (h - fitH) / 2);
    }

    /**
     * Shows an existing media player scaled to cover the region, center-cropped.
     */
    public static final class FittedVideoPane extends Region {

        private final MediaView view;

        public FittedVideoPane(MediaPlayer player) {
            this.view = new MediaView(player);
            view.setPreserveRatio(true);
            view.setSmooth(true);
            getChildren().add(view);
            Rectangle clip = new Rectangle();
            clip.widthProperty().bind(widthProperty());
            clip.heightProperty().bind(heightProperty());
            setClip(clip);
            setMinSize(0, 0);
            // A status change, such as the player becoming ready, triggers layout again, because
            // the media's dimensions are only known from then on.
            player.statusProperty().addListener((o, ov, nv) -> requestLayout());
        }

        @Override
        protected void layoutChildren() {
            MediaPlayer mp = view.getMediaPlayer();
            double w = getWidth();
            double h = getHeight();
            // Before the dimensions are known, only the fit width is set and the view sits at the
            // origin.
            if (mp == null || mp.getMedia().getWidth() <= 0) {
                view.setFitWidth(w);
                view.relocate(0, 0);
                return;
            }
            double mw = mp.getMedia().getWidth();
            double mh = mp.getMedia().getHeight();
            // Always uses the larger ratio (cover), so the frame fills the pane and the clip crops
            // the overflow equally on both sides.
            double scale = Math.max(w / mw, h / mh);
            view.setFitWidth(mw * scale);
            view.setFitHeight(mh * scale);
            view.relocate((w - mw * scale) / 2, (h - mh * scale) / 2);
        }
    }
}
