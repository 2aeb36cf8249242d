package evrodex;

import static evrodex.FxHarness.waitFor;

import org.junit.jupiter.api.Test;

/** Display Settings as the start route with the "titles" fragment: the Titles section is scrolled to. */
class SettingsStartRouteTest {

    @Test
    void titlesStartRouteScrollsToTheTitlesSection() throws Exception {
        FxHarness.rememberSession("Test User", "titles@example.com", 1, 30);

        FxHarness.startApp("evrodex://settings#titles");
        waitFor(() -> PageRouter.getInstance().path().equals("/settings"));
        waitFor(DisplaySettingsTest::titlesSectionNearTheTop);
    }
}
