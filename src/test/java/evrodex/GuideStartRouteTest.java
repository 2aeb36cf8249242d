package evrodex;

import static evrodex.FxHarness.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import stubs.BackendStub;

/** The guide as the start route: the guide opens, and the main window still loads its page. */
class GuideStartRouteTest {

    @Test
    void guideStartRouteAlsoLoadsTheHomePages() throws Exception {
        BackendStub backend = FxHarness.backend();
        String token = backend.createUser("Test User", "guide@example.com", "secret123");
        backend.givePlan("guide@example.com", 1, 30);
        Files.writeString(Path.of(System.getProperty("wl.data.dir"), "local-storage.json"),
                "{\"wlToken\": \"" + token + "\", \"wlRemember\": \"1\"}");

        FxHarness.startApp("evrodex://guide?lang=fr#timers");
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof WebView web
                && String.valueOf(web.getEngine().getLocation()).endsWith("/guide/fr.html#timers")));
        waitFor(() -> PageRouter.getInstance().path().equals("/songs"));
    }
}
