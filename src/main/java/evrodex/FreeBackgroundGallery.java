/*
 * Shows the free background images from the server as a searchable grid of tiles and lets the user
 * make one the live background. The constructor builds the toolbar, summary row and scrolling
 * body, then starts two requests. The image list fills backgrounds and clears loading, and the
 * settings request fills currentImage. Each response, each search edit and each language change
 * calls refreshView, which rebuilds the summary and the whole body from that shared state, so the
 * two responses may arrive in either order. Choosing a tile sends its image to the live channels
 * and to the server, and on success marks that tile as in use.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class FreeBackgroundGallery implements Page {

    // region model
    record FreeBackground(String file, String url, String label, String search) {}
    // endregion

    private static final double TILE_MIN_WIDTH = 190;

    private final SlideController slideController = SlideController.getInstance();

    private final VBox root = FxUtils.createVBox(0, "wl-gallery");
    /**
     * Search field text. The search box writes into it through a two-way binding, and each change
     * refreshes the view.
     */
    private final StringProperty searchText = new SimpleStringProperty("");
    private final HBox summaryBar = Widgets.metaRow();
    private final VBox body = FxUtils.createVBox(0, "wl-gallery-body");

    /**
     * Replaced as a whole when the list response arrives and never edited in place. It is empty
     * until then, and also after a failed request.
     */
    private List<FreeBackground> backgrounds = new ArrayList<>();
    /**
     * URL or path of the background saved in settings. It stays empty if the settings request
     * fails, so then no tile is marked in use.
     */
    private String currentImage = "";
    /**
     * Stays true until the image request either succeeds or fails, so refreshView shows a spinner
     * until then.
     */
    private boolean loading = true;


    public FreeBackgroundGallery() {
        HBox searchBox = Widgets.searchBox("Search backgrounds…", searchText);

        Button syncButton = FxUtils.createButton("Sync to displays",
                IconFont.icon("refresh-02", 12), "btn", "btn-dark", "btn-sm", "wl-gallery-sync");
        FxUtils.installTooltip(syncButton, "Push the current settings to every open display");
        // The sync button only calls BackgroundReset.flashToken, the same call applyBackground
        // makes after a successful save.
        syncButton.setOnAction(e -> BackgroundReset.flashToken());

        HBox toolbar = FxUtils.createHBox(12, "wl-toolbar wl-gallery-toolbar", searchBox, syncButton);
        root.getChildren().addAll(toolbar, summaryBar, FxUtils.growVertically(FxUtils.createScrollPane(body)));

        // Both listeners rebuild the body: the search narrows the tiles, and a language change
        // re-translates the summary and empty-state texts.
        searchText.addListener((obs, o, n) -> refreshView());
        Translations.languageProperty().addListener((obs, o, n) -> refreshView());

        // A failed list request still clears loading, so the page moves from the spinner to the
        // no-backgrounds state.
        ApiRoutes.ImagesApi.freeImages().onResultOrError(data -> {
            List<FreeBackground> parsed = new ArrayList<>();
            // index counts every entry, named or not, so a fallback title numbers the image by its
            // place in the response: an unnamed third image whose file has no letters gets
            // "Background 3".
            int index = 0;
            if (data.isArray()) {
                for (JsonNode image : data) {
                    String file = JsonUtils.getText(image, "file");
                    String name = JsonUtils.getText(image, "name").trim();
                    String label = name.isEmpty() ? titleFromFile(file, index) : name;
                    index++;
                    // search joins the label and the file name in lower case, so a query can match
                    // either one; filteredBackgrounds lowercases the needle the same way.
                    parsed.add(new FreeBackground(file, JsonUtils.getText(image, "url"), label,
                            (label + " " + file).toLowerCase()));
                }
            }
            backgrounds = parsed;
            loading = false;
            refreshView();
        }, err -> {
            loading = false;
            refreshView();
        });

        // A settings error leaves currentImage empty and changes nothing on screen.
        ApiRoutes.SettingsApi.get().onResultOrError(data ->
                        { currentImage = JsonUtils.getText(data, "background_image"); refreshView(); },
                err -> {});

        // First paint: loading is still true, so the body shows only the spinner.
        refreshView();
    }

    @Override public Node getRoot() { return root; }

    /**
     * Builds a readable title from a file name. It drops the last extension, turns runs of spaces,
     * underscores and hyphens into one space, then capitalises each word. Example:
     * "sunset_beach-02.jpg" becomes "sunset beach 02" and then "Sunset Beach 02". A name with no
     * letters, such as "0001.png", falls back to "Background " plus index + 1.
     */
    static String titleFromFile(String file, int index) {
        String stripped = file.replaceAll("\\.[^.]+$", "").replaceAll("[\\s_\\-]+", " ").trim();
        // (?is) makes the letter check case-insensitive and lets . cross line breaks.
        if (!stripped.matches("(?is).*[a-z].*")) return "Background " + (index + 1);
        // Each match is the start of the string or a space, followed by a word's first character.
        // The whole name is lowercased first, so "SUNSET" ends up as "Sunset".
        Matcher matcher = Pattern.compile("(^|\\s)(\\S)")
                .matcher(stripped.toLowerCase(Locale.ROOT));
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement keeps characters such as $ or \ in the name from being read as
            // group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                    matcher.group(1) + matcher.group(2).toUpperCase(Locale.ROOT)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private List<FreeBackground> filteredBackgrounds() {
        // The needle is lowercased and trimmed, so a query of only spaces shows every background.
        String needle = searchText.get().toLowerCase().trim();
        return backgrounds.stream().filter(bg -> needle.isEmpty() || bg.search().contains(needle)).toList();
    }

    /**
     * Sets the live background and display-type channels at once, before the server answers, then
     * saves the same two values, sending 1 to both. On success it clears local backgrounds,
     * flashes the token and rebuilds the view so the chosen tile shows as in use. On failure it
     * logs the error and shows a toast.
     */
    private void applyBackground(FreeBackground background) {
        slideController.backgroundChannel.set(background.url());
        slideController.displayTypeChannel.set(1);
        ApiRoutes.SettingsApi.updateBackground(JsonUtils.objectOf(
                "background_image", background.url(), "display_type", 1)).onResultOrError(data -> {
                    BackgroundReset.clearLocalBackgrounds();
                    BackgroundReset.flashToken();
                    currentImage = background.url();
                    refreshView();
                },
                err -> {
                    System.err.println("Error saving settings: " + err.getMessage());
                    ToastCenter.getInstance().danger(ApiClient.errorMessage(err));
                });
    }

    // Decodes percent escapes while keeping a literal '+'; malformed input is only trimmed.
    private static String decodeUrl(String url) {
        try {
            // Example: "a+b%20c.jpg" decodes to "a+b c.jpg"; without the %2B step the plus would
            // become a space.
            return URLDecoder.decode(url.replace("+", "%2B"), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            return url.trim();
        }
    }

    /**
     * A tile counts as in use in either of two cases: the decoded saved value equals the decoded
     * tile URL, or the saved value ends in /free_images/<name> with that name equal to the tile's
     * file. Example: a saved "/storage/free_images/sea.jpg" matches a tile with file "sea.jpg"
     * even if the tile's URL is absolute. A trailing query or fragment stops the second test from
     * matching.
     */
    private boolean matchesCurrent(FreeBackground background) {
        String current = decodeUrl(currentImage == null ? "" : currentImage);
        // Nothing is saved, so no tile is active.
        if (current.isEmpty()) return false;
        if (current.equals(decodeUrl(background.url()))) return true;

        var storageFile = Pattern.compile("/free_images/([^/?#]+)$").matcher(current);
        return storageFile.find() && storageFile.group(1).equals(background.file());
    }

    /**
     * Rebuilds the summary row and the body from scratch on each call. The cases are checked in
     * order: the spinner while loading, the empty state when the server returned no images, and
     * otherwise the grid of filtered tiles.
     */
    private void refreshView() {
        List<FreeBackground> shown = filteredBackgrounds();

        Label count = FxUtils.createLabel(String.valueOf(shown.size()), "wl-gallery-meta-b");
        // Example: 1 shown gives "1 background"; 0 or 3 give the plural.
        Label noun = FxUtils.createLabel(Translations.translate(shown.size() == 1 ? "background" : "backgrounds"),
                "wl-gallery-meta-text");
        summaryBar.getChildren().setAll(
                FxUtils.createHBox(4, null, count, noun),
                FxUtils.createBoundLabel("Pick one to put it behind your lyrics and scripture.", "wl-gallery-hint"));

        body.getChildren().clear();
        if (loading) {
            VBox empty = FxUtils.createVBox(0, "wl-gallery-empty", new LoadingSpinner());
            empty.setAlignment(Pos.CENTER);
            body.getChildren().add(empty);
            return;
        }
        // Tests the full list, not the filtered one, so a search that matches nothing falls
        // through to the grid below.
        if (backgrounds.isEmpty()) {
            body.getChildren().add(Widgets.emptyState(Icon.image(24, 1.8), "No backgrounds yet",
                    "Free backgrounds will appear here when they're added."));
            return;
        }

        AutoGridPane grid = new AutoGridPane(TILE_MIN_WIDTH, 16);
        for (FreeBackground background : shown) grid.getChildren().add(buildTile(background));
        body.getChildren().add(grid);

        // An empty grid is still added; the no-match message goes under it only when the search
        // text is non-empty.
        if (!searchText.get().isEmpty() && shown.isEmpty()) {
            body.getChildren().add(Widgets.emptyState(null, null, "No backgrounds match your search."));
        }
    }

    /**
     * Builds one tile: a cover-cropped image in a rounded frame, the in-use badge, and a hover
     * overlay holding the use and open buttons, with the label as caption. Both buttons capture
     * this tile's background.
     */
    private VBox buildTile(FreeBackground background) {
        Region image = Widgets.fitImage(FxUtils.loadImage(background.url()));

        Label inUse = Widgets.inUseBadge();

        Button useButton = FxUtils.createButton("Use as background", null,
                "btn", "btn-primary", "btn-sm", "wl-bg-use");
        useButton.setOnAction(e -> applyBackground(background));
        Button openButton = FxUtils.createGraphicButton(Icon.create(15, 2,
                "M15 3h6v6M9 21H3v-6M21 3l-7 7M3 21l7-7"), "Open full size", "wl-bg-preview");
        openButton.setOnAction(e -> EvroDexApp.openUrl(AppConfig.resolvePath(background.url())));

        HBox controls = FxUtils.createHBox(8, "wl-bg-overlay", useButton, FxUtils.createSpacer(), openButton);
        controls.setAlignment(Pos.BOTTOM_LEFT);
        controls.setPadding(new Insets(10));

        StackPane thumbnail = Widgets.thumbnailFrame(image);
        // These are added after the image, so the badge and overlay sit above it. thumbnailFrame
        // then moves its border back to the top, and the border ignores the mouse, so the buttons
        // stay clickable.
        thumbnail.getChildren().addAll(inUse, controls);

        // The overlay stays hidden until the tile is hovered.
        controls.opacityProperty().set(0);

        VBox tile = Widgets.captionedTile(thumbnail, background.label());
        tile.hoverProperty().addListener((obs, was, hovered) -> controls.setOpacity(hovered ? 1 : 0));
        // The badge is set only when the tile is built; a later change of currentImage shows only
        // after refreshView runs.
        Widgets.setActive(tile, inUse, matchesCurrent(background));
        return tile;
    }
}
