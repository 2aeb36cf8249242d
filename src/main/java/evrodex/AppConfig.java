package evrodex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Resolves the API/web/translation endpoints and the local data directory, from JVM system
 * properties, environment variables, the data directory's config.properties, then defaults.
 * Env keys: WL_API_URL, WL_WEB_URL, WL_TRANSLATE_URL, WL_TRANSLATE_KEY, WL_DATA_DIR.
 */
public final class AppConfig {

    private AppConfig() {
    }

    private static final Properties props = new Properties();

    private static final Path dataDir;

    static {
        // The data directory comes from the system property, then the environment variable. It is
        // not read from config.properties, which lives inside it.
        String configured = firstNonBlank(
                System.getProperty("wl.data.dir"),
                System.getenv("WL_DATA_DIR"));
        dataDir = configured != null
                ? Path.of(configured)
                : Path.of(System.getProperty("user.home"), ".evrodex");

        // The directory is created eagerly. Failing to create it or read the file is ignored too,
        // leaving props empty.
        try {
            Files.createDirectories(dataDir);
            Path file = dataDir.resolve("config.properties");
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(in);
                }
            }
        } catch (IOException ignored) {
            // Missing config is fine — defaults apply.
        }
    }

    public static Path getDataDir() {
        return dataDir;
    }

    /** Backend API base URL. */
    public static String getApiUrl() {
        // Precedence runs system property, environment, config file, then the built-in default.
        // Blank values count as unset.
        String value = firstNonBlank(
                System.getProperty("wl.api.url"),
                System.getenv("WL_API_URL"),
                props.getProperty("api.url"),
                "https://api.songs.example");
        // Trailing slashes would double up when joined with a leading-"/" path.
        return value.replaceAll("/+$", "");
    }

    /** Web app base URL. */
    public static String getWebUrl() {
        String value = firstNonBlank(
                System.getProperty("wl.web.url"),
                System.getenv("WL_WEB_URL"),
                props.getProperty("web.url"),
                "https://app.songs.example");
        return value.replaceAll("/+$", "");
    }

    /** Translation service URL; null when not configured. */
    public static String getTranslateUrl() {
        // There is no default, so the result is null when nothing is set.
        return firstNonBlank(
                System.getProperty("wl.translate.url"),
                System.getenv("WL_TRANSLATE_URL"),
                props.getProperty("translate.url"));
    }

    public static String getTranslateKey() {
        return firstNonBlank(
                System.getProperty("wl.translate.key"),
                System.getenv("WL_TRANSLATE_KEY"),
                props.getProperty("translate.key"));
    }

    /** Local speech model cache under the data dir. */
    public static Path getSpeechModelsDir() {
        return dataDir.resolve("speech-models");
    }

    /**
     * Resolves a possibly-relative backend path (e.g. a recording's audioUrl) to an absolute URL
     * on the API host, leaving already-absolute URLs untouched.
     */
    public static String resolvePath(String path) {
        if (path == null || path.isBlank()) {
            return path;
        }
        // A leading URI scheme ("http:", "https:", "data:" and so on) marks an absolute URL.
        if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return path; // already absolute (http://, https://, ...)
        }
        // For example, "files/a.mp3" and "/files/a.mp3" both become "<api>/files/a.mp3".
        return getApiUrl() + (path.startsWith("/") ? "" : "/") + path;
    }

    /**
     * Returns the first value that is non-null and non-blank, trimmed, or null when every value is
     * missing.
     */
    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        return null;
    }
}
