package evrodex;

import static evrodex.FxHarness.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import stubs.BackendStub;

/** A session remembered by an earlier run opens the home pages at start, without signing in. */
class AuthRestoreTest {

    @Test
    void rememberedSessionOpensTheHomePagesAtStart() throws Exception {
        BackendStub backend = FxHarness.backend();
        String token = backend.createUser("Lydia Purple", "lydia@example.com", "secret123");
        backend.givePlan("lydia@example.com", 2, 180);
        // What an earlier run that signed in left in its local storage.
        Files.writeString(Path.of(System.getProperty("wl.data.dir"), "local-storage.json"),
                "{\"wlToken\": \"" + token + "\", \"wlRemember\": \"1\"}");

        FxHarness.startApp();
        waitFor(() -> PageRouter.getInstance().path().equals("/songs"));
        FxHarness.byText("Lydia Purple");
    }
}
