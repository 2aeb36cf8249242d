package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

/**
 * The UI localization system: translates English UI strings into the active
 * language and provides {@link #translate} and bindings for computed strings.
 *
 * <p>Translation logic: look up the whole string (trimmed, whitespace-collapsed)
 * in the dictionary; if absent, try the structural patterns; else leave it
 * unchanged. English strings pass through untouched.
 */
public final class Translations {

    public static final String LANGUAGE_KEY = "wlLanguage";

    /** Codes the language system supports; English is the untranslated baseline. */
    public static final List<String> SUPPORTED_LANGUAGES = List.of("en", "es", "fr", "pt");

    /** Native display name and short code of each language. */
    public static final Map<String, String[]> LANGUAGE_LABELS = Map.of(
            "en", new String[]{"English", "EN"},
            "es", new String[]{"Español", "ES"},
            "fr", new String[]{"Français", "FR"},
            "pt", new String[]{"Português", "PT"});

    /**
     * Column index into dictionary entries and pattern templates: es=0, fr=1, pt=2; English has no
     * column.
     */
    private static final Map<String, Integer> LANGUAGE_INDEX = Map.of("es", 0, "fr", 1, "pt", 2);

    private static final Map<String, String[]> dictionary = new HashMap<>();
    /**
     * The template for a language sits at index 1 + its column.
     */
    private static final List<Object[]> patterns = new ArrayList<>(); // {Pattern, es, fr, pt}

    private static final ReadOnlyStringWrapper currentLanguage = new ReadOnlyStringWrapper("en");

    static {
        // A load failure keeps whatever was read so far; lookups that miss simply return the text
        // untranslated.
        try (InputStream in = Translations.class.getResourceAsStream("/com/evrodex/desktop/i18n.json")) {
            JsonNode root = JsonUtils.MAPPER.readTree(in);
            root.get("dictionary").fields().forEachRemaining(entry -> {
                JsonNode t = entry.getValue();
                // Each dictionary value is an array in es, fr, pt order.
                dictionary.put(entry.getKey(), new String[]{
                        t.get(0).asText(), t.get(1).asText(), t.get(2).asText()});
            });
            root.get("patterns").forEach(p -> patterns.add(new Object[]{
                    Pattern.compile(p.get("regex").asText()),
                    p.get("es").asText(),
                    p.get("fr").asText(),
                    p.get("pt").asText()}));
        } catch (Exception ex) {
            System.err.println("[EvroDex] could not load translations: " + ex.getMessage());
        }
        currentLanguage.set(storedLanguage());
        // Follow changes to the stored language.
        LocalStorage.getInstance().addListener((key, oldValue, newValue) -> {
            if (LANGUAGE_KEY.equals(key)) {
                String language = newValue != null && SUPPORTED_LANGUAGES.contains(newValue) ? newValue : "en";
                if (!language.equals(currentLanguage.get())) {
                    currentLanguage.set(language);
                }
            }
        });
    }

    private Translations() {
    }

    /** The stored language code, or {@code "en"} when none or unsupported. */
    private static String storedLanguage() {
        String language = LocalStorage.getInstance().get(LANGUAGE_KEY);
        return language != null && SUPPORTED_LANGUAGES.contains(language) ? language : "en";
    }

    /** The active UI language code — {@code "en"}, {@code "es"}, {@code "fr"} or {@code "pt"}. */
    public static String getLanguage() {
        return currentLanguage.get();
    }

    /** Observable current UI language so components re-translate when it changes. */
    public static ReadOnlyStringProperty languageProperty() {
        return currentLanguage.getReadOnlyProperty();
    }

    /**
     * Switches the UI language: persists the choice, updates the language
     * property and publishes the change on {@link ChannelBus}. Falls back to
     * English for unsupported codes.
     */
    public static void setLanguage(String language) {
        if (language == null || !SUPPORTED_LANGUAGES.contains(language)) {
            language = "en";
        }
        // The choice is stored even when unchanged, but the change is published only when the
        // language actually differs. The old language is read first, because the storage listener
        // above updates currentLanguage as soon as the choice is stored.
        String previous = currentLanguage.get();
        LocalStorage.getInstance().put(LANGUAGE_KEY, language);
        if (language.equals(previous)) {
            return;
        }
        currentLanguage.set(language);
        ChannelBus.publish(ChannelBus.LANGUAGE, language);
    }

    /**
     * Returns the translation of a literal UI string, or {@code null} when the
     * active language is English or the string is not recognized.
     */
    public static String lookupTranslation(String text) {
        String language = currentLanguage.get();
        if ("en".equals(language) || text == null) {
            return null;
        }
        // Only es, fr or pt can reach here, because currentLanguage holds supported codes only and
        // English returned above.
        int column = LANGUAGE_INDEX.get(language);

        // E.g. "  Save\n   changes " becomes the key "Save changes".
        String key = text.replaceAll("\\s+", " ").trim();
        if (key.isEmpty()) {
            return null;
        }

        String[] exact = dictionary.get(key);
        if (exact != null) {
            return exact[column];
        }

        // Patterns are tried in load order and the first match wins; find() lets an unanchored
        // regex match anywhere in the key.
        for (Object[] pattern : patterns) {
            Matcher m = ((Pattern) pattern[0]).matcher(key);
            if (!m.find()) {
                continue;
            }
            String template = (String) pattern[1 + column];
            return substituteGroups(template, m, column);
        }
        return null;
    }

    /** Replaces {@code $1}, {@code $2}, … with the captured groups, run through the dictionary. */
    private static String substituteGroups(String template, Matcher match, int column) {
        // Only single-digit references are recognised, so "$12" reads as group 1 followed by "2".
        Matcher tokens = Pattern.compile("\\$(\\d)").matcher(template);
        StringBuilder out = new StringBuilder();
        while (tokens.find()) {
            int group = Integer.parseInt(tokens.group(1));
            // A group number beyond the pattern, or a group that did not participate, is replaced
            // with "".
            String raw = (group <= match.groupCount() && match.group(group) != null) ? match.group(group) : "";
            // Captured text is looked up exactly as captured, without normalization.
            String[] t = dictionary.get(raw);
            String inner = t != null ? t[column] : raw;
            // quoteReplacement keeps any $ or \ in the inserted text literal.
            tokens.appendReplacement(out, Matcher.quoteReplacement(inner));
        }
        tokens.appendTail(out);
        return out.toString();
    }

    /** Translates a literal UI string on the fly, preserving outer whitespace. */
    public static String translate(String text) {
        if (text == null) {
            return "";
        }
        String translated = lookupTranslation(text);
        if (translated == null) {
            return text;
        }
        Matcher lead = Pattern.compile("^\\s*").matcher(text);
        Matcher trail = Pattern.compile("\\s*$").matcher(text);
        // E.g. "  Save " keeps its two leading spaces and one trailing space around the
        // translation.
        String leading = lead.find() ? lead.group() : "";
        String trailing = trail.find() ? trail.group() : "";
        return leading + translated + trailing;
    }

    /** A reactive binding that re-translates {@code source} on every language change. */
    public static StringBinding bindText(String source) {
        return Bindings.createStringBinding(() -> translate(source), currentLanguage);
    }

    /**
     * A reactive binding over an arbitrary computation; {@code deps} plus the
     * language property trigger recomputation.
     */
    public static StringBinding bindComputed(Callable<String> computation, Observable... deps) {
        // The language property is appended last so a language change also triggers recomputation.
        Observable[] all = new Observable[deps.length + 1];
        System.arraycopy(deps, 0, all, 0, deps.length);
        all[deps.length] = currentLanguage;
        // A null result from the computation becomes "", as translate returns for null.
        return Bindings.createStringBinding(() -> translate(computation.call()), all);
    }

    /**
     * Translates {@code text} into an explicit {@code language} through the
     * dictionary, independent of the active UI language.
     */
    public static String translateFor(String language, String text) {
        // Callers must pass en, es, fr or pt; other codes have no column. The text is matched
        // exactly, without normalization or patterns.
        if ("en".equals(language)) {
            return text;
        }
        String[] exact = dictionary.get(text);
        if (exact != null) {
            return exact[LANGUAGE_INDEX.get(language)];
        }
        return text;
    }
}
