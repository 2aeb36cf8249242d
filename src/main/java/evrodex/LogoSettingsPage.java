/*
 * Runs the logo settings page: the user picks, adds, switches between and deletes logo images kept
 * on this computer, and turns on or off whether the logo shows on screen. The chosen logo is held
 * as a URL and a registry id, mirrored in the local settings store, while the show flag comes from
 * the server settings. Every state change ends in rebuildView, which rebuilds the whole body from
 * the fields. Adding a file goes through loadImageBytes, then LocalMediaRegistry.put, useLogo and
 * a list reload. Async results are sent back to the FX thread before they touch any field.
 */
package evrodex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

public final class LogoSettingsPage implements Page {
    private final SlideController slideController = SlideController.getInstance();
    private final LocalStorage settingsStore = LocalStorage.getInstance();
    private final VBox logoPage = FxUtils.createVBox(0, "wl-logo-page");
    private final VBox logoBody = FxUtils.createVBox(0, "wl-logo-body");
    /**
     * Mirrors the server's "show_logo" setting; it stays false until the settings fetch succeeds.
     */
    private boolean showOnScreen = false;
    /**
     * The logo URL and its registry id are written together in useLogo and cleared together in
     * deleteLogo; an empty localLogo means no logo is chosen.
     */
    private String localLogo = settingsStore.getOrEmpty("localLogo");
    private String localLogoId = settingsStore.getOrEmpty("wlLocalLogoId");
    /**
     * URL the preview is showing now, or "missing:" plus the logo when the registry could not
     * resolve it, or empty for none.
     */
    private String currentLogo = "";
    /**
     * Holds one of "none", "loading", "ok" or "missing"; buildCurrentCard uses it to pick the
     * placeholder text and to decide whether the image is visible.
     */
    private String logoState = "none";
    private List<LocalMediaRegistry.Entry> logos = new ArrayList<>();
    /**
     * Id of the one tile showing the delete confirmation; null when no tile is confirming.
     */
    private String pendingDeleteId = null;
    /**
     * File picked or dropped but not yet added; a non-null value switches the upload panel to its
     * chosen-file layout with action buttons.
     */
    private Path chosenFile = null;
    private boolean dragging = false;
    private String uploadError = "";
    /**
     * True while an add is in progress; it disables the add button so the same file is not added
     * twice.
     */
    private boolean uploading = false;

    public LogoSettingsPage() {
        // logoBody sits inside a scroll pane; rebuildView replaces only logoBody's children, so
        // the page root and scroll pane stay in place.
        this.logoPage.getChildren().add(FxUtils.growVertically(FxUtils.createScrollPane(this.logoBody)));
        // A failed settings fetch is shown; showOnScreen stays false until a later call changes it.
        ApiRoutes.SettingsApi.get().onResult((settings) -> {
            this.showOnScreen = JsonUtils.getBool(settings, "show_logo");
            this.refreshPreview();
        }, (error) -> ToastCenter.getInstance().danger(ApiClient.errorMessage(error)));
        // Rebuilds on a language change so text computed once per build, such as the tooltip from
        // Translations.translate, is produced again in the new language.
        Translations.languageProperty().addListener((obs, oldValue, newValue) -> this.rebuildView());
        // The constructor never calls rebuildView directly; the body is first filled when this
        // list load or the settings fetch reaches refreshPreview.
        this.loadLogoList();
    }

    @Override
    public Node getRoot() {
        return this.logoPage;
    }

    private String getLocalLogo() {
        return this.localLogo;
    }

    /**
     * Returns an untranslated key that buildCurrentCard passes to createTranslatedLabel.
     */
    private String statusText() {
        return this.getLocalLogo().isEmpty() ? "No logo chosen yet" : (this.showOnScreen ? "Showing on screen" : "Hidden from the screen");
    }

    /**
     * Called after changes that affect the screen: using a logo, deleting the logo in use, and
     * toggling visibility.
     */
    private void refreshDisplay() {
        this.slideController.flashToken();
    }

    /**
     * Registry media needs an async URL lookup; anything else is shown as stored. For example, a
     * registry logo whose lookup returns null is shown as "missing:" plus the logo, which the card
     * renders as "Logo file not found".
     */
    private void refreshPreview() {
        String logo = this.localLogo;
        if (!logo.isEmpty() && LocalMediaRegistry.isLocalMedia(logo)) {
            LocalMediaRegistry.resolveUrl(logo).thenAccept((url) -> FxUtils.runOnFxThread(() -> {
                // Ignore results that arrive after another logo was chosen
                if (this.localLogo.equals(logo)) {
                    this.showLogo(url != null ? url : "missing:" + logo);
                }

            }));
        } else {
            this.showLogo(this.getLocalLogo());
        }
    }

    /**
     * The state goes to "loading" only when the URL changes, so repeated refreshes of the same
     * logo keep "ok" and do not bring back the placeholder. A null or empty URL resets to "none".
     */
    private void showLogo(String url) {
        if (url != null && !url.isEmpty()) {
            if (!url.equals(this.currentLogo)) {
                this.logoState = "loading";
                this.currentLogo = url;
            }
        } else {
            this.currentLogo = "";
            this.logoState = "none";
        }

        this.rebuildView();
    }

    /**
     * Both checks are needed: the id alone could still match after localLogo was cleared.
     */
    private boolean isInUse(LocalMediaRegistry.Entry entry) {
        return !this.localLogo.isEmpty() && entry.id().equals(this.localLogoId);
    }

    /**
     * Entries load on the common pool. The list is swapped and the preview refreshed on the FX
     * thread, and refreshPreview ends in a rebuild.
     */
    private void loadLogoList() {
        CompletableFuture.supplyAsync(LocalMediaRegistry::loadEntries).thenAccept((entries) -> FxUtils.runOnFxThread(() -> {
            this.logos = entries;
            this.refreshPreview();
        }));
    }

    /**
     * Persists both keys and publishes the new URL on the channel. It then makes sure the logo is
     * set to show before refreshing the preview.
     */
    private void useLogo(String id) {
        String url = LocalMediaRegistry.urlFor(id);
        this.settingsStore.put("localLogo", url);
        this.settingsStore.put("wlLocalLogoId", id);
        this.localLogo = url;
        this.localLogoId = id;
        ChannelBus.publish("evrodex:localLogo", url);
        this.applyShowLogo(this::refreshPreview);
    }

    /**
     * If the logo already shows, it refreshes at once. Otherwise it first sets show_logo to true
     * on the server. On failure it only logs and still runs done, so the preview updates while
     * showOnScreen stays false and the display is not refreshed.
     */
    private void applyShowLogo(Runnable done) {
        if (this.showOnScreen) {
            this.refreshDisplay();
            done.run();
        } else {
            ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf("show_logo", true)).onResult((r) -> {
                this.showOnScreen = true;
                this.refreshDisplay();
                done.run();
            }, (error) -> {
                System.err.println("Error saving settings: " + error.getMessage());
                done.run();
            });
        }

    }

    private void chooseFile() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(Translations.translate("Church Logo"), "*.png", "*.jpg", "*.jpeg", "*.gif", "*.svg", "*.webp"));
        File file = chooser.showOpenDialog(EvroDexApp.getPrimaryStage());
        // A cancelled dialog returns null and leaves the current choice unchanged.
        if (file != null) {
            this.setChosenFile(file.toPath());
        }

    }

    /**
     * Picking a new file, or clearing with null, also clears any earlier upload error.
     */
    private void setChosenFile(Path path) {
        this.uploadError = "";
        this.chosenFile = path;
        this.rebuildView();
    }

    private void clearChosenFile() {
        this.setChosenFile(null);
    }

    private void addChosenLogo() {
        // The path is copied into a local so the async chain keeps using this file even if
        // chosenFile changes before it finishes.
        Path path = this.chosenFile;
        if (path != null) {
            this.uploading = true;
            this.rebuildView();
            this.loadImageBytes(path).thenApply((bytes) -> {
                // The id is the current time in base 36; for example, 36 milliseconds would give
                // "logo-10".
                String id = "logo-" + Long.toString(System.currentTimeMillis(), 36);

                try {
                    LocalMediaRegistry.put(id, path.getFileName().toString(), bytes, System.currentTimeMillis());
                    return id;
                } catch (Exception ex) {
                    // The checked failure is wrapped so it reaches whenComplete as err instead of
                    // escaping the lambda.
                    throw new CompletionException(ex);
                }
            }).whenComplete((id, err) -> FxUtils.runOnFxThread(() -> {
                this.uploading = false;
                if (err != null) {
                    System.err.println("[EvroDex] could not add logo: " + String.valueOf(err));
                    // Failures from the stages arrive wrapped in CompletionException, so the cause
                    // carries the readable message. The fixed text is the fallback when that
                    // message is null or empty.
                    Throwable cause = err.getCause() != null ? err.getCause() : err;
                    this.uploadError = cause.getMessage() != null && !cause.getMessage().isEmpty() ? cause.getMessage() : "That logo could not be added.";
                    this.rebuildView();
                } else {
                    // Success selects the new logo, resets the upload panel (which rebuilds) and
                    // reloads the list so the new tile appears.
                    this.useLogo(id);
                    this.clearChosenFile();
                    this.loadLogoList();
                }
            }));
        }
    }

    /**
     * Any failure is reported with the same translated "can't read" message. Bitmap formats are
     * decoded and re-encoded off the FX thread with ImageUtil and the value 800, the same value
     * used for rendered SVGs.
     */
    private CompletableFuture<byte[]> loadImageBytes(Path path) {
        // The extension check ignores case, so "LOGO.SVG" takes the SVG path.
        if (!path.getFileName().toString().toLowerCase().endsWith(".svg")) {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return ImageUtil.encodePng(ImageUtil.readImage(path), 800);
                } catch (Exception ex) {
                    throw new RuntimeException(Translations.translate("That file isn't a picture this browser can read."));
                }
            });
        } else {
            // SVGs are rendered in a nearly invisible WebView and snapshotted to a bitmap. A page
            // loaded from a string may not read a file: URL, so the img gets the SVG's own content.
            String svg;
            try {
                svg = Base64.getEncoder().encodeToString(Files.readAllBytes(path));
            } catch (IOException ex) {
                return CompletableFuture.failedFuture(new RuntimeException(Translations.translate("That file isn't a picture this browser can read.")));
            }
            // The holder is added to logoPage so the WebView is part of the scene. Being
            // unmanaged, it is left out of the page layout and is sized by hand to 800 by 800.
            CompletableFuture<byte[]> future = new CompletableFuture();
            WebView view = new WebView();
            view.setPageFill(Color.TRANSPARENT);
            view.setPrefSize(800.0, 800.0);
            StackPane holder = new StackPane(new Node[]{view});
            holder.setOpacity(0.01);
            holder.setManaged(false);
            holder.resize(800.0, 800.0);
            this.logoPage.getChildren().add(holder);
            // The 800px caps keep the image inside the 800 by 800 view that gets snapshotted.
            String html = "<html><body style='margin:0;background:transparent'><img id='i' src='data:image/svg+xml;base64," + svg + "' style='max-width:800px;max-height:800px;display:block'></body></html>";
            // The listener is attached before loadContent, so no state change is missed.
            view.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {
                    // After a successful load it waits 150 ms, then reads the image's rendered
                    // box.
                    FxUtils.runAfterDelay(150.0, () -> {
                        try {
                            Object wObj = view.getEngine().executeScript("document.getElementById('i').getBoundingClientRect().width");
                            Object hObj = view.getEngine().executeScript("document.getElementById('i').getBoundingClientRect().height");
                            // Sizes are kept at least 1 so the snapshot viewport is never zero in
                            // size.
                            double w = Math.max(1.0, ((Number) wObj).doubleValue());
                            double h = Math.max(1.0, ((Number) hObj).doubleValue());
                            SnapshotParameters params = new SnapshotParameters();
                            params.setFill(Color.TRANSPARENT);
                            // With the body margin at 0 the image starts at the origin, so this
                            // viewport crops to the image alone; a 300 by 120 SVG gives a 300 by
                            // 120 snapshot.
                            params.setViewport(new Rectangle2D(0.0, 0.0, w, h));
                            WritableImage snap = view.snapshot(params, null);
                            BufferedImage buffered = SwingFXUtils.fromFXImage(snap, null);
                            // The temporary holder is removed on success and on both failure paths
                            // before the future completes.
                            this.logoPage.getChildren().remove(holder);
                            future.complete(ImageUtil.encodePng(buffered, 800));
                        } catch (Exception ex) {
                            this.logoPage.getChildren().remove(holder);
                            future.completeExceptionally(new RuntimeException(Translations.translate("That file isn't a picture this browser can read.")));
                        }

                    });
                } else if (newState == Worker.State.FAILED) {
                    this.logoPage.getChildren().remove(holder);
                    future.completeExceptionally(new RuntimeException(Translations.translate("That file isn't a picture this browser can read.")));
                }

            });
            view.getEngine().loadContent(html);
            return future;
        }
    }

    /**
     * Errors from useLogo are shown to the user as a message rather than propagating into the
     * button handler.
     */
    private void useLogoEntry(LocalMediaRegistry.Entry entry) {
        try {
            this.useLogo(entry.id());
        } catch (Exception e) {
            FxUtils.showTranslatedText(e.getMessage() == null ? "That logo could not be used." : e.getMessage());
        }

    }

    /**
     * Deletes from the registry first. If the deleted logo was in use, it clears both stored keys,
     * publishes null and refreshes the display; with localLogo cleared, the list reload's
     * refreshPreview then shows "none".
     */
    private void deleteLogo(LocalMediaRegistry.Entry entry) {
        LocalMediaRegistry.delete(entry.id());
        if (this.localLogoId.equals(entry.id())) {
            this.settingsStore.remove("localLogo");
            this.settingsStore.remove("wlLocalLogoId");
            this.localLogo = "";
            this.localLogoId = "";
            ChannelBus.publish("evrodex:localLogo", null);
            this.refreshDisplay();
        }

        this.pendingDeleteId = null;
        this.loadLogoList();
    }

    /**
     * On success it stores the requested value, not one read from the response. On failure it only
     * rebuilds, so the switch snaps back to its old position.
     */
    private void setShowing(boolean show) {
        ApiRoutes.SettingsApi.toggleLogo().onResult((settings) -> {
            this.showOnScreen = show;
            this.refreshDisplay();
            this.rebuildView();
        }, (error) -> this.rebuildView());
    }

    private void rebuildView() {
        FxUtils.toggleStyleClass(this.logoPage, "logo-on", this.showOnScreen);
        // Always rebuilds the four sections in this order; the empty-list note is appended after
        // them only when there are no logos.
        this.logoBody.getChildren().setAll(new Node[]{this.buildCurrentCard(), this.buildUploadPanel(), this.buildListHeader(), this.buildLogoGrid()});
        Label note = FxUtils.createTranslatedLabel("Logos you add will appear here, so you can switch between them.", "wl-logo-empty");
        note.setMaxWidth(Double.MAX_VALUE);
        note.setAlignment(Pos.CENTER);
        if (this.logos.isEmpty()) {
            this.logoBody.getChildren().add(note);
        }

    }

    /**
     * A size of zero or less leaves the box free to be sized by its parent, as the grid tiles do.
     */
    private static StackPane checkerBox(double size) {
        StackPane box = new StackPane();
        box.getStyleClass().add("wl-checker");
        if (size > 0.0) {
            box.setMinSize(size, size);
            box.setPrefSize(size, size);
            box.setMaxSize(size, size);
        }

        return box;
    }

    /**
     * Setting both fit dimensions with preserved ratio bounds the image in a square. At 96 × 0.84
     * = 80.64, a 200 by 100 image shows at 80.64 by 40.32.
     */
    private static ImageView fittedImage(Image image, double max) {
        ImageView view = new ImageView(image);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        view.setFitWidth(max);
        view.setFitHeight(max);
        return view;
    }

    private HBox buildCurrentCard() {
        StackPane logoBox = checkerBox(96.0);
        logoBox.getStyleClass().add("wl-logo-current-preview");
        FxUtils.clipRounded(logoBox, 12.0);
        // A "missing:" prefix marks a registered logo whose file could not be resolved
        if (!this.currentLogo.isEmpty() && !this.currentLogo.startsWith("missing:")) {
            Image image = FxUtils.loadImage(this.currentLogo);
            ImageView view = fittedImage(image, 96.0 * 0.84);
            logoBox.getChildren().add(view);
            // An image that is already complete sets the state at once. Otherwise a listener sets
            // it when loading reaches 100% and rebuilds the card to reflect it.
            if (image.getProgress() >= 1.0) {
                this.logoState = image.isError() ? "missing" : "ok";
            } else {
                image.progressProperty().addListener((obs, oldValue, newValue) -> {
                    if (newValue.doubleValue() >= 1.0) {
                        this.logoState = image.isError() ? "missing" : "ok";
                        this.rebuildView();
                    }

                });
            }

            // The image stays hidden until it has loaded without error, so a partly loaded or
            // broken image never shows under the placeholder.
            view.setVisible("ok".equals(this.logoState));
        } else if (this.currentLogo.startsWith("missing:")) {
            this.logoState = "missing";
        }

        if (!"ok".equals(this.logoState)) {
            // The placeholder is chosen from the state: "loading" gives "Loading…", "missing"
            // gives "Logo file not found", and anything else not "ok" gives "No logo yet".
            String key = "loading".equals(this.logoState) ? "Loading…" : ("missing".equals(this.logoState) ? "Logo file not found" : "No logo yet");
            Label placeholder = FxUtils.wrapLabel(FxUtils.createTranslatedLabel(key, "wl-logo-none"));
            placeholder.setTextAlignment(TextAlignment.CENTER);
            logoBox.getChildren().add(placeholder);
        }

        Region dot = FxUtils.addStyleClasses(new Region(), "wl-logo-status-dot");
        HBox statusRow = FxUtils.createHBox(8.0, "wl-logo-current-status", dot, FxUtils.createTranslatedLabel(this.statusText()));
        Hyperlink link = FxUtils.addStyleClasses(new Hyperlink(), "wl-logo-current-link");
        link.textProperty().bind(Translations.bindText("Logo size & shape in Display Settings →"));
        link.setOnAction((e) -> PageRouter.getInstance().navigate("/settings"));
        link.setWrapText(true);
        VBox info = FxUtils.createVBox(4.0, "wl-logo-current-info", FxUtils.createTranslatedLabel("Church logo", "wl-logo-current-title"), statusRow, link);
        Region thumb = FxUtils.addStyleClasses(new Region(), "wl-switch-thumb");
        StackPane track = FxUtils.createStackPane("wl-switch-track", new Node[]{thumb});
        // The thumb's side of the track reflects the current flag: right when showing, left when
        // hidden.
        StackPane.setAlignment(thumb, this.showOnScreen ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        HBox toggle = FxUtils.createHBox(10.0, "wl-switch", track, FxUtils.createTranslatedLabel("Show on screen", "wl-switch-label"));
        FxUtils.toggleStyleClass(toggle, "checked", this.showOnScreen);
        toggle.setCursor(Cursor.HAND);
        Tooltip.install(toggle, new Tooltip(Translations.translate("Show or hide the logo on the screen")));
        // A click asks for the opposite of the current flag; the view changes only after the
        // server call returns.
        toggle.setOnMouseClicked((e) -> this.setShowing(!this.showOnScreen));
        return FxUtils.createHBox(16.0, "wl-logo-current", logoBox, FxUtils.growHorizontally(info), toggle);
    }

    private VBox buildUploadPanel() {
        VBox panel = FxUtils.createVBox(10.0, "wl-logo-upload");
        HBox zone;
        // With no file chosen, the zone shows the drop prompt; otherwise it shows a thumbnail and
        // the file name.
        if (this.chosenFile == null) {
            StackPane head = FxUtils.createStackPane("wl-dropzone-icon", new Node[]{Icon.create(20.0, 2.0, new String[]{"M3 7a2 2 0 0 1 2-2h4l2 2h8a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2z", "M12 10v6M9 13h6"})});
            Label title = FxUtils.createTranslatedLabel("Add a logo from this computer", "wl-dropzone-b");
            Label dash = FxUtils.createTranslatedLabel("— drag a file here or", "wl-dropzone-text");
            Label link = FxUtils.createTranslatedLabel("browse", "wl-dropzone-u");
            HBox line = FxUtils.createHBox(4.0, null, new Node[]{title, dash, link});
            Label hint = FxUtils.wrapLabel(FxUtils.createTranslatedLabel("PNG with a transparent background looks best · JPG, SVG, WebP, GIF · stays on this computer, nothing is uploaded", "wl-dropzone-small"));
            zone = FxUtils.createHBox(14.0, "wl-dropzone wl-dropzone-empty", head, FxUtils.growHorizontally(FxUtils.createVBox(2.0, null, line, hint)));
        } else {
            StackPane thumb = checkerBox(56.0);
            thumb.getStyleClass().add("wl-dropzone-thumb");
            // The preview image loads in the background so a large file does not block the FX
            // thread.
            Image image = new Image(this.chosenFile.toUri().toString(), true);
            thumb.getChildren().add(fittedImage(image, 56.0 * 0.86));
            FxUtils.clipRounded(thumb, 10.0);
            zone = FxUtils.createHBox(14.0, "wl-dropzone wl-dropzone-chosen", thumb, FxUtils.wrapLabel(FxUtils.createLabel(this.chosenFile.getFileName().toString(), "wl-dropzone-name")));
            zone.getStyleClass().add("has-file");
        }

        FxUtils.toggleStyleClass(zone, "dragging", this.dragging);
        zone.setCursor(Cursor.HAND);
        zone.setOnMouseClicked((e) -> this.chooseFile());
        // A drag is accepted for copy only when it carries files. The dragging style is toggled on
        // the zone directly, without a rebuild, to avoid replacing the zone during the drag.
        zone.setOnDragOver((e) -> {
            if (e.getDragboard().hasFiles()) {
                e.acceptTransferModes(new TransferMode[]{TransferMode.COPY});
                if (!this.dragging) {
                    this.dragging = true;
                    FxUtils.toggleStyleClass(zone, "dragging", true);
                }
            }

            e.consume();
        });
        zone.setOnDragExited((e) -> {
            this.dragging = false;
            FxUtils.toggleStyleClass(zone, "dragging", false);
        });
        zone.setOnDragDropped((e) -> {
            this.dragging = false;
            List<File> files = e.getDragboard().getFiles();
            if (files != null && !files.isEmpty()) {
                // Only the first dropped file is used; a drop with no files leaves the choice as
                // it was.
                this.setChosenFile(files.get(0).toPath());
            }

            e.setDropCompleted(true);
            e.consume();
        });
        panel.getChildren().add(zone);
        // The action row exists only while a file is chosen; the error label is empty unless the
        // last add failed.
        if (this.chosenFile != null) {
            Label error = FxUtils.wrapLabel(FxUtils.createLabel(this.uploadError, "wl-logo-upload-error"));
            Button cancel = FxUtils.createButton("Cancel", null, "btn", "btn-dark", "btn-sm");
            cancel.setOnAction((e) -> this.clearChosenFile());
            Button add = FxUtils.createButton(this.uploading ? "Adding…" : "Use this logo", null, "btn", "btn-primary", "btn-sm");
            add.setDisable(this.uploading);
            add.setOnAction((e) -> this.addChosenLogo());
            panel.getChildren().add(FxUtils.createHBox(8.0, "wl-logo-upload-actions", FxUtils.growHorizontally(error), cancel, add));
        }

        VBox.setMargin(panel, new Insets(14.0, 0.0, 0.0, 0.0));
        return panel;
    }

    private HBox buildListHeader() {
        // The count shows the size of the loaded list, so it updates only when loadLogoList swaps
        // the list and rebuilds.
        HBox row = FxUtils.createHBox(8.0, "wl-logo-list-head", FxUtils.createTranslatedLabel("Your logos", "wl-logo-list-title"), FxUtils.createLabel(String.valueOf(this.logos.size()), "wl-logo-count"), FxUtils.createTranslatedLabel("on this computer", "wl-logo-list-note"));
        VBox.setMargin(row, new Insets(22.0, 2.0, 12.0, 2.0));
        return row;
    }

    private AutoGridPane buildLogoGrid() {
        AutoGridPane grid = new AutoGridPane(160.0, 14.0);

        for (LocalMediaRegistry.Entry entry : this.logos) {
            boolean inUse = this.isInUse(entry);
            boolean pending = entry.id().equals(this.pendingDeleteId);
            // The thumbnail box is left unsized so the tile layout can make it square. The
            // listener fits the image to 80% of its width; a 140 px box gives a 112 px bound.
            StackPane thumb = checkerBox(0.0);
            thumb.getStyleClass().add("wl-logo-thumb");
            ImageView view = new ImageView(FxUtils.loadImage(entry.url()));
            view.setPreserveRatio(true);
            view.setSmooth(true);
            thumb.widthProperty().addListener((obs, oldValue, newValue) -> {
                view.setFitWidth(newValue.doubleValue() * 0.8);
                view.setFitHeight(newValue.doubleValue() * 0.8);
            });
            Label badge = FxUtils.createTranslatedLabel("In use", "wl-logo-badge");
            badge.setGraphic(Icon.check(12.0, 3.0));
            // The badge is always added and only hidden, so tiles in use and not in use keep the
            // same layout.
            badge.setVisible(inUse);
            StackPane.setAlignment(badge, Pos.TOP_LEFT);
            StackPane.setMargin(badge, new Insets(6.0, 0.0, 0.0, 6.0));
            thumb.getChildren().addAll(new Node[]{view, badge});
            FxUtils.clipRounded(thumb, 9.0);
            Label caption = FxUtils.createLabel(entry.name(), "wl-logo-caption");
            Tooltip.install(caption, new Tooltip(entry.name()));
            VBox actions;
            // The tile awaiting delete confirmation swaps its use and trash buttons for delete and
            // cancel.
            if (!pending) {
                Button use = FxUtils.createButton("Use as logo", null, "btn", "btn-dark", "btn-sm", "wl-logo-use");
                if (inUse) {
                    // The in-use button is dimmed but left enabled; clicking it runs useLogo again
                    // for the same entry.
                    use.setOpacity(0.55);
                }

                use.setMaxWidth(Double.MAX_VALUE);
                use.setOnAction((e) -> this.useLogoEntry(entry));
                Button trash = FxUtils.createGraphicButton(Icon.trash(15.0, true), "Delete logo", "wl-logo-icon-btn");
                trash.setOnAction((e) -> {
                    this.pendingDeleteId = entry.id();
                    this.rebuildView();
                });
                actions = FxUtils.createVBox(0.0, null, FxUtils.createHBox(6.0, "wl-logo-actions", FxUtils.growHorizontally(use), trash));
            } else {
                Button cancel = FxUtils.createButton("Cancel", null, "btn", "btn-dark", "btn-sm");
                Button delete = FxUtils.createButton("Delete", null, "btn", "btn-danger", "btn-sm");
                delete.setOnAction((e) -> this.deleteLogo(entry));
                cancel.setOnAction((e) -> {
                    this.pendingDeleteId = null;
                    this.rebuildView();
                });
                delete.setMaxWidth(Double.MAX_VALUE);
                cancel.setMaxWidth(Double.MAX_VALUE);
                actions = FxUtils.createVBox(6.0, "wl-logo-confirm", FxUtils.createTranslatedLabel("Delete this logo?"), FxUtils.createHBox(6.0, null, FxUtils.growHorizontally(delete), FxUtils.growHorizontally(cancel)));
            }

            double pad = 10.0;
            double gap = 8.0;
            // Square thumbnail on top, caption and actions stacked below it
            VBox tile = new VBox(gap, new Node[]{thumb, caption, actions}) {
                protected double computePrefHeight(double width) {
                    // When no width is given (a negative value), the tile's current width is used.
                    // The preferred height adds padding, thumbnail, two gaps, caption and actions.
                    double inner = (width > 0.0 ? width : this.getWidth()) - 2.0 * pad;
                    return 2.0 * pad + inner + gap + caption.prefHeight(inner) + gap + actions.prefHeight(inner);
                }

                protected void layoutChildren() {
                    double inner = this.getWidth() - 2.0 * pad;
                    thumb.resizeRelocate(pad, pad, inner, inner);
                    double captionH = caption.prefHeight(inner);
                    caption.resizeRelocate(pad + 2.0, pad + inner + gap, inner - 4.0, captionH);
                    actions.resizeRelocate(pad, pad + inner + gap + captionH + gap, inner, actions.prefHeight(inner));
                }
            };
            tile.getStyleClass().add("wl-logo-tile");
            if (inUse) {
                tile.getStyleClass().add("is-active");
            }

            if (pending) {
                tile.getStyleClass().add("confirming");
            }

            grid.getChildren().add(tile);
        }

        return grid;
    }
}
