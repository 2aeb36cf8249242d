/*
 * A singleton router that maps an href to a page shown in the attached StackPane, or to a separate
 * window. navigate parses the href, redirects "/", "/home" and unknown paths, and for pages that
 * need a user it first resolves the session asynchronously. navCount tags each call, so only the
 * newest navigation's callback, run on the FX thread, may act. show disposes the old page, records
 * the path and swaps the host's content. attach must be called before any page is shown.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;

public final class PageRouter {
    private static final PageRouter instance = new PageRouter();
    private StackPane host;
    private PageView currentPage;

    private final ReadOnlyStringWrapper path = new ReadOnlyStringWrapper("");
    private int navCount = 0;

    private PageRouter() {}

    public static PageRouter getInstance() { return instance; }
    public void attach(StackPane host) { this.host = host; }
    public ReadOnlyStringProperty pathProperty() { return path.getReadOnlyProperty(); }
    public String path() { return path.get(); }

    public interface PageView {
        Parent createView();
        default void dispose() {}
    }

    public record Route(String path, Map<String, String> query, String fragment) {
        public String param(String name) { return query.getOrDefault(name, null); }
    }

    /**
     * The fragment is cut off first, then the query, and each key and value is URL-decoded. A
     * duplicate key keeps its last value. Slashes are trimmed and one leading slash is added:
     * "//songs/?a=1&flag#x" gives path "/songs", query {a=1, flag=""}, fragment "x", and "" gives
     * "/". A null href throws.
     */
    public static Route parseRoute(String href) {
        String fragment = "";
        int hash = href.indexOf('#');
        if (hash >= 0) { fragment = href.substring(hash + 1); href = href.substring(0, hash); }

        Map<String, String> query = new LinkedHashMap<>();
        int q = href.indexOf('?');
        if (q >= 0) {
            for (String item : href.substring(q + 1).split("&")) {
                if (item.isEmpty()) continue;
                int eq = item.indexOf('=');
                String key = eq < 0 ? item : item.substring(0, eq);
                String value = eq < 0 ? "" : item.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            href = href.substring(0, q);
        }

        String pathname = "/" + href.replaceAll("^/+", "").replaceAll("/+$", "");
        return new Route(pathname, query, fragment);
    }

    public void navigate(String href) {
        Route route = parseRoute(href);
        // The id is taken before any redirect. Each nested navigate call increments navCount
        // again, which supersedes any callback still pending from this call.
        int id = ++navCount;
        String pathname = route.path();

        if (pathname.equals("/") || pathname.equals("/home")) {
            navigate("/songs" + (route.fragment().isEmpty() ? "" : "#" + route.fragment()));
            return;
        }

        if (pathname.equals("/guide")) {
            GuideWindow.show(route.param("lang"), route.fragment());
            // The guide opens in its own window. If no page has been shown yet, the default page
            // is loaded so the host is not left empty.
            if (currentPage == null) navigate("/");
            return;
        }

        if (pathname.equals("/login")) {
            // Sign-in and sign-up are only for logged-out users. A logged-in user is sent to "/".
            isLoggedOut().thenAccept(loggedOut -> runIfCurrent(id, () -> {
                if (loggedOut) show(pathname, new SignInScreen(route)); else navigate("/");
            }));
            return;
        }
        if (pathname.equals("/register")) {
            isLoggedOut().thenAccept(loggedOut -> runIfCurrent(id, () -> {
                if (loggedOut) show(pathname, new SignUpView()); else navigate("/");
            }));
            return;
        }
        if (pathname.equals("/password/forgot")) { show(pathname, new ForgotPasswordScreen()); return; }
        if (pathname.startsWith("/password/reset/")) {
            show(pathname, new PasswordResetView(pathname.substring("/password/reset/".length()),
                    route.param("email")));
            return;
        }
        if (pathname.equals("/upgrade")) {
            loadUser().thenAccept(user -> runIfCurrent(id, () -> {
                if (user == null) navigate("/login");
                else show(pathname, new PlansView());
            }));
            return;
        }

        // These paths open a separate display window instead of a page. They require a user whose
        // subscription has not expired.
        if (pathname.equals("/lyrics") || pathname.equals("/text")
                || pathname.equals("/VideOnly") || pathname.equals("/video")) {
            loadUser().thenAccept(user -> runIfCurrent(id, () -> {
                if (user == null) navigate("/login");
                else if (JsonUtils.getBool(user, "subscription_expired")) navigate("/upgrade");
                else {
                    DisplayWindow.DisplayMode mode = switch (pathname) {
                        case "/text" -> DisplayWindow.DisplayMode.TEXT;
                        case "/VideOnly" -> DisplayWindow.DisplayMode.VIDEO_ONLY;
                        case "/video" -> DisplayWindow.DisplayMode.VIDEO;
                        default -> DisplayWindow.DisplayMode.LYRICS;
                    };
                    DisplayManager.showDisplay(mode);
                    if (currentPage == null) navigate("/");
                }
            }));
            return;
        }

        if (HomeView.isRoutePath(pathname)) {
            loadUser().thenAccept(user -> runIfCurrent(id, () -> {
                if (user == null) { navigate("/login"); return; }
                if (JsonUtils.getBool(user, "subscription_expired")) { navigate("/upgrade"); return; }
                // An existing HomeView is reused, so only its inner route changes and no new view
                // is built.
                HomeView home = currentPage instanceof HomeView h ? h : null;
                if (home == null) { home = new HomeView(); show(pathname, home); }
                else path.set(pathname); // home already shown: only the path changes
                home.navigate(route);
            }));
            return;
        }

        // Unknown paths go to "/", which in turn redirects to "/songs".
        navigate("/");
    }

    /**
     * Runs action later on the FX thread, and only if no navigate call has happened since id was
     * taken. Example: navigate("/lyrics") takes id 5, then navigate("/upgrade") takes id 6 before
     * the user loads, so the callback for 5 finds navCount 6 and does nothing.
     */
    private void runIfCurrent(int id, Runnable action) {
        Platform.runLater(() -> { if (id == navCount) action.run(); });
    }

    /**
     * A cached user completes at once; otherwise the user is fetched. A null result means logged
     * out.
     */
    private CompletableFuture<JsonNode> loadUser() {
        JsonNode user = AuthSession.getInstance().currentUser.get();
        return user != null ? CompletableFuture.completedFuture(user)
                : AuthSession.getInstance().fetchMe();
    }

    private CompletableFuture<Boolean> isLoggedOut() {
        return loadUser().thenApply(user -> user == null);
    }

    private void show(String pathname, PageView page) {
        // The old page is disposed before being replaced. Modal.closeAll runs after the swap so
        // dialogs from the previous page do not stay open.
        if (currentPage != null) currentPage.dispose();
        currentPage = page;
        path.set(pathname);
        host.getChildren().setAll(page.createView());
        Modal.closeAll();
    }
}
