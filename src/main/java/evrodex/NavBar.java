/*
 * Lays out the top bar with a logo, a spacer, a language chip and an account chip, and keeps both
 * chips in step with the session user and the current language through property listeners.
 * Clicking a chip calls toggleMenu, which builds a fresh dropdown and adds it to the container
 * pane outside layout, right-aligned below the chip. While a dropdown is open, a scene-wide
 * mouse-press filter closes it on presses outside both the menu and its chip. openMenu,
 * dropdownMenu and scene are set together in toggleMenu and cleared together in close(). dispose()
 * must be called when the bar is discarded.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

public final class NavBar extends HBox
{
	/**
	 * Each entry is a code and a display name; the code selects the image "flag-<code>.png" and is
	 * compared with the current language to mark the active row.
	 */
	private static final List<String[]> LANGUAGES = List.of(
		new String[] { "en", "English" },
		new String[] { "es", "Español" },
		new String[] { "fr", "Français" },
		new String[] { "pt", "Português" });

	private final Pane container;
	private VBox dropdownMenu;
	/**
	 * Non-null exactly while dropdownMenu is non-null, because toggleMenu and close() set and
	 * clear them together.
	 */
	private String openMenu = null; // 'user' | 'lang' | null
	private final HBox langToggle;
	private final HBox userToggle;
	/** Hooked on the scene while a dropdown is open, so presses anywhere reach it. */
	private final EventHandler<MouseEvent> outsidePress;
	/**
	 * The scene the press filter was added to, kept so close() removes it from that same scene
	 * even if the container has since moved.
	 */
	private Scene scene;
	/**
	 * Both listeners are held in fields so dispose() can remove the same instances that were
	 * added.
	 */
	private final ChangeListener<JsonNode> userListener = (o, a, n) -> refreshUser();
	private final ChangeListener<String> languageListener = (o, a, n) -> refreshLanguage();

	private final Label userNameLabel = FxUtils.createLabel("", "wl-user-name");
	private final Label avatarInitials = FxUtils.createLabel("WL");
	private final ImageView flagView = new ImageView();
	private final Label langCodeLabel = FxUtils.createLabel("EN", "wl-lang-code");

	/** @param container overlay host used to absolutely-position dropdowns below the navbar */
	public NavBar(Pane container)
	{
		this.container = container;
		getStyleClass().add("navbar");
		setAlignment(Pos.CENTER_LEFT);

		styleFlag(flagView);
		langToggle = FxUtils.createHBox(8, "wl-chip wl-lang-toggle", flagView, langCodeLabel, createCaret());
		// The press filter ignores presses on this chip, so this click alone decides whether the
		// menu opens or closes.
		langToggle.setOnMouseClicked(e -> { e.consume(); toggleMenu("lang", langToggle); });

		StackPane avatar = FxUtils.createStackPane("wl-user-avatar", avatarInitials);
		VBox meta = FxUtils.createVBox(0, null, userNameLabel, FxUtils.createBoundLabel("Account", "wl-user-role"));
		userToggle = FxUtils.createHBox(10, "wl-chip wl-user-toggle", avatar, meta, createCaret());
		userToggle.setOnMouseClicked(e -> { e.consume(); toggleMenu("user", userToggle); });

		FxUtils.installTooltip(userToggle, "Account");

		HBox actions = FxUtils.createHBox(10, null, langToggle, userToggle);

		getChildren().addAll(FxUtils.createLogo(34), FxUtils.createSpacer(), actions);

		AuthSession.getInstance().currentUser.addListener(userListener);
		Translations.languageProperty().addListener(languageListener);
		// Fills the labels once at startup, because the listeners only react to later changes.
		refreshUser();
		refreshLanguage();

		// clicking anywhere outside an open dropdown closes it
		outsidePress = e ->
		{
			if (dropdownMenu == null) return;
			Bounds menu = dropdownMenu.localToScene(dropdownMenu.getBoundsInLocal());
			// openMenu is set whenever a menu exists, so this never reads a null openMenu.
			Node toggle = openMenu.equals("lang") ? langToggle : userToggle;
			Bounds anchor = toggle.localToScene(toggle.getBoundsInLocal());
			// Presses on the chip are excluded; otherwise the press would close the menu and the
			// click that follows would open it again.
			if (!menu.contains(e.getSceneX(), e.getSceneY()) && !anchor.contains(e.getSceneX(), e.getSceneY()))
				close();
		};
	}

	private Node createCaret()
	{
		return FxUtils.createStackPane("wl-caret", Icon.chevronDown(12));
	}

	private static void styleFlag(ImageView flag)
	{
		flag.setFitWidth(24);
		flag.setFitHeight(16);
		Rectangle clip = new Rectangle(24, 16);
		clip.setArcWidth(6);
		clip.setArcHeight(6);
		flag.setClip(clip);
		flag.getStyleClass().add("wl-flag");
	}

	// --- User / language display ---

	public static String toTitleCase(String s)
	{
		// Null becomes empty and everything is lowercased first, so only the matched letters end
		// up uppercase. Example: "  mary-ann o'neil " becomes "mary-ann o'neil", and then
		// "Mary-Ann O'Neil".
		String lower = (s == null ? "" : s).trim().toLowerCase(Locale.ROOT);
		// capitalize first letter, and letters following whitespace, hyphen, or apostrophe
		Pattern p = Pattern.compile("(^|[\\s\\-'])(\\p{L})");
		Matcher m = p.matcher(lower);
		StringBuilder sb = new StringBuilder();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2).toUpperCase(Locale.ROOT)));
		m.appendTail(sb);
		return sb.toString();
	}

	public static String initials(String s)
	{
		// Splitting on whitespace can produce an empty first part when the text has leading
		// spaces; those parts are dropped, and at most the first two words give one letter each.
		// Example: "Mary-Ann O'Neil" gives "MO", and "" gives "".
		return java.util.Arrays.stream(s.split("\\s+"))
			.filter(part -> !part.isEmpty())
			.limit(2)
			.map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT))
			.collect(Collectors.joining());
	}

	private void refreshUser()
	{
		JsonNode user = AuthSession.getInstance().currentUser.get();
		String name = toTitleCase(JsonUtils.getText(user, "name"));
		userNameLabel.setText(name);
		String initials = initials(name);
		// An empty name gives empty initials, so the fixed fallback is shown instead.
		avatarInitials.setText(initials.isEmpty() ? "WL" : initials);
	}

	private void refreshLanguage()
	{
		String lang = Translations.getLanguage();
		flagView.setImage(FxUtils.loadResourceImage("flag-" + lang + ".png"));
		// Index 1 of the LANGUAGE_LABELS entry is shown on the chip, and index 0 is used in the
		// tooltip below.
		langCodeLabel.setText(Translations.LANGUAGE_LABELS.get(lang)[1]);
		FxUtils.installTooltip(new Label(), "Language");
		Tooltip.install(langToggle, new Tooltip(Translations.translateFor(lang, "Language") + ": " + Translations.LANGUAGE_LABELS.get(lang)[0]));
		// An open language menu is closed so it cannot keep showing the check mark on the old
		// language; the next open rebuilds it.
		if ("lang".equals(openMenu)) close();
	}

	// --- Dropdown ---

	private void toggleMenu(String type, Node toggle)
	{
		// This must be read before close(), because close() clears openMenu. Clicking the open
		// chip only closes its menu; clicking the other chip closes one menu and opens the other.
		boolean wasOpen = type.equals(openMenu);
		close();
		if (wasOpen) return;
		openMenu = type;
		FxUtils.toggleStyleClass(toggle, "show", true);

		dropdownMenu = type.equals("lang") ? buildLanguageMenu() : buildUserMenu();
		// The menu is unmanaged, so the container never sizes or places it; applyCss and autosize
		// give it a real width before it is positioned.
		dropdownMenu.setManaged(false);
		container.getChildren().add(dropdownMenu);
		dropdownMenu.applyCss();
		dropdownMenu.autosize();
		// right-align to the toggle's right edge, just below it
		Bounds anchorScene = toggle.localToScene(toggle.getBoundsInLocal());
		var anchorLocal = container.sceneToLocal(anchorScene);
		// Example: anchor maxX 900 and menu width 260 put the menu at x 640, so the right edges
		// line up, 10px below the chip.
		dropdownMenu.relocate(anchorLocal.getMaxX() - dropdownMenu.getWidth(), anchorLocal.getMaxY() + 10);
		scene = container.getScene();
		// A filter runs in the capturing phase, before any handler can consume the press. With no
		// scene, nothing closes the menu from outside.
		if (scene != null) scene.addEventFilter(MouseEvent.MOUSE_PRESSED, outsidePress);
	}

	private void close()
	{
		// Each step copes with nothing being open, so close() can be called at any time.
		if (dropdownMenu != null) container.getChildren().remove(dropdownMenu);
		dropdownMenu = null;
		openMenu = null;
		FxUtils.toggleStyleClass(langToggle, "show", false);
		FxUtils.toggleStyleClass(userToggle, "show", false);
		if (scene != null) scene.removeEventFilter(MouseEvent.MOUSE_PRESSED, outsidePress);
		scene = null;
	}

	private VBox buildLanguageMenu()
	{
		VBox menu = FxUtils.createVBox(0, "dropdown-menu wl-lang-menu");
		menu.setMinWidth(200);
		for (String[] language : LANGUAGES)
		{
			ImageView flag = new ImageView(FxUtils.loadResourceImage("flag-" + language[0] + ".png"));
			styleFlag(flag);
			Label name = FxUtils.createLabel(language[1]);
			Region check = FxUtils.createStackPane("wl-lang-check", Icon.check(14, 3));
			// The active language is checked per row, both for the check mark and for the
			// is-active style class.
			check.setVisible(language[0].equals(Translations.getLanguage()));
			HBox row = FxUtils.createHBox(12, "dropdown-item wl-lang-option", flag, FxUtils.growHorizontally(name), check);
			if (language[0].equals(Translations.getLanguage())) row.getStyleClass().add("is-active");
			row.setMaxWidth(Double.MAX_VALUE);
			row.setOnMouseClicked(e ->
			{
				Translations.setLanguage(language[0]);
				close();
			});
			menu.getChildren().add(row);
		}
		return menu;
	}

	private VBox buildUserMenu()
	{
		// The user is read once at build time; refreshUser does not rebuild an open menu.
		JsonNode user = AuthSession.getInstance().currentUser.get();
		String name = toTitleCase(JsonUtils.getText(user, "name"));
		String initials = initials(name);

		StackPane avatarLg = FxUtils.createStackPane("wl-user-avatar wl-user-avatar-lg", FxUtils.createLabel(initials.isEmpty() ? "WL" : initials));
		VBox info = FxUtils.createVBox(0, null,
			FxUtils.createLabel(name, "wl-user-menu-name"),
			FxUtils.createLabel(JsonUtils.getText(user, "email"), "wl-user-menu-email"));
		HBox head = FxUtils.createHBox(12, "wl-user-menu-head", avatarLg, info);
		head.setPadding(new javafx.geometry.Insets(10, 10, 8, 10));

		Button manage = createMenuButton("Manage Subscription",
			Icon.create(16, 2, Icon.roundedRectPath(2, 5, 20, 14, 2), "M2 10h20"),
			() -> PageRouter.getInstance().navigate("/upgrade"));

		Button profile = createMenuButton("Profile",
			Icon.create(16, 2, "M20 21v-2a4 4 0 0 0-4-4H8a4 4 0 0 0-4 4v2", Icon.circlePath(12, 7, 4)),
			() -> PageRouter.getInstance().navigate("/profile"));

		Button logout = createMenuButton("Log out",
			Icon.create(16, 2, "M9 21H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h4", "m16 17 5-5-5-5", "M21 12H9"),
			() -> AuthSession.getInstance().logout());
		logout.getStyleClass().add("wl-user-logout");

		VBox menu = FxUtils.createVBox(0, "dropdown-menu wl-user-menu", head, createDivider(), manage, profile, createDivider(), logout);
		menu.setMinWidth(260);
		return menu;
	}

	private Region createDivider()
	{
		Region divider = FxUtils.addStyleClasses(new Region(), "dropdown-divider");
		VBox.setMargin(divider, new javafx.geometry.Insets(6, 0, 6, 0));
		return divider;
	}

	private Button createMenuButton(String text, Node graphic, Runnable action)
	{
		Button button = FxUtils.createButton(text, graphic, "dropdown-item");
		button.setMaxWidth(Double.MAX_VALUE);
		// The menu is removed before the action runs, so navigation or logout takes place with no
		// dropdown left in the container.
		button.setOnAction(e -> { close(); action.run(); });
		return button;
	}

	public void dispose()
	{
		// Removing the listeners stops the session and language properties from holding on to this
		// bar.
		close();
		AuthSession.getInstance().currentUser.removeListener(userListener);
		Translations.languageProperty().removeListener(languageListener);
	}
}
