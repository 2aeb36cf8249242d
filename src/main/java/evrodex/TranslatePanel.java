/*
 * Runs a live speech-translation page: two language pickers and a "show original" checkbox, a
 * probe that checks whether the chosen pair can be translated, a start/stop control, a line
 * showing the words being heard now, and a log of recent sentences. Pressing start goes to
 * beginListening, which opens a translator asynchronously and then startRecognition, which runs a
 * continuous recogniser. Each final result goes to commitSentence, which translates it, records it
 * in history, posts HTML to the slide controller and redraws. Completion handlers for the probe,
 * the translator opening and each translation hop onto the FX thread before touching fields.
 * refreshView redraws the whole page from the listening, preparing, interimText and history
 * fields, and suppressEvents silences the picker and checkbox listeners during programmatic
 * updates.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The Translations page — live speech translation onto the projector.
 *
 * <p>Speech in the source language is recognised, each finished sentence is
 * translated into the target language, and the result is shown on the
 * screen: the translation, and, when enabled, what was said underneath in
 * smaller text.
 */
public final class TranslatePanel implements Page {

    /**
     * Languages offered by the pickers, each carrying its short code, its
     * displayed name, and the tag the speech recogniser is given.
     */
    public record Language(String code, String name, String speech) {}

    /**
     * The list order is the order shown in both pickers, and findLanguage returns the first entry
     * whose code matches, so codes here should stay unique.
     */
    public static final List<Language> LANGUAGES = List.of(
            new Language("en", "English", "en-US"),
            new Language("fr", "French", "fr-FR"),
            new Language("es", "Spanish", "es-ES"),
            new Language("pt", "Portuguese", "pt-BR"),
            new Language("de", "German", "de-DE"),
            new Language("it", "Italian", "it-IT"),
            new Language("nl", "Dutch", "nl-NL"),
            new Language("pl", "Polish", "pl-PL"),
            new Language("ro", "Romanian", "ro-RO"),
            new Language("ru", "Russian", "ru-RU"),
            new Language("uk", "Ukrainian", "uk-UA"),
            new Language("tr", "Turkish", "tr-TR"),
            new Language("ar", "Arabic", "ar-SA"),
            new Language("hi", "Hindi", "hi-IN"),
            new Language("zh", "Chinese (Simplified)", "zh-CN"),
            new Language("ja", "Japanese", "ja-JP"),
            new Language("ko", "Korean", "ko-KR"),
            new Language("vi", "Vietnamese", "vi-VN"),
            new Language("id", "Indonesian", "id-ID"));

    /**
     * Linear search by code that returns null for an unknown code or a null code, because equals
     * with a null argument is false. The constructor relies on that null to fall back to defaults,
     * while the other callers assume fromCode and toCode already name listed languages.
     */
    private static Language findLanguage(String code) {
        return LANGUAGES.stream().filter(language -> language.code().equals(code)).findFirst().orElse(null);
    }

    /**
     * Stored value is a JSON object with the keys from, to and showOriginal, written by savePrefs
     * and read back in the constructor.
     */
    private static final String PREFS_KEY = "wlTranslateOptions";

    /**
     * Shared slide controller that receives each translated sentence as HTML through postText.
     */
    private final SlideController slideController = SlideController.getInstance();

    private final VBox root = FxUtils.createVBox(0, "wl-tr");
    private final VBox body = FxUtils.createVBox(0, "wl-tr-body");

    private final ComboBox<Language> sourceBox = new ComboBox<>();
    private final ComboBox<Language> targetBox = new ComboBox<>();
    private final CheckBox showOriginalBox = new CheckBox();
    private final Label pairStatus = FxUtils.createLabel("", "wl-tr-pair-status");
    private final Button toggleButton = new Button();
    private final Label stateLabel = FxUtils.createLabel("", "wl-tr-state");
    private final Region liveDot = FxUtils.addStyleClasses(new Region(), "wl-tr-live-dot");
    private final Label interimLabel = FxUtils.wrapLabel(FxUtils.createLabel("", "wl-tr-interim"));
    private final VBox logBox = FxUtils.createVBox(0, "wl-tr-log");
    /**
     * Assigned in the constructor; refreshView shows it only while history is empty.
     */
    private final HBox emptyState;
    private final Button swapButton;

    /**
     * Defaults apply until the constructor replaces them with validated stored codes. They stay as
     * they are when speech recognition is unavailable, because the constructor returns before
     * loading preferences.
     */
    private String fromCode = "en";
    private String toCode = "fr";
    private boolean showOriginal;

    /** One spoken sentence and what it came out as. */
    record Sentence(String original, String translated) {
    }

    /**
     * listening is set only after a translator has been acquired and cleared by stopListening.
     * preparing covers the gap while the translator opens, and refreshView disables the toggle
     * button during it so start cannot be pressed twice.
     */
    private boolean listening;
    private boolean preparing;
    /**
     * An empty value makes refreshView show the placeholder text instead of the heard words.
     */
    private String interimText = "";
    /**
     * Holds at most 50 sentences in the order their translations completed; commitSentence drops
     * the oldest first.
     */
    private final List<Sentence> history = new ArrayList<>();

    /**
     * The recogniser session that is currently live. onFinished restarts only when its own session
     * is still this one, so stopListening nulls this field to stop a cancelled session from
     * restarting itself.
     */
    private SpeechRecognizer recognizer;
    /**
     * Kept open between listening sessions and reused by acquireTranslator while pairKey, a string
     * such as "en>fr", still matches the pickers.
     */
    private Translator translator;
    /** The language pair {@link #translator} was opened for. */
    private String pairKey;

    /** Generation counter so a slow availability probe cannot overwrite a newer one. */
    private int checkGeneration;

    public TranslatePanel() {
        // The body sits in a scroll pane that grows to fill the page vertically, so a long log
        // scrolls instead of stretching the window.
        root.getChildren().add(FxUtils.growVertically(FxUtils.createScrollPane(body)));

        // Both pickers share the same setup; the listener tells them apart by reference to decide
        // whether fromCode or toCode changes.
        for (ComboBox<Language> box : List.of(sourceBox, targetBox)) {
            box.getItems().setAll(LANGUAGES);
            box.setCellFactory(view -> languageCell());
            box.setButtonCell(languageCell());
            box.setMaxWidth(Double.MAX_VALUE);
            box.getStyleClass().add("wl-tr-select");
            box.valueProperty().addListener((obs, oldValue, newValue) -> {
                // Events are skipped during programmatic updates and when the value is cleared to
                // null.
                if (suppressEvents || newValue == null) {
                    return;
                }
                if (box == sourceBox) {
                    fromCode = newValue.code();
                } else {
                    toCode = newValue.code();
                }
                // Changing either picker saves the pair and starts a new availability probe.
                savePrefsAndRefresh();
            });
        }

        swapButton = FxUtils.createGraphicButton(
                Icon.create(16, 2.2, "M7 4 3 8l4 4", "M3 8h14", "m17 20 4-4-4-4", "M21 16H7"),
                "Swap languages", "wl-tr-swap");
        swapButton.setOnAction(event -> swapLanguages());

        // ── Card: the language pair. A three-column grid keeps the two pickers
        // and the swap button aligned whatever each picker's current name.
        GridPane pairRow = new GridPane();
        pairRow.setHgap(12);
        ColumnConstraints sourceColumn = new ColumnConstraints();
        sourceColumn.setHgrow(Priority.ALWAYS);
        sourceColumn.setFillWidth(true);
        ColumnConstraints buttonColumn = new ColumnConstraints();
        ColumnConstraints targetColumn = new ColumnConstraints();
        targetColumn.setHgrow(Priority.ALWAYS);
        targetColumn.setFillWidth(true);
        pairRow.getColumnConstraints().addAll(sourceColumn, buttonColumn, targetColumn);
        pairRow.add(FxUtils.createVBox(6, "wl-tr-lang", sectionTitle("Speaking in"), sourceBox), 0, 0);
        pairRow.add(swapButton, 1, 0);
        // Bottom alignment with a small bottom margin keeps the swap button in line with the
        // pickers rather than with the section titles above them.
        GridPane.setValignment(swapButton, VPos.BOTTOM);
        GridPane.setMargin(swapButton, new Insets(0, 0, 3, 0));
        pairRow.add(FxUtils.createVBox(6, "wl-tr-lang", sectionTitle("Show on screen in"), targetBox), 2, 0);

        showOriginalBox.textProperty().bind(Translations.bindText("Also show what was said, in smaller text under the translation"));
        showOriginalBox.getStyleClass().add("wl-tr-check");
        // Only saves the setting. showSentence reads showOriginal when it posts, so the change
        // affects the next sentence sent to the screen and leaves the one already shown unchanged.
        showOriginalBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
            if (suppressEvents) {
                return;
            }
            showOriginal = newValue;
            savePrefs();
        });

        VBox.setMargin(pairStatus, new Insets(10, 0, 0, 0));
        VBox.setMargin(showOriginalBox, new Insets(10, 0, 0, 0));
        VBox pairCard = FxUtils.createVBox(0, "wl-tr-card", pairRow, pairStatus, showOriginalBox);

        // ── Listen control.
        toggleButton.getStyleClass().add("wl-tr-toggle");
        toggleButton.setOnAction(event -> toggleListening());
        HBox stateWrap = FxUtils.createHBox(8, "wl-tr-state-wrap", liveDot, FxUtils.growHorizontally(stateLabel));
        HBox controlBar = FxUtils.createHBox(16, "wl-tr-card wl-tr-control", toggleButton, FxUtils.growHorizontally(stateWrap));

        // ── Live: what is being said right now (not yet on screen).
        interimLabel.setMinHeight(52);
        interimLabel.setMaxWidth(Double.MAX_VALUE);
        VBox liveCard = FxUtils.createVBox(8, "wl-tr-card", sectionTitle("Hearing now"), interimLabel);

        // ── Sent: what has been shown on the screen, newest first.
        Label sentTitle = sectionTitle("Sent to the screen");
        VBox.setMargin(sentTitle, new Insets(22, 2, 10, 2));

        Label emptyText = FxUtils.wrapLabel(FxUtils.createBoundLabel(
                "Press Start listening and speak. Each finished sentence is translated and shown on the screen."));
        emptyState = FxUtils.createHBox(14, "wl-tr-empty", FxUtils.createStackPane("wl-tr-empty-icon",
                Icon.create(22, 1.8, Icon.circlePath(12, 12, 10), "M2 12h20",
                        "M12 2a15.3 15.3 0 0 1 4 10 15.3 15.3 0 0 1-4 10 15.3 15.3 0 0 1-4-10 15.3 15.3 0 0 1 4-10z")),
                FxUtils.growHorizontally(emptyText));

        // Without speech recognition only the notice is added, and the constructor returns before
        // loading preferences, adding the language listener or doing the first refresh.
        if (!SpeechRecognizer.isAvailable()) {
            Label unsupported = FxUtils.wrapLabel(FxUtils.createBoundLabel(
                    "This browser doesn't have speech recognition. Open the dashboard in an up-to-date Google Chrome "
                    + "or Microsoft Edge to use Translations.", "wl-tr-unsupported"));
            body.getChildren().add(unsupported);
            return;
        }
        body.getChildren().addAll(pairCard, controlBar, liveCard, sentTitle, logBox, emptyState);
        for (Node card : List.of(pairCard, controlBar, liveCard)) {
            VBox.setMargin(card, new Insets(0, 0, 14, 0));
        }

        JsonNode prefs = JsonUtils.storedJson(PREFS_KEY);
        // Anything stored that is not a JSON object is replaced with an empty one, so the lookups
        // below always run against an object.
        if (!prefs.isObject()) {
            prefs = JsonUtils.newObject();
        }
        // A stored code is kept only if it names a listed language. For example, a stored "xx"
        // makes findLanguage return null, so fromCode falls back to "en".
        fromCode = findLanguage(JsonUtils.getText(prefs, "from")) != null ? JsonUtils.getText(prefs, "from") : "en";
        toCode = findLanguage(JsonUtils.getText(prefs, "to")) != null ? JsonUtils.getText(prefs, "to") : "fr";
        showOriginal = JsonUtils.getBool(prefs, "showOriginal");

        // With events suppressed, filling the controls does not fire the listeners, which would
        // save preferences and start a probe; the probe is started once, explicitly, below.
        suppressEvents = true;
        sourceBox.setValue(findLanguage(fromCode));
        targetBox.setValue(findLanguage(toCode));
        showOriginalBox.setSelected(showOriginal);
        suppressEvents = false;

        // Re-renders when the interface language changes so the button and placeholder texts are
        // translated again. The pair status line is left as it was until the next probe.
        Translations.languageProperty().addListener((obs, oldValue, newValue) -> refreshView());

        refreshPairStatus();
        refreshView();
    }

    private static Label sectionTitle(String text) {
        return FxUtils.createUpperCaseLabel(text, "wl-tr-section-title");
    }

    /**
     * Each cell shows the language name and clears its text when empty, because list cells are
     * reused for different rows.
     */
    private static ListCell<Language> languageCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(Language item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.name());
            }
        };
    }

    @Override
    public Node getRoot() {
        return root;
    }

    @Override
    public void dispose() {
        // A quiet stop is used so no "Stopped." message is written to a page that is going away.
        // Afterwards the translator is closed and dropped, so a later acquire would open a new
        // one.
        stopListening(true);
        if (translator != null) {
            translator.close();
        }
        translator = null;
    }

    /* ── preferences ─────────────────────────────────────────────────────── */

    private void savePrefs() {
        // All three settings are written together on every change, replacing the whole stored
        // object.
        LocalStorage.getInstance().put(PREFS_KEY, JsonUtils.toJson(JsonUtils.objectOf(
                "from", fromCode, "to", toCode, "showOriginal", showOriginal)));
    }

    private void savePrefsAndRefresh() {
        savePrefs();
        refreshPairStatus();
    }

    private void swapLanguages() {
        // Swapping is ignored while listening, matching the swap button being disabled then,
        // because the open translator is tied to the current pair.
        if (listening) {
            return;
        }
        String swap = fromCode;
        fromCode = toCode;
        toCode = swap;
        // The boxes are set under suppression so their listeners do not save and probe once per
        // box; a single save and probe follows.
        suppressEvents = true;
        sourceBox.setValue(findLanguage(fromCode));
        targetBox.setValue(findLanguage(toCode));
        suppressEvents = false;
        savePrefsAndRefresh();
    }

    private void setStatus(String text, String color) {
        // The status text is translated here, unlike setState, whose callers pass text that is
        // already translated.
        pairStatus.setText(Translations.translate(text));
        pairStatus.setStyle("-fx-text-fill: " + color + ";");
    }

    /**
     * Checks whether the browser can translate the current pair and says
     * what that means in the pair line.
     */
    private void refreshPairStatus() {
        // Identical languages are rejected at once without starting a probe.
        if (fromCode.equals(toCode)) {
            setStatus("Pick two different languages.", "#ffb020");
            return;
        }
        // Each probe takes a new generation number. If the pair changes twice, probes 1 and 2 both
        // run, but only the result whose number still equals checkGeneration (2) is shown.
        int myCheck = ++checkGeneration;
        setStatus("Checking…", "#98A2B3");
        Language source = findLanguage(fromCode);

        // whenComplete receives both success and failure, and the handler moves onto the FX thread
        // before comparing generations or touching the labels.
        Translator.checkAvailable(fromCode, toCode).whenComplete((status, error) -> FxUtils.runOnFxThread(() -> {
            if (myCheck != checkGeneration) {
                return; // the pair changed again; a newer check is in flight
            }
            if (error != null) {
                // The check itself failed: leave the pair line blank.
                setStatus("", "#98A2B3");
                return;
            }
            // The pair is reported as unusable if the probe answers "unavailable" or the
            // recogniser does not support the source language's speech tag.
            if ("unavailable".equals(status) || !SpeechRecognizer.isLanguageSupported(source.speech())) {
                setStatus("Chrome can't translate " + source.name() + " → "
                        + findLanguage(toCode).name() + ". Pick another pair.", "#ff6b6b");
                return;
            }
            // A usable pair whose speech model is not installed yet still counts as ready, with a
            // note that the first start will download it.
            if (!SpeechRecognizer.isModelInstalled(source.speech())) {
                setStatus("Ready. Chrome downloads this translator the first time you start (once).", "#98A2B3");
            } else {
                setStatus("Ready.", "#2dce89");
            }
        }));
    }

    /* ── listening flow ──────────────────────────────────────────────────── */

    private void setState(String text, String color) {
        // Writes the state line beside the toggle button; callers pass text that is already
        // translated.
        stateLabel.setText(text);
        stateLabel.setStyle("-fx-text-fill: " + color + ";");
    }

    /**
     * Returns the translator for the current pair, reusing the open one when
     * the pair has not changed and opening a new one otherwise.
     */
    private CompletableFuture<Translator> acquireTranslator(String source, String target) {
        // A differing pair closes the old translator and leaves the field null until the new one
        // opens, so commitSentence drops any sentences that arrive in the meantime.
        String key = source + ">" + target;
        if (translator != null && key.equals(pairKey)) {
            return CompletableFuture.completedFuture(translator);
        }
        if (translator != null) {
            translator.close();
        }
        translator = null;
        // Translator and pairKey are recorded only when opening succeeds. After a failure
        // translator stays null, so the stale pairKey does not cause a bad reuse.
        return Translator.open(source, target).thenApply(opened -> {
            translator = opened;
            pairKey = key;
            return opened;
        });
    }

    /**
     * Puts one finished sentence on the projector — sentence in the target
     * language, and the original underneath when that option is on.
     */
    private void showSentence(String original, String translated) {
        // Both texts are escaped so characters such as < in speech appear as text rather than
        // markup. The original goes in a smaller, faded span on a new line.
        String text = HtmlText.escape(translated);
        if (showOriginal) {
            text += "<br/><span style=\"font-size: 0.6em; opacity: 0.75\">" + HtmlText.escape(original) + "</span>";
        }
        slideController.postText(text);
    }

    /**
     * Translates a recognised sentence, keeps it in the history and puts
     * the result on the projector.
     */
    private void commitSentence(String sentence) {
        // Sentences that are blank after trimming, or that arrive while no translator is open, are
        // dropped without a message.
        String spoken = sentence.trim();
        if (spoken.isEmpty() || translator == null) {
            return;
        }
        // Each translation completes on its own, so history order follows completion order. A
        // failure is logged and shown on the state line, and the sentence is neither stored nor
        // posted.
        translator.translate(spoken).whenComplete((translated, error) -> FxUtils.runOnFxThread(() -> {
            if (error != null) {
                System.err.println("[EvroDex] translation failed: " + error);
                setState(Translations.translate("A sentence could not be translated."), "#ff6b6b");
                return;
            }
            history.add(new Sentence(spoken, translated));
            // The cap keeps the newest 50 sentences by removing from the front.
            while (history.size() > 50) {
                history.remove(0);
            }
            showSentence(spoken, translated);
            refreshView();
        }));
    }

    /**
     * Each call builds a fresh continuous recogniser with partial results and registers it as the
     * current session before starting it.
     */
    private void startRecognition(Language source) {
        SpeechRecognizer speech = new SpeechRecognizer();
        speech.language = source.speech();
        speech.continuous = true;
        speech.partialResults = true;
        // Progress is treated as a fraction, so 0.374 is shown as 37%.
        speech.onProgress = progress -> setState(
                Translations.translate("Downloading translator…") + " " + Math.round(progress * 100) + "%", "#98A2B3");
        speech.onStart = () -> setState(Translations.translate(
                "Listening… speak in " + source.name() + "."), "#2dce89");
        // A final result is committed and clears the interim text, while a partial one replaces
        // it. The label is set directly here, so the placeholder style changes only on the next
        // refreshView.
        speech.onResult = (text, isFinal) -> {
            if (isFinal) {
                commitSentence(text);
                interimText = "";
            } else {
                interimText = text;
            }
            interimLabel.setText(interimText);
        };
        speech.onError = error -> {
            // These two codes end the handler with no message and without stopping.
            if (error.equals("no-speech") || error.equals("aborted")) {
                return; // routine — silence, or a cancelled session
            }
            // Known error codes map to readable messages; any other code is shown with its raw
            // value.
            setState(Translations.translate(Map.of(
                    "not-allowed", "Microphone access was blocked. Allow the microphone for this site and try again.",
                    "service-not-allowed", "Speech recognition is not allowed in this browser.",
                    "audio-capture", "No microphone was found.",
                    "network", "Speech recognition needs an internet connection.",
                    "language-not-supported", source.name() + " speech recognition is not supported here.")
                    .getOrDefault(error, "Speech recognition error: " + error)), "#ff6b6b");
            // Network errors leave listening on, so onFinished can start a new session; every
            // other reported error stops quietly, keeping the error text visible.
            if (!error.equals("network")) {
                stopListening(true);
            }
        };
        speech.onFinished = () -> {
            // A session restarts only while listening and only if it is still the current one. If
            // the restart throws, listening stops.
            if (listening && recognizer == speech) {
                try {
                    // The session ended while still listening; start a
                    // fresh one right away.
                    startRecognition(source);
                } catch (Exception error) {
                    stopListening(true);
                }
            }
        };
        // Registering the session before start means its onFinished sees itself as current.
        recognizer = speech;
        speech.start();
    }

    private void toggleListening() {
        if (listening) {
            // A stop requested by the user is not quiet, so the state line shows "Stopped.".
            stopListening(false);
        } else {
            beginListening();
        }
    }

    private void beginListening() {
        // The same-language guard reports on the pair line, not the state line.
        if (fromCode.equals(toCode)) {
            setStatus("Pick two different languages.", "#ffb020");
            return;
        }
        // Open the translator before the microphone goes live.
        setState(Translations.translate("Preparing translator…"), "#98A2B3");
        preparing = true;
        refreshView();

        // On failure, preparing is cleared and the error message, if there is one, is appended to
        // the state text. On success, listening is set before recognition starts, so the session's
        // onFinished check passes.
        acquireTranslator(fromCode, toCode).whenComplete((opened, error) -> FxUtils.runOnFxThread(() -> {
            preparing = false;
            if (error != null) {
                System.err.println("[EvroDex] could not start translation: " + error);
                setState(Translations.translate("Chrome could not prepare this translator. ")
                        + (error.getMessage() == null ? "" : error.getMessage()), "#ff6b6b");
                refreshView();
                return;
            }
            listening = true;
            setState(Translations.translate("Listening… speak in " + findLanguage(fromCode).name() + "."), "#2dce89");
            startRecognition(findLanguage(fromCode));
            refreshView();
        }));
    }

    private void stopListening(boolean quiet) {
        // The recogniser field is cleared before cancel, so the cancelled session's onFinished
        // finds it is no longer current and does not restart. The translator stays open for reuse.
        listening = false;
        SpeechRecognizer speech = recognizer;
        recognizer = null;
        if (speech != null) {
            speech.cancel();
        }
        interimText = "";
        interimLabel.setText("");
        if (!quiet) {
            setState(Translations.translate("Stopped."), "#98A2B3");
        }
        refreshView();
    }

    /* ── rendering ────────────────────────────────────────────────────────── */

    private void refreshView() {
        // Rebuilds every view element from the current state, so callers only need to change
        // fields and then call this method.
        FxUtils.toggleStyleClass(root, "is-listening", listening);

        // The pickers and swap button are locked while listening, because the open translator
        // belongs to the current pair.
        sourceBox.setDisable(listening);
        targetBox.setDisable(listening);
        swapButton.setDisable(listening);
        toggleButton.setDisable(preparing);

        // The button graphic is rebuilt on every refresh so its icon and label follow the
        // listening state and the interface language.
        StackPane icon = FxUtils.createStackPane(null, listening ? Icon.stop(16) : Icon.microphone(18));
        icon.setStyle("-wl-ico: #ffffff;");
        toggleButton.setGraphic(FxUtils.createHBox(10, null, icon,
                FxUtils.createLabel(Translations.translate(listening ? "Stop listening" : "Start listening"), "wl-tr-toggle-text")));

        FxUtils.setVisibleAndManaged(liveDot, listening);

        // With no interim text, the placeholder wording depends on whether the page is listening.
        if (interimText.isEmpty()) {
            interimLabel.setText(Translations.translate(
                    listening ? "Listening… start speaking." : "Your words will appear here while you speak."));
            FxUtils.toggleStyleClass(interimLabel, "placeholder", true);
        } else {
            FxUtils.toggleStyleClass(interimLabel, "placeholder", false);
        }

        logBox.getChildren().clear();
        // Newest first: the first entry is the sentence currently on screen.
        List<Sentence> recent = new ArrayList<>(history.subList(Math.max(0, history.size() - 8), history.size()));
        Collections.reverse(recent);
        for (int i = 0; i < recent.size(); i++) {
            Sentence sentence = recent.get(i);
            VBox entry = FxUtils.createVBox(4, "wl-tr-entry");
            if (i == 0) {
                entry.getStyleClass().add("is-latest");
                entry.getChildren().add(FxUtils.createBoundLabel("On screen", "wl-tr-entry-tag"));
            }
            entry.getChildren().addAll(
                    FxUtils.wrapLabel(FxUtils.createLabel(sentence.translated(), "wl-tr-entry-translated")),
                    FxUtils.wrapLabel(FxUtils.createLabel(sentence.original(), "wl-tr-entry-original")));
            VBox.setMargin(entry, new Insets(0, 0, 10, 0));
            logBox.getChildren().add(entry);
        }

        // The empty-state hint appears only while nothing has been sent.
        FxUtils.setVisibleAndManaged(emptyState, history.isEmpty());
        emptyState.setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * Set to true only around the programmatic value changes in the constructor and swapLanguages.
     */
    private boolean suppressEvents;
}
