/*
 * Requests a password-reset email. The constructor builds the form once through AuthViews, and
 * createView returns that same tree. submit posts the email while the submitting flag blocks
 * repeats. On success it shows the server's message or a fallback in the success banner. On
 * failure it routes the "email" field error to the inline error and the "_" entry to the error
 * banner. A language listener keeps the button label in step with the submitting state, and
 * dispose must be called to detach it.
 */
package evrodex;

import static evrodex.AuthViews.createAlert;
import static evrodex.AuthViews.createAuthPage;
import static evrodex.AuthViews.createFieldError;
import static evrodex.AuthViews.createFieldGroup;
import static evrodex.AuthViews.createFieldLabel;
import static evrodex.AuthViews.createInputField;
import static evrodex.AuthViews.createMailIcon;
import static evrodex.AuthViews.createSubtitle;
import static evrodex.AuthViews.createTitle;
import static evrodex.AuthViews.setAlertText;
import static evrodex.AuthViews.setFieldError;
import static evrodex.FxUtils.addStyleClasses;
import static evrodex.FxUtils.createBoundLabel;
import static evrodex.FxUtils.createHBox;

import java.util.Map;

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

public final class ForgotPasswordScreen implements PageRouter.PageView {

    private final Parent root;
    private final TextField emailField = new TextField();
    private final Button submitButton = new Button();
    private final HBox successAlert = createAlert("success");
    private final HBox errorAlert = createAlert("error");
    private final Label emailError = createFieldError();

    /**
     * The flag is true from the moment the request is sent until either callback runs. It blocks a
     * second submit from Enter or the button, and it picks the label the language listener shows.
     */
    private boolean submitting = false;
    /** Removed in dispose(), so a page that was left is not held by the shared language property. */
    private javafx.beans.value.ChangeListener<String> languageListener;

    public ForgotPasswordScreen() {
        emailField.setPromptText("you@church.org");
        emailField.setOnAction(e -> submit());

        submitButton.getStyleClass().add("auth-btn");
        submitButton.setMaxWidth(Double.MAX_VALUE);
        submitButton.setText(Translations.translate("Send reset link"));
        // The listener is kept in a field so dispose can remove the same instance. It reads
        // submitting when the language changes, so a switch mid-request still shows the translated
        // "Sending…".
        Translations.languageProperty().addListener(languageListener = (obs, old, lang) ->
                submitButton.setText(Translations.translate(submitting ? "Sending…" : "Send reset link")));
        submitButton.setOnAction(e -> submit());
        VBox.setMargin(submitButton, new Insets(4, 0, 0, 0));

        Hyperlink backTo = addStyleClasses(new Hyperlink(), "auth-link");
        backTo.setStyle("-fx-font-size: 14px");
        backTo.textProperty().bind(Translations.bindText("Back to sign in"));
        backTo.setOnAction(e -> PageRouter.getInstance().navigate("/login"));
        HBox backRow = createHBox(4, null, createBoundLabel("Remembered it?", "auth-switch"), backTo);
        backRow.setAlignment(Pos.CENTER);
        VBox.setMargin(backRow, new Insets(24, 0, 0, 0));

        root = createAuthPage(
                createTitle("Forgot your password?"),
                createSubtitle("Enter the email you signed up with and we'll send you a link to choose a new password."),
                successAlert,
                errorAlert,
                createFieldGroup(
                        createFieldLabel("Email address"),
                        createInputField(createMailIcon(), emailField, null),
                        emailError),
                submitButton,
                backRow
        );

        // Focus is requested later, because during the constructor the field is not yet in a
        // displayed scene.
        Platform.runLater(emailField::requestFocus);
    }

    private void submit() {
        if (submitting) {
            return;
        }
        submitting = true;
        submitButton.setDisable(true);
        submitButton.setText(Translations.translate("Sending…"));
        // Both banners and the field error are cleared before sending, so messages from an earlier
        // attempt never stay next to the new result.
        setAlertText(successAlert, "");
        setAlertText(errorAlert, "");
        setFieldError(emailError, emailField, null);

        // The first callback handles the response and the second handles a failure. Both reset the
        // button first.
        ApiClient.post("/api/auth/password/forgot", JsonUtils.objectOf("email", emailField.getText()))
                .then(response -> {
                    resetSubmitButton();
                    String message = JsonUtils.getText(response, "message");
                    // An empty message from the server falls back to the built-in success text.
                    setAlertText(successAlert, message.isEmpty() ? "We have emailed your password reset link." : message);
                }, error -> {
                    resetSubmitButton();
                    Map<String, String> errors = ApiClient.fieldErrors(error);
                    // A missing "email" entry yields null, which clears the inline error. A
                    // missing "_" entry yields an empty string, which keeps the error banner
                    // hidden.
                    setFieldError(emailError, emailField, errors.get("email"));
                    setAlertText(errorAlert, errors.getOrDefault("_", ""));
                });
    }

    /**
     * Both outcomes share this reset, so the flag, the enabled state and the label change back
     * together.
     */
    private void resetSubmitButton() {
        submitting = false;
        submitButton.setDisable(false);
        submitButton.setText(Translations.translate("Send reset link"));
    }

    @Override
    public Parent createView() {
        return root;
    }

    @Override
    public void dispose() {
        Translations.languageProperty().removeListener(languageListener);
    }
}
