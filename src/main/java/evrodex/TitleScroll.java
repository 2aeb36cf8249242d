/*
 * manages the titles page: a searchable list of saved titles, each a topic line and a body line
 * loaded from the account, an editor dialog to create or change them, a grid of template previews,
 * and a status bar for the title now on screen. The fields titles, activeTitle and templateStyle
 * hold the shared state, and most changes end in render, which rebuilds the status bar, the
 * template grid and the list in that order. A 500 ms timeline refreshes lastTick and the status
 * bar, so a countdown and expiry appear with no other event. Outside changes arrive through local
 * storage and channel bus listeners, whose returned handles are kept until dispose.
 */
package evrodex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * a page object; once it is no longer shown, dispose must be called so its listeners, previews and
 * timer are let go
 */
public final class TitleScroll implements Page {
    private final javafx.scene.layout.VBox root = FxUtils.createVBox(0.0, "wl-scroll wl-titles");
    /**
     * typing here rebuilds only the list through the listener added in the constructor, not the
     * whole page
     */
    private final javafx.beans.property.StringProperty searchText = new javafx.beans.property.SimpleStringProperty("");
    private final javafx.scene.layout.HBox statusBox = FxUtils.createHBox(
            12.0, "wl-scroll-status", new javafx.scene.Node[0]);
    private final javafx.scene.layout.VBox templateBox = FxUtils.createVBox(0.0, "wl-tt");
    private final javafx.scene.layout.VBox bodyBox = FxUtils.createVBox(0.0, "wl-scroll-body");
    private final Modal editor = new Modal();
    private final TextField topicField = new TextField();
    private final TextArea bodyField = new TextArea();
    private final Button saveShowButton = FxUtils.createButton(
            "Save & show", null, new String[]{"btn", "btn-dark"});
    private final Button saveButton = FxUtils.createButton(
            "Save title", null, new String[]{"btn", "btn-primary"});
    /**
     * overlays built for the template grid; each is disposed before the grid is rebuilt and again
     * in dispose
     */
    private final List<LyricsTitleOverlay> previews = new ArrayList<>();
    /**
     * the Runnables handed back when subscribing, all run in dispose
     */
    private final List<Runnable> subscriptions = new ArrayList<>();
    private final Timeline refreshTimer;
    private java.util.List<TitleStore.Title> titles = new ArrayList<>();
    /**
     * loaded and loadFailed together pick which empty state rebuildList shows: loading, failed
     * with a retry, or no titles
     */
    private boolean loaded = false;
    private boolean loadFailed = false;
    /**
     * set while a create or update call is in flight; it disables both save buttons and makes
     * saveTitle return early, so a second Enter or click cannot send the same save twice
     */
    private boolean saving = false;
    /**
     * raw last title shown, possibly already expired; read it through activeTitle() to get only a
     * live one
     */
    private TitleStore.Title activeTitle = TitleStore.getActiveTitle();
    /**
     * the clock used for every liveness and countdown check, advanced by the timer and by
     * showTitle rather than read fresh each time
     */
    private long lastTick = System.currentTimeMillis();
    /**
     * id of the single row asking "Delete?"; only one row can be in that state at a time
     */
    private Long confirmDeleteId = null;
    /**
     * null while creating a new title, otherwise the id that saveTitle updates
     */
    private Long editingId = null;
    private TitleStore.TitleStyle templateStyle = TitleStore.getTitleStyle();
    /**
     * pending delayed server save of the chosen template, kept so a newer choice can stop it
     */
    private javafx.animation.PauseTransition saveTemplateDelay;
    /**
     * key of what the status bar last showed; null forces the next updateStatus to rebuild it
     */
    private String statusKey = null;

    public TitleScroll() {
        javafx.scene.layout.HBox toolbar = Widgets.searchBox("Search titles…", searchText);
        Button createButton = FxUtils.createButton(
                "New title", Icon.plus(14.0), "btn", "btn-primary", "btn-sm", "wl-scroll-new");
        createButton.setOnAction(_ -> newTitle());
        toolbar = FxUtils.createHBox(12.0, "wl-toolbar wl-scroll-toolbar", toolbar, createButton);
        javafx.scene.layout.VBox.setMargin(statusBox, new javafx.geometry.Insets(14.0, 16.0, 4.0, 16.0));
        root.getChildren().addAll(toolbar, statusBox, templateBox,
                FxUtils.growVertically(FxUtils.createScrollPane(bodyBox)));
        // filtering needs only the list, so the status bar and template grid are not rebuilt on
        // each keystroke
        searchText.addListener((_, _, _) -> rebuildList());
        // a change that would make the topic longer than 120 characters is rejected whole, so a
        // long paste is dropped rather than cut short; the body below does the same at 400
        topicField.setTextFormatter(new TextFormatter<>(
                change -> change.getControlNewText().length() > 120 ? null : change));
        FxUtils.bindPromptText(topicField, "e.g. Pastor Michael");
        topicField.getStyleClass().add("form-control");
        bodyField.setTextFormatter(new TextFormatter<>(
                change -> change.getControlNewText().length() > 400 ? null : change));
        bodyField.setPromptText(Translations.translate("e.g. Loving Christ · John 3:16"));
        bodyField.setPrefRowCount(3);
        bodyField.setWrapText(true);
        // the save buttons follow the text, enabled as soon as either field has a non-blank
        // character
        topicField.textProperty().addListener((_, _, _) -> refreshButtons());
        bodyField.textProperty().addListener((_, _, _) -> refreshButtons());
        // pressing Enter in the topic field saves without showing; the body field is a text area,
        // so Enter there adds a new line
        topicField.setOnAction(_ -> saveTitle(false));
        javafx.scene.layout.VBox formBody = FxUtils.createVBox(14.0, null,
                FxUtils.createVBox(6.0, "wl-scroll-form",
                        FxUtils.createBoundLabel("Topic", new String[]{"wl-form-label"}),
                        topicField),
                FxUtils.createVBox(6.0, "wl-scroll-form",
                        FxUtils.createBoundLabel("Body", new String[]{"wl-form-label"}),
                        bodyField,
                        FxUtils.createHBox(0.0, "wl-scroll-form-foot",
                                FxUtils.wrapLabel(FxUtils.createBoundLabel(
                                        "Shown smaller, under the topic. Either line can be left empty.",
                                        new String[0])))));
        Button cancelButton = FxUtils.createButton("Cancel", null, new String[]{"btn", "btn-dark"});
        cancelButton.setOnAction(_ -> editor.close());
        saveShowButton.setOnAction(_ -> saveTitle(true));
        saveButton.setOnAction(_ -> saveTitle(false));
        editor.setBody(formBody).setFooter(cancelButton, saveShowButton, saveButton);
        // keeps this page in step when the active title or the title style is written to local
        // storage, for instance by another page
        subscriptions.add(LocalStorage.getInstance().addListener((key, _, newValue) -> {
            if ("wlActiveTitle".equals(key)) {
                activeTitle = TitleStore.Title.fromJson(JsonUtils.parseJson(newValue));
                render();
            }
            if ("wlTitleStyle".equals(key)) {
                TitleStore.TitleStyle style = TitleStore.getTitleStyle();
                // chooseTemplate sets templateStyle before it writes the style, so a change this
                // page made itself compares equal here and causes no second rebuild
                if (!style.equals(templateStyle)) {
                    templateStyle = style;
                    rebuildTemplates();
                }
            }
        }));
        // another part of the app showing a title replaces the active one here and redraws
        // everything
        subscriptions.add(ChannelBus.subscribe("evrodex:title", event -> {
            activeTitle = (TitleStore.Title) event;
            render();
        }));
        // a language change redraws so labels built with translate pick up the new text
        subscriptions.add(ChannelBus.subscribe("evrodex:language", _ -> render()));
        TitleStore.TitleApi.loadStyle();
        // each tick advances lastTick and calls updateStatus, which rebuilds the bar only when its
        // key changes, so a countdown redraws about once a second and an expired title drops off
        // the screen within half a second
        refreshTimer = new Timeline(
                new KeyFrame(Duration.millis(500.0), _ -> {
                    lastTick = System.currentTimeMillis();
                    updateStatus();
                }));
        refreshTimer.setCycleCount(Animation.INDEFINITE);
        refreshTimer.play();
        // render runs right away, before the titles arrive, so the list first shows the loading
        // state
        loadTitles();
        render();
    }

    @Override
    public javafx.scene.Node getRoot() {
        return root;
    }

    @Override
    public void dispose() {
        // each subscription Runnable is run so that no listener keeps calling into this page after
        // it is closed
        subscriptions.forEach(Runnable::run);
        previews.forEach(LyricsTitleOverlay::dispose);
        refreshTimer.stop();
    }

    /**
     * returns the stored title only while TitleStore.isLive holds for it at lastTick, otherwise
     * null
     */
    private TitleStore.Title activeTitle() {
        return TitleStore.isLive(activeTitle, lastTick) ? activeTitle : null;
    }

    /**
     * whole seconds left before an auto-hiding title ends, rounded up; with until 2,500 ms after
     * lastTick this gives ceil(2.5) = 3, a past until gives 0 through max, and a null or zero
     * until also gives 0
     */
    private long remainingSeconds() {
        TitleStore.Title active = activeTitle();
        return active != null && active.until != null && active.until > 0L
                ? Math.max((long) Math.ceil((active.until - lastTick) / 1000.0), 0L) : 0L;
    }

    private void loadTitles() {
        loadFailed = false;
        // a response that is not a JSON array leaves the list empty but still counts as loaded; an
        // error sets loadFailed so the list offers a retry
        TitleStore.TitleApi.getTitles().onResultOrError(data -> {
            titles = new ArrayList<>();
            if (data.isArray()) {
                data.forEach(title -> titles.add(TitleStore.Title.fromJson(title)));
            }
            loaded = true;
            importLocalTitles();
            render();
        }, _ -> {
            loadFailed = true;
            loaded = true;
            render();
        });
    }

    // moves titles kept only on this device into the account
    private void importLocalTitles() {
        List<TitleStore.Title> localTitles = TitleStore.loadTitles();
        if (localTitles.isEmpty()) {
            return;
        }
        // a local title counts as already in the account when its topic and body, joined with a
        // newline, match a loaded title exactly
        java.util.HashSet<String> known = new java.util.HashSet<>();
        titles.forEach(title -> known.add(title.topic + "\n" + title.body));
        List<TitleStore.Title> pending = new ArrayList<>(localTitles.stream()
                .filter(title -> !known.contains(title.topic + "\n" + title.body)).toList());
        // the reversed list is undone again when merging, so local titles keep their own order at
        // the top of the list
        Collections.reverse(pending);
        // when every local title is already in the account, the local copy is simply cleared
        // without any call
        if (pending.isEmpty()) {
            TitleStore.clearTitles();
            return;
        }
        // thenCompose makes the creates run one after another, each starting only when the one
        // before has answered, and collects each saved title in one shared list
        CompletableFuture<List<TitleStore.Title>> chain = CompletableFuture.completedFuture(new ArrayList<>());
        for (TitleStore.Title title : pending) {
            chain = chain.thenCompose(saved -> TitleStore.TitleApi.createTitle(title.topic, title.body)
                    .future().thenApply(response -> {
                        saved.add(TitleStore.Title.fromJson(response));
                        return saved;
                    }));
        }
        // on any failure the local titles are left in place and the list is not changed; on
        // success they are cleared, and the moved titles are put in front of the account titles in
        // the original local order
        chain.whenComplete((moved, error) -> FxUtils.runOnFxThread(() -> {
            if (error != null) {
                System.err.println("[EvroDex] could not move titles to the account: " + error);
                return;
            }
            TitleStore.clearTitles();
            List<TitleStore.Title> fresh = new ArrayList<>(moved);
            Collections.reverse(fresh);
            fresh.addAll(titles);
            titles = fresh;
            ToastCenter.getInstance().success(moved.size() == 1
                    ? "Your title was saved to your account."
                    : "Your " + moved.size() + " titles were saved to your account.");
            render();
        }));
    }

    /**
     * compares ids against the live title only, so an expired title marks no row as active
     */
    private boolean isActive(TitleStore.Title title) {
        TitleStore.Title active = activeTitle();
        return active != null && active.titleId == title.titleId;
    }

    private boolean hasText() {
        return !topicField.getText().trim().isEmpty() || !bodyField.getText().trim().isEmpty();
    }

    /**
     * runs after text edits and around saving, so the buttons stay disabled while a save is in
     * flight or both fields are blank
     */
    private void refreshButtons() {
        saveShowButton.setDisable(!hasText() || saving);
        saveButton.setDisable(!hasText() || saving);
    }

    /**
     * shows a copy so the list entry keeps no timing; with autoHideSeconds 8 the copy gets until =
     * now + 8000, and with 0 or less until stays null so no countdown is shown
     */
    private void showTitle(TitleStore.Title title) {
        double autoHide = TitleStore.getTitleStyle().autoHideSeconds;
        long now = System.currentTimeMillis();
        TitleStore.Title shown = title.copy();
        shown.timestamp = now;
        shown.until = autoHide > 0.0 ? now + (long) (autoHide * 1000.0) : null;
        // moving lastTick to now first keeps the new title from being judged against an older tick
        lastTick = now;
        activeTitle = shown;
        TitleStore.setActiveTitle(shown);
        render();
    }

    private void clearActive() {
        activeTitle = null;
        TitleStore.setActiveTitle(null);
        render();
    }

    /**
     * the row is removed only after the server confirms; on error the confirmation stays open and
     * a toast is shown
     */
    private void deleteTitle(long id) {
        TitleStore.TitleApi.deleteTitle(id).onResultOrError(data -> {
            ToastCenter.getInstance().success(JsonUtils.getText(data, "message"));
            titles.removeIf(title -> title.titleId == id);
            // checks the stored title by id, expired or not, so a deleted title never stays as the
            // active one
            if (activeTitle != null && activeTitle.titleId == id) {
                clearActive();
            }
            confirmDeleteId = null;
            render();
        }, error -> showError(error, "That title could not be deleted."));
    }

    /**
     * clearing editingId is what makes the next save a create rather than an update
     */
    private void newTitle() {
        editingId = null;
        topicField.setText("");
        bodyField.setText("");
        editor.setTitle("New title");
        editor.open();
        refreshButtons();
        // focus is requested in a later pass of the FX thread, after the dialog has opened
        FxUtils.runOnFxThread(topicField::requestFocus);
    }

    /**
     * the dialog is filled with the title's current text; saving then sends an update for this id
     */
    private void editTitle(TitleStore.Title title) {
        editingId = title.titleId;
        topicField.setText(title.topic);
        bodyField.setText(title.body);
        editor.setTitle("Edit title");
        editor.open();
        refreshButtons();
        FxUtils.runOnFxThread(topicField::requestFocus);
    }

    /**
     * show = true also puts the saved title on screen; it returns with nothing sent when both
     * fields are blank or a save is already running
     */
    private void saveTitle(boolean show) {
        if (!hasText() || saving) {
            return;
        }
        // the id is taken now, so a dialog reopened before the reply arrives cannot turn this save
        // into the other kind
        Long id = editingId;
        var call = id == null
                ? TitleStore.TitleApi.createTitle(topicField.getText().trim(), bodyField.getText().trim())
                : TitleStore.TitleApi.updateTitle(id, topicField.getText().trim(), bodyField.getText().trim());
        saving = true;
        refreshButtons();
        call.onResultOrError(data -> {
            saving = false;
            editor.close();
            TitleStore.Title saved = TitleStore.Title.fromJson(data);
            if (id == null) {
                // a new title goes to the top of the list, matching the server list order that
                // loadTitles keeps
                titles.addFirst(saved);
            } else {
                // an update replaces every entry with the same id in place, so its place in the
                // list stays the same
                titles.replaceAll(title -> title.titleId == saved.titleId ? saved : title);
            }
            if (show) {
                showTitle(saved);
            } else if (isActive(saved)) {
                // update the text of the title on screen, keeping its timing
                TitleStore.Title updated = activeTitle.copy();
                updated.topic = saved.topic;
                updated.body = saved.body;
                activeTitle = updated;
                TitleStore.setActiveTitle(updated);
            }
            render();
        }, error -> {
            saving = false;
            refreshButtons();
            showError(error, "That title could not be saved.");
        });
    }

    /**
     * a 422 reply with a non-empty message shows the server's own text; any other status, or an
     * empty message, shows the fallback
     */
    private void showError(ApiClient.ApiException error, String fallback) {
        System.err.println("[EvroDex] titles: " + error.getMessage());
        String message = JsonUtils.getText(error.body, "message");
        ToastCenter.getInstance().danger(error.status == 422 && !message.isEmpty() ? message : fallback);
    }

    /**
     * the template previews show the live title, or else the first title in the list, and fall
     * back to sample text for each line that is empty
     */
    private TitleStore.Title draftTitle() {
        TitleStore.Title reference = activeTitle() != null
                ? activeTitle() : (titles.isEmpty() ? null : titles.get(0));
        TitleStore.Title draft = new TitleStore.Title();
        draft.topic = reference != null && !reference.topic.isEmpty()
                ? reference.topic : "Pastor Michael";
        draft.body = reference != null && !reference.body.isEmpty()
                ? reference.body : "Loving Christ · John 3:16";
        draft.timestamp = 1L;
        return draft;
    }

    /**
     * each preview is fixed to bottom-left, fade and no auto-hide, and its sizes are scaled up
     * from the user's with a floor; a topicSize of 30 becomes max(30, 40) × 2.6 = 104, and 50
     * becomes 130
     */
    private TitleStore.TitleStyle templateStyle(String template) {
        TitleStore.TitleStyle style = templateStyle.copy();
        style.template = template;
        style.position = "bottom-left";
        style.animation = "fade";
        style.autoHideSeconds = 0.0;
        style.topicSize = Math.max(templateStyle.topicSize, 40.0) * 2.6;
        style.bodySize = Math.max(templateStyle.bodySize, 26.0) * 2.6;
        return style;
    }

    /**
     * the new template is stored locally at once, while the server save waits 300 ms and any
     * earlier pending save is stopped, so fast clicking sends only the last choice
     */
    private void chooseTemplate(String template) {
        if (templateStyle.template.equals(template)) {
            return;
        }
        TitleStore.TitleStyle style = templateStyle.copy();
        style.template = template;
        templateStyle = style;
        TitleStore.setTitleStyle(style);
        if (saveTemplateDelay != null) {
            saveTemplateDelay.stop();
        }
        saveTemplateDelay = FxUtils.runAfterDelay(300.0, () ->
                TitleStore.TitleApi.saveStyle(style).onResultOrError(
                        _ -> {}, error -> showError(error, "The template could not be saved.")));
        rebuildTemplates();
    }

    /**
     * clearing statusKey forces the status bar to rebuild even when the title it shows has not
     * changed
     */
    private void render() {
        statusKey = null;
        updateStatus();
        rebuildTemplates();
        rebuildList();
    }

    /**
     * builds the key from id, timestamp, text and seconds left; the timer calls this often, but
     * the nodes are replaced only when the key changes, for instance when the countdown goes from
     * 3 to 2
     */
    private void updateStatus() {
        TitleStore.Title active = activeTitle();
        // the status bar is only rebuilt when what it shows changes
        String key = active == null ? "none"
                : active.titleId + "|" + active.timestamp + "|" + active.topic
                        + "|" + active.body + "|" + remainingSeconds();
        if (key.equals(statusKey)) {
            return;
        }
        // 0 when the bar was never built or showed no title, 1 when it last showed a live title
        int previous = statusKey == null || statusKey.equals("none") ? 0 : 1;
        statusKey = key;
        // the is-live style class on the page root follows whether a title is live
        FxUtils.toggleStyleClass(root, "is-live", active != null);
        var dot = FxUtils.addStyleClasses(new Region(), new String[]{"wl-scroll-status-dot"});
        javafx.scene.layout.VBox text;
        if (active != null) {
            long remaining = remainingSeconds();
            Label title = FxUtils.createLabel(
                    Translations.translate("On screen") + (remaining > 0L
                            ? " · " + Translations.translate("hides in " + remaining + "s") : ""),
                    "wl-scroll-status-label");
            Label topic = FxUtils.createLabel(active.topic
                    + (active.topic.isEmpty() || active.body.isEmpty() ? "" : " — ")
                    + active.body, "wl-scroll-status-message");
            text = FxUtils.createVBox(0.0, "wl-scroll-status-text", title, topic);
        } else {
            var customize = FxUtils.addStyleClasses(new Hyperlink(), new String[]{"wl-titles-link"});
            customize.textProperty().bind(Translations.bindText("Change how it looks"));
            customize.setOnAction(_ -> PageRouter.getInstance().navigate("/settings#titles"));
            var line = FxUtils.createHBox(4.0, null, FxUtils.createBoundLabel(
                    "Pick a title below and press \"Show on screen\".",
                    new String[]{"wl-scroll-status-message"}), customize);
            text = FxUtils.createVBox(0.0, "wl-scroll-status-text",
                    FxUtils.createBoundLabel("No title on screen", new String[]{"wl-scroll-status-label"}), line);
            // a title that just expired on a timer tick also has to lose its live badge in the
            // list, which render would otherwise rebuild itself
            if (previous != 0) {
                rebuildList();
            }
        }
        statusBox.getChildren().setAll(dot, FxUtils.growHorizontally(text));
        // the hide button is added only while a title is live, after the text so it sits on the
        // right
        if (active != null) {
            Button hideButton = FxUtils.createButton("Hide title", Icon.stop(13.0),
                    "btn", "btn-dark", "btn-sm", "wl-scroll-stop");
            hideButton.setOnAction(_ -> clearActive());
            statusBox.getChildren().add(hideButton);
        }
    }

    /**
     * all preview overlays are disposed and made new each time, so the grid always reflects the
     * current templateStyle and draft text
     */
    private void rebuildTemplates() {
        previews.forEach(LyricsTitleOverlay::dispose);
        previews.clear();
        Label heading = FxUtils.createUpperCaseLabel("Template", "wl-tt-label");
        var colors = FxUtils.addStyleClasses(new Hyperlink(), new String[]{"wl-titles-link"});
        colors.textProperty().bind(Translations.bindText("Colours & fonts"));
        colors.setOnAction(_ -> PageRouter.getInstance().navigate("/settings#titles"));
        var headingBox = FxUtils.createHBox(0.0, "wl-tt-head", heading, FxUtils.createSpacer(), colors);
        // four columns, with 60 and 8 passed to AutoGridPane as its other settings
        var grid = new AutoGridPane(60.0, 8.0).setColumns(4);
        TitleStore.Title draft = draftTitle();
        for (TitleStore.Option option : TitleStore.TEMPLATES) {
            var preview = new LyricsTitleOverlay(false);
            preview.setTitleStyle(templateStyle(option.value()));
            preview.setTitle(draft);
            previews.add(preview);
            var screen = new javafx.scene.layout.StackPane(preview);
            screen.getStyleClass().add("wl-tt-screen");
            FxUtils.clipRounded(screen, 6.0);
            // the chosen template gets a check icon in front of its name and the is-active style
            // class
            boolean active = templateStyle.template.equals(option.value());
            var name = FxUtils.createHBox(4.0, "wl-tt-name",
                    FxUtils.createLabel(Translations.translate(option.label())));
            if (active) {
                name.getChildren().add(0, Icon.check(12.0, 3.0));
            }
            name.setAlignment(javafx.geometry.Pos.CENTER);
            // the card lays itself out by hand: a 16:9 screen inset 5 px on each side, then the
            // name 6 px below it
            var card = new javafx.scene.layout.VBox(6.0, screen, name) {
                @Override
                protected double computePrefHeight(double width) {
                    // with a width of 170 the screen is 160 × 90, so the preferred height is 90 +
                    // 6 + the name's height + 12
                    double frameWidth = (width > 0.0 ? width : getWidth()) - 10.0;
                    return frameWidth * 9.0 / 16.0 + 6.0
                            + name.prefHeight(-1.0) + 12.0;
                }

                @Override
                protected void layoutChildren() {
                    double frameWidth = getWidth() - 10.0;
                    double frameHeight = frameWidth * 9.0 / 16.0;
                    screen.resizeRelocate(5.0, 5.0, frameWidth, frameHeight);
                    double nameHeight = name.prefHeight(-1.0);
                    name.resizeRelocate(5.0, 5.0 + frameHeight + 6.0, frameWidth, nameHeight);
                }
            };
            card.getStyleClass().add("wl-tt-option");
            if (active) {
                card.getStyleClass().add("is-active");
            }
            Tooltip.install(card, new Tooltip(Translations.translate(option.hint())));
            // clicking the card that is already chosen does nothing, because chooseTemplate
            // returns early
            card.setOnMouseClicked(_ -> chooseTemplate(option.value()));
            grid.getChildren().add(card);
        }
        templateBox.getChildren().setAll(headingBox, grid);
        javafx.scene.layout.VBox.setMargin(headingBox, new javafx.geometry.Insets(0.0, 0.0, 8.0, 0.0));
    }

    /**
     * filters on topic and body joined by a space, case-insensitive, with the query trimmed; an
     * empty query shows every title
     */
    private void rebuildList() {
        bodyBox.getChildren().clear();
        String query = searchText.get().toLowerCase().trim();
        List<TitleStore.Title> shown = titles.stream().filter(title -> query.isEmpty()
                || (title.topic + " " + title.body).toLowerCase().contains(query)).toList();
        for (TitleStore.Title title : shown) {
            bodyBox.getChildren().add(buildRow(title));
        }
        // when no row matches, at most one of loadFailed, still loading or no titles at all adds
        // its state, in that order of priority
        if (shown.isEmpty()) {
            if (loadFailed) {
                javafx.scene.layout.VBox state = Widgets.emptyState(
                        null, "Titles could not be loaded",
                        "Check your connection and try again.");
                Button retryButton = FxUtils.createButton(
                        "Try again", null, new String[]{"btn", "btn-dark", "btn-sm"});
                retryButton.setOnAction(_ -> loadTitles());
                state.getChildren().add(retryButton);
                bodyBox.getChildren().add(state);
            } else if (!loaded) {
                bodyBox.getChildren().add(Widgets.emptyState(null, null, "Loading titles…"));
            } else if (titles.isEmpty()) {
                javafx.scene.layout.VBox state = Widgets.emptyState(
                        Icon.create(24.0, 1.8, new String[]{"M4 7V5h16v2M9 19h6M12 5v14"}),
                        "No titles yet",
                        "Add a title like \"Pastor Michael\" with \"Loving Christ · John 3:16\" "
                                + "underneath, and slide it onto the screen when you need it.");
                Button addButton = FxUtils.createButton(
                        "New title", null, new String[]{"btn", "btn-primary", "btn-sm"});
                addButton.setOnAction(_ -> newTitle());
                state.getChildren().add(addButton);
                bodyBox.getChildren().add(state);
            }
        }
        // titles exist but the search hid them all, so a no-match message is shown instead of the
        // no-titles state
        if (!query.isEmpty() && !titles.isEmpty() && shown.isEmpty()) {
            bodyBox.getChildren().add(Widgets.emptyState(null, null, "No titles match your search."));
        }
    }

    /**
     * the row's buttons depend on whether it is live and whether it is the one waiting for a
     * delete confirmation
     */
    private javafx.scene.layout.VBox buildRow(TitleStore.Title title) {
        boolean active = isActive(title);
        // confirmDeleteId is unboxed for this comparison, which the null check before it allows
        boolean confirming = confirmDeleteId != null && confirmDeleteId == title.titleId;
        javafx.scene.layout.VBox meta = FxUtils.createVBox(2.0, "wl-titles-text");
        if (!title.topic.isEmpty()) {
            meta.getChildren().add(FxUtils.wrapLabel(
                    FxUtils.createLabel(title.topic, "wl-titles-topic")));
        }
        if (!title.body.isEmpty()) {
            meta.getChildren().add(FxUtils.wrapLabel(
                    FxUtils.createLabel(title.body, "wl-titles-body")));
        }
        javafx.scene.layout.HBox actions = FxUtils.createHBox(
                8.0, "wl-scroll-actions", new javafx.scene.Node[0]);
        if (active) {
            actions.getChildren().add(ScrollMessagesView.buildLiveBadge());
        }
        actions.getChildren().add(FxUtils.createSpacer());
        // the normal row has show or hide, edit and delete; while confirming, these give way to
        // the Delete and Cancel pair below
        if (!confirming) {
            if (active) {
                Button hideButton = FxUtils.createButton("Hide", Icon.stop(12.0),
                        "btn", "btn-dark", "btn-sm", "wl-scroll-show", "wl-titles-hide");
                hideButton.setOnAction(_ -> clearActive());
                actions.getChildren().add(hideButton);
            } else {
                Button showButton = FxUtils.createButton("Show on screen", Icon.play(13.0),
                        "btn", "btn-dark", "btn-sm", "wl-scroll-show");
                showButton.setOnAction(_ -> showTitle(title));
                actions.getChildren().add(showButton);
            }
            Button editButton = FxUtils.createGraphicButton(Icon.edit(15.0), "Edit title",
                    new String[]{"wl-scroll-icon-btn", "wl-titles-edit"});
            editButton.setOnAction(_ -> editTitle(title));
            Button deleteButton = FxUtils.createGraphicButton(Icon.trash(15.0, true), "Delete title",
                    new String[]{"wl-scroll-icon-btn"});
            // the first click only asks; setting the id and rebuilding the list turns this row,
            // and only this one, into the confirmation
            deleteButton.setOnAction(_ -> {
                confirmDeleteId = title.titleId;
                rebuildList();
            });
            actions.getChildren().addAll(editButton, deleteButton);
        } else {
            Button confirmButton = FxUtils.createButton("Delete", null,
                    "btn", "btn-danger", "btn-sm");
            confirmButton.setOnAction(_ -> deleteTitle(title.titleId));
            Button cancelButton = FxUtils.createButton("Cancel", null,
                    "btn", "btn-dark", "btn-sm");
            // cancelling only clears the id and redraws the list; nothing is sent to the server
            cancelButton.setOnAction(_ -> {
                confirmDeleteId = null;
                rebuildList();
            });
            actions.getChildren().addAll(FxUtils.createBoundLabel("Delete?",
                    new String[]{"wl-scroll-confirm"}), confirmButton, cancelButton);
        }
        javafx.scene.layout.VBox row = FxUtils.createVBox(12.0, "songList wl-scroll-item", meta, actions);
        if (active) {
            row.getStyleClass().add("is-live");
        }
        if (confirming) {
            row.getStyleClass().add("confirming");
        }
        javafx.scene.layout.VBox.setMargin(row, new javafx.geometry.Insets(0.0, 0.0, 10.0, 0.0));
        return row;
    }
}
