package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the LibreTranslate-style translation server the Translations page calls
 * (WL_TRANSLATE_URL), for tests and tries on this machine. It is not a translator: it swaps the
 * words of the text one by one from a small built-in word list and keeps every word it does not know
 * as it is.
 *
 * <p>{@code GET /languages} answers {@code [{code, name, targets: [...]}]}: English to Spanish and
 * French, and each of those back to English. {@code POST /translate} takes
 * {@code {q, source, target, format, api_key}} (format and api_key are not checked) and answers
 * {@code {translatedText}}; a pair not listed is 400 {@code {error}}, as LibreTranslate answers.
 *
 * <p>Start by hand: {@code java stubs.TranslateStub [port]} (default 5000), runs until killed; the
 * program then takes {@code WL_TRANSLATE_URL=http://127.0.0.1:5000}.
 */
public final class TranslateStub {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern WORD = Pattern.compile("\\p{L}+");
    private static final List<String[]> LANGUAGES = List.of(
            new String[] {"en", "English", "es", "fr"},
            new String[] {"es", "Spanish", "en"},
            new String[] {"fr", "French", "en"});
    /** English, Spanish, French: the order of LANGUAGES. */
    private static final String[][] WORDS = {
            {"hello", "hola", "bonjour"}, {"welcome", "bienvenidos", "bienvenue"}, {"friends", "amigos", "amis"},
            {"good", "bueno", "bon"}, {"day", "día", "jour"}, {"joy", "alegría", "joie"},
            {"we", "nosotros", "nous"}, {"pray", "oramos", "prions"}, {"sing", "cantamos", "chantons"},
            {"together", "juntos", "ensemble"}, {"god", "dios", "dieu"}, {"lord", "señor", "seigneur"},
            {"is", "es", "est"}, {"love", "amor", "amour"}, {"peace", "paz", "paix"},
            {"church", "iglesia", "église"}, {"song", "canción", "chanson"}, {"our", "nuestra", "notre"},
            {"the", "el", "le"}, {"and", "y", "et"}};

    private final HttpServer server;
    /** "en>es" -> word list from English to Spanish, and so on for each listed pair. */
    private final Map<String, Map<String, String>> pairs = new HashMap<>();

    private TranslateStub(HttpServer server) {
        this.server = server;
        for (int i = 1; i < 3; i++) {
            String code = LANGUAGES.get(i)[0];
            Map<String, String> there = new HashMap<>();
            Map<String, String> back = new HashMap<>();
            for (String[] word : WORDS) {
                there.put(word[0], word[i]);
                back.put(word[i], word[0]);
            }
            pairs.put("en>" + code, there);
            pairs.put(code + ">en", back);
        }
    }

    /** Starts on 127.0.0.1 at this port (0 = any free port). */
    public static TranslateStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        TranslateStub stub = new TranslateStub(server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        TranslateStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("Translation server stand-in on " + stub.url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode reply;
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (route.equals("GET /languages")) {
            ArrayNode list = JSON.createArrayNode();
            for (String[] language : LANGUAGES) {
                ArrayNode targets = list.addObject().put("code", language[0]).put("name", language[1]).putArray("targets");
                for (int i = 2; i < language.length; i++) targets.add(language[i]);
            }
            reply = list;
        } else if (route.equals("POST /translate")) {
            JsonNode body;
            try {
                body = JSON.readTree(exchange.getRequestBody());
            } catch (IOException badJson) {
                body = null;
            }
            Map<String, String> words = body == null ? null
                    : pairs.get(body.path("source").asText() + ">" + body.path("target").asText());
            if (words == null) {
                status = 400;
                reply = JSON.createObjectNode().put("error", body == null ? "Invalid request"
                        : body.path("source").asText() + " → " + body.path("target").asText() + " is not supported");
            } else {
                reply = JSON.createObjectNode().put("translatedText", translate(body.path("q").asText(), words));
            }
        } else {
            status = 404;
            reply = JSON.createObjectNode().put("error", "Not Found");
        }
        BackendStub.send(exchange, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(reply));
    }

    /** Word by word; a known word that starts with a capital keeps it. */
    private static String translate(String text, Map<String, String> words) {
        Matcher word = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (word.find()) {
            String found = word.group();
            String swapped = words.getOrDefault(found.toLowerCase(Locale.ROOT), found);
            if (!swapped.equals(found) && Character.isUpperCase(found.charAt(0))) {
                swapped = Character.toUpperCase(swapped.charAt(0)) + swapped.substring(1);
            }
            word.appendReplacement(out, Matcher.quoteReplacement(swapped));
        }
        return word.appendTail(out).toString();
    }
}
