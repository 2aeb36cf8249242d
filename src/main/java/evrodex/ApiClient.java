/*
 * Sends JSON requests to the backend asynchronously and hands results back on the JavaFX
 * application thread. Every public verb method funnels into send. send builds the URL from
 * AppConfig's API base plus the path and encoded query, and attaches the AuthSession bearer token
 * for /api/ paths. It serialises any body and turns each response into a parsed JsonNode or a
 * thrown ApiException, after handleError has queued the global 401/402 navigation. ApiCall wraps
 * the resulting future so that callbacks run via Platform.runLater, and the static helpers turn an
 * ApiException into user-facing text.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * JSON HTTP client for the backend. Bearer token attached for {@code /api/*} paths from
 * {@link AuthSession}; a 401 globally clears the session (except on the login/register
 * endpoints) and returns to the login page; a 402 with {@code code=="subscription_expired"}
 * navigates to the upgrade page.
 *
 * Non-2xx responses complete the future with an {@link ApiException}. Responses are parsed
 * with Jackson. Query params are URL-encoded.
 */
public final class ApiClient {

    /**
     * One client is shared by every request. The 15-second limit covers connecting only; each
     * request sets its own 60-second timeout in send. The NORMAL policy follows redirects except
     * from HTTPS to HTTP.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Static-only class, never instantiated.
     */
    private ApiClient() {
    }

    /** A backend error: HTTP status plus the (possibly empty) JSON body. */
    public static final class ApiException extends RuntimeException {
        /**
         * HTTP status code, or 0 when the failure did not come from a response (see
         * toApiException).
         */
        public final int status;
        /**
         * Never null, because the constructor substitutes NullNode, so callers can call get or has
         * on it without a null check.
         */
        public final JsonNode body;

        public ApiException(int status, JsonNode body, String message) {
            super(message);
            this.status = status;
            this.body = body != null ? body : NullNode.getInstance();
        }
    }

    /** Pending result of one request, with callbacks on the JavaFX application thread. */
    public static final class ApiCall {
        private final CompletableFuture<JsonNode> future;

        ApiCall(CompletableFuture<JsonNode> future) {
            this.future = future;
        }

        /**
         * Raw future; on a non-2xx response it completes exceptionally with the ApiException
         * wrapped in a CompletionException by thenApply, and actions chained on it directly are
         * not moved to the FX thread.
         */
        public CompletableFuture<JsonNode> future() {
            return future;
        }

        /** Result delivered on success, errors swallowed silently. */
        public void onResult(Consumer<JsonNode> onSuccess) {
            // Errors of every kind are dropped here, but the global 401/402 handling in
            // handleError still runs because it happens inside send.
            onResultOrError(onSuccess, error -> { });
        }

        /** Result and error both delivered on the JavaFX application thread. */
        public void onResultOrError(Consumer<JsonNode> onSuccess, Consumer<ApiException> onError) {
            // whenComplete fires when the request finishes on a background thread, and runLater
            // moves both branches onto the FX thread so handlers may touch UI nodes. Any failure
            // (network error, timeout, non-2xx) is normalised through toApiException first, and a
            // null handler simply drops that outcome.
            future.whenComplete((value, error) -> Platform.runLater(() -> {
                if (error == null) {
                    if (onSuccess != null) {
                        onSuccess.accept(value);
                    }
                } else if (onError != null) {
                    onError.accept(toApiException(error));
                }
            }));
        }

        /**
         * then, handle and the two-argument onResult all delegate to onResultOrError with
         * identical behaviour.
         */
        public void then(Consumer<JsonNode> onSuccess, Consumer<ApiException> onError) { onResultOrError(onSuccess, onError); }

        public void handle(Consumer<JsonNode> onSuccess, Consumer<ApiException> onError) { onResultOrError(onSuccess, onError); }

        public void onResult(Consumer<JsonNode> onSuccess, Consumer<ApiException> onError) { onResultOrError(onSuccess, onError); }
    }

    // MARK: - Public API

    public static ApiCall get(String path, Map<String, String> query) {
        // The query may be null or empty; entries are appended in the map's iteration order.
        return send("GET", path, query, null);
    }

    public static ApiCall get(String path) {
        return send("GET", path, null, null);
    }

    /**
     * A null body still sends "{}" as JSON for POST, PUT and PATCH (see send).
     */
    public static ApiCall post(String path, Object body) {
        return send("POST", path, null, body);
    }

    public static ApiCall put(String path, Object body) {
        return send("PUT", path, null, body);
    }

    public static ApiCall patch(String path, Object body) {
        return send("PATCH", path, null, body);
    }

    /**
     * DELETE goes out with no body and no Content-Type header.
     */
    public static ApiCall delete(String path) {
        return send("DELETE", path, null, null);
    }

    /** Convenience builder for query maps: params("type", "CHURCH", "search", x). */
    public static Map<String, String> params(String... kv) {
        // LinkedHashMap keeps argument order, so the query string lists params as written.
        // Arguments are read in pairs and an odd trailing key is ignored: params("a","1","b")
        // gives {a=1}. A repeated key keeps its last value.
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    // MARK: - Core

    private static ApiCall send(String method, String path, Map<String, String> query, Object body) {
        StringBuilder url = new StringBuilder(AppConfig.getApiUrl()).append(path);
        if (query != null && !query.isEmpty()) {
            url.append('?');
            // Each pair is written as key=value& with both sides encoded and a null value sent as
            // empty. This leaves one trailing '&', which the next line cuts, so {type=CHURCH,
            // search=a b} becomes ?type=CHURCH&search=a%20b.
            query.forEach((k, v) -> url.append(encode(k)).append('=')
                    .append(encode(v == null ? "" : v)).append('&'));
            url.setLength(url.length() - 1);
        }

        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString()))
                .timeout(Duration.ofSeconds(60))
                .header("Accept", "application/json");

        // The token is read on every request, so a login or logout takes effect on the next call;
        // it is attached only to paths under /api/.
        String token = AuthSession.getInstance().getToken();
        if (token != null && path.startsWith("/api/")) {
            request.header("Authorization", "Bearer " + token);
        }

        // There are three body cases: a non-null body is serialised with JsonUtils.toJson; POST,
        // PUT and PATCH without a body still send an empty JSON object with the JSON content type;
        // GET and DELETE send no body.
        if (body != null) {
            request.header("Content-Type", "application/json");
            request.method(method, HttpRequest.BodyPublishers.ofString(JsonUtils.toJson(body)));
        } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
            request.header("Content-Type", "application/json");
            request.method(method, HttpRequest.BodyPublishers.ofString("{}"));
        } else {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        }

        // The body is decoded as UTF-8 whatever charset the response declares. thenApply runs off
        // the FX thread, and throwing inside it is what makes the future complete exceptionally.
        CompletableFuture<JsonNode> future = client.sendAsync(request.build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    JsonNode parsed = JsonUtils.parseJson(response.body());
                    // A non-empty body that isn't JSON is kept as a text node.
                    if (parsed.isNull() && response.body() != null && !response.body().isEmpty()) {
                        parsed = TextNode.valueOf(response.body());
                    }
                    int status = response.statusCode();
                    if (status >= 200 && status < 300) {
                        return parsed;
                    }
                    // The message is only "HTTP <status>", e.g. "HTTP 422"; readable text comes
                    // from errorMessage reading the body. handleError runs before the throw, so
                    // its runLater is queued ahead of the caller's error callback, which therefore
                    // runs after the session is cleared or the page changes.
                    ApiException error = new ApiException(status, parsed, "HTTP " + status);
                    handleError(path, error);
                    throw error;
                });

        return new ApiCall(future);
    }

    /** Global error policy for 401 and 402 responses. */
    private static void handleError(String path, ApiException error) {
        // Computed here on the background thread. A 401 from login or register means rejected
        // credentials rather than an expired session, so it must not clear the session or
        // redirect; the caller shows the error instead.
        boolean authRequest = path.startsWith("/api/auth/login") || path.startsWith("/api/auth/register");
        Platform.runLater(() -> {
            if (error.status == 401 && !authRequest) {
                AuthSession.getInstance().clearSession();
                PageRouter.getInstance().navigate("/login");
            } else if (error.status == 402 && "subscription_expired".equals(JsonUtils.getText(error.body, "code"))) {
                PageRouter.getInstance().navigate("/upgrade");
            }
        });
    }

    private static String encode(String value) {
        // URLEncoder uses form encoding, where a space becomes '+'. Replacing it with %20 gives
        // plain percent-encoding, and a literal '+' in the input is already %2B, so it is
        // unaffected.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // MARK: - Error helpers

    /** First entry of the body's "errors" object, else "message", else a text body, else the given fallback. */
    public static String errorMessage(ApiException error, String fallback) {
        // Fields are tried in order: the body {"errors":{"email":["taken"]},"message":"Invalid"}
        // returns "taken". Only the first field under errors is tried; if its value is not a
        // non-empty array, the method falls through to message without trying later fields.
        JsonNode body = error == null ? null : error.body;
        if (body != null && body.has("errors") && body.get("errors").isObject()) {
            Iterator<JsonNode> it = body.get("errors").elements();
            if (it.hasNext()) {
                JsonNode first = it.next();
                if (first.isArray() && first.size() > 0) {
                    return first.get(0).asText();
                }
            }
        }
        if (body != null && body.has("message") && body.get("message").isTextual()) {
            return body.get("message").asText();
        }
        // A textual body arises when send keeps a non-JSON response as a TextNode.
        if (body != null && body.isTextual() && !body.asText().isEmpty()) {
            return body.asText();
        }
        return fallback;
    }

    public static String errorMessage(ApiException error) {
        return errorMessage(error, "Something went wrong. Please try again.");
    }

    /** Per-field messages from the body's "errors" object; generic message if absent. */
    public static Map<String, String> fieldErrors(ApiException error) {
        Map<String, String> out = new LinkedHashMap<>();
        // body is never null (the constructor ensures it), and Jackson's get returns null on
        // non-object nodes, so text or null bodies fall through to the generic path.
        JsonNode errors = error == null ? null : error.body.get("errors");
        if (errors != null && errors.isObject()) {
            // Keeps the first message of each field whose value is a non-empty array, in body
            // order; {"email":["taken","bad"],"name":[]} gives {email=taken}.
            errors.fields().forEachRemaining(entry -> {
                if (entry.getValue().isArray() && entry.getValue().size() > 0) {
                    out.put(entry.getKey(), entry.getValue().get(0).asText());
                }
            });
        }
        // With no usable field messages, the whole-form message is stored under the key "_", or
        // the generic text when message is empty.
        if (out.isEmpty()) {
            String message = error == null ? "" : JsonUtils.getText(error.body, "message");
            out.put("_", message.isEmpty() ? "Something went wrong. Please try again." : message);
        }
        return out;
    }

    /** Unwraps causes down to an ApiException, or wraps the innermost throwable in one. */
    static ApiException toApiException(Throwable error) {
        Throwable t = error;
        // Walks the cause chain and stops at the first ApiException, which unwraps the
        // CompletionException that thenApply puts around it. Other failures such as connection
        // errors or timeouts become status 0 with a null body, and String.valueOf turns a null
        // message into the text "null".
        while (t.getCause() != null && !(t instanceof ApiException)) {
            t = t.getCause();
        }
        if (t instanceof ApiException apiException) {
            return apiException;
        }
        return new ApiException(0, NullNode.getInstance(), String.valueOf(t.getMessage()));
    }
}
