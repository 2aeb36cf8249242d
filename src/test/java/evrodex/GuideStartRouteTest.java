package evrodex;

import static evrodex.FxHarness.waitFor;

import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** The guide as the start route: the guide opens, and the main window still loads its page. */
class GuideStartRouteTest {

    @Test
    void guideStartRouteAlsoLoadsTheHomePages() throws Exception {
        FxHarness.rememberSession("Test User", "guide@example.com", 1, 30);

        FxHarness.startApp("evrodex://guide?lang=fr#timers");
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof WebView web
                && String.valueOf(web.getEngine().getLocation()).endsWith("/guide/fr.html#timers")));
        waitFor(() -> PageRouter.getInstance().path().equals("/songs"));
    }
}
