/*
 * Shows the picture or video files of one chosen folder as a searchable grid of tiles; clicking a
 * tile, or stepping with the next and previous keys, stores that file and makes it the background,
 * video background or pause-screen picture, depending on the mode string. Folder reading and
 * storing run on background threads, and each result is handed back to the FX thread, which
 * updates the settings, publishes the change on the channel bus and redraws the view. Every redraw
 * rebuilds the "in use" slot, the meta row and all tiles from scratch. Shared state such as the
 * item list, the active name and the busy index lives in fields that refreshView reads.
 */
package evrodex;

import java.io.File;
import java.nio.file.Path;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * Gallery of the pictures or videos in a folder on this computer; clicking one puts it behind
 * the lyrics and scripture. Used for both backgrounds (video or picture) and the pause-screen picture.
 */
public final class BackgroundGallery implements Page, SlideController.Marker {

    /** Settings key for the pause-screen picture. */
    private static final String PAUSE_IMAGE_KEY = "localPauseBackgroundImage";
    /** Keys for the previous *picture* background, so clearing a video can restore it. */
    private static final String BEFORE_VIDEO_IMAGE_KEY = "wlBeforeVideoBackgroundImage";
    private static final String BEFORE_VIDEO_NAME_KEY = "wlBeforeVideoBackgroundName";
    /** Pictures are downscaled to this size before they are stored. */
    private static final int MAX_PICTURE_WIDTH = 1920;

    /** The gallery mode: "videos", "pause", or pictures otherwise. */
    private final String mode;
    /**
     * Both are shared singletons, so other pages see the key-handling owner and settings values
     * that this page writes.
     */
    private final SlideController slideController = SlideController.getInstance();
    private final LocalStorage settings = LocalStorage.getInstance();

    private final VBox root;
    private final HBox toolbar;
    private final Button pickButton;
    private final HBox searchBar;
    private final StringProperty searchText = new SimpleStringProperty("");
    /**
     * Holds at most one row, the "in use" slot, which refreshView rebuilds on each redraw.
     */
    private final VBox activeSlot = new VBox();
    private final HBox metaBar = Widgets.metaRow();
    /**
     * Holds the intro panel, the tile grid and any empty-state or loading rows, and is cleared on
     * every redraw.
     */
    private final VBox gallery;
    private ScrollPane scroll;
    /**
     * Maps an item index to its tile from the last redraw, so keyboard stepping can scroll that
     * tile into view; only items that matched the search have entries.
     */
    private final Map<Integer, VBox> tiles = new HashMap<>();
    /**
     * Cached M:SS length per item index, so a rebuilt tile can show its pill at once instead of
     * waiting for its player; it is cleared when a new folder loads because indices then point at
     * different files.
     */
    private final Map<Integer, String> durations = new HashMap<>();
    /** Live players for the hover preview — disposed on each redraw and when we leave. */
    private final List<javafx.scene.media.MediaPlayer> players = new ArrayList<>();

    /**
     * The sorted files of the current folder, replaced as a whole by showItems; tile and duration
     * keys are indices into this list.
     */
    private List<MediaItem> items = new ArrayList<>();
    /**
     * Empty until a folder has been read; many branches of refreshView use the empty value to mean
     * "no folder chosen yet".
     */
    private String folderName = "";
    /**
     * True while a folder is being listed; it shows the "Reading folder…" row and hides the intro
     * panel.
     */
    private boolean loading = false;
    /** Index of the item currently being stored, so only that tile shows a spinner. */
    private Integer selectedIndex = null;
    /**
     * File name of the background in use, compared with each item's name to mark the active tile
     * and to find the keyboard position.
     */
    private String activeName = "";
    /**
     * Loadable URL for the "in use" picture thumbnail; it is only filled for picture and pause
     * modes.
     */
    private String activeImage = "";
    /**
     * Name of a remembered folder that no longer exists as a directory, shown on the intro panel's
     * reopen button.
     */
    private String lastFolderName = "";

    /** A picture or video found in the chosen folder. */
    record MediaItem(String name, Path file, String url, String label, String search) {}

    /**
     * Builds the toolbar, the "in use" slot, the meta row and the scrollable body in that order,
     * then wires the listeners and loads the saved state.
     */
    public BackgroundGallery(String mode) {
        this.mode = mode;
        root = FxUtils.createVBox(0, "wl-gallery wl-ci");
        // Puts the mode into the node's property map so code that holds only the root can still
        // see which gallery it is.
        root.getProperties().put("data-mode", mode);

        pickButton = FxUtils.createButton(null, Icon.folder(15), "btn", "btn-primary", "btn-sm", "wl-ci-pick");
        pickButton.setOnAction(e -> chooseFolder());

        searchBar = Widgets.searchBox("Search " + mediaNoun() + "s…", searchText);
        toolbar = FxUtils.createHBox(12, "wl-toolbar wl-gallery-toolbar", pickButton, searchBar);

        gallery = FxUtils.createVBox(0, "wl-gallery-body");
        scroll = FxUtils.createScrollPane(gallery);
        root.getChildren().addAll(toolbar, activeSlot, metaBar, FxUtils.growVertically(scroll));

        // Typing in the search box or switching the language redraws everything, because tile
        // labels and hints are translated when they are built.
        searchText.addListener((o, a, b) -> refreshView());
        Translations.languageProperty().addListener((o, a, b) -> refreshView());

        // Claims keyboard ownership, which onKeyPressed checks, before loading any state.
        slideController.activeOwner = this;
        // loadActiveThumb draws once on its own, and restoreFolder may start an asynchronous
        // folder read; the last refreshView draws whatever state is present at that moment.
        loadActiveThumb();
        restoreFolder();
        refreshView();
    }

    private boolean isVideoMode() {
        return mode.equals("videos");
    }

    private boolean isPauseMode() {
        return mode.equals("pause");
    }

    /** "picture" or "video" — for copy. */
    private String mediaNoun() {
        return isVideoMode() ? "video" : "picture";
    }

    /** Settings key for this mode's active name. */
    private String nameKey() {
        // The video and pause modes keep their own name keys, and the picture mode shares
        // "wlCustomBackgroundName" with the video code, which removes it when a video is chosen.
        return isVideoMode() ? "wlCustomVideoName" : isPauseMode() ? "wlPauseBackgroundName" : "wlCustomBackgroundName";
    }

    /** Saved-folder key for this mode. */
    private String folderKey() {
        return isVideoMode() ? "videoFolder" : isPauseMode() ? "pauseFolder" : "folder";
    }

    /**
     * Matches only the extension at the end of the name and ignores case, so "Song.JPG" counts as
     * a picture and "clip.mp4.txt" is left out.
     */
    private Pattern mediaFilePattern() {
        return isVideoMode()
            ? Pattern.compile("(?i)\\.(mp4|m4v|webm|mov|ogv)$")
            : Pattern.compile("(?i)\\.(jpe?g|png|webp|gif|bmp|avif)$");
    }

    @Override
    public Node getRoot() {
        return root;
    }

    @Override
    public void dispose() {
        // Gives up keyboard ownership only if no other page has claimed it since, then releases
        // every preview player.
        if (slideController.activeOwner == this) slideController.activeOwner = null;
        disposePlayers();
    }

    /** "oceans-bg.jpg" → "oceans bg". */
    private static String prettifyName(String fileName) {
        // Drops only the last extension, so "a.b.jpg" becomes "a.b". If nothing is left after the
        // underscores and dashes become spaces, the raw name is kept; for example "_.png" turns
        // into "" and so returns "_.png".
        String base = fileName.replaceAll("\\.[^.]+$", "");
        String spaced = base.replaceAll("[_\\-]+", " ").trim();
        return spaced.isEmpty() ? fileName : spaced;
    }

    /** Format a duration in seconds as M:SS. */
    private static String formatDuration(double seconds) {
        // NaN, infinity, zero and negative values give an empty string, which callers treat as "no
        // pill".
        if (!Double.isFinite(seconds) || seconds <= 0) return "";
        int m = (int) Math.floor(seconds / 60);
        // Rounding can reach 60; for example 59.6 s gives m=0 and s=60, which carries over to
        // "1:00", while 125 s gives "2:05".
        int s = (int) Math.round(seconds % 60);
        if (s == 60) {
            m++;
            s = 0;
        }
        return m + ":" + (s < 10 ? "0" : "") + s;
    }

    /** The name in the "in use" slot, depending on which background we're choosing for. */
    private String currentBackground() {
        // A video name is only reported when the stored video value carries the local-video
        // prefix, so a video set elsewhere shows no "in use" slot here.
        if (isVideoMode()) {
            return settings.getOrEmpty("localBackgroundVideo").startsWith("wl-local-video:")
                ? settings.getOrEmpty(nameKey()) : "";
        }
        if (isPauseMode()) {
            // When a pause picture is stored without a name, the slot falls back to the label
            // "Pause picture" rather than staying hidden.
            return !settings.getOrEmpty(PAUSE_IMAGE_KEY).isEmpty()
                ? (settings.getOrEmpty(nameKey()).isEmpty() ? "Pause picture" : settings.getOrEmpty(nameKey())) : "";
        }
        // In picture mode an image stored with no name returns "", and the "in use" slot is then
        // hidden.
        return !settings.getOrEmpty("localBackgroundImage").isEmpty() ? settings.getOrEmpty(nameKey()) : "";
    }

    private void loadActiveThumb() {
        String name = currentBackground();
        activeName = name;
        // Video mode skips URL resolving because its thumbnail is built from the matching item in
        // the loaded folder, in refreshView.
        if (!name.isEmpty() && !isVideoMode()) {
            // Resolve the stored value to a URL the "in use" thumbnail can load.
            String stored = settings.getOrEmpty(isPauseMode() ? PAUSE_IMAGE_KEY : "localBackgroundImage");
            // The stored value is resolved asynchronously; if it resolves to null, the previous
            // activeImage is kept, and the view is always redrawn on the FX thread.
            LocalMediaRegistry.resolveUrl(stored).thenAccept(url -> FxUtils.runOnFxThread(() -> {
                if (url != null) activeImage = url;
                refreshView();
            }));
        } else {
            refreshView();
        }
    }

    // -- Folder picker --

    private void chooseFolder() {
        DirectoryChooser dialog = new DirectoryChooser();
        dialog.setTitle(Translations.translate(isPauseMode() ? "Choose a pause screen picture" : "Use your own " + mediaNoun() + "s"));
        java.nio.file.Path remembered = LocalMediaRegistry.getPath(folderKey());
        // The starting folder falls back in steps: the remembered folder if it still exists, then
        // the user's Movies or Pictures folder, then the home folder itself.
        File initial = remembered != null && java.nio.file.Files.isDirectory(remembered)
            ? remembered.toFile()
            : new File(System.getProperty("user.home"), isVideoMode() ? "Movies" : "Pictures");
        if (!initial.isDirectory()) initial = new File(System.getProperty("user.home"));
        dialog.setInitialDirectory(initial);

        File folder = dialog.showDialog(EvroDexApp.getPrimaryStage());
        // A null result means the dialog was cancelled, and nothing changes.
        if (folder == null) return;
        // The choice is saved before reading, so restoreFolder and the reopen button find it next
        // time even if the read fails.
        LocalMediaRegistry.setPath(folderKey(), folder.toPath());
        loadFolder(folder.toPath());
    }

    /** Show a remembered folder, or ask for one. */
    private void showFolderOrChoose() {
        // Used by the intro's reopen button: if the saved folder has become reachable again it is
        // loaded directly, otherwise the user is asked for a folder.
        java.nio.file.Path saved = LocalMediaRegistry.getPath(folderKey());
        if (saved != null && java.nio.file.Files.isDirectory(saved)) loadFolder(saved);
        else chooseFolder();
    }

    /** Read the folder off the FX thread and load what it held. */
    private void loadFolder(java.nio.file.Path dir) {
        // The redraw here shows the loading row at once, before the background listing starts.
        loading = true;
        refreshView();
        CompletableFuture.supplyAsync(() -> {
                var found = new ArrayList<java.nio.file.Path>();
                // Only the folder's direct children are listed, with no recursion into subfolders;
                // the stream is closed by try-with-resources.
                try (var stream = java.nio.file.Files.list(dir)) {
                    stream.filter(java.nio.file.Files::isRegularFile)
                        .filter(p -> mediaFilePattern().matcher(p.getFileName().toString()).find())
                        .forEach(found::add);
                } catch (Exception e) {
                    // The checked exception is wrapped so the future completes with an error,
                    // which the whenComplete handler reports.
                    throw new RuntimeException(e);
                }
                return found;
            })
            .whenComplete((found, error) -> FxUtils.runOnFxThread(() -> {
                if (error != null) {
                    java.lang.System.err.println("[EvroDex] could not read folder: " + error);
                    // On failure the old items and folder name are kept, and only the loading row
                    // is removed.
                    loading = false;
                    refreshView();
                    return;
                }
                // A root path has no file name, so its full string is used as the folder label.
                showItems(dir.getFileName() == null ? dir.toString() : dir.getFileName().toString(), found);
            }));
    }

    private void disposePlayers() {
        players.forEach(javafx.scene.media.MediaPlayer::dispose);
        players.clear();
    }

    private void showItems(String name, List<java.nio.file.Path> files) {
        // Players are released before the item list changes, because they belong to tiles that are
        // about to be rebuilt.
        disposePlayers();
        Collator collator = Collator.getInstance(Locale.ROOT);
        // At primary strength the root collator ignores case and accent differences, so "apple"
        // and "Apple" sort together.
        collator.setStrength(Collator.PRIMARY);
        List<java.nio.file.Path> sorted = new ArrayList<>(files);
        sorted.sort(java.util.Comparator.comparing(p -> sortKey(p.getFileName().toString()), collator));
        var next = new ArrayList<MediaItem>();
        for (java.nio.file.Path file : sorted) {
            String fileName = file.getFileName().toString();
            String label = prettifyName(fileName);
            // The search text joins the lowercase label and file name, so a query can hit either
            // "oceans bg" or "oceans-bg.jpg".
            next.add(new MediaItem(fileName, file, file.toUri().toString(), label, (label + " " + fileName).toLowerCase()));
        }
        items = next;
        durations.clear();
        folderName = name;
        loading = false;
        // loadActiveThumb ends in a redraw, which shows the new items and re-marks the active
        // tile.
        loadActiveThumb();
    }

    /** Pad digit runs so "10" sorts after "9" and before "100". */
    private static String sortKey(String fileName) {
        Matcher m = Pattern.compile("\\d+").matcher(fileName);
        var sb = new StringBuilder();
        while (m.find()) {
            // Each digit run is padded to 20 digits, so "song9" becomes "song00000000000000000009"
            // and sorts before "song10". Runs larger than Long.MAX_VALUE are clamped, so very long
            // numbers all compare equal.
            long n = new java.math.BigInteger(m.group()).min(java.math.BigInteger.valueOf(Long.MAX_VALUE)).longValue();
            m.appendReplacement(sb, String.format("%020d", n));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void restoreFolder() {
        java.nio.file.Path folder = LocalMediaRegistry.getPath(folderKey());
        // Does nothing when no folder was saved or one is already shown.
        if (folder == null || !folderName.isEmpty()) return;
        if (java.nio.file.Files.isDirectory(folder)) loadFolder(folder);
        else lastFolderName = folder.getFileName() == null ? folder.toString() : folder.getFileName().toString();
    }

    // -- Choosing --

    private void useItem(int index) {
        // Out-of-range indices and clicks made while another item is still being stored are
        // ignored.
        if (index < 0 || index >= items.size() || selectedIndex != null) return;
        MediaItem it = items.get(index);
        // Setting the busy index before the redraw makes only this tile show its spinner and the
        // "is-busy" class.
        selectedIndex = index;
        refreshView();

        if (isVideoMode()) {
            useVideo(it);
        } else if (isPauseMode()) {
            usePauseImage(it);
        } else {
            CompletableFuture.supplyAsync(() -> {
                    try {
                        // The picture is re-encoded as JPEG at quality 0.85, scaled to at most
                        // 1920 wide, and saved under its file name; the result is the URL that
                        // gets stored.
                        return LocalMediaRegistry.saveImage(ImageUtil.encodeJpeg(it.file(), MAX_PICTURE_WIDTH, 0.85f), it.name());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .whenComplete((url, error) -> FxUtils.runOnFxThread(() -> {
                    if (error != null) {
                        java.lang.System.err.println("[EvroDex] could not use picture: " + error);
                        FxUtils.showTranslatedText(isStorageFull(error)
                            ? "This browser's storage is full. Free up some space, then try again."
                            : "That picture could not be used. Try another one.");
                    } else {
                        // The picture replaces any video: the video setting is removed and null is
                        // published for it before the new image URL is published.
                        settings.put("localBackgroundImage", url);
                        clearCachedBackground();
                        settings.put(nameKey(), it.name());
                        settings.remove("localBackgroundVideo");
                        ChannelBus.publish("evrodex:localBackgroundVideo", null);
                        ChannelBus.publish("evrodex:localBackgroundImage", url);
                        saveAndNotify();
                    }
                    // Success and failure both clear the busy index and reload the thumb, so the
                    // gallery never stays locked after an error.
                    selectedIndex = null;
                    loadActiveThumb();
                }));
        }
    }

    private static boolean isStorageFull(Throwable error) {
        // String.valueOf turns a null message into "null", so an error with no message counts as
        // "not full" instead of throwing.
        String m = String.valueOf(error.getMessage()).toLowerCase();
        return m.contains("no space") || m.contains("disk full");
    }

    /** Store a video as a local-video reference and put it on the background. */
    private void useVideo(MediaItem it) {
        CompletableFuture.supplyAsync(() -> {
                try {
                    // The content type is probed from the file and passed along with it to the
                    // registry, which returns an id used in the local-video reference.
                    return LocalMediaRegistry.store(it.file(), java.nio.file.Files.probeContentType(it.file()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            })
            .whenComplete((id, error) -> FxUtils.runOnFxThread(() -> {
                if (error != null) {
                    java.lang.System.err.println("[EvroDex] could not store video: " + error);
                    FxUtils.showTranslatedText(isStorageFull(error)
                        ? "That video is too big for this browser's storage. Try a shorter or smaller video."
                        : "That video could not be used. Try another one.");
                } else {
                    String value = "wl-local-video:" + id;
                    // This must run before localBackgroundImage is removed a few lines below,
                    // otherwise there would be no picture left to back up.
                    backupBeforeVideo(); // keep the picture underneath so clearing the video brings it back
                    settings.put("localBackgroundVideo", value);
                    settings.put(nameKey(), it.name());
                    settings.remove("localBackgroundImage");
                    // The picture name is removed along with the picture, since the video now
                    // fills the background.
                    settings.remove("wlCustomBackgroundName");
                    ChannelBus.publish("evrodex:localBackgroundImage", null);
                    ChannelBus.publish("evrodex:localBackgroundVideo", value);
                    saveAndNotify();
                }
                selectedIndex = null;
                loadActiveThumb();
            }));
    }

    /** Pin a picture as the pause-screen backdrop. */
    private void usePauseImage(MediaItem it) {
        CompletableFuture.supplyAsync(() -> {
                try {
                    // Pause pictures use a lower JPEG quality of 0.8 and skip saveAndNotify,
                    // because they only change what shows during a pause, not the display type.
                    return LocalMediaRegistry.store(ImageUtil.encodeJpeg(it.file(), MAX_PICTURE_WIDTH, 0.8f));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            })
            .whenComplete((url, error) -> FxUtils.runOnFxThread(() -> {
                if (error != null) {
                    java.lang.System.err.println("[EvroDex] could not use pause picture: " + error);
                    FxUtils.showTranslatedText(isStorageFull(error)
                        ? "That picture is too big for this browser's storage. Try a smaller one."
                        : "That picture could not be used. Try another one.");
                } else {
                    settings.put(PAUSE_IMAGE_KEY, url);
                    settings.put(nameKey(), it.name());
                    ChannelBus.publish("evrodex:localPauseBackgroundImage", url);
                }
                selectedIndex = null;
                loadActiveThumb();
            }));
    }

    /** Switch display_type to 1 unless it already is, then save it and flash the token. */
    private void saveAndNotify() {
        // Reads the server settings first; if display_type is already 1 nothing else happens, so
        // repeated choices send no extra updates.
        ApiRoutes.SettingsApi.get().then(res -> {
            int displayType = (int) JsonUtils.getDoubleOr(res, "display_type", 0);
            if (displayType == 1) return;
            // Show the local background right away, then save the setting.
            slideController.displayTypeChannel.publish(1);
            ApiRoutes.SettingsApi.updateBackground(JsonUtils.objectOf("display_type", 1))
                .then(r -> settings.put("token_flash", String.valueOf(java.lang.System.currentTimeMillis())),
                    e -> java.lang.System.err.println("Error saving settings: " + e.getMessage()));
        }, e -> ToastCenter.getInstance().danger(ApiClient.errorMessage(e)));
    }

    /** Save the currently-set picture so choosing a video can restore it later. */
    private void backupBeforeVideo() {
        String image = settings.getOrEmpty("localBackgroundImage");
        if (!image.isEmpty()) {
            // Both backup keys are written only when a picture is actually set.
            putOrRemove(BEFORE_VIDEO_IMAGE_KEY, image);
            putOrRemove(BEFORE_VIDEO_NAME_KEY, image.isEmpty() ? "" : settings.getOrEmpty("wlCustomBackgroundName"));
        } else if (!settings.getOrEmpty("localBackgroundVideo").startsWith("wl-local-video:")) {
            clearCachedBackground();
        }
    }

    /** Clear the cached background. */
    private void clearCachedBackground() {
        BackgroundReset.clearBeforeVideoBackground();
    }

    /** Bring the remembered picture background back after a video is cleared. */
    private void restoreBeforeVideo() {
        String image = settings.getOrEmpty(BEFORE_VIDEO_IMAGE_KEY);
        String name = settings.getOrEmpty(BEFORE_VIDEO_NAME_KEY);
        // A remembered picture is restored only when no picture is set now, so one chosen after
        // the video is not overwritten.
        if (!image.isEmpty() && settings.getOrEmpty("localBackgroundImage").isEmpty()) {
            settings.put("localBackgroundImage", image);
            if (!name.isEmpty()) settings.put("wlCustomBackgroundName", name);
            ChannelBus.publish("evrodex:localBackgroundImage", image);
        }
        clearCachedBackground();
    }

    private void putOrRemove(String key, String value) {
        // Null and empty values both remove the key rather than storing an empty string.
        if (value == null || value.isEmpty()) settings.remove(key);
        else settings.put(key, value);
    }

    private void clearBackground() {
        if (isVideoMode()) {
            // Whether a local video was actually set decides whether the remembered picture is
            // brought back or only the cache is cleared.
            boolean wasVideo = settings.getOrEmpty("localBackgroundVideo").startsWith("wl-local-video:");
            if (wasVideo) {
                settings.remove("localBackgroundVideo");
                ChannelBus.publish("evrodex:localBackgroundVideo", null);
            }
            // In video mode the name is removed even when no local video was set, so the slot
            // always empties.
            settings.remove(nameKey());
            LocalMediaRegistry.clearVideo();
            if (wasVideo) restoreBeforeVideo();
            else clearCachedBackground();
        } else if (isPauseMode()) {
            settings.remove(PAUSE_IMAGE_KEY);
            settings.remove(nameKey());
            ChannelBus.publish("evrodex:localPauseBackgroundImage", null);
        } else {
            settings.remove("localBackgroundImage");
            settings.remove(nameKey());
            ChannelBus.publish("evrodex:localBackgroundImage", null);
        }
        // The cached thumbnail URL is dropped so the next redraw of the slot cannot show the
        // removed picture.
        activeImage = "";
        loadActiveThumb();
    }

    // -- Rendering --

    /** Items matching the search box, as item indices. Shared with keyboard selection. */
    private List<Integer> matchingIndices() {
        // The query is trimmed and lowercased, and an empty query keeps every item. For example
        // "Oceans" matches an item whose search text is "oceans bg oceans-bg.jpg".
        String query = searchText.get().toLowerCase().trim();
        List<Integer> matches = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (query.isEmpty() || items.get(i).search().contains(query)) matches.add(i);
        }
        return matches;
    }

    /** Step to the next or previous matching item and use it. */
    private void stepSelection(int delta) {
        if (items.isEmpty() || selectedIndex != null) return;
        List<Integer> matches = matchingIndices();
        if (matches.isEmpty()) return;

        // Finds the active item's place among the matches, which may be -1 when it is filtered out
        // or lives in another folder.
        int at = -1;
        for (int i = 0; i < matches.size(); i++) {
            if (items.get(matches.get(i)).name().equals(activeName)) at = i;
        }

        // With no position, forward starts at the first match and back at the last. Otherwise it
        // moves one step, so matches [0, 2, 5] with item 2 active and delta +1 pick item 5.
        int next = at == -1 ? (delta > 0 ? 0 : matches.size() - 1) : at + delta;
        // Stepping past either end does nothing; there is no wrap-around.
        if (next < 0 || next >= matches.size()) return;

        int index = matches.get(next);
        useItem(index);
        VBox tile = tiles.get(index);
        // A tile exists only for items drawn in the last redraw, hence the null check.
        if (tile != null) SlideCard.scrollIntoView(scroll, tile);
    }

    @Override
    public void onKeyPressed(KeyEvent e) {
        // Keys are handled only while this page holds ownership.
        if (slideController.activeOwner != this) return;

        boolean next = SlideController.isNextKey(e);
        boolean previous = SlideController.isPreviousKey(e);
        if (!next && !previous) return;

        if (SlideController.hasModifier(e)) return;
        if (SlideController.isInputControl(e)) return;
        // In a single-line text field that already has text, the keys are left to the field unless
        // they are page keys.
        if (SlideController.isSingleLineInput(e) && !SlideController.isPageKey(e)
            && !((TextInputControl) e.getTarget()).getText().isEmpty()) return;
        if (items.isEmpty()) return;

        // The event is consumed only once it has passed every check, so other keys and blocked
        // cases still reach their usual targets.
        e.consume();
        stepSelection(next ? 1 : -1);
    }

    private void refreshView() {
        // Every redraw builds new previews, so the old ones are released first.
        disposePlayers();
        pickButton.setText(Translations.translate(folderName.isEmpty()
            ? "Choose " + mediaNoun() + "s folder" : "Change folder"));
        // The search box only appears once a folder with at least one item is shown.
        FxUtils.setVisibleAndManaged(searchBar, !folderName.isEmpty() && !items.isEmpty());

        // The "in use" slot: thumbnail, label and name, and a Stop button.
        activeSlot.getChildren().clear();
        if (!activeName.isEmpty()) {
            StackPane thumb = new StackPane();
            thumb.getStyleClass().add("wl-ci-active-thumb");
            // Pref, min and max are all set to the same size, so the thumbnail stays 64×36 in any
            // layout.
            thumb.setPrefSize(64, 36);
            thumb.setMaxSize(64, 36);
            thumb.setMinSize(64, 36);
            if (isVideoMode()) {
                // The video thumbnail is only drawn when the active video is among the loaded
                // items; it is a silent player with no duration pill.
                items.stream().filter(it -> it.name().equals(activeName)).findFirst()
                    .ifPresent(it -> thumb.getChildren().add(createPreview(it.url(), false, -1)));
            } else if (!activeImage.isEmpty()) {
                thumb.getChildren().add(Widgets.fitImage(FxUtils.loadImage(activeImage)));
            }
            FxUtils.clipRounded(thumb, 7);

            String label = isVideoMode() ? "Custom background video in use"
                : isPauseMode() ? "Pause background in use" : "Custom background in use";
            VBox info = FxUtils.createVBox(0, "wl-ci-active-text",
                FxUtils.createBoundLabel(label, "wl-ci-active-label"),
                FxUtils.createLabel(prettifyName(activeName), "wl-ci-active-name"));
            Button remove = FxUtils.createButton("Stop using it", null, "btn", "btn-dark", "btn-sm");
            remove.setOnAction(e -> clearBackground());

            HBox slot = FxUtils.createHBox(12, "wl-ci-active", thumb, FxUtils.growHorizontally(info), remove);
            VBox.setMargin(slot, new javafx.geometry.Insets(14, 16, 0, 16));
            activeSlot.getChildren().add(slot);
        }

        FxUtils.setVisibleAndManaged(metaBar, !folderName.isEmpty());
        if (!folderName.isEmpty()) {
            Label nameLabel = FxUtils.createLabel(folderName, "wl-gallery-meta-b");
            Label filesLabel = FxUtils.createLabel(
                " · " + items.size() + " " + Translations.translate(mediaNoun() + (items.size() == 1 ? "" : "s")),
                "wl-gallery-meta-text");
            metaBar.getChildren().setAll(FxUtils.createHBox(0, null, nameLabel, filesLabel),
                FxUtils.createBoundLabel(isPauseMode()
                    ? "Click a picture to show it while the presentation is paused."
                    : "Click a " + mediaNoun() + " to put it behind your lyrics and scripture.",
                    "wl-gallery-hint"));
        }

        gallery.getChildren().clear();
        tiles.clear();

        // The intro panel shows only while no folder is known and no read is running.
        if (folderName.isEmpty() && !loading) gallery.getChildren().add(buildIntroPanel());

        // The grid is added even when empty, so the empty-state rows appear below it.
        AutoGridPane grid = new AutoGridPane(190, 16);
        for (int i : matchingIndices()) {
            VBox tile = buildTile(i, items.get(i));
            tiles.put(i, tile);
            grid.getChildren().add(tile);
        }
        gallery.getChildren().add(grid);

        if (!folderName.isEmpty() && items.isEmpty()) {
            String hint = isVideoMode()
                ? "Pick a folder with MP4, WebM or MOV videos."
                : "Pick a folder with JPG, PNG, WebP or GIF pictures.";
            gallery.getChildren().add(Widgets.emptyState(null, "No " + mediaNoun() + "s in this folder", hint));
        }
        // The no-match row only appears when the folder has items and the search filters all of
        // them out.
        if (!searchText.get().isEmpty() && !items.isEmpty() && matchingIndices().isEmpty()) {
            gallery.getChildren().add(Widgets.emptyState(null, null, "No " + mediaNoun() + "s match your search."));
        }
        if (loading) {
            HBox box = FxUtils.createHBox(10, "wl-ci-loading", new LoadingSpinner(),
                FxUtils.createBoundLabel("Reading folder…"));
            box.setAlignment(javafx.geometry.Pos.CENTER);
            gallery.getChildren().add(box);
        }
    }

    /** The first-time explanation panel. */
    private VBox buildIntroPanel() {
        VBox panel = FxUtils.createVBox(12, "wl-ci-intro");
        panel.setAlignment(javafx.geometry.Pos.CENTER);
        panel.setMaxWidth(420);

        StackPane iconBox = FxUtils.createStackPane("wl-gallery-empty-icon",
            Icon.create(26, 1.8,
                "M3 7a2 2 0 0 1 2-2h4l2 2h8a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2z",
                Icon.circlePath(12, 13, 2.5)));
        panel.getChildren().add(iconBox);

        panel.getChildren().add(FxUtils.wrapLabel(FxUtils.createLabel(
            Translations.translate(isPauseMode() ? "Choose a pause screen picture" : "Use your own " + mediaNoun() + "s"),
            "wl-gallery-empty-title")));

        String intro = isPauseMode()
            ? "Select the folder on this computer that holds your pictures. Click one and it will show on the screen whenever you click Pause Presentation."
            : "Select the folder on this computer that holds your " + mediaNoun() + "s. "
            + "They'll show here, and you can click one to make it the background.";
        String text = Translations.translate(intro);
        if (isVideoMode()) text += " " + Translations.translate("The video plays silently on a loop behind your text.");
        Label body = FxUtils.wrapLabel(FxUtils.createLabel(text, "wl-gallery-empty-text"));
        body.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        panel.getChildren().add(body);

        // The reopen button and its tip appear only when a saved folder was found missing at
        // startup.
        if (!lastFolderName.isEmpty()) {
            Button reopen = FxUtils.createButton(null, null, "btn", "btn-primary", "btn-sm");
            reopen.setText(Translations.translate("Show " + mediaNoun() + "s from \u201C" + lastFolderName + "\u201D"));
            reopen.setOnAction(e -> showFolderOrChoose());
            panel.getChildren().add(reopen);

            Label hint = FxUtils.wrapLabel(FxUtils.createBoundLabel(
                "Tip: when your browser asks, choose “Allow on every visit” and your pictures will show automatically next time.",
                "wl-ci-reopen-hint"));
            hint.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
            panel.getChildren().add(hint);
        }

        // The folder button is primary when it is the only action and dark when it sits under the
        // reopen button.
        Button pick = FxUtils.createButton(null, null, "btn", "btn-sm", "wl-ci-other",
            lastFolderName.isEmpty() ? "btn-primary" : "btn-dark");
        pick.setText(Translations.translate(lastFolderName.isEmpty()
            ? "Select " + mediaNoun() + "s folder" : "Choose a different folder"));
        pick.setOnAction(e -> chooseFolder());
        pick.setMinWidth(220);
        panel.getChildren().add(pick);

        HBox privacy = FxUtils.createHBox(6, "wl-ci-privacy",
            Icon.lock(13, 2.0),
            FxUtils.createLabel(Translations.translate("Your " + mediaNoun() + "s stay on this computer — nothing is uploaded.")));
        privacy.setAlignment(javafx.geometry.Pos.CENTER);
        panel.getChildren().add(privacy);

        VBox outer = new VBox(panel);
        outer.setAlignment(Pos.TOP_CENTER);
        outer.setPadding(new javafx.geometry.Insets(40, 0, 40, 0));
        return outer;
    }

    /**
     * A video preview: a silent, looping player seeked a little way in, with a duration pill
     * once the length is known.
     */
    private Node createPreview(String url, boolean wantDuration, int index) {
        javafx.scene.layout.StackPane pane = new javafx.scene.layout.StackPane();
        pane.setStyle("-fx-background-color: #000;");
        try {
            javafx.scene.media.Media media = new javafx.scene.media.Media(url);
            javafx.scene.media.MediaPlayer player = new javafx.scene.media.MediaPlayer(media);
            player.setMute(true);
            player.setCycleCount(javafx.scene.media.MediaPlayer.INDEFINITE);
            // Seek a little way in and show the duration once it is known.
            player.setOnReady(() -> {
                // Seeks to one second, or to half the length for shorter clips; for example a 1.2
                // s clip opens at 0.6 s.
                player.seek(javafx.util.Duration.seconds(Math.min(1, media.getDuration().toSeconds() / 2)));
                // Only gallery tiles with a real index ask for a pill, and once the length is
                // cached no second pill is added.
                if (wantDuration && index >= 0 && !durations.containsKey(index)) {
                    String d = formatDuration(media.getDuration().toSeconds());
                    if (!d.isEmpty()) {
                        durations.put(index, d);
                        Label pill = FxUtils.createLabel(d, "wl-ci-duration");
                        javafx.scene.layout.StackPane.setAlignment(pill, javafx.geometry.Pos.BOTTOM_RIGHT);
                        javafx.scene.layout.StackPane.setMargin(pill, new javafx.geometry.Insets(0, 8, 8, 0));
                        pane.getChildren().add(pill);
                    }
                }
            });
            // Kept in the list so disposePlayers can release it on the next redraw or in dispose.
            players.add(player);
            // Fit the video to the tile.
            BackgroundVideoView.FittedVideoPane videoView = new BackgroundVideoView.FittedVideoPane(player);
            // Inserted at index 0 so the video stays under any pill already added.
            pane.getChildren().add(0, videoView);
            // buildTile's hover listener reads this user data to play or pause the clip.
            pane.setUserData(player); // for hover play/pause
        } catch (Exception e) {
            java.lang.System.err.println("[EvroDex] video preview failed: " + e.getMessage());
        }
        // Show a duration already known for this item.
        if (wantDuration && durations.containsKey(index)) {
            Label pill = FxUtils.createLabel(durations.get(index), "wl-ci-duration");
            javafx.scene.layout.StackPane.setAlignment(pill, javafx.geometry.Pos.BOTTOM_RIGHT);
            javafx.scene.layout.StackPane.setMargin(pill, new javafx.geometry.Insets(0, 8, 8, 0));
            pane.getChildren().add(pill);
        }
        return pane;
    }

    /** One gallery tile. */
    private VBox buildTile(int index, MediaItem it) {
        Node preview = isVideoMode() ? createPreview(it.url(), true, index)
            : Widgets.fitImage(new Image(it.url(), 480, 0, true, true, true));

        Label badge = Widgets.inUseBadge();

        Label use = FxUtils.createBoundLabel(isPauseMode() ? "Use as pause presentation" : "Use as background", "btn", "btn-primary", "btn-sm", "wl-bg-use");
        HBox overlay = FxUtils.createHBox(8, "wl-bg-overlay", use);
        overlay.setAlignment(javafx.geometry.Pos.BOTTOM_LEFT);
        overlay.setPadding(new javafx.geometry.Insets(10));
        overlay.setOpacity(0);
        // The overlay passes mouse events through, so clicks on the tile reach the frame's
        // handler.
        overlay.setMouseTransparent(true);

        // Per-tile progress shown only while this item is being saved.
        StackPane loadingOverlay = new StackPane(new LoadingSpinner());
        loadingOverlay.setStyle("-fx-background-color: rgba(10, 10, 20, 0.55);");
        // The spinner shows only on the tile whose item is being stored.
        loadingOverlay.setVisible(selectedIndex != null && selectedIndex == index);

        StackPane frame = Widgets.thumbnailFrame(preview);
        frame.getStyleClass().add("wl-ci-thumb");
        frame.getChildren().addAll(badge, overlay, loadingOverlay);
        FxUtils.bindTranslatedText(new Label(), "Use");

        Tooltip.install(frame, new Tooltip(Translations.translate("Use " + it.label()
            + (isPauseMode() ? " as pause presentation" : " as background"))));
        frame.setCursor(javafx.scene.Cursor.HAND);
        frame.setOnMouseClicked(e -> useItem(index));

        VBox tile = Widgets.captionedTile(frame, it.label());
        FxUtils.toggleStyleClass(tile, "is-busy", selectedIndex != null && selectedIndex == index);
        // The full file name appears as a tooltip on the tile's second child.
        Tooltip.install(tile.getChildren().get(1), new Tooltip(it.name()));

        tile.hoverProperty().addListener((o, was, hovered) -> {
            overlay.setOpacity(hovered ? 1 : 0);
            Object player = preview.getUserData();
            // Only previews whose user data is a MediaPlayer react to hover, so picture tiles just
            // fade the overlay.
            if (player instanceof javafx.scene.media.MediaPlayer mp) {
                if (hovered) mp.play(); else mp.pause();
            }
        });
        // The active tile is matched by file name alone, so a file with the same name in another
        // folder is also marked as in use.
        Widgets.setActive(tile, badge, it.name().equals(activeName));
        return tile;
    }
}
