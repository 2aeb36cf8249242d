package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * Songs browser: searches the user's own or the public library, lists songs and
 * shows the open song's slides (verses or line by line).
 */
public final class SongsPage implements Page {

    private final SlideController slideController = SlideController.getInstance();

    // ---------- Shell ----------
    /** Page root column. */
    private final VBox songsBox = FxUtils.createVBox(0, "wl-songs");

    // ---------- Toolbar: search + controls ----------
    private final TextField searchField = new TextField();
    private final HBox searchBar;
    private final Button clearSearchButton;
    private final Button voiceButton;
    private final Button myLibraryButton;
    private final Button publicButton;
    private final Button optionsButton;

    // ---------- Content area: list state OR lyric-slide (songDetail) view ----------
    private final VBox contentBox = new VBox();
    /** Scroll pane around the slides grid; recreated on every rebuild. */
    private ScrollPane scrollPane;
    /** Slide views in order - parallel to {@link #lyrics}, for scroll-into-view + selection. */
    private final List<SlideCard> slideViews = new ArrayList<>();

    // ---------- List state ----------
    /** Songs in the active library. */
    private List<JsonNode> songs = new ArrayList<>();

    /** True while songs are loading. */
    private boolean loading = false;
    /** false -> My library, true -> Public. */
    private boolean publicMode = false;
    /** Song picked from the list's context menu. */
    private Long selectedId = null;

    // ---------- Open-song playback state ----------
    /** The open song's slides. */
    private List<String> lyrics = new ArrayList<>();
    /** The last selected slide, and its card's index. */
    private String selectedSlide = "";
    private int selectedIndex;
    /** Display type kept locally so selecting a slide can reset transient display modes. */
    private int displayType = 1;

    // ---------- Voice search ----------
    private boolean listening = false;
    private SpeechRecognizer voiceSearch;

    /** Remote display style for songs. */
    private JsonNode songStyle = JsonUtils.newObject();

    // ---------- Song action modals ----------
    private final Modal songModal = new Modal();
    private final Modal selectedSongModal = new Modal();
    private String modalTitle = "Manage Song";
    private String modalBrief = "This helps to manage how to display songs, or update the lyrics";
    private boolean canEdit = false;

    public SongsPage() {
        // ------------------------------------------------------------------
        // Toolbar: search bar (.wl-search) = magnifier + field + clear + voice.
        // ------------------------------------------------------------------
        searchField.getStyleClass().add("globalFont");
        FxUtils.bindPromptText(searchField, "Search songs and hymns…");
        // Runs on every key release but the navigation keys (Up goes back to the list), so each
        // typed key triggers a fresh search or reload.
        searchField.setOnKeyReleased(e -> {
            if (!e.getCode().isNavigationKey()) runSearch();
        });
        HBox.setHgrow(searchField, Priority.ALWAYS);

        clearSearchButton = FxUtils.createGraphicButton(Icon.close(14), "Clear search", "wl-search-btn");
        clearSearchButton.setOnAction(e -> {
            clearSearch();
            runSearch();
        });

        // Microphone button: speech-to-text search
        voiceButton = FxUtils.createGraphicButton(Icon.microphone(16), "Search by voice", "wl-search-btn", "wl-songs-mic");
        voiceButton.setOnAction(e -> startVoiceSearch());

        searchBar = FxUtils.createHBox(6, "wl-search", Icon.search(15), searchField, clearSearchButton, voiceButton);
        HBox.setHgrow(searchBar, Priority.ALWAYS);

        // Theme the bar while the field is focused.
        searchField.focusedProperty().addListener((obs, was, now) -> FxUtils.toggleStyleClass(searchBar, "focused", now));
        searchField.textProperty().addListener((obs, o, n) -> FxUtils.setVisibleAndManaged(clearSearchButton, !n.isEmpty()));
        // The text listener fires only on change, so the clear button must be hidden here for the
        // initial empty field.
        FxUtils.setVisibleAndManaged(clearSearchButton, false); // start hidden

        // .wl-seg: "My library" / "Public" text segmented toggle.
        myLibraryButton = FxUtils.createButton("My library", null, "wl-seg-btn");
        myLibraryButton.setOnAction(e -> showMyLibrary());
        FxUtils.installTooltip(myLibraryButton, "Your own songs");
        publicButton = FxUtils.createButton("Public", null, "wl-seg-btn");
        publicButton.setOnAction(e -> showPublicLibrary());
        FxUtils.installTooltip(publicButton, "Songs shared with everyone");
        HBox segment = FxUtils.createHBox(0, "wl-seg", myLibraryButton, publicButton);

        // Add button.
        Button addButton = FxUtils.createGraphicButton(Icon.plus(15), "Add a new song",
                "btn", "btn-primary", "btn-sm", "wl-icon-btn");
        addButton.setOnAction(e -> addSong());

        // Song options - edit button (disabled until a song is open).
        optionsButton = FxUtils.createGraphicButton(Icon.edit(15), "Song options (display, line by line, edit)",
                "btn", "btn-dark", "btn-sm", "wl-icon-btn");
        optionsButton.setOnAction(e -> showSelectedSongModal());

        HBox toolbar = FxUtils.createHBox(10, "wl-toolbar",
                searchBar, segment, addButton, optionsButton);

        // Content grows to fill the rest of the page (the list / song detail).
        songsBox.getChildren().addAll(toolbar, FxUtils.growVertically(contentBox));

        contentBox.setFillWidth(true);

        // Claims the shared controller for this page; dispose() releases it only if no other page
        // has taken it since.
        slideController.activeOwner = this;

        // Load the remote display setting.
        ApiRoutes.SettingsApi.display("songs").then(style -> {
            this.songStyle = style;
            displayType = (int) JsonUtils.getDoubleOr(style, "display_type", 1);
            // The style arrives asynchronously, so the slides are rebuilt to pick up its color and
            // background. On error the empty default style stays.
            rebuildList();
        }, err -> {
        });

        // Start with a cleared search, then restore the open song and load the list.
        clearSearch();
        restoreState();
    }

    @Override
    public Node getRoot() {
        return songsBox;
    }

    @Override
    public void dispose() {
        // Cleared only while this page still owns the controller, so another page's claim is left
        // alone.
        if (slideController.activeOwner == this) slideController.activeOwner = null;
        if (voiceSearch != null) voiceSearch.stop();
    }

    /** Keyboard navigation through the slides; Up returns to the song list. */
    @Override
    public void onKeyPressed(KeyEvent event) {
        if (event.getCode() == KeyCode.UP) {
            clearSearch();
            return;
        }
        // Steps from the card that was picked, so every copy of a repeated slide is reached.
        final int current = selectedIndex < lyrics.size() && lyrics.get(selectedIndex).equals(selectedSlide)
                ? selectedIndex : lyrics.indexOf(selectedSlide);
        final int chosen = slideController.navigateList(event, this, lyrics, current,
                this::selectSlide,
                index -> {
                    // Guards against an index past the rendered cards; slideViews is emptied at
                    // the start of every rebuild.
                    if (index < slideViews.size()) {
                        SlideCard.scrollIntoView(scrollPane, slideViews.get(index));
                    }
                });
        if (chosen >= 0) selectedIndex = chosen;
    }

    // ---------------------------------------------------------------------------
    // Voice search
    // ---------------------------------------------------------------------------

    /** Starts voice search with {@link SpeechRecognizer}, or stops it when already listening. */
    private void startVoiceSearch() {
        if (!SpeechRecognizer.isAvailable()) {
            FxUtils.showTranslatedText("Voice search is not supported in this browser. Try Chrome or Edge.");
            return;
        }
        // If already listening, clicking the mic stops it (toggle).
        if (voiceSearch != null) {
            voiceSearch.stop();
            return;
        }

        SpeechRecognizer rec = new SpeechRecognizer();
        rec.language = "en-US";
        rec.partialResults = false;

        rec.onStart = () -> {
            listening = true;
            updateButtons();
        };

        rec.onResult = (transcript, isFinal) -> {
            // Partial results are turned off above, but non-final callbacks are still ignored so
            // only one search runs per phrase.
            if (!isFinal) return;     // wait for the final phrase before searching
            searchField.setText(transcript.trim());
            runSearch();
        };

        rec.onError = err -> {
            System.err.println("Voice search error: " + err);
            // "aborted" errors are only logged; every other error also shows a message to the
            // user.
            if (!err.equals("aborted")) {
                FxUtils.showTranslatedText("Could not hear that clearly. Please try again.");
            }
        };

        rec.onFinished = () -> {
            listening = false;
            // Clearing the reference lets the next mic click start a new recognizer instead of
            // calling stop().
            voiceSearch = null;
            updateButtons();
        };

        // Stored before start() so a second click during startup stops this session rather than
        // creating another.
        voiceSearch = rec;
        rec.start();
    }

    // ---------------------------------------------------------------------------
    // Song helpers
    // ---------------------------------------------------------------------------

    private JsonNode findSong(long songId) {
        return songs.stream()
                .filter(song -> song.path("id").asLong() == songId)
                .findFirst()
                .orElse(null);
    }

    private static boolean isContextClick(MouseEvent event) {
        // Secondary button, platform popup trigger, or Ctrl + primary all count. The click
        // handlers exclude Ctrl + primary so that gesture never also opens or selects.
        return event.getButton() == MouseButton.SECONDARY
                || event.isPopupTrigger()
                || event.getButton() == MouseButton.PRIMARY && event.isControlDown();
    }

    /** Shows the options dialog for a song picked from the list. */
    private void selectSong(long songId) {
        // Set before the lookup, so it stays set even when the song is not in the current list.
        selectedId = songId;
        final JsonNode song = findSong(songId);
        if (song == null) return;

        // The edit button is offered only for songs with userCreated true.
        canEdit = JsonUtils.getBool(song, "userCreated");
        modalTitle = JsonUtils.getText(song, "title");
        modalBrief = JsonUtils.getText(song, "flashLyrics");
        fillSongModal(songModal, true);
    }

    /** Shows the options dialog for the open song. */
    private void showSongModal() {
        showSelectedSongModal();
    }

    /** Shows the options dialog for the open song, if any. */
    private void showSelectedSongModal() {
        if (lyrics.isEmpty()) return;
        // selected_id is kept as a string. A missing, unparsable or "0" value means no open song.
        final Integer idValue = JsonUtils.parseIntOrNull(MemoryStorage.get("selected_id"));
        final JsonNode song = idValue != null && idValue != 0
                ? findSong(idValue)
                : null;
        canEdit = song != null && JsonUtils.getBool(song, "userCreated");
        modalTitle = song != null ? JsonUtils.getText(song, "title") : Translations.translate("Manage Song");
        modalBrief = song != null ? JsonUtils.getText(song, "flashLyrics")
                : Translations.translate("This helps to manage how to display songs, or update the lyrics");
        fillSongModal(selectedSongModal, false);
    }

    /** Builds the song option dialog body (display and edit buttons) and opens it. */
    private void fillSongModal(Modal modal, boolean fromList) {
        // Unbound first because calling set() on a bound JavaFX property throws.
        modal.titleProperty().unbind();
        modal.titleProperty().set(modalTitle);
        Label brief = FxUtils.wrapLabel(FxUtils.createLabel(modalBrief, "wl-modal-brief"));
        brief.setStyle("-fx-font-size: 10px;");

        Button displayVerses = FxUtils.createButton("Display In Previews",
                IconFont.icon("tv-2", 14), "wl-modal-option");
        // A null id makes displayVerses use the song picked from the list, or else the open song.
        displayVerses.setOnAction(e -> displayVerses(null));

        Button displayLines = FxUtils.createButton("Display Line By Line",
                IconFont.icon("tv-2", 14), "wl-modal-option");
        displayLines.setOnAction(e -> displayLineByLine(null));

        VBox menu = FxUtils.createVBox(8, null, brief, displayVerses, displayLines);
        if (canEdit) {
            Button editButton = fromList
                    ? FxUtils.createButton("Edit Selected Song",
                    IconFont.icon("pencil", 14),
                    "wl-modal-option")
                    : FxUtils.createButton("Edit Song", null, "wl-modal-option");
            editButton.setOnAction(e -> {
                if (fromList) editSelectedSong();
                else editCurrentSong();
            });
            menu.getChildren().add(editButton);
        }
        displayVerses.setMaxWidth(Double.MAX_VALUE);
        displayLines.setMaxWidth(Double.MAX_VALUE);
        menu.getChildren().forEach(node -> {
            if (node instanceof Button b) b.setMaxWidth(Double.MAX_VALUE);
        });
        modal.setBody(menu);
        modal.open();
    }

    /** Opens a song in the last used display mode. */
    private void openSong(long songId) {
        final Integer lineDisplay = JsonUtils.parseIntOrNull(MemoryStorage.get("line_display"));
        // Verses are the default; only a stored "1" selects line-by-line.
        if (lineDisplay != null && lineDisplay == 1) displayLineByLine(songId);
        else displayVerses(songId);
    }

    /** Opens a song showing its verse slides. */
    private void displayVerses(Long requestedSongId) {
        songModal.close();
        selectedSongModal.close();
        // An explicit id wins, then the list-picked song. The stored open song is used only when
        // neither is given.
        Long songId = selectedId != null && requestedSongId == null
                ? selectedId
                : requestedSongId;
        final Integer currentId = JsonUtils.parseIntOrNull(MemoryStorage.get("selected_id"));
        if (currentId != null && currentId != 0 && songId == null && selectedId == null)
            songId = currentId.longValue();
        // Cleared before any early return so a later call never reuses a stale pick.
        selectedId = null;
        if (songId == null) return;
        final JsonNode song = findSong(songId);
        if (song == null) return;
        lyrics = readLyrics(song.get("lyrics"));
        // Persisting id, slides and mode lets restoreState() and loadAllSongs() reopen the same
        // song in the same mode.
        MemoryStorage.put("selected_id", String.valueOf(song.path("id").asLong()));
        MemoryStorage.put("lyrics", JsonUtils.toJson(lyrics));
        MemoryStorage.put("line_display", "0");
        rebuildList();
    }

    /** Opens a song showing its line-by-line slides. */
    private void displayLineByLine(Long requestedSongId) {
        songModal.close();
        selectedSongModal.close();
        Long songId = selectedId != null && requestedSongId == null
                ? selectedId
                : requestedSongId;
        final Integer currentId = JsonUtils.parseIntOrNull(MemoryStorage.get("selected_id"));
        if (currentId != null && currentId != 0 && songId == null && selectedId == null)
            songId = currentId.longValue();
        selectedId = null;
        if (songId == null) return;
        final JsonNode song = findSong(songId);
        if (song == null) return;
        MemoryStorage.put("selected_id", String.valueOf(song.path("id").asLong()));
        // Same resolution as displayVerses, but the slides come from the line_by_line field and
        // the mode is stored as "1".
        lyrics = readLyrics(song.get("line_by_line"));
        MemoryStorage.put("lyrics", JsonUtils.toJson(lyrics));
        MemoryStorage.put("line_display", "1");
        rebuildList();
    }

    private static List<String> readLyrics(JsonNode source) {
        final List<String> result = new ArrayList<>();
        // A missing field yields no slides, which leaves the list view showing.
        if (source == null) return result;
        source.elements().forEachRemaining(node -> result.add(node.asText()));
        return result;
    }

    // ---------------------------------------------------------------------------
    // State + search (MemoryStorage-backed)
    // ---------------------------------------------------------------------------

    /** Restores the open song's slides, then loads the list. */
    private void restoreState() {
        // Clears the "wls" storage key every time the page is built.
        MemoryStorage.remove("wls");
        lyrics = readLyrics(JsonUtils.parseJson(
                MemoryStorage.get("lyrics") == null ? "[]" : MemoryStorage.get("lyrics")));
        loadAllSongs();
    }

    /** Loads the full list and (re)opens the current song. */
    private void loadAllSongs() {
        // Shows the loading state only if no song is open; restored slides stay visible meanwhile.
        loading = true;
        rebuildList();

        ApiRoutes.SongsApi.search("").then(result -> {
            // A longer query typed meanwhile has its own search running; this late reload is dropped.
            if (search().length() > 2) return;
            songs = toSongList(result);
            // A list pick whose dialog was dismissed is not reopened here.
            if (!songModal.isOpen()) selectedId = null;
            final Integer lineDisplay = JsonUtils.parseIntOrNull(MemoryStorage.get("line_display"));
            // Reopens the stored song in its stored mode once the list is known. With no stored
            // id, or an id not in the list, this changes nothing. Because runSearch() also lands
            // here for short queries, those reopen the stored song too.
            if (lineDisplay != null && lineDisplay == 1) displayLineByLine(null);
            else displayVerses(null);

            // Reset only after the display call. That call rebuilds while loading is still true,
            // but the loading view is skipped once lyrics is non-empty.
            loading = false;
            rebuildList();
        }, err -> {
            loading = false;
            rebuildList();
        });
    }

    private static List<JsonNode> toSongList(JsonNode result) {
        final List<JsonNode> list = new ArrayList<>();
        // A null or non-array response becomes an empty list, which shows the "No songs" state.
        if (result != null && result.isArray()) result.forEach(list::add);
        return list;
    }

    private String search() {
        return searchField.getText() == null ? "" : searchField.getText();
    }

    /** Searches the public library (queries of 3+ characters). */
    private void searchSongs() {
        // Requires 3+ characters, matching the "< 3" public hint test in rebuildList().
        if (search().length() > 2) {
            // Closing the open song here makes the results list show instead of the slides.
            lyrics = new ArrayList<>();
            loading = true;
            rebuildList();

            final String query = search();
            ApiRoutes.SongsApi.publicSearch(query).then(result -> {
                if (!query.equals(search())) return;
                songs = toSongList(result);
                loading = false;
                rebuildList();
            }, err -> {
                loading = false;
                rebuildList();
            });
        }
    }

    /** Runs the search in the active library; short queries reload the own library. */
    private void runSearch() {
        if (publicMode) {
            // Short public queries send no request; the rebuild shows the "type at least 3
            // letters" hint.
            searchSongs();
            rebuildList();
        } else if (search().length() > 2) {
            lyrics = new ArrayList<>();
            loading = true;
            rebuildList();

            final String query = search();
            ApiRoutes.SongsApi.search(query).then(result -> {
                // An answer for an older query is dropped; the current query's answer follows.
                if (!query.equals(search())) return;
                songs = toSongList(result);
                loading = false;
                rebuildList();
            }, err -> {
                loading = false;
                rebuildList();
            });
        } else {
            // Queries of 0–2 characters reload the whole own library.
            loadAllSongs();
        }
    }

    /** Clears the search and returns to the song list. */
    private void clearSearch() {
        searchField.setText("");
        // Deferred to the FX thread queue, so focus is requested after the current event finishes.
        FxUtils.runOnFxThread(searchField::requestFocus);
        lyrics = new ArrayList<>();
        rebuildList();
    }

    /** Marks a slide as selected and forwards it to the slide controller. */
    private void selectSlide(String slide) {
        selectedSlide = slide;
        slideController.postText(slide);
        for (int i = 0; i < slideViews.size(); i++) {
            // Every card whose text equals the slide is marked, so repeated slides such as a
            // chorus light up together.
            slideViews.get(i).setOpened(i < lyrics.size() && lyrics.get(i).equals(slide));
        }
        if (displayType == 2 || displayType == 3) {
            displayType = 1;
            ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf(
                            "display_type", 1,
                            "breaker_active", false))
                    .then(result -> slideController.flashToken(),
                            err -> System.err.println("Error saving settings: " + err.getMessage()));
        }
    }

    /** Opens the editor for the open song. */
    private void editCurrentSong() {
        selectedSongModal.close();
        PageRouter.getInstance().navigate("/songs/" + MemoryStorage.get("selected_id") + "/edit");
    }

    /** Opens the editor for the song picked from the list. */
    private void editSelectedSong() {
        songModal.close();
        PageRouter.getInstance().navigate("/songs/" + selectedId + "/edit");
    }

    /** Opens the new-song form. */
    private void addSong() {
        PageRouter.getInstance().navigate("/songs/add");
    }

    // ---------------------------------------------------------------------------
    // Song metadata helpers - author / title display
    // ---------------------------------------------------------------------------

    /** Author to show, or empty when unknown or equal to the title. */
    static String authorOf(JsonNode song) {
        final String author = JsonUtils.getText(song, "author").trim();
        // Case-insensitive placeholder test. The optional-letter pattern also catches misspellings
        // such as "unkown" and "uknown", plus "na", "n/a", "none" and "-".
        if (author.isEmpty() || author.matches("(?i)^(u?n?k?n?own|uknown|unknown|n/?a|none|-)$")) return "";
        // An author equal to the title, ignoring case, is hidden so the row does not repeat the
        // title.
        if (author.equalsIgnoreCase(JsonUtils.getText(song, "title").trim())) return "";  // author == title
        return author;
    }

    /** Whether the song has a real title. */
    static boolean hasTitle(JsonNode song) {
        final String title = JsonUtils.getText(song, "title").trim();
        // Placeholder titles count as missing, so displayTitle falls back to a lyric excerpt.
        return !title.isEmpty() && !title.matches("(?i)^(unknown|uknown|untitled|n/?a|-)$");
    }

    /** Title to show; falls back to a lyric excerpt. */
    static String displayTitle(JsonNode song) {
        if (hasTitle(song)) return JsonUtils.getText(song, "title");
        // Prefers flashLyrics, then fullLyrics. Tags become spaces, a leading verse number like
        // "1. " is dropped and whitespace collapses. Example: "<p>1. Amazing  grace</p>" becomes
        // "Amazing grace".
        final String lyric = (JsonUtils.getText(song, "flashLyrics").isEmpty()
                ? JsonUtils.getText(song, "fullLyrics")
                : JsonUtils.getText(song, "flashLyrics"))
                .replaceAll("<[^>]*>", " ")
                .replaceAll("^\\s*\\d+\\.\\s*", "")
                .replaceAll("\\s+", " ")
                .trim();
        if (lyric.isEmpty()) return Translations.translate("Untitled song");
        // Text longer than 48 characters is cut at 48, the trailing partial word is removed and
        // "…" appended. A 48-character run with no whitespace keeps all 48 characters.
        return lyric.length() > 48
                ? lyric.substring(0, 48).replaceAll("\\s+\\S*$", "") + "…"
                : lyric;
    }

    /** Display title of the open song, or empty. */
    private String currentTitle() {
        final Integer id = JsonUtils.parseIntOrNull(MemoryStorage.get("selected_id"));
        final JsonNode song = id != null && id != 0 ? findSong(id) : null;
        return song != null ? displayTitle(song) : "";
    }

    /** Whether the open song is shown line by line. */
    private boolean isLineDisplay() {
        final Integer value = JsonUtils.parseIntOrNull(MemoryStorage.get("line_display"));
        return value != null && value == 1;
    }

    // ---------------------------------------------------------------------------
    // Library segmented-toggle handlers
    // ---------------------------------------------------------------------------

    /** Switches to the user's own library. */
    private void showMyLibrary() {
        publicMode = false;
        lyrics = new ArrayList<>();
        if (search().length() > 2) {
            runSearch();
        } else {
            loading = true;
            rebuildList();
            ApiRoutes.SongsApi.search("").then(result -> {
                if (search().length() > 2) return;
                songs = toSongList(result);
                loading = false;
                rebuildList();
            }, err -> {
                loading = false;
                rebuildList();
            });
        }
    }

    /** Switches to the public library. */
    private void showPublicLibrary() {
        publicMode = true;
        // Closes any open song so the public list or hint shows.
        lyrics = new ArrayList<>();
        if (search().length() > 2) searchSongs();
        else searchField.requestFocus();
        rebuildList();
    }

    // ---------------------------------------------------------------------------
    // Rendering (rebuilds the middle column from current state)
    // ---------------------------------------------------------------------------

    private void updateButtons() {
        FxUtils.toggleStyleClass(searchBar, "listening", listening);
        FxUtils.toggleStyleClass(voiceButton, "active", listening);
        FxUtils.installTooltip(voiceButton, listening ? "Listening… click to stop" : "Search by voice");
        FxUtils.toggleStyleClass(myLibraryButton, "active", !publicMode);
        FxUtils.toggleStyleClass(publicButton, "active", publicMode);
        // Options need an open song; showSelectedSongModal() also returns early when lyrics is
        // empty.
        optionsButton.setDisable(lyrics.isEmpty());
        FxUtils.installTooltip(optionsButton, lyrics.isEmpty()
                ? "Open a song to see its options"
                : "Song options (display, line by line, edit)");
    }

    /**
     * Builds a centered empty-state block (icon + title + description [+ optional button])
     * styled as {@code .wl-state}.
     */
    private VBox buildStateBox(Node icon, String title, String text, Node action) {
        final VBox box = FxUtils.createVBox(10, "wl-state");
        box.setAlignment(Pos.CENTER);
        if (icon != null) {
            box.getChildren().add(FxUtils.createStackPane("wl-state-icon", icon));
        }
        if (title != null) {
            Label titleLabel = FxUtils.wrapLabel(FxUtils.createLabel(title, "wl-state-title"));
            box.getChildren().add(titleLabel);
        }
        if (text != null) {
            final Label descLabel = FxUtils.wrapLabel(FxUtils.createLabel(
                    Translations.translate(text), "wl-state-text"));
            descLabel.setMaxWidth(320);
            descLabel.setTextAlignment(TextAlignment.CENTER);
            box.getChildren().add(descLabel);
        }
        if (action != null) box.getChildren().add(action);
        VBox.setVgrow(box, Priority.ALWAYS);
        box.setMaxHeight(Double.MAX_VALUE);
        return box;
    }

    /** Re-render the middle column to match state - the single refresh point. */
    private void rebuildList() {
        updateButtons();
        contentBox.getChildren().clear();
        slideViews.clear();

        final String query = search();

        // The loading state replaces only the list. An open song's slides keep rendering during
        // reloads.
        if (loading && lyrics.isEmpty()) {
            final VBox box = buildStateBox(null, null, null, null);
            final HBox loadingRow = FxUtils.createHBox(10, null,
                    new LoadingSpinner(),
                    FxUtils.createBoundLabel("Loading songs…"));
            loadingRow.setAlignment(Pos.CENTER);
            box.getChildren().setAll(loadingRow);
            contentBox.getChildren().add(box);
        } else if (publicMode && query.length() < 3 && lyrics.isEmpty()) {
            final Node hint = Icon.create(24, 1.8,
                    Icon.circlePath(11, 11, 7), "m20 20-3.5-3.5");
            contentBox.getChildren().add(buildStateBox(hint,
                    Translations.translate("Search the public library"),
                    "Type at least 3 letters of a song title or lyric to find songs shared with everyone.",
                    null));
        } else if (songs.isEmpty() && lyrics.isEmpty()) {
            final Node hint = Icon.create(24, 1.8,
                    "M9 18V5l12-2v13", Icon.circlePath(6, 18, 3), Icon.circlePath(18, 16, 3));
            final Button addBtn = FxUtils.createButton("Add a song", null, "btn", "btn-primary", "btn-sm");
            addBtn.setOnAction(e -> addSong());
            contentBox.getChildren().add(buildStateBox(hint,
                    query.length() > 2
                            ? Translations.translate("No songs match “" + query + "”")
                            : Translations.translate("No songs yet"),
                    "Try another search, switch library, or add a new song.",
                    addBtn));
        } else if (!songs.isEmpty() && lyrics.isEmpty()) {
            final VBox list = FxUtils.createVBox(6, "wl-songs-list");
            for (JsonNode song : songs) list.getChildren().add(buildSongRow(song));
            final ScrollPane listScroll = FxUtils.createScrollPane(list);
            contentBox.getChildren().add(FxUtils.growVertically(listScroll));
        }

        // Song-open state: .wl-songs-heading + .wl-songs-slides (grid)
        if (!lyrics.isEmpty()) {
            // Heading
            final Button backButton = FxUtils.createButton("Songs", Icon.chevronLeft(16), "wl-back");
            FxUtils.installTooltip(backButton, "Back to the song list (↑)");
            backButton.setOnAction(e -> clearSearch());

            String curTitle = currentTitle();
            if (curTitle.isEmpty()) curTitle = Translations.translate("Song");
            final Label titleLabel = FxUtils.createLabel(curTitle, "wl-songs-heading-title");

            final int total = lyrics.size();
            final Label metaText = FxUtils.createLabel(
                    Translations.translate(total + " " + (total == 1 ? "slide" : "slides") + " · "
                            + (isLineDisplay() ? "Line by line" : "Verses")),
                    "wl-songs-heading-meta");
            final Label keyHint = FxUtils.createBoundLabel("· Click a slide, or use ← → / Page Up · Page Down",
                    "wl-songs-hint");
            final HBox metaRow = FxUtils.createHBox(4, null, metaText, keyHint);
            // The key hint shows only when the page is wider than 537.6 px. Binding managed to
            // visible makes a hidden hint free its space.
            keyHint.visibleProperty().bind(songsBox.widthProperty().greaterThan(537.6));
            keyHint.managedProperty().bind(keyHint.visibleProperty());

            final VBox headingText = FxUtils.createVBox(0, null,
                    titleLabel, metaRow);
            final HBox heading = FxUtils.createHBox(14, "wl-songs-heading",
                    backButton, FxUtils.growHorizontally(headingText));

            // Slides grid
            final String color = JsonUtils.getTextOr(songStyle, "color", "#fff");
            final String bg = JsonUtils.getText(songStyle, "background_image");

            for (int i = 0; i < lyrics.size(); i++) {
                final String slide = lyrics.get(i);
                final int number = i;
                final SlideCard card = new SlideCard(Translations.translate("Slide " + (i + 1)),
                        slide, true, color, bg);
                // Selection is matched by text, so it survives rebuilds while the same song is
                // open.
                card.setOpened(selectedSlide.equals(slide));
                card.setOnMousePressed(event -> {
                    if (isContextClick(event)) {
                        // Consumed so the press does not reach parent handlers. The click handler
                        // below also ignores this gesture.
                        event.consume();
                        showSongModal();
                    }
                });
                card.setOnMouseClicked(event -> {
                    // Ctrl + primary is excluded because it counts as a context click.
                    if (event.getButton() == MouseButton.PRIMARY && !event.isControlDown()) {
                        selectSlide(slide);
                        selectedIndex = number;
                    }
                });
                slideViews.add(card);
            }

            final Node grid = SlideCard.grid(slideViews);
            // Center the (possibly multi-line) grid horizontally in the section
            final StackPane slidesPane = new StackPane(grid);
            slidesPane.getStyleClass().add("wl-songs-slides");
            // Replaced on every rebuild; onKeyPressed scrolls whichever pane is current.
            scrollPane = FxUtils.createScrollPane(slidesPane);

            contentBox.getChildren().addAll(heading, FxUtils.growVertically(scrollPane));
        }
    }

    /** One song row in the list ({@code .wl-song-row}). */
    private HBox buildSongRow(JsonNode song) {
        // A row without an id gets 0 from path().asLong().
        final long id = song.path("id").asLong();

        // Music icon tile.
        final StackPane artTile = FxUtils.createStackPane("wl-song-icon", Icon.music(16));

        // Title row: title + optional "· author" line.
        final Label title = FxUtils.createLabel(displayTitle(song), "wl-song-title");
        if (!hasTitle(song)) title.getStyleClass().add("untitled");

        final HBox titleRow = FxUtils.createHBox(6, null, title);
        titleRow.setAlignment(Pos.BASELINE_LEFT);
        final String author = authorOf(song);
        if (!author.isEmpty()) {
            final Label authorLabel = FxUtils.createLabel("· " + author, "wl-song-author");
            titleRow.getChildren().add(authorLabel);
        }

        // First-lyrics preview.
        final Label preview = FxUtils.createLabel(JsonUtils.getText(song, "flashLyrics"), "wl-song-preview");
        preview.setWrapText(true);
        // Caps the wrapped preview at 38 px high.
        preview.setMaxHeight(38);
        final VBox textCol = FxUtils.createVBox(3, null, titleRow, preview);

        final boolean mine = JsonUtils.getBool(song, "userCreated");
        final Label badge = FxUtils.createBoundLabel(mine ? "My library" : "Public", "wl-song-badge", mine ? "mine" : "public");
        // Keeps the badge from shrinking when the title column grows.
        badge.setMinWidth(Region.USE_PREF_SIZE);

        final StackPane chevron = FxUtils.createStackPane("wl-song-chevron", Icon.chevronRight(16));

        final HBox row = FxUtils.createHBox(14, "songList wl-song-row",
                artTile, FxUtils.growHorizontally(textCol), badge, chevron);
        // Focusable so Enter can open the song from the keyboard.
        row.setFocusTraversable(true);
        row.setOnMousePressed(event -> {
            if (isContextClick(event)) {
                event.consume();
                selectSong(id);
            }
        });
        row.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && !event.isControlDown()) {
                openSong(id);
            }
        });
        row.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) openSong(id);
        });
        return row;
    }
}
