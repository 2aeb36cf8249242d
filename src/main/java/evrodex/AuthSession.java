package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * The desktop app's authentication session. The JWT is kept in
 * {@link LocalStorage} under {@code wlToken} and the logged-in {@code user}
 * record in memory; reactive consumers bind to {@link #currentUser}.
 */
public final class AuthSession {

    private static final String TOKEN_KEY = "wlToken";
    private static final String REMEMBER_KEY = "wlRemember";
    /**
     * Created when the class is first used, so the constructor's stale-token cleanup runs once per
     * process.
     */
    private static final AuthSession INSTANCE = new AuthSession();

    /** The currently logged-in user, or null. */
    public final ObjectProperty<JsonNode> currentUser = new SimpleObjectProperty<>(null);

    /** Whether this session explicitly set the persistence preference (via login/register). */
    private boolean rememberSet = false;

    private AuthSession() {
        LocalStorage storage = LocalStorage.getInstance();
        // Without persistence the token lives only for one session, so a
        // token left by a previous session is dropped.
        if (storage.get(TOKEN_KEY) != null
                && "0".equals(storage.get(REMEMBER_KEY))
                && !rememberSet) {
            storage.remove(TOKEN_KEY);
        }
    }

    public static AuthSession getInstance() {
        return INSTANCE;
    }

    public boolean isLoggedIn() {
        return currentUser.get() != null;
    }

    /** The stored JWT, or null when there is no session. */
    public String getToken() {
        return LocalStorage.getInstance().getOrNull(TOKEN_KEY);
    }

    private void storeToken(String token) {
        // Null or empty removes the key, so an empty token is never stored.
        if (token == null || token.isEmpty()) {
            LocalStorage.getInstance().remove(TOKEN_KEY);
        } else {
            LocalStorage.getInstance().put(TOKEN_KEY, token);
        }
    }

    /**
     * Logs in and starts a session: stores the persistence preference and the
     * token, and records the user. {@code onSuccess} receives the response.
     */
    public void login(String email, String password, boolean remember,
                      Consumer<JsonNode> onSuccess, Consumer<ApiClient.ApiException> onError) {
        ApiClient.post("/api/auth/login", JsonUtils.objectOf("email", email, "password", password))
                .onResultOrError(response -> {
                    // This runs only on success; a failed login leaves the stored token and
                    // preference untouched.
                    storeRemember(remember);
                    // getText yields "" when the response has no token, and storeToken treats ""
                    // as removal, so a token-less response clears any stored token.
                    storeToken(JsonUtils.getText(response, "token"));
                    // Jackson's get returns null for an absent field, which leaves isLoggedIn
                    // false.
                    currentUser.set(response.get("user"));
                    onSuccess.accept(response);
                }, onError);
    }

    /** Registers a new account and starts a session (always remembered). */
    public void register(Map<String, String> fields, Consumer<JsonNode> onSuccess,
                         Consumer<ApiClient.ApiException> onError) {
        ApiClient.post("/api/auth/register", fields).onResultOrError(response -> {
            storeRemember(true);
            storeToken(JsonUtils.getText(response, "token"));
            currentUser.set(response.get("user"));
            onSuccess.accept(response);
        }, onError);
    }

    private void storeRemember(boolean remember) {
        // Only "0" makes the constructor drop the token, so a missing preference counts as
        // remembered.
        LocalStorage.getInstance().put(REMEMBER_KEY, remember ? "1" : "0");
        this.rememberSet = true;
    }

    /**
     * Restores the session from {@code /api/auth/me} when a token exists and
     * resolves with the user (or null) once done. A missing token or any
     * failed request leaves the user logged out.
     */
    public CompletableFuture<JsonNode> fetchMe() {
        CompletableFuture<JsonNode> future = new CompletableFuture<>();
        // Without a token no request is made and the future completes at once with null.
        if (getToken() == null) {
            currentUser.set(null);
            future.complete(null);
            return future;
        }
        String token = getToken();
        // An answer for a token that was cleared or replaced meanwhile (log out, another sign-in)
        // no longer speaks for the session, so it leaves the user as it is.
        ApiClient.get("/api/auth/me").onResultOrError(
                user -> {
                    if (token.equals(getToken())) currentUser.set(user);
                    future.complete(currentUser.get());
                },
                error -> {
                    if (token.equals(getToken())) currentUser.set(null);
                    future.complete(currentUser.get());
                });
        return future;
    }

    /** Ends the session: notifies the server, clears local state, and returns to login. */
    public void logout() {
        // The server's answer, success or failure, is ignored; local state is cleared immediately
        // without waiting for it.
        ApiClient.post("/api/auth/logout", JsonUtils.newObject()).onResultOrError(o -> { }, e -> { });
        storeToken(null);
        currentUser.set(null);
        PageRouter.getInstance().navigate("/login");
    }

    /** Clears the session locally **without** the navigating {@link #logout()} side effects. */
    public void clearSession() {
        storeToken(null);
        currentUser.set(null);
    }
}
