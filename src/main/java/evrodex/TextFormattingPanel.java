/*
 * Shows the stored text settings as controls and writes each change back through the settings API.
 * reloadSettings fetches the settings asynchronously into a local copy, and refreshControls
 * mirrors that copy into the controls with the updating flag set, so programmatic value changes do
 * not save. Each edit goes through saveSetting, which updates the copy, refreshes the controls,
 * sends a partial update and, on success, publishes on the flash channel. That channel also
 * triggers reloadSettings, so this panel reloads after its own saves. A font size is committed on
 * Enter, on focus loss, or after a 450 ms pause following the step buttons.
 */
package evrodex;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Quick text formatting controls: font family, size, bold/italic, alignment, and color.
 * Every change saves the setting and publishes on the flash channel.
 */
final class TextFormattingPanel extends VBox
{
	/**
	 * The panel listens on this controller's flash channel and also publishes to it.
	 */
	private final SlideController slideController = SlideController.getInstance();

	/**
	 * Holds the unsubscribe callbacks that dispose() runs.
	 */
	private final List<Runnable> disposables = new ArrayList<>();
	private ObjectNode settings = JsonUtils.newObject();
	/**
	 * The font and color listeners check this flag because setValue in refreshControls fires them
	 * too.
	 */
	private boolean updating = false; // set while the controls are refreshed from the settings

	private final ComboBox<String> fontFamily = new ComboBox<>();
	private final TextField fontSizeField = new TextField();
	private final Button boldButton = createToolButton("B", "Bold");
	private final Button italicButton = createToolButton("I", "Italic");
	private final Button alignLeftButton = createIconButton("M4 6h16M4 12h10M4 18h14", "Align left");
	private final Button alignCenterButton = createIconButton("M4 6h16M7 12h10M5 18h14", "Align center");
	private final Button alignRightButton = createIconButton("M4 6h16M10 12h10M6 18h14", "Align right");
	private final ColorPicker colorPicker = new ColorPicker();

	/**
	 * Restarted on every step click, so a quick run of clicks leads to a single save.
	 */
	private final PauseTransition sizeCommitDelay = new PauseTransition(Duration.millis(450.0));

	TextFormattingPanel()
	{
		getStyleClass().add("wl-qt");
		setSpacing(8);
		setFillWidth(true);

		final Label title = FxUtils.createBoundLabel("Text settings", "wl-qt-title");
		final Hyperlink more = FxUtils.addStyleClasses(new Hyperlink(), "wl-qt-more", "wl-link");
		more.textProperty().bind(Translations.bindText("More settings"));
		more.setOnAction(e -> PageRouter.getInstance().navigate("/settings"));
		final HBox head = FxUtils.createHBox(8, null, title, FxUtils.createSpacer(), more);
		head.setAlignment(Pos.CENTER_LEFT);

		// reuse the settings panel's font catalog
		for (final List<String> fonts : SettingsPanel.fontCategories.values()) fontFamily.getItems().addAll(fonts);
		fontFamily.getStyleClass().addAll("form-control", "wl-qt-font");
		fontFamily.setVisibleRowCount(12);
		fontFamily.setCellFactory(lv -> createFontCell());
		fontFamily.setButtonCell(createFontCell());
		fontFamily.setMaxWidth(Double.MAX_VALUE);
		fontFamily.setMinWidth(90);
		FxUtils.installTooltip(fontFamily, "Font");
		fontFamily.valueProperty().addListener((o, a, n) ->
		{
			if (!updating && n != null) saveSetting("font", n);
		});

		fontSizeField.getStyleClass().addAll("form-control", "wl-qt-size");
		// A change is rejected (null is returned) unless the whole new text is zero to three
		// digits. For example, "12a" is rejected, and the field never goes above 999.
		fontSizeField.setTextFormatter(new TextFormatter<String>(c -> c.getControlNewText().matches("\\d{0,3}") ? c : null));
		fontSizeField.setPrefColumnCount(3);
		fontSizeField.setAlignment(Pos.CENTER);
		FxUtils.installTooltip(fontSizeField, "Font size (px)");
		fontSizeField.setOnAction(e -> commitFontSize());
		fontSizeField.focusedProperty().addListener((o, a, n) ->
		{
			if (!n) commitFontSize(); // commit when focus is lost
		});

		final Button sizeDown = createTextButton("−", "Smaller text");
		sizeDown.setOnAction(e -> adjustFontSize(-2));
		final Button sizeUp = createTextButton("+", "Bigger text");
		sizeUp.setOnAction(e -> adjustFontSize(2));
		sizeCommitDelay.setOnFinished(e -> commitFontSize());

		final HBox sizeGroup = FxUtils.createHBox(4, "wl-qt-group", sizeDown, fontSizeField, sizeUp);
		sizeGroup.setAlignment(Pos.CENTER);

		boldButton.setStyle("-fx-font-weight: bold;");
		italicButton.setStyle("-fx-font-style: italic;");
		// The toggle is based on the stored weight, not on the button's style.
		boldButton.setOnAction(e -> saveSetting("font_weight", isBold() ? "normal" : "bold"));
		italicButton.setOnAction(e -> saveSetting("font_style", isItalic() ? "normal" : "italic"));
		alignLeftButton.setOnAction(e -> saveSetting("text_align", "left"));
		alignCenterButton.setOnAction(e -> saveSetting("text_align", "center"));
		alignRightButton.setOnAction(e -> saveSetting("text_align", "right"));

		colorPicker.getStyleClass().addAll("button", "wl-color-swatch", "wl-qt-color");
		FxUtils.installTooltip(colorPicker, "Text color");
		colorPicker.setOnAction(e ->
		{
			if (!updating && colorPicker.getValue() != null) saveSetting("color", toHex(colorPicker.getValue()));
		});

		final HBox row1 = FxUtils.createHBox(8, null, FxUtils.growHorizontally(fontFamily), sizeGroup);
		row1.setAlignment(Pos.CENTER_LEFT);
		final HBox weightGroup = FxUtils.createHBox(4, "wl-qt-group", boldButton, italicButton);
		final HBox alignGroup = FxUtils.createHBox(4, "wl-qt-group", alignLeftButton, alignCenterButton, alignRightButton);
		final HBox row2 = FxUtils.createHBox(8, null, weightGroup, alignGroup, FxUtils.createSpacer(),
			FxUtils.createBoundLabel("Color", "wl-qt-label"), colorPicker);
		row2.setAlignment(Pos.CENTER_LEFT);

		getChildren().addAll(head, row1, row2);

		reloadSettings();
		// reload whenever the flash channel fires
		disposables.add(slideController.flashChannel.subscribe(v -> reloadSettings()));
	}

	/** Releases the subscriptions and stops the pending font size commit. */
	void dispose()
	{
		disposables.forEach(Runnable::run);
		// Stops a pending delayed commit, so no save starts after disposal.
		sizeCommitDelay.stop();
	}

	private void reloadSettings()
	{
		ApiRoutes.SettingsApi.get().then(result ->
		{
			// The result is copied, so local optimistic edits never change the API result object.
			// Load errors are ignored and the controls keep their values.
			settings = JsonUtils.copyObject(result);
			refreshControls();
		}, err -> {});
	}

	private String getSetting(String key)
	{
		return JsonUtils.getText(settings, key);
	}

	private boolean isBold()
	{
		String weight = getSetting("font_weight");
		// Numeric weights of 600 or more also count as bold; text that cannot be parsed falls back
		// to 400. For example, "700" is bold, while "500" and "normal" are not.
		return weight.equals("bold") || weight.equals("bolder") || JsonUtils.parseDoubleOr(weight, 400) >= 600;
	}

	private boolean isItalic()
	{
		return getSetting("font_style").equals("italic") || getSetting("font_style").equals("oblique");
	}

	private void refreshControls()
	{
		updating = true;
		try
		{
			final String font = getSetting("font");
			if (!font.isEmpty() && !font.equals(fontFamily.getValue())) fontFamily.setValue(font);
			// The size text is left alone while the user edits it or a stepped commit is pending;
			// otherwise a reload would discard the typed digits.
			if (!fontSizeField.isFocused() && sizeCommitDelay.getStatus() != Animation.Status.RUNNING)
			{
				final double size = JsonUtils.parseDoubleOr(getSetting("font_size"), Double.NaN);
				// The size is rounded to a whole number; the NaN fallback leaves the field empty.
				fontSizeField.setText(Double.isFinite(size) ? String.valueOf(Math.round(size)) : "");
			}
			FxUtils.toggleStyleClass(boldButton, "active", isBold());
			FxUtils.toggleStyleClass(italicButton, "active", isItalic());
			// A missing alignment is shown as center.
			final String align = getSetting("text_align").isEmpty() ? "center" : getSetting("text_align");
			FxUtils.toggleStyleClass(alignLeftButton, "active", align.equals("left"));
			FxUtils.toggleStyleClass(alignCenterButton, "active", align.equals("center"));
			FxUtils.toggleStyleClass(alignRightButton, "active", align.equals("right"));
			try
			{
				// A missing color is shown as white. Color.web throws on text it cannot read, and
				// the catch leaves the picker unchanged.
				final Color color = Color.web(getSetting("color").isEmpty() ? "#ffffff" : getSetting("color"));
				if (!color.equals(colorPicker.getValue())) colorPicker.setValue(color);
			}
			catch (Exception ignored) {}
		}
		finally
		{
			// Reset in finally, so an exception cannot leave saving switched off.
			updating = false;
		}
	}

	// stepped, clamped to 8-400px, committed after a short delay
	private void adjustFontSize(int delta)
	{
		// The size comes from the field text, then the stored font_size, then 60. Example: a field
		// of "399" with +2 gives 401, which is clamped to 400; an empty field with no stored size
		// gives 62.
		final int current = (int) JsonUtils.parseDoubleOr(fontSizeField.getText(), JsonUtils.parseDoubleOr(getSetting("font_size"), 60));
		fontSizeField.setText(String.valueOf(Math.max(8, Math.min(400, current + delta))));
		sizeCommitDelay.playFromStart();
	}

	private void commitFontSize()
	{
		// Stopped first, so a commit made by Enter or focus loss does not run again when the delay
		// ends.
		sizeCommitDelay.stop();
		final double parsed = JsonUtils.parseDoubleOr(fontSizeField.getText(), Double.NaN);
		// An empty field or a value below 8 is dropped without saving; the upper limit comes from
		// the three-digit filter.
		if (!Double.isFinite(parsed) || parsed < 8) return;
		final String value = Math.round(parsed) + "px";
		// Sizes are stored as "<n>px". For example, "48" becomes "48px", and nothing is sent if
		// that equals the stored text.
		if (value.equals(getSetting("font_size"))) return;
		saveSetting("font_size", value);
	}

	private void saveSetting(String key, String value)
	{
		JsonUtils.putValue(settings, key, value); // optimistic local update
		// Refreshing right away updates the button states before the server answers.
		refreshControls();
		ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf(key, value)).then(result ->
		{
			LocalStorage.getInstance().put("token_flash", String.valueOf(System.currentTimeMillis()));
			// On error only a message is printed; the optimistic local value stays until the next
			// reload.
			slideController.flashChannel.publish(null);
		}, err -> System.err.println("Error saving settings: " + err.getMessage()));
	}

	private static Button createToolButton(String text, String tooltip)
	{
		final Button button = FxUtils.createButton(null, null, "wl-qt-btn");
		button.setText(text);
		FxUtils.installTooltip(button, tooltip);
		// Keeps the button out of keyboard focus order; in JavaFX such a button also does not take
		// focus when clicked, so the size field keeps its focus.
		button.setFocusTraversable(false);
		return button;
	}

	private static Button createIconButton(String path, String tooltip)
	{
		final Button button = createToolButton("", tooltip);
		// The text is cleared so that only the icon graphic shows.
		button.setText(null);
		button.setGraphic(Icon.create(16, 2, path));
		return button;
	}

	private static Button createTextButton(String text, String tooltip)
	{
		return createToolButton(text, tooltip);
	}

	// plain text cell showing the font name
	private static ListCell<String> createFontCell()
	{
		return new ListCell<>()
		{
			@Override
			protected void updateItem(String item, boolean empty)
			{
				super.updateItem(item, empty);
				// Cells are reused, so an empty cell must clear any text it showed before.
				setText(empty || item == null ? "" : item);
			}
		};
	}

	private static String toHex(Color color)
	{
		// Each 0–1 channel is scaled to 0–255 and rounded, and alpha is dropped. Example: red 1.0,
		// green 0.5 and blue 0 give 255, 128 and 0, which is "#ff8000".
		return String.format("#%02x%02x%02x", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255), Math.round(color.getBlue() * 255));
	}
}
