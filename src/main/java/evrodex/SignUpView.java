/*
 * Builds the account-creation form and passes its values to the session's register call. submit()
 * does nothing while a request is pending or while the terms box is unticked. Otherwise it
 * disables the button and clears old errors, then sends the name, email, password and confirmation
 * in insertion order. Success leads to the home route. Failure re-enables the form and shows the
 * server errors by field key, where "_" means a form-wide alert, and the button label is
 * translated once when set rather than bound to the language.
 */
package evrodex;

import java.util.LinkedHashMap;
import java.util.Map;
import evrodex.AuthViews.PasswordInput;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * "Create account" page. Collects name, email, password and confirmation, registers via {@link AuthSession#register}, and navigates home
 * on success. Also links to the login screen and to the terms page.
 */
public final class SignUpView implements PageRouter.PageView {

    private final Parent       root;
    private final TextField    nameField   = new TextField();
    private final TextField    emailField  = new TextField();
    private final PasswordInput passwordField = new PasswordInput("At least 8 characters", AuthViews.createLockIcon());
    private final PasswordInput confirmField  = new PasswordInput("Type it again",
            Icon.create(18, 2, "M12 22s8-4 8-10V5l-8-3-8 3v7c0 6 8 10 8 10z"));
    private final CheckBox     termsCheck  = new CheckBox();
    private final Button       submitButton = new Button();

    private final HBox  errorBox               = AuthViews.createAlert("error");
    private final Label nameError              = AuthViews.createFieldError();
    private final Label emailError             = AuthViews.createFieldError();
    private final Label passwordError          = AuthViews.createFieldError();
    /**
     * Kept as a field so showErrors can hide it while a password error is shown, leaving one
     * message under the field.
     */
    private final Label passwordHint           = FxUtils.createBoundLabel("Use 8 or more characters.", "field-hint");
    /**
     * Set before registering and cleared in both callbacks; while it is set, clicks are ignored.
     */
    private       boolean submitting           = false;

    public SignUpView() {
        emailField.setPromptText("you@church.org");
        FxUtils.bindPromptText(nameField, "e.g. Grace Williams");

        VBox.setMargin(passwordHint, new Insets(6, 0, 0, 0));

        termsCheck.getStyleClass().add("auth-check");
        Hyperlink termsLink = FxUtils.addStyleClasses(new Hyperlink(), "auth-link");
        termsLink.setStyle("-fx-font-size: 14px");
        termsLink.textProperty().bind(Translations.bindText("terms and conditions"));
        termsLink.setOnAction(e -> EvroDexApp.openUrl("https://app.example/terms.html"));
        var termsRow = FxUtils.createHBox(6, null, termsCheck,
                FxUtils.createBoundLabel("I agree to the", "auth-check"),
                termsLink,
                FxUtils.createLabel(".", "auth-check"));
        VBox.setMargin(termsRow, new Insets(4, 0, 22, 0));

        submitButton.getStyleClass().add("auth-btn");
        submitButton.setMaxWidth(Double.MAX_VALUE);
        submitButton.setText(Translations.translate("Create account"));
        submitButton.setOnAction(e -> submit());

        Hyperlink signInLink = FxUtils.addStyleClasses(new Hyperlink(), "auth-link");
        signInLink.setStyle("-fx-font-size: 14px");
        signInLink.textProperty().bind(Translations.bindText("Sign in"));
        signInLink.setOnAction(e -> PageRouter.getInstance().navigate("/login"));
        var switchRow = FxUtils.createHBox(4, null,
                FxUtils.createBoundLabel("Already have an account?", "auth-switch"),
                signInLink);
        switchRow.setAlignment(Pos.CENTER);
        VBox.setMargin(switchRow, new Insets(24, 0, 0, 0));

        root = AuthViews.createAuthPage(
                AuthViews.createTitle("Create your account"),
                AuthViews.createSubtitle("Set up Worship Light for your church in under a minute."),
                errorBox,
                AuthViews.createFieldGroup(
                        AuthViews.createFieldLabel("Full name"),
                        AuthViews.createInputField(
                                Icon.create(18, 2, "M20 21v-2a4 4 0 0 0-4-4H8a4 4 0 0 0-4 4v2", Icon.circlePath(12, 7, 4)),
                                nameField, null),
                        nameError),
                AuthViews.createFieldGroup(
                        AuthViews.createFieldLabel("Email address"),
                        AuthViews.createInputField(AuthViews.createMailIcon(), emailField, null),
                        emailError),
                AuthViews.createFieldGroup(
                        AuthViews.createFieldLabel("Password"),
                        passwordField.container,
                        passwordError, passwordHint),
                AuthViews.createFieldGroup(
                        AuthViews.createFieldLabel("Confirm password"),
                        confirmField.container),
                termsRow,
                submitButton,
                switchRow);

        // Focus is requested on the next pulse, once the page has been built.
        Platform.runLater(nameField::requestFocus);
    }

    private void submit() {
        if (submitting) return;
        // Nothing is sent until the terms are agreed to.
        if (!termsCheck.isSelected()) {
            // The "_" key puts the message in the top alert; since showErrors redraws from the
            // whole map, all field errors are cleared too.
            showErrors(Map.of("_", "Please agree to the terms and conditions."));
            return;
        }
        submitting = true;
        submitButton.setDisable(true);
        submitButton.setText(Translations.translate("Creating your account…"));
        // An empty map clears the alert and every field error before the request goes out.
        showErrors(Map.of());

        // LinkedHashMap keeps the four fields in the order they are put.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("name", nameField.getText());
        data.put("email", emailField.getText());
        data.put("password", passwordField.value());
        // The confirmation is sent exactly as typed, alongside the password.
        data.put("password_confirmation", confirmField.value());

        AuthSession.getInstance().register(data,
                result -> {
                    // On success only the flag is reset; the button stays disabled while the
                    // router leaves this page.
                    submitting = false;
                    PageRouter.getInstance().navigate("/");
                },
                error -> {
                    submitting = false;
                    submitButton.setDisable(false);
                    submitButton.setText(Translations.translate("Create account"));
                    // fieldErrors turns the failure into a key-to-message map; unknown keys are
                    // ignored by showErrors.
                    showErrors(ApiClient.fieldErrors(error));
                });
    }

    private void showErrors(Map<String, String> errors) {
        AuthViews.setAlertText(errorBox, errors.getOrDefault("_", ""));
        AuthViews.setFieldError(nameError,     nameField,     errors.get("name"));
        AuthViews.setFieldError(emailError,    emailField,    errors.get("email"));
        // The password message goes to its label, while the PasswordInput's invalid styling is set
        // on the next line from whether the key is present.
        AuthViews.setFieldError(passwordError, new TextField(), errors.get("password"));
        passwordField.setInvalid(errors.containsKey("password"));
        // The hint is hidden and unmanaged while a password error is present, so the error takes
        // its place without leaving a gap, and it comes back once the error is gone.
        FxUtils.setVisibleAndManaged(passwordHint, !errors.containsKey("password"));
    }

    @Override
    public Parent createView() {
        return root;
    }
}
