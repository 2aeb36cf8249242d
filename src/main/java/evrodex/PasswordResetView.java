/*
 * Builds the "choose a new password" form and sends the reset token, email, new password and
 * confirmation to the server in one POST. The constructor routes Enter in every field, and the
 * button, to submit(). submit() checks locally that the two passwords match, then locks the form
 * through the submitting flag and the button state until the request settles. On success the
 * router goes to the login route with a URL-encoded status message in the query. On failure the
 * flag and button are restored and the server's field errors go through showErrors, and the
 * language listener added in the constructor must be removed through dispose().
 */
package evrodex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import evrodex.AuthViews.PasswordInput;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * "Choose a new password" page. Collects email, new password and confirmation, posts to {@code /api/auth/password/reset}, and
 * navigates back to the login page with a status message on success.
 */
public final class PasswordResetView implements PageRouter.PageView {

    private final Parent       root;
    /**
     * Reset token given to the constructor and sent unchanged as the "token" field of the request
     * body.
     */
    private final String       token;

    private final TextField     emailField    = new TextField();
    private final PasswordInput passwordField = new PasswordInput("At least 8 characters", AuthViews.createLockIcon());
    private final PasswordInput confirmField  = new PasswordInput("Type it again",
            Icon.create(18, 2, "M12 22s8-4 8-10V5l-8-3-8 3v7c0 6 8 10 8 10z"));
    private final Button       submitButton  = new Button();

    private final HBox  errorBox               = AuthViews.createAlert("error");
    private final Label emailError             = AuthViews.createFieldError();
    private final Label passwordError          = AuthViews.createFieldError();
    private final Label confirmError           = AuthViews.createFieldError();
    /**
     * Set just before the POST and cleared only in the error callback, so once a reset succeeds
     * any further Enter or click is ignored while navigation happens.
     */
    private       boolean submitting           = false;
    /** Removed in dispose(), so a page that was left is not held by the shared language property. */
    private javafx.beans.value.ChangeListener<String> languageListener;

    /**
     * @param token reset token sent with the request
     * @param prefillEmail optional email prefilled on the form
     */
    public PasswordResetView(String token, String prefillEmail) {
        this.token = token;

        // A null prefill becomes an empty string, which also makes the deferred focus step pick
        // the email field.
        emailField.setText(prefillEmail == null ? "" : prefillEmail);
        emailField.setPromptText("you@church.org");
        // Enter in the email field and in both password inputs runs the same submit path as the
        // button.
        emailField.setOnAction(e -> submit());

        passwordField.setOnSubmit(this::submit);
        confirmField.setOnSubmit(this::submit);

        Label passwordHint = FxUtils.createBoundLabel("Use 8 or more characters.", "field-hint");
        VBox.setMargin(passwordHint, new Insets(6, 0, 0, 0));

        submitButton.getStyleClass().add("auth-btn");
        submitButton.setMaxWidth(Double.MAX_VALUE);
        submitButton.setText(Translations.translate("Reset password"));
        // Re-translate the button label (including the in-flight "Saving…" label) when the language changes.
        Translations.languageProperty().addListener(languageListener = (obs, o, n) ->
                submitButton.setText(Translations.translate(submitting ? "Saving…" : "Reset password")));
        submitButton.setOnAction(e -> submit());
        VBox.setMargin(submitButton, new Insets(4, 0, 0, 0));

        Hyperlink backLink = FxUtils.addStyleClasses(new Hyperlink(), "auth-link");
        backLink.setStyle("-fx-font-size: 14px");
        backLink.textProperty().bind(Translations.bindText("Back to sign in"));
        backLink.setOnAction(e -> PageRouter.getInstance().navigate("/login"));
        var backRow = FxUtils.createHBox(4, null,
                FxUtils.createBoundLabel("Remembered it?", "auth-switch"),
                backLink);
        backRow.setAlignment(Pos.CENTER);
        VBox.setMargin(backRow, new Insets(24, 0, 0, 0));

        root = AuthViews.createAuthPage(
                AuthViews.createTitle("Choose a new password"),
                AuthViews.createSubtitle("Pick a new password for your Worship Light account. You'll use it the next time you sign in."),
                errorBox,
                AuthViews.createFieldGroup(
                        AuthViews.createFieldLabel("Email address"),
                        AuthViews.createInputField(AuthViews.createMailIcon(), emailField, null),
                        emailError),
                AuthViews.createFieldGroup(
                        AuthViews.createFieldLabel("New password"),
                        passwordField.container,
                        passwordHint, passwordError),
                AuthViews.createFieldGroup(
                        AuthViews.createFieldLabel("Confirm new password"),
                        confirmField.container,
                        confirmError),
                submitButton,
                backRow);

        // Focus the email field if it is blank, else the password field, on the next pulse.
        Platform.runLater(() -> {
            if (emailField.getText().isEmpty()) {
                emailField.requestFocus();
            } else {
                // The focus goes to the text field held inside the PasswordInput wrapper, not to
                // its container.
                passwordField.passwordField.requestFocus();
            }
        });
    }

    /**
     * Returns at once while a request is in flight; a password mismatch is reported without any
     * network call.
     */
    private void submit() {
        if (submitting) return;

        // Client-side confirm-password match check.
        if (!passwordField.value().equals(confirmField.passwordField.getText())) {
            // The key matches the server's field name, so the message lands under the confirm
            // field and marks that input invalid. Because showErrors redraws from the whole map,
            // any earlier email or alert error is cleared at the same time.
            showErrors(Map.of("password_confirmation", "The passwords don't match."));
            return;
        }

        submitting = true;
        submitButton.setDisable(true);
        submitButton.setText(Translations.translate("Saving…"));
        // An empty map clears the alert and every field error before sending: each lookup yields
        // null and "_" falls back to "".
        showErrors(Map.of());

        // The body keys mirror the keys showErrors reads back from a failed response, so server
        // errors line up with the matching fields.
        ApiClient.post("/api/auth/password/reset", JsonUtils.objectOf(
                "token", token,
                "email", emailField.getText(),
                "password", passwordField.value(),
                "password_confirmation", confirmField.passwordField.getText()))
                .then(result -> PageRouter.getInstance().navigate(
                        "/login?status=" + URLEncoder.encode(
                                "Your password has been reset. You can sign in now.", StandardCharsets.UTF_8)),
                error -> {
                    // Restoring the flag, the enabled state and the label lets the user edit and
                    // retry; the language listener reads the same flag, so it also shows "Reset
                    // password" again.
                    submitting = false;
                    submitButton.setDisable(false);
                    submitButton.setText(Translations.translate("Reset password"));
                    // fieldErrors turns the failure into the same key-to-message map used for
                    // local validation, with "_" for form-wide messages.
                    showErrors(ApiClient.fieldErrors(error));
                });
    }

    private void showErrors(Map<String, String> errors) {
        // "_" carries messages that belong to no single field; when it is absent, the alert text
        // is set to "".
        AuthViews.setAlertText(errorBox, errors.getOrDefault("_", ""));
        AuthViews.setFieldError(emailError,   emailField,               errors.get("email"));
        // The password message goes to its label here, and the PasswordInput's own invalid styling
        // is set on the next line from whether the key is present.
        AuthViews.setFieldError(passwordError, new TextField(),         errors.get("password"));
        passwordField.setInvalid(errors.containsKey("password"));
        AuthViews.setFieldError(confirmError, new TextField(),          errors.get("password_confirmation"));
        confirmField.setInvalid(errors.containsKey("password_confirmation"));
    }

    @Override
    public Parent createView() {
        return root;
    }

    @Override
    public void dispose() {
        // Pairs with the addListener call in the constructor and takes out the same lambda
        // instance that was stored there.
        Translations.languageProperty().removeListener(languageListener);
    }
}
