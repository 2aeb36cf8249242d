package evrodex;

import static evrodex.FxHarness.waitFor;

import org.junit.jupiter.api.Test;

/** A session remembered by an earlier run opens the home pages at start, without signing in. */
class AuthRestoreTest {

    @Test
    void rememberedSessionOpensTheHomePagesAtStart() throws Exception {
        FxHarness.rememberSession("Lydia Purple", "lydia@example.com", 2, 180);

        FxHarness.startApp();
        waitFor(() -> PageRouter.getInstance().path().equals("/songs"));
        FxHarness.byText("Lydia Purple");
    }
}
