/*
 * Drives the sign-in, registration, password, plan, profile and log-out pages end to end against a
 * BackendStub. Each test prepares users or plans on the stub, moves through FxHarness routes,
 * fills text fields found by their prompt text, clicks buttons by caption and then waits for a
 * message or a route. The app and stub start once for the class, and the session is cleared before
 * each test, so no test depends on another having signed in. The helpers share one lookup rule: a
 * field is the first TextField whose prompt matches, and open compares the hosted page node before
 * and after navigating so a test never acts on the page it just left.
 */
package evrodex;

import static evrodex.FxHarness.byText;
import static evrodex.FxHarness.click;
import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.BackendStub;

/** Signing in, registering, passwords, plans, profile and log out, through the program's own pages. */
class AuthJobsTest {
    /**
     * Shared by all tests; copied from FxHarness only after startApp has run.
     */
    private static BackendStub backend;

    @BeforeAll
    static void start() {
        FxHarness.startApp();
        backend = FxHarness.backend;
    }

    @BeforeEach
    void signedOut() {
        // Runs on the FX thread, so each test starts signed out whatever order the tests run in.
        fx(() -> AuthSession.getInstance().clearSession());
    }

    @Test
    void signInShowsAWrongPasswordThenOpensTheHomePages() {
        backend.createUser("Grace Williams", "grace@example.com", "secret123");
        // The user gets a plan so that a good sign-in lands on /songs; the reset test's user has
        // none and ends on /upgrade.
        backend.givePlan("grace@example.com", 1, 30);
        open("/login", "/login");
        type("you@church.org", "grace@example.com");
        type("Your password", "wrong-one");
        click("Sign in");
        // The first attempt uses a wrong password, so the page must show this message before the
        // correct one is typed.
        byText("These credentials do not match our records.");

        type("Your password", "secret123");
        click("Sign in");
        waitFor(() -> PageRouter.getInstance().path().equals("/songs"));
        // A successful sign-in leaves a token under wlToken, read on the FX thread.
        assertNotNull(fx(() -> LocalStorage.getInstance().get("wlToken")));
    }

    @Test
    void registerShowsAFieldErrorThenSendsTheUnpaidUserToUpgrade() {
        open("/register", "/register");
        type("e.g. Grace Williams", "John Newton");
        type("you@church.org", "john@example.com");
        // "short" is 5 characters, under the minimum of 8, but the terms box is still unticked, so
        // that error shows first; the length error only appears after the box is ticked.
        type("At least 8 characters", "short");
        type("Type it again", "short");
        click("Create account");
        byText("Please agree to the terms and conditions.");
        // The page's first CheckBox is taken as the terms box, since the predicate accepts any
        // box.
        fx(() -> FxHarness.findAll(CheckBox.class, box -> true).getFirst().setSelected(true));
        click("Create account");
        byText("The password must be at least 8 characters.");

        type("At least 8 characters", "amazing-grace");
        type("Type it again", "amazing-grace");
        click("Create account");
        // "/" leads to /songs, which sends a user without a subscription on to the plans page.
        waitFor(() -> PageRouter.getInstance().path().equals("/upgrade"));
    }

    @Test
    void unpaidUserIsSentToThePlansPageUntilAPlanOpensTheHomePages() {
        // Signed in with false as the second argument; the expected redirect from /songs to
        // /upgrade is what this case relies on.
        FxHarness.signIn("paid@example.com", false);
        open("/songs", "/upgrade");
        byText("You don't have an active subscription.");

        backend.givePlan("paid@example.com", 1, 30);
        // Same path as before, so only the new page node in open shows that the page was built
        // again after the plan was given.
        open("/upgrade", "/upgrade");
        byText("PRO Monthly is active.");
        click("Back to dashboard");
        waitFor(() -> PageRouter.getInstance().path().equals("/songs"));
    }

    @Test
    void forgotAndResetPasswordThenSignInWithTheNewOne() {
        backend.createUser("Ruth Moab", "ruth@example.com", "old-password");
        open("/password/forgot", "/password/forgot");
        type("you@church.org", "ruth@example.com");
        click("Send reset link");
        byText("We have emailed your password reset link.");

        String token = backend.resetToken("ruth@example.com");
        // The token goes in the path and the email in the query; the expected path leaves out the
        // query, which router paths do not carry.
        open("/password/reset/" + token + "?email=ruth@example.com", "/password/reset/" + token);
        type("At least 8 characters", "new-password");
        // Differs from the first entry by one character, enough to trigger the mismatch message.
        type("Type it again", "new-passw0rd");
        click("Reset password");
        byText("The passwords don't match.");

        type("Type it again", "new-password");
        click("Reset password");
        byText("Your password has been reset. You can sign in now.");
        type("you@church.org", "ruth@example.com");
        type("Your password", "new-password");
        click("Sign in");
        // This user has no plan, so signing in ends on the plans page, not /songs.
        waitFor(() -> PageRouter.getInstance().path().equals("/upgrade"));
    }

    @Test
    void profileNameShowsInTheNavBarPasswordChangesAndLogOutEndsTheSession() {
        FxHarness.signIn("mary@example.com", true);
        FxHarness.navigate("/profile");
        type("Name", "mary magdalene");
        click("Save");
        byText("Profile updated successfully.");
        // The name was typed in lower case; the nav bar is expected to show each word capitalised.
        byText("Mary Magdalene");

        type("Current Password", "wrong-pass");
        type("New Password", "better-secret");
        type("Confirm New Password", "better-secret");
        click("Change password");
        byText("The current password is incorrect.");
        // The first attempt failed with another password, so this one must match the password the
        // harness's signIn set.
        type("Current Password", "secret123");
        click("Change password");
        byText("Password updated successfully.");
        // A successful change empties the password fields.
        assertEquals("", fx(() -> field("New Password").getText()));

        // The user menu opens on a mouse click rather than fire(), so a synthesized single primary
        // click at 0,0 with no modifier keys is dispatched to the HBox carrying the wl-user-toggle
        // class.
        fx(() -> FxHarness.findAll(HBox.class, box -> box.getStyleClass().contains("wl-user-toggle")).getFirst()
                .fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, false, null)));
        click("Log out");
        waitFor(() -> PageRouter.getInstance().path().equals("/login"));
        // Logging out removes the stored token as well as changing route.
        assertNull(fx(() -> LocalStorage.getInstance().get("wlToken")));
    }

    /** Navigates and waits until a new page is shown at the path. */
    private static void open(String route, String path) {
        // Captured before navigating; null if no page is hosted yet, which any new page differs
        // from.
        Node before = fx(AuthJobsTest::page);
        FxHarness.navigate(route);
        // Both checks are needed: when the route stays the same, the path matches at once, and
        // only a different node shows the new page is up.
        waitFor(() -> page() != before && PageRouter.getInstance().path().equals(path));
    }

    private static Node page() {
        // The scene root's first child is the StackPane that hosts the current route's page, as
        // its only or first child.
        StackPane app = (StackPane) EvroDexApp.getPrimaryStage().getScene().getRoot();
        StackPane routeHost = (StackPane) app.getChildren().getFirst();
        return routeHost.getChildren().isEmpty() ? null : routeHost.getChildren().getFirst();
    }

    private static TextField field(String prompt) {
        // getFirst throws if no field matches, so callers must wait for the field first, as type
        // does.
        return FxHarness.findAll(TextField.class, f -> prompt.equals(f.getPromptText())).getFirst();
    }

    private static void type(String prompt, String text) {
        // Pages are built asynchronously, so this waits for the field to exist; setText then
        // replaces the whole content instead of appending keystrokes.
        waitFor(() -> !FxHarness.findAll(TextField.class, f -> prompt.equals(f.getPromptText())).isEmpty());
        fx(() -> field(prompt).setText(text));
    }
}
