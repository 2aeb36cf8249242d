/*
 * Keeps a list of named countdowns, lets the user start one as the active timer, and pause, shift
 * or stop it. Both the list and the active timer are stored in LocalStorage as JSON. A running
 * timer holds an endsAt deadline in epoch milliseconds, and a paused one holds whole remaining
 * seconds. Every action rebuilds the view through render, which also creates the live card nodes;
 * a 250 ms Timeline then refreshes only that card through updateNowCard. A store listener
 * re-renders when the stored active timer changes, and dispose stops the ticker and removes that
 * listener.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * The countdown-timer page: presets, custom countdowns, a live "now on screen" card, and a timer list. The active
 * timer is stored and published on the {@code evrodex:timer} channel; changes to the stored value made
 * elsewhere are picked up through a store listener.
 */
public final class TimerPanel implements Page {

    private static final String TIMERS_KEY = "wlTimers";
    private static final String ACTIVE_TIMER_KEY = "wlActiveTimer";
    private static final int[] PRESET_MINUTES = {5, 10, 15, 20, 30, 45};

    /**
     * Duration is in seconds. Ids of added timers are their creation time in milliseconds; the two
     * seeded defaults use 1 and 2.
     */
    record Timer(long id, String label, int duration) {
    }

    private final LocalStorage store = LocalStorage.getInstance();
    private final VBox root;
    private final VBox nowSlot = new VBox();
    private final VBox listBox = new VBox();
    private final Label emptyLabel = FxUtils.wrapLabel(
            FxUtils.createBoundLabel("No timers yet. Add one above, for example \u201cPreaching\u201d for 20 minutes.",
                    "wl-timer-empty"));
    private final TextField nameField = new TextField();
    private final TextField minutesField = new TextField("20");
    private final TextField secondsField = new TextField("0");

    /**
     * Filled from storage at construction; after that, saveTimers replaces the whole list on each
     * change.
     */
    private List<Timer> timers = new ArrayList<>();
    /**
     * Null means no timer is on screen. After this read it is changed only by setActiveTimer or
     * the store listener.
     */
    private ObjectNode activeTimer = asObject(JsonUtils.storedJson(ACTIVE_TIMER_KEY));
    /**
     * Clock snapshot read by remainingSeconds. Each ticker tick refreshes it, so between ticks it
     * can lag real time by up to 250 ms.
     */
    private long now = System.currentTimeMillis();
    private final Timeline ticker;
    private final Runnable unsubscribe;

    // Live "now on screen" card nodes (re-created on every render, held here so the ticker can update them).
    private Label nowTagText;
    private Label nowTimeLabel;
    private Region progressFill;
    private StackPane progressBar;
    private Label nowSubLabel;
    private VBox nowCard;
    private Button pauseButton;

    /** Formats whole seconds as {@code m:ss} or {@code h:mm:ss}, with a leading {@code +} if negative. */
    public static String formatDuration(int totalSeconds) {
        // The leading plus marks overtime. For example, -75 gives "+1:15" and 3725 gives "1:02:05"
        // (h=1, m=2, sec=5).
        boolean negative = totalSeconds < 0;
        int s = Math.abs(totalSeconds);
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int sec = s % 60;
        return (negative ? "+" : "")
                + (h > 0 ? h + ":" + String.format("%02d", m) : String.valueOf(m))
                + ":" + String.format("%02d", sec);
    }

    /** Narrows a stored JSON value to an {@link ObjectNode}, or null if it isn't one. */
    private static ObjectNode asObject(JsonNode node) {
        return node != null && node.isObject() ? (ObjectNode) node : null;
    }

    public TimerPanel() {
        root = FxUtils.createVBox(0, "wl-timers");

        // Form fields.
        nameField.setTextFormatter(
                new TextFormatter<String>(c -> c.getControlNewText().length() > 40 ? null : c));
        FxUtils.bindPromptText(nameField, "e.g. Preaching");
        configureNumberField(minutesField);
        configureNumberField(secondsField);
        // Pressing Enter in any of the three fields submits the form, the same as the Add button.
        nameField.setOnAction(e -> addTimer());
        minutesField.setOnAction(e -> addTimer());
        secondsField.setOnAction(e -> addTimer());

        VBox nameBox = labeledField("Name", nameField);
        HBox.setHgrow(nameBox, Priority.ALWAYS);
        nameBox.setMinWidth(160);
        VBox minutesBox = labeledField("Minutes", minutesField);
        VBox secondsBox = labeledField("Seconds", secondsField);
        minutesBox.setPrefWidth(86);
        secondsBox.setPrefWidth(86);
        minutesBox.setMinWidth(70);
        secondsBox.setMinWidth(70);

        Button addBtn = FxUtils.createButton("Add timer", Icon.plus(14), "btn", "btn-primary", "btn-sm", "wl-timer-add");
        addBtn.setOnAction(e -> addTimer());
        addBtn.setMinWidth(Region.USE_PREF_SIZE);

        HBox form = FxUtils.createHBox(10, "wl-timer-form", nameBox, minutesBox, secondsBox, addBtn);
        form.setAlignment(Pos.BOTTOM_LEFT);

        FlowPane presets = new FlowPane(6, 6);
        presets.getStyleClass().add("wl-timer-presets");
        presets.setAlignment(Pos.CENTER_LEFT);
        presets.getChildren().add(FxUtils.createBoundLabel("Quick:", "wl-timer-presets-label"));
        for (int m : PRESET_MINUTES) {
            Button chip = FxUtils.addStyleClasses(new Button(), "wl-timer-chip");
            chip.textProperty().bind(Translations.bindText(m + " min"));
            // Fills in the form only; the user still has to add the timer.
            chip.setOnAction(e -> fillPreset(m));
            presets.getChildren().add(chip);
        }

        Label formTitle = FxUtils.createBoundLabel("New timer", "wl-timer-card-title");
        VBox.setMargin(formTitle, new Insets(0, 0, 12, 0));
        VBox formCard = FxUtils.createVBox(0, "wl-timer-card", formTitle, form, presets);
        VBox.setMargin(presets, new Insets(12, 0, 0, 0));

        Label listTitle = FxUtils.createBoundLabel("Your timers", "wl-timer-list-head");
        VBox.setMargin(listTitle, new Insets(20, 2, 10, 2));

        VBox content = FxUtils.createVBox(0, "wl-timers-body", nowSlot, formCard, listTitle, listBox, emptyLabel);
        root.getChildren().add(FxUtils.growVertically(FxUtils.createScrollPane(content)));

        JsonNode stored = JsonUtils.storedJson(TIMERS_KEY);
        // If the stored value is not a JSON array, two defaults are written, and saveTimers also
        // fills the timers list.
        if (!stored.isArray()) {
            saveTimers(List.of(
                    new Timer(1, "Preaching", 20 * 60),
                    new Timer(2, "Praise & Worship", 15 * 60)));
        } else {
            // A missing id or duration reads as 0 through Jackson's path and asX defaults.
            stored.forEach(t -> timers.add(new Timer(t.path("id").asLong(), JsonUtils.getText(t, "label"), t.path("duration").asInt())));
        }

        // The ticker only refreshes the live card. The timer list is rebuilt by render, not on
        // each tick.
        ticker = new Timeline(new KeyFrame(Duration.millis(250), e -> {
            now = System.currentTimeMillis();
            updateNowCard();
        }));
        ticker.setCycleCount(Timeline.INDEFINITE);
        ticker.play();

        // The listener reacts only to the active-timer key. The equality check skips a render when
        // the parsed value already matches the held one.
        unsubscribe = store.addListener((key, oldValue, newValue) -> {
            if (!ACTIVE_TIMER_KEY.equals(key)) {
                return;
            }
            // A removed key arrives as a null value and clears the active timer here.
            ObjectNode parsed = newValue == null ? null : asObject(JsonUtils.parseJson(newValue));
            if (!Objects.equals(parsed, activeTimer)) {
                activeTimer = parsed;
                render();
            }
        });

        render();
    }

    private static void configureNumberField(TextField field) {
        // The field accepts zero to four digits, including an empty field, so each number field
        // holds at most 9999.
        field.setTextFormatter(new TextFormatter<String>(c -> c.getControlNewText().matches("\\d{0,4}") ? c : null));
        field.setAlignment(Pos.CENTER);
        field.getStyleClass().add("wl-timer-num");
    }

    private static VBox labeledField(String label, TextField field) {
        Label l = FxUtils.createBoundLabel(label, "wl-timer-field-label");
        field.setMaxWidth(Double.MAX_VALUE);
        return FxUtils.createVBox(6, "wl-timer-field", l, field);
    }

    @Override
    public Node getRoot() {
        return root;
    }

    @Override
    public void dispose() {
        ticker.stop();
        unsubscribe.run();
    }

    // ---- data ----

    private void saveTimers(List<Timer> list) {
        ArrayNode arr = JsonUtils.MAPPER.createArrayNode();
        list.forEach(t -> arr.add(JsonUtils.objectOf("id", t.id(), "label", t.label(), "duration", t.duration())));
        // The list is written to storage first, then copied into a fresh ArrayList. The copy keeps
        // timers editable even when the caller passes an immutable list, such as List.of or
        // Stream.toList.
        store.put(TIMERS_KEY, JsonUtils.toJson(arr));
        timers = new ArrayList<>(list);
    }

    private void setActiveTimer(ObjectNode timer) {
        activeTimer = timer;
        if (timer != null) {
            store.put(ACTIVE_TIMER_KEY, JsonUtils.toJson(timer));
        } else {
            store.remove(ACTIVE_TIMER_KEY);
        }
        // The publish goes out for every change, including null when the timer is stopped.
        ChannelBus.publish("evrodex:timer", timer);
        render();
    }

    private int remainingSeconds() {
        if (activeTimer == null) {
            return 0;
        }
        if (JsonUtils.getBool(activeTimer, "paused")) {
            // While paused, the frozen remaining count is used and the clock is ignored.
            return (int) JsonUtils.getDoubleOr(activeTimer, "remaining", 0);
        }
        // Rounding up shows 2 when 1500 ms are left. At 500 ms past the deadline, ceil(-0.5) gives
        // 0, so the display reads 0:00 for the first second over and -1 only after a full second.
        return (int) Math.ceil((JsonUtils.getDoubleOr(activeTimer, "endsAt", 0) - now) / 1000.0);
    }

    private double progressFraction() {
        if (activeTimer == null) {
            return 0;
        }
        int total = (int) JsonUtils.getDoubleOr(activeTimer, "duration", 0);
        if (total <= 0) {
            // With no usable duration, the bar is drawn full.
            return 1;
        }
        // For example, a 600 s timer with 150 s left gives 0.75. Overtime goes above 1 and time
        // added beyond the total goes below 0, so the clamp keeps the fill inside the bar.
        double elapsed = 1 - remainingSeconds() / (double) total;
        return Math.min(Math.max(elapsed, 0), 1);
    }

    private boolean isRunning(Timer timer) {
        // The active timer stores no id, so entries are matched by label and duration. Two entries
        // that share both are both marked as running.
        return activeTimer != null
                && JsonUtils.getText(activeTimer, "label").equals(timer.label())
                && (int) JsonUtils.getDoubleOr(activeTimer, "duration", -1) == timer.duration();
    }

    // ---- actions ----

    private void addTimer() {
        String label = nameField.getText().trim();
        Integer m = JsonUtils.parseIntOrNull(minutesField.getText());
        Integer s = JsonUtils.parseIntOrNull(secondsField.getText());
        // Seconds are clamped to 0..59 and never carry over. For example, 2 minutes and 75 seconds
        // gives 120 + 59 = 179.
        int duration = (m == null ? 0 : m) * 60 + Math.min(Math.max(s == null ? 0 : s, 0), 59);
        if (label.isEmpty() || duration <= 0) {
            return;
        }
        List<Timer> next = new ArrayList<>(timers);
        // The creation time in milliseconds serves as the id that removeTimer filters on.
        next.add(new Timer(System.currentTimeMillis(), label, duration));
        saveTimers(next);
        nameField.setText("");
        render();
    }

    private void removeTimer(long id) {
        saveTimers(timers.stream().filter(t -> t.id() != id).toList());
        render();
    }

    private void startTimer(Timer t) {
        // Each start replaces the active timer with a fresh deadline, so Restart on a running
        // entry begins again from its full duration.
        setActiveTimer(JsonUtils.objectOf("label", t.label(), "duration", t.duration(), "paused", false,
                "endsAt", System.currentTimeMillis() + t.duration() * 1000L));
    }

    private void togglePause() {
        if (activeTimer == null) {
            return;
        }
        String label = JsonUtils.getText(activeTimer, "label");
        int duration = (int) JsonUtils.getDoubleOr(activeTimer, "duration", 0);
        if (JsonUtils.getBool(activeTimer, "paused")) {
            // Resuming sets a new deadline of now plus the frozen seconds. The object is rebuilt
            // with only these four keys, so other keys are dropped.
            setActiveTimer(JsonUtils.objectOf("label", label, "duration", duration, "paused", false,
                    "endsAt", System.currentTimeMillis() + (long) JsonUtils.getDoubleOr(activeTimer, "remaining", 0) * 1000));
        } else {
            // Pausing freezes the value from the last tick's clock snapshot as whole seconds.
            setActiveTimer(JsonUtils.objectOf("label", label, "duration", duration, "paused", true,
                    "remaining", remainingSeconds()));
        }
    }

    private void adjustTime(int deltaSeconds) {
        if (activeTimer == null) {
            return;
        }
        // The held object is copied so it stays unchanged until setActiveTimer swaps in the new
        // one.
        ObjectNode next = activeTimer.deepCopy();
        if (JsonUtils.getBool(next, "paused")) {
            // The remaining count can go negative. For example, a -60 shift at 30 s left gives
            // -30, shown as "+0:30" overtime.
            next.put("remaining", (long) JsonUtils.getDoubleOr(next, "remaining", 0) + deltaSeconds);
        } else {
            // A running timer is shifted by moving its deadline; a missing endsAt counts from the
            // current time.
            next.put("endsAt", (long) JsonUtils.getDoubleOr(next, "endsAt", System.currentTimeMillis()) + deltaSeconds * 1000L);
        }
        setActiveTimer(next);
    }

    private void clearActive() {
        setActiveTimer(null);
    }

    private void fillPreset(int minutes) {
        minutesField.setText(String.valueOf(minutes));
        secondsField.setText("0");
        // Presets never add a timer; when no name is filled in yet, focus moves to the name field
        // so the user can type one.
        if (nameField.getText().trim().isEmpty()) {
            nameField.requestFocus();
        }
    }

    // ---- rendering ----

    private void render() {
        // Every render discards all card and list nodes and builds new ones, so old handlers and
        // listeners go away with them.
        nowSlot.getChildren().clear();
        nowCard = null;

        if (activeTimer != null) {
            Region dot = FxUtils.addStyleClasses(new Region(), "wl-timer-now-dot");
            nowTagText = FxUtils.createLabel("", "wl-timer-now-tag-text");
            HBox tag = FxUtils.createHBox(6, "wl-timer-now-tag", dot, nowTagText);
            HBox nameRow = FxUtils.createHBox(10, "wl-timer-now-head", tag,
                    FxUtils.createLabel(JsonUtils.getText(activeTimer, "label"), "wl-timer-now-label"));

            nowTimeLabel = FxUtils.createLabel("", "wl-timer-now-time");

            progressFill = FxUtils.addStyleClasses(new Region(), "wl-timer-progress-bar");
            progressBar = FxUtils.createStackPane("wl-timer-progress", progressFill);
            progressBar.setAlignment(Pos.CENTER_LEFT);
            // The bar's width is 0 until layout. This listener redraws the fill once a real width
            // exists and again on every resize.
            progressBar.widthProperty().addListener((obs, oldWidth, newWidth) -> updateNowCard());

            nowSubLabel = FxUtils.createLabel("", "wl-timer-now-sub");

            pauseButton = FxUtils.createButton(null, null, "btn", "btn-dark", "btn-sm");
            pauseButton.setOnAction(e -> togglePause());
            Button minusBtn = FxUtils.createButton("\u22121 min", null, "btn", "btn-dark", "btn-sm");
            minusBtn.setOnAction(e -> adjustTime(-60));
            Button plusBtn = FxUtils.createButton("+1 min", null, "btn", "btn-dark", "btn-sm");
            plusBtn.setOnAction(e -> adjustTime(60));
            Button stopBtn = FxUtils.createButton("Stop & hide", null, "btn", "btn-danger", "btn-sm", "wl-timer-stop");
            stopBtn.setOnAction(e -> clearActive());

            HBox actions = FxUtils.createHBox(8, "wl-timer-now-actions",
                    pauseButton, minusBtn, plusBtn, FxUtils.createSpacer(), stopBtn);

            nowCard = FxUtils.createVBox(0, "wl-timer-now", nameRow, nowTimeLabel, progressBar, nowSubLabel, actions);
            VBox.setMargin(nowTimeLabel, new Insets(6, 0, 12, 0));
            VBox.setMargin(nowSubLabel, new Insets(8, 0, 0, 0));
            VBox.setMargin(actions, new Insets(16, 0, 0, 0));
            VBox.setMargin(nowCard, new Insets(0, 0, 14, 0));
            nowSlot.getChildren().add(nowCard);
            // Fills in the new card right away instead of waiting up to 250 ms for the next tick.
            updateNowCard();
        }

        listBox.getChildren().clear();
        for (Timer t : timers) {
            boolean running = isRunning(t);
            StackPane clockIcon = FxUtils.createStackPane("wl-timer-item-icon", Icon.create(16, 2,
                    Icon.circlePath(12, 13, 8), "M12 9v4l2 2M9 2h6"));

            HBox meta = FxUtils.createHBox(8, "wl-timer-item-meta",
                    FxUtils.createLabel(formatDuration(t.duration()), "wl-timer-duration"));
            if (running) {
                meta.getChildren().add(FxUtils.createBoundLabel("Running", "wl-timer-running"));
            }
            VBox text = FxUtils.createVBox(3, "wl-timer-item-text",
                    FxUtils.createLabel(t.label(), "wl-timer-item-name"), meta);

            // Starting an entry that is already running restarts it from its full duration.
            Button startBtn = FxUtils.createButton(running ? "Restart" : "Start", Icon.play(12), "btn", "btn-dark", "btn-sm", "wl-timer-start");
            startBtn.setOnAction(e -> startTimer(t));

            Button deleteBtn = FxUtils.createGraphicButton(Icon.trash(15, false), null, "wl-timer-delete");
            FxUtils.installTooltip(deleteBtn, "Delete timer");
            deleteBtn.setOnAction(e -> removeTimer(t.id()));

            HBox row = FxUtils.createHBox(12, "wl-timer-item", clockIcon, FxUtils.growHorizontally(text), startBtn, deleteBtn);
            if (running) {
                row.getStyleClass().add("is-running");
            }
            VBox.setMargin(row, new Insets(0, 0, 8, 0));
            listBox.getChildren().add(row);
        }

        // The hint is shown and takes up layout space only while the list is empty.
        FxUtils.setVisibleAndManaged(emptyLabel, timers.isEmpty());
    }

    private void updateNowCard() {
        if (activeTimer == null || nowCard == null) {
            return;
        }
        int remaining = remainingSeconds();
        int total = (int) JsonUtils.getDoubleOr(activeTimer, "duration", 0);
        boolean paused = JsonUtils.getBool(activeTimer, "paused");

        nowTagText.setText(Translations.translate(paused ? "Paused" : (remaining <= 0 ? "Over time" : "On screen")));
        nowTimeLabel.setText(formatDuration(remaining));
        FxUtils.toggleStyleClass(nowCard, "is-paused", paused);
        // The warning style covers the last minute (1 to 60 seconds left); from 0 down, the over
        // style applies instead.
        FxUtils.toggleStyleClass(nowCard, "is-warning", remaining > 0 && remaining <= 60);
        FxUtils.toggleStyleClass(nowCard, "is-over", remaining <= 0);

        // Min, pref and max are all set to the same width. Otherwise the StackPane would stretch
        // the fill region across the whole bar.
        double fillWidth = progressBar.getWidth() * progressFraction();
        progressFill.setMinWidth(fillWidth);
        progressFill.setPrefWidth(fillWidth);
        progressFill.setMaxWidth(fillWidth);

        // For example, with a 1200 s total: -90 left reads "Over by 1:30 · planned 20:00", and 300
        // left reads "15:00 gone · 20:00 total".
        nowSubLabel.setText(remaining <= 0
                ? Translations.translate("Over by " + formatDuration(-remaining) + " \u00b7 planned " + formatDuration(total))
                : Translations.translate(formatDuration(Math.max(total - remaining, 0)) + " gone \u00b7 " + formatDuration(total) + " total"));

        // The button text follows the paused state, so the same button both pauses and resumes
        // through togglePause.
        pauseButton.setText(Translations.translate(paused ? "Resume" : "Pause"));
    }
}
