package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;

/**
 * Add / edit song form.
 *
 * <p>Header (back to Manage Songs + dirty badge in edit mode), a two-column
 * identity row (title / author), labelled lyrics textarea with a live
 * slide count, a rendered slide preview (one card per stanza), and an
 * edit-mode "Delete this song?" inline confirm. Title and author are capped
 * at 255 characters; an empty author saves as "Unknown". Cmd/Ctrl+Enter
 * saves. A failed load of an existing song goes back to Manage Songs.
 */
public final class SongForm implements Page {
    private final VBox root = FxUtils.createVBox(0, "wl-song-form");
    private final String songId;

    private final TextField titleField = new TextField();
    private final TextField authorField = new TextField();
    private final TextArea lyricsArea = new TextArea();
    private final Label titleError = errorLabel();
    private final Label authorError = errorLabel();
    private final Label lyricsError = errorLabel();
    private final Label slideCount = FxUtils.createLabel("", "wl-song-slide-count");
    private final TilePane slidePreview = new TilePane(10, 10);
    private final Label statusLabel = FxUtils.createLabel("", "wl-song-form-status");
    private final Label dirtyLabel = FxUtils.createBoundLabel("Unsaved changes", "wl-song-dirty");
    private final Label subtitle = FxUtils.createLabel("", "wl-song-form-sub");
    private final Button saveButton;
    private final HBox deleteBox = new HBox(6);

    private boolean saving = false;
    private String savedSnapshot = null;
    private double previewWidth = 0;

    private static Label errorLabel() {
        final Label label = FxUtils.wrapLabel(FxUtils.createLabel("", "wl-song-error"));
        FxUtils.setVisibleAndManaged(label, false);
        return label;
    }

    /** CRLF → LF, trim trailing whitespace per line, at most one blank line in a row, trimmed ends. */
    public static String normalizeText(final String raw) {
        final String text = String.valueOf(raw == null ? "" : raw);
        final String joined = Arrays.stream(text.replaceAll("\\r\\n?", "\n").split("\n", -1))
                .map(line -> line.replaceAll("\\s+$", ""))
                .collect(Collectors.joining("\n"));
        return joined.replaceAll("\n{3,}", "\n\n").trim();
    }

    /** Stanzas: paragraphs split on blank lines. */
    public static List<String> splitVerses(final String raw) {
        final String text = normalizeText(raw);
        return text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split("\n\n", -1));
    }

    private static String cleanAuthor(final String raw) {
        final String value = String.valueOf(raw == null ? "" : raw).trim();
        return value.matches("(?i)^(unknown|uknown|n/?a|none|-)$") ? "" : value;
    }

    private static void clearDraft(final Long deletedId) {
        if (deletedId == null || String.valueOf(deletedId).equals(MemoryStorage.get("selected_id"))) {
            MemoryStorage.remove("selected_id");
            MemoryStorage.remove("lyrics");
        }
    }

    private boolean isEditing() {
        return songId != null && !songId.isEmpty();
    }

    /** @param songId {@code null}/empty for add mode, otherwise the song id to edit */
    public SongForm(final String songId) {
        this.songId = songId;

        // —— Header: back + title block (+ dirty badge in edit mode) ——
        final Button back = FxUtils.createButton("Songs", Icon.chevronLeft(16), "wl-back");
        FxUtils.installTooltip(back, "Back to Manage Songs");
        back.setOnAction(e -> goBack());

        final HBox header;
        if (isEditing()) {
            final VBox titleBlock = FxUtils.createVBox(0, null,
                    FxUtils.createBoundLabel("Edit song", "wl-song-form-title"), subtitle);
            FxUtils.setVisibleAndManaged(dirtyLabel, false);
            header = FxUtils.createHBox(14, "wl-song-form-head", back, FxUtils.growHorizontally(titleBlock),
                    dirtyLabel);
        } else {
            final VBox titleBlock = FxUtils.createVBox(0, null,
                    FxUtils.createBoundLabel("New song", "wl-song-form-title"),
                    FxUtils.createBoundLabel("Adds it to My library.", "wl-song-form-sub"));
            header = FxUtils.createHBox(14, "wl-song-form-head", back, titleBlock);
        }

        // —— Live per-keystroke max-length caps, so no field can overflow ——
        limitLength(titleField, 255);
        limitLength(authorField, 255);

        // —— Fields ——
        FxUtils.bindPromptText(titleField, "e.g. Amazing Grace");
        FxUtils.bindPromptText(authorField, "e.g. John Newton");
        titleField.textProperty().addListener((observable, oldValue, newValue) -> {
            clearError(titleError, titleField);
            updateDirty();
            subtitle.setText(newValue.trim().isEmpty() ? Translations.translate("Untitled song") : newValue.trim());
        });
        authorField.textProperty().addListener((observable, oldValue, newValue) -> {
            clearError(authorError, authorField);
            updateDirty();
        });

        final Label authorWord = FxUtils.createBoundLabel("Author", "wl-song-field-label");
        final HBox authorLabel = FxUtils.createHBox(4, null, authorWord,
                FxUtils.createBoundLabel("(optional)", "wl-song-field-label-span"));

        final VBox titleColumn = createFieldBox(
                FxUtils.createBoundLabel("Song title", "wl-song-field-label"), titleField, titleError);
        final VBox authorColumn = createFieldBox(authorLabel, authorField, authorError);

        final GridPane identityRow = new GridPane();
        identityRow.setHgap(14);
        final ColumnConstraints left = new ColumnConstraints();
        left.setPercentWidth(58.3);
        final ColumnConstraints right = new ColumnConstraints();
        right.setPercentWidth(41.7);
        identityRow.getColumnConstraints().addAll(left, right);
        identityRow.add(titleColumn, 0, 0);
        identityRow.add(authorColumn, 1, 0);

        lyricsArea.setWrapText(true);
        lyricsArea.setPrefRowCount(10);
        lyricsArea.setMinHeight(230);
        lyricsArea.getStyleClass().add("wl-song-textarea");
        lyricsArea.setPromptText(isEditing()
                ? "Amazing grace, how sweet the sound\nThat saved a wretch like me"
                : "Amazing grace, how sweet the sound\nThat saved a wretch like me\n\n'Twas grace that taught my heart to fear\nAnd grace my fears relieved");
        lyricsArea.textProperty().addListener((observable, oldValue, newValue) -> onLyricsChanged());

        final HBox lyricsRow = FxUtils.createHBox(0, "wl-song-label-row",
                FxUtils.createBoundLabel("Lyrics", "wl-song-field-label"), FxUtils.createSpacer(), slideCount);
        final HBox lyricsHint = FxUtils.createHBox(6, "wl-song-hint",
                Icon.info(14),
                FxUtils.wrapLabel(FxUtils.createBoundLabel(
                        "Leave an empty line between verses — each verse becomes one slide.")));
        final VBox lyricsColumn = createFieldBox(lyricsRow, lyricsArea, lyricsHint, lyricsError);

        // —— Slide preview: one 16:9 card per stanza ——
        final Label previewHead = FxUtils.createUpperCaseLabel("Slide preview", "wl-song-preview-head");
        slidePreview.setPrefTileWidth(150);
        slidePreview.setTileAlignment(Pos.TOP_LEFT);

        final VBox body = FxUtils.createVBox(0, "wl-song-form-body", identityRow, lyricsColumn, previewHead,
                slidePreview);
        body.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if ((e.isMetaDown() || e.isControlDown()) && e.getCode() == KeyCode.ENTER) {
                e.consume();
                save();
            }
        });
        body.widthProperty().addListener((observable, oldValue, newValue) -> {
            previewWidth = newValue.doubleValue();
            renderPreview();
        });

        // —— Footer: save (+ delete) and a status note ——
        saveButton = FxUtils.createButton(isEditing() ? "Save changes" : "Save song", null, "btn", "btn-primary", "btn-sm");
        saveButton.setOnAction(e -> save());
        final Button cancel = FxUtils.createButton("Cancel", null, "btn", "btn-dark", "btn-sm");
        cancel.setOnAction(e -> goBack());
        final HBox footer = FxUtils.createHBox(8, "wl-song-form-foot");
        footer.setAlignment(Pos.CENTER_RIGHT);
        if (isEditing()) {
            showDeleteControls(false);
            footer.getChildren().addAll(deleteBox, FxUtils.growHorizontally(statusLabel), cancel, saveButton);
            HBox.setMargin(statusLabel, new Insets(0, 0, 0, 12));
        } else {
            footer.getChildren().addAll(FxUtils.growHorizontally(statusLabel), cancel, saveButton);
        }
        statusLabel.setMaxWidth(Double.MAX_VALUE);

        final ScrollPane scroll = FxUtils.createScrollPane(body);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

        root.getChildren().addAll(header, FxUtils.growVertically(scroll), footer);
        renderPreview();

        // —— Load an existing song, or focus the title for a fresh one ——
        if (!isEditing()) {
            // The field is on screen only once the scroll pane's skin is built.
            titleField.sceneProperty().addListener((obs, o, scene) -> {
                if (scene != null) titleField.requestFocus();
            });
            return;
        }

        ApiRoutes.SongsApi.getSong(Long.parseLong(songId)).handle(song -> {
            titleField.setText(JsonUtils.getText(song, "title"));
            authorField.setText(cleanAuthor(JsonUtils.getText(song, "author")));
            lyricsArea.setText(JsonUtils.getText(song, "fullLyrics"));
            savedSnapshot = snapshot();
            updateDirty();
        }, error -> PageRouter.getInstance().navigate("/songs"));
    }

    /** Caps a field to {@code max} characters as the user types. */
    private static void limitLength(final TextField field, final int max) {
        field.setTextFormatter(new TextFormatter<>(change ->
                change.getControlNewText().length() > max ? null : change));
    }

    private VBox createFieldBox(final Node... children) {
        final VBox box = FxUtils.createVBox(6, "wl-song-field", children);
        box.setFillWidth(true);
        return box;
    }

    @Override
    public Node getRoot() {
        return root;
    }

    /** Normalized state of the editable fields — drives the dirty indicator. */
    private String snapshot() {
        return String.join("\u0000", titleField.getText().trim(), authorField.getText().trim(),
                normalizeText(lyricsArea.getText()));
    }

    private void updateDirty() {
        if (savedSnapshot != null) {
            FxUtils.setVisibleAndManaged(dirtyLabel, !snapshot().equals(savedSnapshot));
        }
    }

    private void onLyricsChanged() {
        renderPreview();
        clearError(lyricsError, lyricsArea);
        updateDirty();
    }

    // —— Validation rendering ——

    private void clearError(final Label label, final TextInputControl field) {
        if (!label.isVisible()) {
            return;
        }
        label.setText("");
        FxUtils.setVisibleAndManaged(label, false);
        FxUtils.toggleStyleClass(field, "is-invalid", false);
    }

    private void showError(final Label label, final TextInputControl field, final String message) {
        label.setText(message == null ? "" : Translations.translate(message));
        FxUtils.setVisibleAndManaged(label, message != null && !message.isEmpty());
        FxUtils.toggleStyleClass(field, "is-invalid", message != null && !message.isEmpty());
    }

    // —— Slide preview: one 16:9 card per stanza ——

    private void renderPreview() {
        final List<String> slides = splitVerses(lyricsArea.getText());
        final int n = slides.size();
        slideCount.setText(Translations.translate(n + " " + (n == 1 ? "slide" : "slides")));
        slidePreview.getChildren().clear();
        if (slides.isEmpty()) {
            final Label empty = FxUtils.createBoundLabel("Your slides will appear here as you type.",
                    "wl-song-preview-empty");
            empty.setMaxWidth(Double.MAX_VALUE);
            empty.setMinWidth(0);
            empty.prefWidthProperty().bind(slidePreview.widthProperty());
            slidePreview.setPrefTileWidth(Math.max(150, previewWidth - 36));
            slidePreview.getChildren().add(empty);
            return;
        }
        updateTileWidth();
        for (int i = 0; i < slides.size(); i++) {
            final Label num = FxUtils.createLabel(Translations.translate("Slide " + (i + 1)), "wl-song-preview-num");
            final Label text = FxUtils.createLabel(slides.get(i).replaceAll("[ \\t]+", " "), "wl-song-preview-text");
            text.setWrapText(true);
            text.setTextAlignment(TextAlignment.CENTER);
            text.setMaxWidth(Double.MAX_VALUE);
            text.setAlignment(Pos.TOP_CENTER);

            final VBox card = FxUtils.createVBox(4, "wl-song-preview-card", num, text);
            card.prefHeightProperty().bind(slidePreview.prefTileWidthProperty().multiply(9.0 / 16.0));
            card.setMinHeight(0);
            final Rectangle clip = new Rectangle();
            clip.widthProperty().bind(card.widthProperty());
            clip.heightProperty().bind(card.heightProperty());
            clip.setArcWidth(20);
            clip.setArcHeight(20);
            card.setClip(clip);
            slidePreview.getChildren().add(card);
        }
    }

    /** Tile width that fits as many cards of about 160px per row as the width allows. */
    private void updateTileWidth() {
        final double inner = previewWidth - 36;
        if (inner <= 0) {
            return;
        }
        final int columns = Math.max(1, (int) ((inner + 10) / 160));
        slidePreview.setPrefTileWidth((inner - (columns - 1) * 10.0) / columns);
    }

    // —— Delete this song? inline confirm ——

    private void showDeleteControls(final boolean confirming) {
        deleteBox.getChildren().clear();
        deleteBox.setAlignment(Pos.CENTER_LEFT);
        if (!confirming) {
            final Button trigger = FxUtils.createButton("Delete", Icon.trash(14, false), "btn", "btn-sm",
                    "wl-song-delete-btn");
            trigger.setOnAction(e -> showDeleteControls(true));
            deleteBox.getChildren().add(trigger);
        } else {
            final Button confirm = FxUtils.createButton("Delete", null, "btn", "btn-danger", "btn-sm");
            confirm.setOnAction(e -> deleteSong());
            final Button keep = FxUtils.createButton("Keep", null, "btn", "btn-dark", "btn-sm");
            keep.setOnAction(e -> showDeleteControls(false));
            deleteBox.getChildren().addAll(
                    FxUtils.createBoundLabel("Delete this song?", "wl-song-delete-confirm"), confirm, keep);
        }
    }

    private void goBack() {
        PageRouter.getInstance().navigate("/songs");
    }

    private void save() {
        // a save is already in flight (Cmd/Ctrl+Enter bypasses the disabled button)
        if (saving) {
            return;
        }
        showError(titleError, titleField, null);
        showError(authorError, authorField, null);
        showError(lyricsError, lyricsArea, null);
        statusLabel.setText("");
        FxUtils.toggleStyleClass(statusLabel, "error", false);

        final Map<String, String> errors = new LinkedHashMap<>();
        if (titleField.getText().trim().isEmpty()) {
            errors.put("title", "Give the song a title.");
        }
        if (normalizeText(lyricsArea.getText()).length() < 10) {
            errors.put("lyrics", "Add the lyrics (at least a line or two).");
        }
        if (!errors.isEmpty()) {
            showError(titleError, titleField, errors.get("title"));
            showError(lyricsError, lyricsArea, errors.get("lyrics"));
            final TextInputControl first = titleField.getText().trim().isEmpty() ? titleField : lyricsArea;
            first.requestFocus();
            return;
        }

        final String title = titleField.getText().trim();
        final String author = authorField.getText().trim().isEmpty() ? "Unknown" : authorField.getText().trim();
        final String lyrics = normalizeText(lyricsArea.getText());

        saving = true;
        saveButton.setDisable(true);
        saveButton.textProperty().unbind();
        saveButton.setText(Translations.translate("Saving…"));

        final ApiClient.ApiCall request = isEditing()
                ? ApiRoutes.SongsApi.update(Long.parseLong(songId), title, author, lyrics)
                : ApiRoutes.SongsApi.create(title, author, lyrics);
        request.handle(data -> {
            final String message = JsonUtils.getText(data, "message");
            ToastCenter.getInstance().success(!message.isEmpty() ? message
                    : (isEditing() ? "Song was updated successfully !" : "Song was added successfully!"));
            if (!isEditing()) {
                clearDraft(null);
            }
            PageRouter.getInstance().navigate("/songs");
        }, error -> {
            saving = false;
            saveButton.setDisable(false);
            saveButton.textProperty().bind(Translations.bindText(isEditing() ? "Save changes" : "Save song"));

            final JsonNode fieldErrors = error.body.get("errors");
            if (fieldErrors != null && fieldErrors.isObject()) {
                final Iterator<Map.Entry<String, JsonNode>> fields = fieldErrors.fields();
                while (fields.hasNext()) {
                    final Map.Entry<String, JsonNode> entry = fields.next();
                    final String message = entry.getValue().isArray() && entry.getValue().size() > 0
                            ? entry.getValue().get(0).asText()
                            : "";
                    switch (entry.getKey()) {
                        case "title" -> showError(titleError, titleField, message);
                        case "author" -> showError(authorError, authorField, message);
                        case "lyrics" -> showError(lyricsError, lyricsArea, message);
                        default -> {
                        }
                    }
                }
                statusLabel.setText(Translations.translate("Please fix the highlighted fields."));
            } else {
                final String message = JsonUtils.getText(error.body, "message");
                statusLabel.setText(Translations.translate(message.isEmpty() ? "The song could not be saved." : message));
            }
            FxUtils.toggleStyleClass(statusLabel, "error", true);
        });
    }

    private void deleteSong() {
        final long id = Long.parseLong(songId);
        ApiRoutes.SongsApi.delete(id).handle(data -> {
            ToastCenter.getInstance().success(JsonUtils.getText(data, "message"));
            clearDraft(id);
            PageRouter.getInstance().navigate("/songs");
        }, error -> {
            statusLabel.setText(Translations.translate("The song could not be deleted."));
            FxUtils.toggleStyleClass(statusLabel, "error", true);
            showDeleteControls(false);
        });
    }
}
