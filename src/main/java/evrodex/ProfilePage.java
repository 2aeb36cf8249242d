/*
 * Profile page with two cards: one saves the user's name, the other changes the password. Each
 * action first clears its card's alert and field errors, then sends a PUT request. Success shows
 * the server's message in that card's alert. Failure maps the server's field errors onto labels
 * under the inputs, with the "_" key used for a general error. The name field is filled from the
 * signed-in user once, when the page is built.
 */
package evrodex;

import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

// Profile page: edit the name and change the password.
public final class ProfilePage implements Page {
    private final VBox root = FxUtils.createVBox(0, "wl-profile");
    /**
     * Read once at construction; a later change to the current user does not update the field.
     */
    private final TextField nameField = new TextField((JsonUtils.getText(AuthSession.getInstance().currentUser.get(), "name")));
    private final PasswordField currentPassword = new PasswordField();
    private final PasswordField newPassword = new PasswordField();
    private final PasswordField confirmPassword = new PasswordField();
    /**
     * Alerts and error labels start hidden and take no layout space until a message is shown.
     */
    private final HBox profileAlert = alertBox();
    private final HBox passwordAlert = alertBox();
    private final Label nameError = errorLabel();
    private final Label currentError = errorLabel();
    private final Label newError = errorLabel();

    public ProfilePage() {
        FxUtils.bindPromptText(nameField, "Name");
        FxUtils.bindPromptText(currentPassword, "Current Password");
        FxUtils.bindPromptText(newPassword, "New Password");
        FxUtils.bindPromptText(confirmPassword, "Confirm New Password");

        Button saveButton = FxUtils.createButton("Save", null, "btn", "btn-dark", "btn-sm");
        saveButton.setOnAction(e -> saveProfile());
        Button changePasswordButton = FxUtils.createButton("Change password", null, "btn", "btn-dark", "btn-sm");
        changePasswordButton.setOnAction(e -> changePassword());

        VBox profileCard = card("Edit Profile", FxUtils.createVBox(10, "card-body",
                profileAlert, formGroup("Name", nameField, nameError)), saveButton);
        VBox passwordCard = card("Password", FxUtils.createVBox(10, "card-body",
                passwordAlert, formGroup("Current Password", currentPassword, currentError),
                formGroup("New Password", newPassword, newError),
                formGroup("Confirm New Password", confirmPassword, null)), changePasswordButton);
        VBox.setMargin(passwordCard, new Insets(20, 0, 0, 0));

        VBox body = FxUtils.createVBox(0, "wl-profile-body", profileCard, passwordCard);
        body.setPadding(new Insets(16));
        root.getChildren().add(FxUtils.growVertically(FxUtils.createScrollPane(body)));
    }

    private static HBox alertBox() {
        HBox box = FxUtils.createHBox(0, "wl-profile-alert");
        FxUtils.setVisibleAndManaged(box, false);
        return box;
    }

    private static Label errorLabel() {
        Label label = FxUtils.wrapLabel(FxUtils.createLabel("", "wl-profile-invalid"));
        FxUtils.setVisibleAndManaged(label, false);
        return label;
    }

    /**
     * A null error label is left out of the group, as for the confirmation field.
     */
    private static VBox formGroup(String label, TextInputControl input, Label error) {
        VBox group = FxUtils.createVBox(6, "form-group",
                FxUtils.createBoundLabel(label, "wl-form-label"), input);
        if (error != null) group.getChildren().add(error);
        return group;
    }

    private static VBox card(String title, VBox body, Button action) {
        Label heading = FxUtils.createBoundLabel(title, "wl-card-title");
        VBox header = FxUtils.createVBox(0, "card-header", heading);
        HBox footer = FxUtils.createHBox(0, "card-footer", action);
        return FxUtils.createVBox(0, "card wl-card", header, body, footer);
    }

    /**
     * Replaces the alert's text, then hides the alert when the message is null or empty, so
     * passing "" clears it.
     */
    private static void showAlert(HBox alert, String message) {
        alert.getChildren().setAll(FxUtils.wrapLabel(FxUtils.createLabel(Translations.translate(message))));
        FxUtils.setVisibleAndManaged(alert, message != null && !message.isEmpty());
    }

    /**
     * The label is shown and the field gets .is-invalid only for a non-empty message; null clears
     * the text, hides the label and removes the class.
     */
    private static void showFieldError(Label label, TextInputControl field, String message) {
        label.setText(message == null ? "" : Translations.translate(message));
        FxUtils.setVisibleAndManaged(label, message != null && !message.isEmpty());
        FxUtils.toggleStyleClass(field, "is-invalid", message != null && !message.isEmpty());
    }

    @Override public Node getRoot() { return root; }

    private void saveProfile() {
        showAlert(profileAlert, "");
        showFieldError(nameError, nameField, null);
        // The request carries the form's name together with the current user's email, unchanged.
        ApiClient.put("/api/profile", JsonUtils.objectOf(
                "name", nameField.getText(), "email", JsonUtils.getText(AuthSession.getInstance().currentUser.get(), "email"))).onResultOrError(data -> {
            showAlert(profileAlert, JsonUtils.getText(data, "message"));
            // Refetches the signed-in user after the save succeeds.
            AuthSession.getInstance().fetchMe();
        }, err -> {
            Map<String, String> errors = ApiClient.fieldErrors(err);
            // A name error wins. Otherwise the general "_" error is shown, or null, which hides
            // the label.
            showFieldError(nameError, nameField, errors.containsKey("name") ? errors.get("name") : errors.get("_"));
        });
    }

    private void changePassword() {
        showAlert(passwordAlert, "");
        showFieldError(currentError, currentPassword, null);
        showFieldError(newError, newPassword, null);
        ApiClient.put("/api/profile/password", JsonUtils.objectOf(
                "old_password", currentPassword.getText(), "password", newPassword.getText(),
                "password_confirmation", confirmPassword.getText())).onResultOrError(data -> {
            showAlert(passwordAlert, JsonUtils.getText(data, "message"));
            currentPassword.clear();
            newPassword.clear();
            confirmPassword.clear();
        }, err -> {
            Map<String, String> errors = ApiClient.fieldErrors(err);
            // Each field shows its own error or is cleared by a null. A general "_" error is
            // applied last, so it replaces the current-password error.
            showFieldError(currentError, currentPassword, errors.get("old_password"));
            showFieldError(newError, newPassword, errors.get("password"));
            if (errors.containsKey("_")) showFieldError(currentError, currentPassword, errors.get("_"));
        });
    }
}
