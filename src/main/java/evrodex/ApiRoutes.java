package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Typed wrappers for the REST endpoints used by the pages, so route paths and
 * parameter names live in one place instead of being scattered as string
 * literals. Each method builds an {@link ApiClient.ApiCall}.
 */
public final class ApiRoutes {

    private ApiRoutes() {
    }

    /** Settings endpoints — {@code /api/settings}. */
    public static final class SettingsApi {
        private SettingsApi() {
        }

        /** The full settings record. */
        public static ApiClient.ApiCall get() {
            return ApiClient.get("/api/settings");
        }

        /** The display-settings record for a context. */
        public static ApiClient.ApiCall display(String context) {
            return ApiClient.get("/api/settings/display", ApiClient.params("context", context));
        }

        /** Replaces the whole settings record. */
        public static ApiClient.ApiCall save(JsonNode settings) {
            return ApiClient.put("/api/settings", settings);
        }

        /** Sends a partial settings update. */
        public static ApiClient.ApiCall updatePartial(JsonNode partial) {
            return ApiClient.put("/api/settings/partial", partial);
        }

        /** Patches the background settings. */
        public static ApiClient.ApiCall updateBackground(JsonNode background) {
            // This is the only settings update sent with PATCH; save and updatePartial use PUT.
            return ApiClient.patch("/api/settings/background", background);
        }

        /** Toggles the logo. */
        public static ApiClient.ApiCall toggleLogo() {
            // The toggle sends an empty JSON object as its body rather than no body.
            return ApiClient.post("/api/settings/toggle-logo", JsonUtils.newObject());
        }
    }

    /** Song endpoints — {@code /api/songs}. */
    public static final class SongsApi {
        private SongsApi() {
        }

        public static ApiClient.ApiCall search(String query) {
            // A null or empty query omits the search parameter entirely and requests the
            // unfiltered list.
            return query != null && !query.isEmpty()
                    ? ApiClient.get("/api/songs", ApiClient.params("search", query))
                    : ApiClient.get("/api/songs");
        }

        public static ApiClient.ApiCall publicSearch(String query) {
            // Unlike search, the search parameter is always passed, with no check for null or
            // empty.
            return ApiClient.get("/api/songs/public", ApiClient.params("search", query));
        }

        public static ApiClient.ApiCall getSong(long id) {
            return ApiClient.get("/api/songs/" + id);
        }

        public static ApiClient.ApiCall create(String title, String author, String lyrics) {
            // A null title, author or lyrics is sent as an explicit JSON null, because objectOf
            // stores null values with putNull.
            return ApiClient.post("/api/songs", JsonUtils.objectOf("title", title, "author", author, "lyrics", lyrics));
        }

        public static ApiClient.ApiCall update(long id, String title, String author, String lyrics) {
            return ApiClient.put("/api/songs/" + id, JsonUtils.objectOf("title", title, "author", author, "lyrics", lyrics));
        }

        public static ApiClient.ApiCall delete(long id) {
            return ApiClient.delete("/api/songs/" + id);
        }
    }

    /** Bible endpoints — {@code /api/bible}. */
    public static final class BibleApi {
        private BibleApi() {
        }

        public static ApiClient.ApiCall passage(String book, String chapter, String verse) {
            // Chapter and verse are strings and are forwarded as given, without numeric parsing.
            return ApiClient.get("/api/bible/passage", ApiClient.params("book", book, "chapter", chapter, "verse", verse));
        }
    }

    /** Background-image endpoints — {@code /api/images}. */
    public static final class ImagesApi {
        private ImagesApi() {
        }

        public static ApiClient.ApiCall freeImages() {
            return ApiClient.get("/api/images/free");
        }
    }
}
