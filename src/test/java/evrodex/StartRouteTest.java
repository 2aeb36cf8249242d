/*
 * Starts the app on a flag, a full URL and a second path, and checks PageRouter.parseRoute on one
 * complex route and on an empty one.
 */
package evrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The start: the first non-flag launch argument is the route the program opens. */
class StartRouteTest {

    @Test
    void launchArgumentReachesTheRouter() {
        // The URL picks the page rather than the later /register, and its %20 reaches the page
        // decoded as a space.
        FxHarness.startApp("--verbose", "https://host.example/login?status=Hello%20there#top", "/register");
        FxHarness.waitFor(() -> "/login".equals(PageRouter.getInstance().path()));
        assertTrue(FxHarness.showsText("Hello there"), "the query reaches the sign-in page");
    }

    @Test
    void routesSplitIntoPathQueryAndFragment() {
        var route = PageRouter.parseRoute("/songs/12/edit/?a=1&flag&a=2#part?x=y");
        assertEquals("/songs/12/edit", route.path());
        // A repeated key keeps its last value (a=2), and a key with no '=' maps to an empty
        // string.
        assertEquals(Map.of("a", "2", "flag", ""), route.query());
        // Only the first '#' splits the route, so a later '?' stays inside the fragment instead of
        // starting a query.
        assertEquals("part?x=y", route.fragment());
        assertEquals("/", PageRouter.parseRoute("").path());
    }
}
