/*
 * Sign-in page. A "status" route parameter, if present, is shown in an info banner above the form.
 * Enter in the email field, Enter in either password field, or the button all call submit, and the
 * submitting flag blocks repeats. submit calls AuthSession.login: success navigates to "/", while
 * failure re-enables the form and shows the server's field errors through showErrors. As on the
 * forgot-password page, a language listener relabels the button and dispose removes it.
 */
package evrodex;

import static evrodex.AuthViews.createAlert;
import static evrodex.AuthViews.createAuthPage;
import static evrodex.AuthViews.createFieldError;
import static evrodex.AuthViews.createFieldGroup;
import static evrodex.AuthViews.createFieldLabel;
import static evrodex.AuthViews.createInputField;
import static evrodex.AuthViews.createMailIcon;
import static evrodex.AuthViews.createLockIcon;
import static evrodex.AuthViews.createSubtitle;
import static evrodex.AuthViews.createTitle;
import static evrodex.AuthViews.setAlertText;
import static evrodex.AuthViews.setFieldError;
import static evrodex.FxUtils.addStyleClasses;
import static evrodex.FxUtils.createBoundLabel;
import static evrodex.FxUtils.createHBox;
import static evrodex.FxUtils.createSpacer;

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

import evrodex.AuthViews.PasswordInput;

public final class SignInScreen implements PageRouter.PageView {

    private final Parent root;
    private final TextField emailField = new TextField();
    private final PasswordInput passwordInput = new PasswordInput("Your password", createLockIcon());
    private final Button submitButton = new Button();
    private final HBox errorAlert = createAlert("error");
    private final Label emailError = createFieldError();
    private final Label passwordError = createFieldError();

    private boolean submitting = false;
    /** Removed in dispose(), so a page that was left is not held by the shared language property. */
    private javafx.beans.value.ChangeListener<String> languageListener;

    public SignInScreen(PageRouter.Route route) {
        HBox info = createAlert("success");
        // A missing status gives an empty text, so the banner stays hidden. Any status text is
        // passed through translation by setAlertText.
        setAlertText(info, route.param("status") == null ? "" : route.param("status"));

        emailField.setPromptText("you@church.org");
        emailField.setOnAction(e -> submit());
        // The submit hook covers both the masked and the revealed password fields.
        passwordInput.setOnSubmit(this::submit);

        Hyperlink forgot = addStyleClasses(new Hyperlink(), "auth-link");
        forgot.textProperty().bind(Translations.bindText("Forgot password?"));
        forgot.setOnAction(e -> PageRouter.getInstance().navigate("/password/forgot"));
        HBox passwordRow = createHBox(0, "field-row", createFieldLabel("Password"), createSpacer(), forgot);
        VBox.setMargin(passwordRow, new Insets(0, 0, 7, 0));
        // The reused field label sits inside a row that already carries the 7 px bottom margin. So
        // the label's own padding and VBox margin are cleared, to stop the spacing from doubling.
        passwordRow.getChildren().get(0).setStyle("-fx-padding: 0");
        VBox.setMargin(passwordRow.getChildren().get(0), null);

        submitButton.getStyleClass().add("auth-btn");
        submitButton.setMaxWidth(Double.MAX_VALUE);
        VBox.setMargin(submitButton, new Insets(26, 0, 0, 0));
        submitButton.setText(Translations.translate("Sign in"));
        // The listener is stored so dispose can remove it. It chooses the label from submitting at
        // the moment the language changes.
        Translations.languageProperty().addListener(languageListener = (obs, old, lang) ->
                submitButton.setText(Translations.translate(submitting ? "Signing in…" : "Sign in")));
        submitButton.setOnAction(e -> submit());

        Hyperlink createAccount = addStyleClasses(new Hyperlink(), "auth-link");
        createAccount.setStyle("-fx-font-size: 14px");
        createAccount.textProperty().bind(Translations.bindText("Create an account"));
        createAccount.setOnAction(e -> PageRouter.getInstance().navigate("/register"));
        HBox switchRow = createHBox(4, null, createBoundLabel("New to Worship Light?", "auth-switch"), createAccount);
        switchRow.setAlignment(Pos.CENTER);
        VBox.setMargin(switchRow, new Insets(24, 0, 0, 0));

        root = createAuthPage(
                createTitle("Welcome back"),
                createSubtitle("Sign in to continue to your Worship Light dashboard."),
                info,
                errorAlert,
                createFieldGroup(
                        createFieldLabel("Email address"),
                        createInputField(createMailIcon(), emailField, null),
                        emailError),
                createFieldGroup(passwordRow, passwordInput.container, passwordError),
                submitButton,
                switchRow
        );

        Platform.runLater(emailField::requestFocus);
    }

    private void submit() {
        if (submitting) {
            return;
        }
        submitting = true;
        submitButton.setDisable(true);
        submitButton.setText(Translations.translate("Signing in…"));
        // An empty map clears the banner and both inline errors before the new attempt.
        showErrors(Map.of());

        AuthSession.getInstance().login(emailField.getText(), passwordInput.value(), true,
                response -> {
                    submitting = false;
                    submitButton.setDisable(false);
                    // On success the flag and the button are re-enabled before leaving for the "/"
                    // route.
                    PageRouter.getInstance().navigate("/");
                },
                error -> {
                    submitting = false;
                    submitButton.setDisable(false);
                    submitButton.setText(Translations.translate("Sign in"));
                    showErrors(ApiClient.fieldErrors(error));
                });
    }

    /**
     * The "_" entry feeds the general banner, while "email" and "password" feed their inline
     * errors. A missing key clears that error.
     */
    private void showErrors(Map<String, String> errors) {
        setAlertText(errorAlert, errors.getOrDefault("_", ""));
        setFieldError(emailError, emailField, errors.get("email"));
        // A temporary field receives the password error's invalid class, because PasswordInput has
        // two real fields. setInvalid on the next line marks both of them.
        setFieldError(passwordError, new TextField(), errors.get("password"));
        passwordInput.setInvalid(errors.containsKey("password"));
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
