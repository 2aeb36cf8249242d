/*
 * Builds the shared parts of the auth pages. createAuthPage places the caller's form nodes in a
 * scrollable, centred card beside a translated brand panel, and a width listener drops the brand
 * panel on narrow windows. The remaining factories return pre-margined titles, field labels, field
 * groups and icons. They also return alert banners and inline errors that start hidden; a screen
 * builds them once and later shows or clears them through setAlertText and setFieldError.
 * PasswordInput keeps a masked field and a plain field sharing one text, so its eye button only
 * swaps which one is visible.
 */
package evrodex;

import static evrodex.FxUtils.addStyleClasses;
import static evrodex.FxUtils.bindPromptText;
import static evrodex.FxUtils.createBoundLabel;
import static evrodex.FxUtils.createHBox;
import static evrodex.FxUtils.createLabel;
import static evrodex.FxUtils.createLogo;
import static evrodex.FxUtils.createScrollPane;
import static evrodex.FxUtils.createSpacer;
import static evrodex.FxUtils.createStackPane;
import static evrodex.FxUtils.createVBox;
import static evrodex.FxUtils.growHorizontally;
import static evrodex.FxUtils.installTooltip;
import static evrodex.FxUtils.setVisibleAndManaged;
import static evrodex.FxUtils.toggleStyleClass;
import static evrodex.FxUtils.wrapLabel;

import java.time.Year;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Shared building blocks of the auth screens: the split brand/form page
 * chrome, the alert banners, field groups with inline errors, and the
 * eye-toggle password input.
 */
public final class AuthViews {

    /**
     * Only static factories live here, so instances are never needed.
     */
    private AuthViews() {
    }

    /**
     * Splits the auth page into a brand panel and a centred form column (the
     * brand panel hides under 900 px).
     */
    public static Region createAuthPage(Node... formChildren) {
        // The logo is a hyperlink so it is focusable and clickable; its action hands the address
        // to EvroDexApp.openUrl.
        Hyperlink brandLogo = new Hyperlink();
        brandLogo.setGraphic(createLogo(40.0));
        brandLogo.getStyleClass().add("wl-link");
        brandLogo.setOnAction(e -> EvroDexApp.openUrl("https://presenter.example"));

        Text headline = new Text();
        headline.textProperty().bind(Translations.bindText("Present worship with"));
        headline.getStyleClass().addAll("auth-brand-title", "auth-brand-title-text");
        Text headlineAccent = new Text();
        // The headline is split into three Text nodes so the middle word can carry its own accent
        // style. The accent and tail are recomputed whenever the language changes, and each gets a
        // leading space so the translated words do not run together.
        headlineAccent.textProperty().bind(Translations.bindComputed(() -> " " + Translations.translate("clarity"), Translations.languageProperty()));
        headlineAccent.getStyleClass().addAll("auth-brand-title", "auth-brand-title-accent");
        Text headlineTail = new Text();
        headlineTail.textProperty().bind(Translations.bindComputed(() -> " " + Translations.translate("and calm."), Translations.languageProperty()));
        headlineTail.getStyleClass().addAll("auth-brand-title", "auth-brand-title-text");
        TextFlow headlineFlow = new TextFlow(headline, headlineAccent, headlineTail);
        headlineFlow.setMaxWidth(352);
        headlineFlow.setLineSpacing(-4);

        Label copy = wrapLabel(createBoundLabel(
                "Songs, scripture, timers and live translation on your church screens, run from one simple dashboard.",
                "auth-brand-copy-p"));
        copy.setMaxWidth(336);
        // The margins are 14 above and 32 below, which separate the copy from the headline and
        // from the feature list.
        VBox.setMargin(copy, new Insets(14, 0, 32, 0));

        VBox features = createVBox(18, null,
                createFeatureRow(Icon.music(18), "Songs & hymns", "Your library, slide by slide, with a clicker or arrow keys."),
                createFeatureRow(Icon.bookOpen(18), "Scripture in seconds", "Search any passage in KJV, NIV, NLT or NLV."),
                createFeatureRow(Icon.create(18, 2, Icon.roundedRectPath(2, 3, 20, 14, 2), "M8 21h8M12 17v4"), "Any screen", "Send to a projector or TV, full screen, in one click."));

        VBox brandInner = createVBox(0, null, headlineFlow, copy, features);

        Hyperlink foot = addStyleClasses(new Hyperlink("Worship Light"), "auth-brand-foot-link", "wl-link");
        foot.setOnAction(e -> EvroDexApp.openUrl("https://presenter.example"));
        Label footRest = createBoundLabel(" · For a better church presentation.", "auth-brand-foot");
        // The year is read once, when the page is built.
        HBox footer = createHBox(0, null,
                createLabel("© " + Year.now().getValue() + " ", "auth-brand-foot"), foot, footRest);

        VBox brandDiv = createVBox(0, null, brandLogo, createSpacer(), brandInner, createSpacer(), footer);
        brandDiv.setFillWidth(true);

        // A single soft highlight, placed near the top-right of the brand panel.
        Region beam = addStyleClasses(new Region(), "auth-beam");
        // Unmanaged, the beam is neither sized nor centred by the StackPane. Its position and size
        // come only from the layout-bounds listener below. Mouse transparency lets clicks pass
        // through to the brand content.
        beam.setManaged(false);
        beam.setRotate(18);
        beam.setMouseTransparent(true);

        StackPane brand = new StackPane();
        brand.getStyleClass().add("auth-brand");
        Pane beamLayer = new Pane(beam);
        beamLayer.setMouseTransparent(true);
        brand.getChildren().addAll(beamLayer, brandDiv);
        // The beam is recomputed on every resize. For a 1000×800 panel: x = 820 − 220 − 56 = 544,
        // y = −160 − 48 = −208, width 220, height 1120. It therefore overhangs the top and bottom
        // edges, and the clip hides that overhang.
        brand.layoutBoundsProperty().addListener((obs, old, bounds) -> {
            double beamWidth = 220;
            beam.resizeRelocate(bounds.getWidth() * 0.82 - beamWidth - 56,
                    -bounds.getHeight() * 0.20 - 48, beamWidth, bounds.getHeight() * 1.4);
        });
        // The clip tracks the panel's size, so the rotated, oversized beam never paints outside
        // the brand column.
        brand.setClip(createSizeClip(brand));

        // Form children enter the card in the order given. The 420 max width stops the card from
        // stretching across a wide column.
        VBox formInner = createVBox(0, "auth-card", formChildren);
        formInner.setMaxWidth(420);
        formInner.setFillWidth(true);
        VBox formMain = new VBox(formInner);
        formMain.getStyleClass().add("auth-main");
        formMain.setAlignment(Pos.CENTER);
        ScrollPane form = createScrollPane(formMain);
        // With fitToHeight, formMain fills at least the viewport height, which lets its CENTER
        // alignment centre the card vertically.
        form.setFitToHeight(true);

        GridPane layout = new GridPane();
        ColumnConstraints brandColumn = new ColumnConstraints();
        // The two percentages add to 100. The width listener below must restore these same values
        // when the window widens again.
        brandColumn.setPercentWidth(51.2);
        ColumnConstraints formColumn = new ColumnConstraints();
        formColumn.setPercentWidth(48.8);
        layout.getColumnConstraints().addAll(brandColumn, formColumn);
        // Let the single row fill the page height.
        RowConstraints fillRow = new RowConstraints();
        fillRow.setVgrow(Priority.ALWAYS);
        fillRow.setFillHeight(true);
        layout.getRowConstraints().add(fillRow);
        layout.add(brand, 0, 0);
        layout.add(form, 1, 0);
        // An unbounded max size lets the grid stretch the brand StackPane across its whole cell.
        brand.setMaxHeight(Double.MAX_VALUE);
        brand.setMaxWidth(Double.MAX_VALUE);

        StackPane root = new StackPane(layout);
        root.getStyleClass().add("wl-auth-root");
        // On narrow windows the brand panel is hidden and the form takes the full width.
        root.widthProperty().addListener((obs, old, width) -> {
            // At 899 px the page is narrow: the brand panel is hidden and unmanaged, its column
            // drops to 0 % and the form takes 100 %. At 900 px or more the original split returns.
            boolean narrow = width.doubleValue() < 900;
            brand.setVisible(!narrow);
            brand.setManaged(!narrow);
            brandColumn.setPercentWidth(narrow ? 0 : 51.2);
            formColumn.setPercentWidth(narrow ? 100 : 48.8);
        });
        return root;
    }

    /**
     * The rectangle's size is bound rather than copied, so the clip keeps following the region as
     * it resizes.
     */
    private static Rectangle createSizeClip(Region region) {
        Rectangle rectangle = new Rectangle();
        rectangle.widthProperty().bind(region.widthProperty());
        rectangle.heightProperty().bind(region.heightProperty());
        return rectangle;
    }

    /**
     * A feature row puts the icon badge on the left and the title plus description on the right.
     * Growing the text box gives it the remaining width, so the description wraps instead of
     * widening the row.
     */
    private static Node createFeatureRow(Node glyph, String title, String description) {
        StackPane badge = createStackPane("auth-feature-icon", glyph);
        Label head = createBoundLabel(title, "auth-feature-title");
        Label body = wrapLabel(createBoundLabel(description, "auth-feature-text"));
        VBox text = createVBox(0, null, head, body);
        HBox row = createHBox(14, null, badge, growHorizontally(text));
        // TOP_LEFT keeps the badge level with the title when the description runs to several
        // lines.
        row.setAlignment(Pos.TOP_LEFT);
        return row;
    }

    public static Label createTitle(String title) {
        Label label = createBoundLabel(title, "auth-title");
        VBox.setMargin(label, new Insets(0, 0, 6, 0));
        return label;
    }

    public static Label createSubtitle(String text) {
        Label label = wrapLabel(createBoundLabel(text, "auth-sub"));
        VBox.setMargin(label, new Insets(0, 0, 28, 0));
        return label;
    }

    /** A hidden success/error banner. */
    public static HBox createAlert(String variant) {
        // The variant, such as "success" or "error", goes into the style string alongside
        // auth-alert. The banner starts hidden and unmanaged, so it takes no space until
        // setAlertText gives it text.
        HBox alert = createHBox(0, "auth-alert " + variant);
        VBox.setMargin(alert, new Insets(0, 0, 20, 0));
        setVisibleAndManaged(alert, false);
        return alert;
    }

    public static void setAlertText(HBox alert, String text) {
        // Any earlier message label is replaced rather than appended. The text is translated once,
        // at call time. A null or empty text hides the banner again.
        alert.getChildren().setAll(wrapLabel(createLabel(Translations.translate(text))));
        setVisibleAndManaged(alert, text != null && !text.isEmpty());
    }

    /** Wraps an input with an optional leading icon and an optional trailing node. */
    public static StackPane createInputField(Node glyph, TextField field, Node trailing) {
        // The field is always child 0 of the returned StackPane. PasswordInput relies on that
        // index when it swaps in its own stack.
        field.getStyleClass().add("auth-input");
        StackPane root = new StackPane(field);
        if (glyph != null) {
            StackPane iconBox = createStackPane("auth-input-lead", glyph);
            // The icon ignores the mouse so that clicks on it reach the field underneath. Its max
            // size is capped at its preferred size so the StackPane does not stretch it over the
            // field.
            iconBox.setMouseTransparent(true);
            iconBox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            StackPane.setAlignment(iconBox, Pos.CENTER_LEFT);
            StackPane.setMargin(iconBox, new Insets(0, 0, 0, 14));
            root.getChildren().add(iconBox);
        }
        if (trailing != null) {
            StackPane.setAlignment(trailing, Pos.CENTER_RIGHT);
            StackPane.setMargin(trailing, new Insets(0, 6, 0, 0));
            root.getChildren().add(trailing);
        }
        return root;
    }

    public static Label createFieldLabel(String text) {
        Label label = createBoundLabel(text, "auth-field-label");
        VBox.setMargin(label, new Insets(0, 0, 7, 0));
        return label;
    }

    public static Label createFieldError() {
        // The error label starts empty, hidden and unmanaged, so an error-free group takes up only
        // its label and input.
        Label error = wrapLabel(createLabel("", "field-error"));
        VBox.setMargin(error, new Insets(6, 0, 0, 0));
        setVisibleAndManaged(error, false);
        return error;
    }

    /** Shows or clears a field's inline error, marking its input invalid. */
    public static void setFieldError(Label error, TextField field, String message) {
        // A null message clears the text. Visibility and the is-invalid class are both driven by
        // the same null-or-empty test, so the error label and the input's style always agree.
        error.setText(message == null ? "" : Translations.translate(message));
        setVisibleAndManaged(error, message != null && !message.isEmpty());
        toggleStyleClass(field, "is-invalid", message != null && !message.isEmpty());
    }

    public static VBox createFieldGroup(Node... nodes) {
        VBox group = createVBox(0, "field", nodes);
        VBox.setMargin(group, new Insets(0, 0, 18, 0));
        return group;
    }

    public static Icon createMailIcon() {
        return Icon.create(18, 2, Icon.roundedRectPath(2, 4, 20, 16, 2), "m22 7-10 6L2 7");
    }

    public static Icon createLockIcon() {
        return Icon.lock(18, 2);
    }

    /** A password field with the eye show/hide toggle. */
    public static final class PasswordInput {

        /**
         * The two fields hold the same text through the bidirectional binding set up in the
         * constructor. passwordField is the one read and written by value and setValue.
         */
        public final PasswordField passwordField = new PasswordField();
        public final TextField textField = new TextField();
        public final StackPane container;

        /**
         * The flag records which field is visible; false means the masked field is shown.
         */
        private boolean revealed = false;

        public PasswordInput(String placeholder, Node leadIcon) {
            bindPromptText(passwordField, placeholder);
            bindPromptText(textField, placeholder);
            textField.textProperty().bindBidirectional(passwordField.textProperty());
            passwordField.getStyleClass().add("auth-input");
            textField.getStyleClass().add("auth-input");
            // Only the masked field is visible at first.
            setVisibleAndManaged(textField, false);

            Button toggle = new Button();
            toggle.getStyleClass().add("auth-reveal");
            Icon open = Icon.create(18, 2, "M1 12s4-8 11-8 11 8 11 8-4 8-11 8-11-8-11-8z",
                    Icon.circlePath(12, 12, 3));
            Icon closed = Icon.create(18, 2, "M17.94 17.94A10.07 10.07 0 0 1 12 20c-7 0-11-8-11-8a18.45 18.45 0 0 1 5.06-5.94M9.9 4.24A9.12 9.12 0 0 1 12 4c7 0 11 8 11 8a18.5 18.5 0 0 1-2.16 3.19m-6.72-1.07a3 3 0 1 1-4.24-4.24",
                    Icon.linePath(1, 1, 23, 23));
            toggle.setGraphic(open);
            installTooltip(toggle, "Show password");
            toggle.setOnAction(e -> {
                // Each click flips the flag, then swaps the icon and tooltip and shows exactly one
                // of the two fields. Focus moves to the field now visible, and the caret goes to
                // the end so typing continues after the existing text.
                revealed = !revealed;
                toggle.setGraphic(revealed ? closed : open);
                installTooltip(toggle, revealed ? "Hide password" : "Show password");
                setVisibleAndManaged(textField, revealed);
                setVisibleAndManaged(passwordField, !revealed);
                TextField focus = revealed ? textField : passwordField;
                focus.requestFocus();
                focus.end();
            });

            StackPane stack = new StackPane(passwordField, textField);
            // A spare TextField is passed only to obtain the lead-icon and trailing-toggle layout.
            // It is then replaced at index 0, where createInputField always puts its field.
            container = createInputField(leadIcon, new TextField(), toggle);
            // Swap in our reveal stack where createInputField placed a plain text field.
            container.getChildren().set(0, stack);
        }

        public String value() {
            return passwordField.getText();
        }

        public void setValue(String value) {
            passwordField.setText(value);
        }

        /**
         * Both fields are marked, so the invalid style survives toggling between masked and plain.
         */
        public void setInvalid(boolean invalid) {
            toggleStyleClass(passwordField, "is-invalid", invalid);
            toggleStyleClass(textField, "is-invalid", invalid);
        }

        /**
         * Pressing Enter in either field runs the action. Each call replaces the handler set by
         * the previous one.
         */
        public void setOnSubmit(Runnable action) {
            passwordField.setOnAction(e -> action.run());
            textField.setOnAction(e -> action.run());
        }
    }
}
