/*
 * Builds a page that lists scroll messages fetched from /api/scroll, adds new ones through a modal
 * form, and deletes them after an inline confirmation. The constructor wires the widgets, starts
 * the message load, and reads the show_scroll_text and scroll_text settings. Each callback updates
 * fields and then calls render, which rebuilds the status bar and every row from those fields.
 * Showing or stopping a message goes through sendRequest, a partial settings update, and the local
 * live state changes only after the server accepts that update.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * "Scroll messages" page. Lists saved messages, lets the operator add and delete them, and shows
 * a chosen message scrolling along the bottom of the screen via the {@code show_scroll_text} and
 * {@code scroll_text} settings.
 *
 * <p>Search filters the list client-side.
 */
public final class ScrollMessagesView implements Page {

    private final SlideController slideController = SlideController.getInstance();

    private final VBox scrollBox = FxUtils.createVBox(0, "wl-scroll");
    private final StringProperty searchText = new SimpleStringProperty("");
    private final HBox statusBar = FxUtils.createHBox(12, "wl-scroll-status");
    private final VBox messageList = FxUtils.createVBox(0, "wl-scroll-body");
    private final Modal dialog = new Modal();
    private final TextArea textArea = new TextArea();
    private final Button saveButton =
            FxUtils.createButton("Save message", null, "btn", "btn-primary");

    /**
     * Replaced as a whole on each successful load; after a delete it is pruned in place instead of
     * being reloaded.
     */
    private List<JsonNode> messages = new ArrayList<>();
    /**
     * Separates "not yet loaded" from "loaded but empty", so the empty-state panel cannot flash up
     * before the first response arrives.
     */
    private boolean loaded = false;
    /**
     * live and scrollText mirror the show_scroll_text and scroll_text settings as this page last
     * read or wrote them.
     */
    private boolean live = false;
    private String scrollText = "";
    /**
     * The id of the row currently showing the Delete/Cancel prompt. Null means no row is asking,
     * and at most one row can ask at a time.
     */
    private Long confirmId = null;
    /**
     * Set while a POST is in flight, so typing in the text area cannot re-enable the save button.
     */
    private boolean saving = false;

    public ScrollMessagesView() {
        HBox searchRow = Widgets.searchBox("Search messages…", searchText);
        Button newBtn = FxUtils.createButton("New message", Icon.plus(14), "btn", "btn-primary", "btn-sm", "wl-scroll-new");
        newBtn.setOnAction(e -> newMessage());
        HBox toolbar = FxUtils.createHBox(12, "wl-toolbar wl-scroll-toolbar", searchRow, newBtn);
        VBox.setMargin(statusBar, new Insets(14, 16, 4, 16));
        scrollBox.getChildren().addAll(toolbar, statusBar, FxUtils.growVertically(FxUtils.createScrollPane(messageList)));

        // Both listeners rebuild the page, so filtering and translated labels refresh without a
        // reload.
        searchText.addListener((obs, ov, nv) -> render());
        Translations.languageProperty().addListener((obs, ov, nv) -> render());

        textArea.setWrapText(true);
        textArea.setPrefRowCount(4);
        // Reject edits that would make the text longer than 1000 characters
        textArea.setTextFormatter(new TextFormatter<>(change ->
                change.getControlNewText().length() > 1000 ? null : change));
        textArea.setPromptText(Translations.translate("e.g. Welcome to our service! Refreshments after the service in the hall."));
        Label charCount = FxUtils.createLabel("0 " + Translations.translate("characters"), null);
        textArea.textProperty().addListener((obs, o, n) -> {
            charCount.setText(n.length() + " " + Translations.translate("characters"));
            // Whitespace-only text cannot be saved, matching the trim check in saveMessage.
            saveButton.setDisable(n.trim().isEmpty() || saving);
        });
        Label formLabel = FxUtils.createBoundLabel("Message", "wl-form-label");
        HBox counts = FxUtils.createHBox(0, "wl-scroll-form-foot",
                FxUtils.createBoundLabel("It scrolls along the bottom of the screen."), FxUtils.createSpacer(), charCount);
        VBox form = FxUtils.createVBox(6, "wl-scroll-form", formLabel, textArea, counts);

        Button cancelBtn = FxUtils.createButton("Cancel", null, "btn", "btn-dark");
        cancelBtn.setOnAction(e -> dialog.close());
        saveButton.setOnAction(e -> saveMessage());
        saveButton.setDisable(true);
        dialog.setTitle("New scroll message").setBody(form).setFooter(cancelBtn, saveButton);

        // The message load and the settings read are independent requests, and each calls render
        // when it finishes, whatever the order.
        loadMessages();
        // Initial live state
        ApiRoutes.SettingsApi.get().onResultOrError(s -> {
            live = JsonUtils.getBool(s, "show_scroll_text");
            scrollText = JsonUtils.getText(s, "scroll_text");
            render();
        }, error -> ToastCenter.getInstance().danger(ApiClient.errorMessage(error)));
        // The first render shows the status as off and adds no empty-state panel, because loaded
        // is still false.
        render();
    }

    @Override public Node getRoot() { return scrollBox; }

    private void loadMessages() {
        ApiClient.get("/api/scroll").onResultOrError(node -> {
            messages = new ArrayList<>();
            // A response that is not an array leaves the list empty but still counts as loaded.
            if (node.isArray()) node.forEach(messages::add);
            loaded = true;
            render();
        }, error -> {
            // A failed load is also marked as loaded, so the page shows the empty state instead of
            // staying blank.
            loaded = true;
            render();
        });
    }

    /** List filtered by the search term — case-insensitive substring on the text. */
    private List<JsonNode> filteredMessages() {
        // An empty or blank needle matches every message; otherwise the match is a lower-cased
        // substring test, so "WELCOME" finds "Welcome to our service".
        String needle = searchText.get().toLowerCase().trim();
        return messages.stream()
                .filter(n -> needle.isEmpty() || JsonUtils.getText(n, "text").toLowerCase().contains(needle))
                .toList();
    }

    private void sendRequest(JsonNode body, Runnable onSuccess) {
        ApiRoutes.SettingsApi.updatePartial(body).onResultOrError(d -> {
            // Runs only on success, before the caller's local state update; on failure the error
            // is only printed and the page keeps its previous state.
            slideController.flashToken();
            onSuccess.run();
        }, error -> System.err.println("Error: " + error.getMessage()));
    }

    private void showOnScreen(String text) {
        // Both keys go in one update, so the flag and the text change together.
        sendRequest(JsonUtils.objectOf("show_scroll_text", true, "scroll_text", text), () -> {
            live = true;
            scrollText = text;
            render();
        });
    }

    private void stopScrolling() {
        // Only the flag is sent, so scroll_text keeps its value on the server and in scrollText;
        // render then reports off because live is false.
        sendRequest(JsonUtils.objectOf("show_scroll_text", false), () -> {
            live = false;
            render();
        });
    }

    private void deleteMessage(long id) {
        ApiClient.delete("/api/scroll/" + id).onResultOrError(d -> {
            // Toast with the server's message
            ToastCenter.getInstance().success(JsonUtils.getText(d, "message"));
            // Removed from the local list by id instead of being reloaded. If the request fails,
            // confirmId stays set and the row keeps asking.
            messages.removeIf(n -> n.path("id").asLong() == id);
            confirmId = null;
            render();
        }, error -> System.err.println("Error: " + error.getMessage()));
    }

    private void newMessage() {
        // Clearing the text fires the text listener, which disables the save button again for the
        // new form.
        textArea.setText("");
        dialog.open();
        FxUtils.runOnFxThread(textArea::requestFocus);
    }

    private void saveMessage() {
        String text = textArea.getText();
        // Guards against an empty or blank save even though the button is normally disabled in
        // that case.
        if (text.trim().isEmpty()) return;
        saving = true;
        saveButton.setDisable(true);
        ApiClient.post("/api/scroll", JsonUtils.objectOf("text", text))
                .onResultOrError(created -> {
                    saving = false;
                    // On success the dialog closes and the list is fetched again, so the new
                    // message appears with its server-assigned id.
                    dialog.close();
                    // Toast with the server's message
                    ToastCenter.getInstance().success(JsonUtils.getText(created, "message"));
                    loadMessages();
                }, error -> {
                    // On failure the dialog stays open with the typed text, so the operator can
                    // retry.
                    saving = false;
                    // Failure → re-enable the button
                    saveButton.setDisable(false);
                });
    }

    /** Repaints the status bar, its stop action, and the message rows. */
    private void render() {
        // The status needs both the flag and some text; the stop button below checks only live, so
        // it also appears when live is on with empty text.
        boolean on = live && !scrollText.isEmpty();
        // Mark the page while the scroller is live
        FxUtils.toggleStyleClass(scrollBox, "is-live", on);
        Region dot = FxUtils.addStyleClasses(new Region(), "wl-scroll-status-dot");
        Label statusLabel = FxUtils.createBoundLabel(on ? "Now scrolling" : "Scroll text is off", "wl-scroll-status-label");
        Label statusMsg = on
                ? FxUtils.createLabel(scrollText, "wl-scroll-status-message")
                : FxUtils.createBoundLabel("Pick a message below and press \"Show on screen\".", "wl-scroll-status-message");
        VBox info = FxUtils.createVBox(0, "wl-scroll-status-text", statusLabel, statusMsg);
        statusBar.getChildren().setAll(dot, FxUtils.growHorizontally(info));
        if (live) {
            Button stopBtn = FxUtils.createButton("Stop scrolling", Icon.stop(13), "btn", "btn-dark", "btn-sm", "wl-scroll-stop");
            stopBtn.setOnAction(e -> stopScrolling());
            statusBar.getChildren().add(stopBtn);
        }

        // Rows are rebuilt from scratch on every render, so each row's buttons capture the current
        // live and confirmId values.
        messageList.getChildren().clear();
        var filtered = filteredMessages();
        for (JsonNode n : filtered) messageList.getChildren().add(buildRow(n));

        // Shown only when the server returned no messages at all. With three messages and the
        // search "xyz", this is skipped and the no-match panel below appears instead.
        if (filtered.isEmpty() && loaded && messages.isEmpty()) {
            VBox empty = Widgets.emptyState(
                    Icon.create(24, 1.8, "M21 15a2 2 0 0 1-2 2H7l-4 4V5a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2z"),
                    "No messages yet",
                    "Add announcements like \"Welcome! Service starts at 10am\" and show them along the bottom of the screen.");
            Button newBtn = FxUtils.createButton("New message", null, "btn", "btn-primary", "btn-sm");
            newBtn.setOnAction(e -> newMessage());
            empty.getChildren().add(newBtn);
            messageList.getChildren().add(empty);
        }
        // Checks the raw search text, but a whitespace-only search has an empty needle, so
        // everything matches and this panel does not appear.
        if (!searchText.get().isEmpty() && !messages.isEmpty() && filtered.isEmpty()) {
            messageList.getChildren().add(Widgets.emptyState(null, null, "No messages match your search."));
        }
    }

    private VBox buildRow(JsonNode n) {
        long id = n.path("id").asLong();
        String text = JsonUtils.getText(n, "text");
        // Liveness is matched by text, not id, so every row with the same text as the live message
        // gets the badge.
        boolean isLive = live && text.equals(scrollText);
        // The null check comes first because comparing with == would unbox the Long and throw on
        // null.
        boolean confirmingRow = confirmId != null && confirmId == id;

        Label textLabel = FxUtils.wrapLabel(FxUtils.createLabel(text, "wl-scroll-text"));

        HBox actions = FxUtils.createHBox(8, "wl-scroll-actions");
        actions.setAlignment(Pos.CENTER_RIGHT);
        if (isLive) actions.getChildren().add(buildLiveBadge());
        actions.getChildren().add(FxUtils.createSpacer());

        if (!confirmingRow) {
            Button showBtn = FxUtils.createButton("Show on screen", Icon.play(13), "btn", "btn-dark", "btn-sm", "wl-scroll-show");
            // A live row keeps a working button but is dimmed; pressing it sends the same text
            // again.
            if (isLive) showBtn.setOpacity(0.55);
            showBtn.setOnAction(e -> showOnScreen(text));
            Button deleteBtn = FxUtils.createGraphicButton(Icon.trash(15, true), "Delete message", "wl-scroll-icon-btn");
            deleteBtn.setOnAction(e -> {
                confirmId = id;
                render();
            });
            actions.getChildren().addAll(showBtn, deleteBtn);
        } else {
            Button confirmDel = FxUtils.createButton("Delete", null, "btn", "btn-danger", "btn-sm");
            confirmDel.setOnAction(e -> deleteMessage(id));
            Button cancelDel = FxUtils.createButton("Cancel", null, "btn", "btn-dark", "btn-sm");
            cancelDel.setOnAction(e -> {
                confirmId = null;
                render();
            });
            actions.getChildren().addAll(FxUtils.createBoundLabel("Delete?", "wl-scroll-confirm"), confirmDel, cancelDel);
        }

        VBox row = FxUtils.createVBox(12, "songList wl-scroll-item", textLabel, actions);
        if (isLive) row.getStyleClass().add("is-live");
        if (confirmingRow) row.getStyleClass().add("confirming");
        VBox.setMargin(row, new Insets(0, 0, 10, 0));
        return row;
    }

    /** The "On screen" badge (.wl-scroll-live). */
    static HBox buildLiveBadge() {
        Region dot = FxUtils.addStyleClasses(new Region(), "wl-scroll-live-dot");
        return FxUtils.createHBox(6, "wl-scroll-live", dot, FxUtils.createBoundLabel("On screen"));
    }
}
