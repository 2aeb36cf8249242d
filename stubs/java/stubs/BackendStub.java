package stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A stand-in for the program's backend REST API, for tests and tries on this machine. It is not the
 * real backend: it keeps users, tokens, songs, settings, titles, announcements and free images in
 * memory (gone when it stops) and answers the 32 endpoints the client calls (ApiClient, ApiRoutes
 * and the pages) with the request bodies, fields and error shapes the client reads: errors are
 * {@code {message}}, plus {@code errors: {field: [text]}} on 422; lists are bare arrays; an unknown
 * or missing bearer token on an /api/ path other than login, register and the password ones is 401.
 *
 * <p>Subscription is a billing check and stays in force: every user is unpaid (no active
 * subscription, {@code subscription_expired} true, empty {@code sub_expire}), and every /api/ path
 * except /api/auth/* and /api/profile* answers 402 {@code {code: "subscription_expired"}} to an
 * unpaid user. The only way to give a user an active plan is the stand-in-only test call, which the
 * program never makes: {@link #givePlan} in-process, or by hand
 * {@code POST /stub/plan {"email": "...", "sub": 1, "days": 30}} (sub = plan index 0-3, the plan
 * then runs until now + days).
 *
 * <p>Forgot password "mails" the reset link by printing it on stdout; {@link #resetToken} hands the
 * same token to tests. Bible passages come from Debian's {@code bible} program (package bible-kjv).
 *
 * <p>Start by hand (see the README): {@code stubs.BackendStub [port]} (default 8099), runs until killed.
 */
public final class BackendStub {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern ITEM = Pattern.compile("/api/(songs|titles|scroll)/(\\d+)");
    private static final List<String> BOOLEAN_KEYS = List.of("breaker_active", "lower", "text_shadow",
            "text_background", "default_settings_active", "show_logo", "logo_rounded", "show_scroll_text");

    private final HttpServer server;
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();  // email -> token
    private final List<Song> songs = new ArrayList<>();                // owner null = public library
    private final Map<String, byte[]> freeImages = new LinkedHashMap<>();
    private long nextId = 1;

    private static final class User {
        String name;
        String email;
        String password;
        int sub;
        OffsetDateTime subExpire;                                      // null = never paid
        final ObjectNode settings = defaultSettings();
        final List<ObjectNode> titles = new ArrayList<>();              // newest first
        ObjectNode titleStyle = JSON.createObjectNode();
        final List<ObjectNode> messages = new ArrayList<>();            // newest first
    }

    private static final class Song {
        long id;
        User owner;
        String title;
        String author;
        String lyrics;
    }

    /** One handled request; user is the bearer token's owner, or null. */
    private record Request(String method, String path, Map<String, String> query, ObjectNode body, String token, User user) {
    }

    /** An answer: status plus a JSON body. */
    record Reply(int status, JsonNode body) {
    }

    /** Thrown from deep in a handler to answer at once with this reply. */
    private static final class Failure extends RuntimeException {
        final Reply reply;

        Failure(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    private BackendStub(HttpServer server) {
        this.server = server;
        addPublicSong("Amazing Grace", "John Newton",
                "Amazing grace! How sweet the sound\nThat saved a wretch like me!\nI once was lost, but now am found;\nWas blind, but now I see.\n\n"
                + "'Twas grace that taught my heart to fear,\nAnd grace my fears relieved;\nHow precious did that grace appear\nThe hour I first believed.");
        addPublicSong("Holy, Holy, Holy", "Reginald Heber",
                "Holy, holy, holy! Lord God Almighty!\nEarly in the morning our song shall rise to Thee;\nHoly, holy, holy, merciful and mighty!\nGod in three Persons, blessed Trinity!\n\n"
                + "Holy, holy, holy! All the saints adore Thee,\nCasting down their golden crowns around the glassy sea;\nCherubim and seraphim falling down before Thee,\nWhich wert, and art, and evermore shalt be.");
        addPublicSong("It Is Well with My Soul", "Horatio Spafford",
                "When peace, like a river, attendeth my way,\nWhen sorrows like sea billows roll;\nWhatever my lot, Thou hast taught me to say,\nIt is well, it is well with my soul.\n\n"
                + "It is well with my soul,\nIt is well, it is well with my soul.");
        freeImages.put("morning_light.png", gradientPng(0xF6D365, 0xFDA085));
        freeImages.put("deep_blue.png", gradientPng(0x1E3C72, 0x2A5298));
        freeImages.put("forest_green.png", gradientPng(0x134E5E, 0x71B280));
    }

    // MARK: - Public API

    /** Starts on 127.0.0.1 at this port (0 = any free port). */
    public static BackendStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendStub stub = new BackendStub(server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers as POST /api/auth/register would and returns the user's bearer token. */
    public synchronized String createUser(String name, String email, String password) {
        Reply reply = register(JSON.createObjectNode().put("name", name).put("email", email)
                .put("password", password).put("password_confirmation", password));
        if (reply.status() != 201) throw new IllegalArgumentException(reply.body().toString());
        return reply.body().path("token").asText();
    }

    /** Stand-in only (the program never calls it): gives the user an active plan until now + days. */
    public synchronized void givePlan(String email, int sub, int days) {
        User user = usersByEmail.get(normalEmail(email));
        if (user == null) throw new IllegalArgumentException("no user " + email);
        user.sub = sub;
        user.subExpire = OffsetDateTime.now(ZoneOffset.UTC).plusDays(days).truncatedTo(ChronoUnit.SECONDS);
    }

    /** Stand-in only: the reset token forgot-password last recorded for the email, or null. */
    public synchronized String resetToken(String email) {
        return resetTokens.get(normalEmail(email));
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Backend stand-in on " + stub.url());
        Thread.currentThread().join();
    }

    // MARK: - HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getRawPath();
        try {
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/free_images/")) {
                byte[] png = freeImages.get(path.substring("/free_images/".length()));
                if (png != null) {
                    send(exchange, 200, "image/png", png);
                    return;
                }
                reply = message(404, "Image not found.");
            } else {
                JsonNode parsed = raw.length == 0 ? JSON.createObjectNode() : JSON.readTree(raw);
                ObjectNode body = parsed instanceof ObjectNode object ? object : JSON.createObjectNode();
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                synchronized (this) {
                    String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
                    reply = route(new Request(exchange.getRequestMethod(), path,
                            query(exchange.getRequestURI().getRawQuery()), body, token, usersByToken.get(token)));
                }
            }
        } catch (Failure failure) {
            reply = failure.reply;
        } catch (JsonProcessingException badJson) {
            reply = message(400, "The request body is not valid JSON.");
        } catch (RuntimeException e) {
            reply = message(500, "Server error: " + e);
        }
        send(exchange, reply.status(), "application/json; charset=utf-8", JSON.writeValueAsBytes(reply.body()));
    }

    /** Writes a whole reply with its content type. */
    static void send(HttpExchange exchange, int status, String contentType, byte[] out) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String item : raw.split("&")) {
            int eq = item.indexOf('=');
            if (item.isEmpty()) continue;
            query.put(URLDecoder.decode(eq < 0 ? item : item.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(item.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private Reply route(Request r) {
        String m = r.method();
        String p = r.path().replaceAll("/+$", "");
        if (p.equals("/stub/plan") && m.equals("POST")) return stubPlan(r.body());
        if (!p.startsWith("/api/")) return message(404, "Not found.");

        Reply open = switch (m + " " + p) {
            case "POST /api/auth/login" -> login(r.body());
            case "POST /api/auth/register" -> register(r.body());
            case "POST /api/auth/password/forgot" -> forgot(r.body());
            case "POST /api/auth/password/reset" -> reset(r.body());
            default -> null;
        };
        if (open != null) return open;
        if (r.user() == null) return message(401, "Unauthenticated.");
        User user = r.user();
        Reply account = switch (m + " " + p) {
            case "GET /api/auth/me" -> ok(userJson(user));
            case "POST /api/auth/logout" -> {
                usersByToken.remove(r.token());
                yield message(200, "You have been logged out.");
            }
            case "PUT /api/profile" -> updateProfile(user, r.body());
            case "PUT /api/profile/password" -> updatePassword(user, r.body());
            default -> null;
        };
        if (account != null) return account;
        if (p.startsWith("/api/auth/") || p.startsWith("/api/profile")) return message(404, "Not found.");
        if (expired(user)) {
            return new Reply(402, JSON.createObjectNode().put("message", "You don't have an active subscription.")
                    .put("code", "subscription_expired"));
        }

        Matcher id = ITEM.matcher(p);
        if (id.matches()) {
            long itemId = Long.parseLong(id.group(2));
            return switch (m + " " + id.group(1)) {
                case "GET songs" -> ok(songJson(ownOrPublicSong(user, itemId), user));
                case "PUT songs" -> saveSong(user, ownSong(user, itemId), r.body());
                case "DELETE songs" -> {
                    songs.remove(ownSong(user, itemId));
                    yield message(200, "Song was deleted successfully!");
                }
                case "PUT titles" -> saveTitle(findById(user.titles, itemId, "Title"), r.body());
                case "DELETE titles" -> {
                    user.titles.remove(findById(user.titles, itemId, "Title"));
                    yield message(200, "Title deleted.");
                }
                case "DELETE scroll" -> {
                    user.messages.remove(findById(user.messages, itemId, "Announcement"));
                    yield message(200, "Announcement deleted.");
                }
                default -> message(405, "Method not allowed.");
            };
        }

        return switch (m + " " + p) {
            case "GET /api/songs" -> ok(songList(user, user, r.query().get("search")));
            case "GET /api/songs/public" -> ok(songList(user, null, r.query().get("search")));
            case "POST /api/songs" -> saveSong(user, null, r.body());
            case "GET /api/settings", "GET /api/settings/display" -> ok(user.settings.deepCopy());
            case "PUT /api/settings" -> {
                r.body().remove(List.of("background_image", "id", "user_id", "created_at", "updated_at"));
                yield mergeSettings(user, r.body());
            }
            case "PUT /api/settings/partial", "PATCH /api/settings/background" -> mergeSettings(user, r.body());
            case "POST /api/settings/toggle-logo" -> {
                user.settings.put("show_logo", 1 - user.settings.path("show_logo").asInt());
                yield ok(user.settings.deepCopy());
            }
            case "GET /api/bible/passage" -> BiblePassage.lookup(r.query().getOrDefault("book", ""),
                    r.query().getOrDefault("chapter", ""), r.query().getOrDefault("verse", ""));
            case "GET /api/images/free" -> ok(freeImageList());
            case "GET /api/titles" -> ok(arrayOf(user.titles));
            case "POST /api/titles" -> {
                Reply created = saveTitle(null, r.body());
                user.titles.addFirst((ObjectNode) created.body());
                yield created;
            }
            case "GET /api/titles/style" -> ok(user.titleStyle.deepCopy());
            case "PUT /api/titles/style" -> {
                user.titleStyle = r.body().deepCopy();
                yield ok(user.titleStyle.deepCopy());
            }
            case "GET /api/scroll" -> ok(arrayOf(user.messages));
            case "POST /api/scroll" -> addMessage(user, r.body());
            default -> message(404, "Not found.");
        };
    }

    // MARK: - Users

    private Reply register(ObjectNode body) {
        Map<String, String> errors = new LinkedHashMap<>();
        String name = text(body, "name").trim();
        String email = normalEmail(text(body, "email"));
        if (name.isEmpty()) errors.put("name", "The name field is required.");
        else if (name.length() > 255) errors.put("name", "The name may not be greater than 255 characters.");
        if (email.isEmpty()) errors.put("email", "The email field is required.");
        else if (!EMAIL.matcher(email).matches()) errors.put("email", "The email must be a valid email address.");
        else if (usersByEmail.containsKey(email)) errors.put("email", "The email has already been taken.");
        checkNewPassword(body, errors);
        if (!errors.isEmpty()) return invalid(errors);

        User user = new User();
        user.name = name;
        user.email = email;
        user.password = text(body, "password");
        usersByEmail.put(email, user);
        return new Reply(201, JSON.createObjectNode().put("token", issueToken(user)).set("user", userJson(user)));
    }

    private Reply login(ObjectNode body) {
        Map<String, String> errors = new LinkedHashMap<>();
        if (text(body, "email").isBlank()) errors.put("email", "The email field is required.");
        if (text(body, "password").isEmpty()) errors.put("password", "The password field is required.");
        if (!errors.isEmpty()) return invalid(errors);
        User user = usersByEmail.get(normalEmail(text(body, "email")));
        if (user == null || !user.password.equals(text(body, "password"))) {
            return message(401, "These credentials do not match our records.");
        }
        return ok(JSON.createObjectNode().put("token", issueToken(user)).set("user", userJson(user)));
    }

    private Reply forgot(ObjectNode body) {
        String email = normalEmail(text(body, "email"));
        if (email.isEmpty()) return invalid(Map.of("email", "The email field is required."));
        if (!usersByEmail.containsKey(email)) return invalid(Map.of("email", "We can't find a user with that email address."));
        String token = randomToken();
        resetTokens.put(email, token);
        System.out.println("Backend stand-in: password reset link for " + email + ": evrodex://password/reset/"
                + token + "?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
        return message(200, "We have emailed your password reset link.");
    }

    private Reply reset(ObjectNode body) {
        String email = normalEmail(text(body, "email"));
        Map<String, String> errors = new LinkedHashMap<>();
        if (email.isEmpty()) errors.put("email", "The email field is required.");
        else if (!text(body, "token").equals(resetTokens.get(email))) errors.put("email", "This password reset token is invalid.");
        checkNewPassword(body, errors);
        if (!errors.isEmpty()) return invalid(errors);
        resetTokens.remove(email);
        usersByEmail.get(email).password = text(body, "password");
        return message(200, "Your password has been reset.");
    }

    private Reply updateProfile(User user, ObjectNode body) {
        String name = text(body, "name").trim();
        String email = body.has("email") ? normalEmail(text(body, "email")) : user.email;
        Map<String, String> errors = new LinkedHashMap<>();
        if (name.isEmpty()) errors.put("name", "The name field is required.");
        else if (name.length() > 255) errors.put("name", "The name may not be greater than 255 characters.");
        if (!EMAIL.matcher(email).matches()) errors.put("email", "The email must be a valid email address.");
        else if (!email.equals(user.email) && usersByEmail.containsKey(email)) errors.put("email", "The email has already been taken.");
        if (!errors.isEmpty()) return invalid(errors);
        usersByEmail.remove(user.email);
        user.name = name;
        user.email = email;
        usersByEmail.put(email, user);
        return message(200, "Profile updated successfully.");
    }

    private Reply updatePassword(User user, ObjectNode body) {
        Map<String, String> errors = new LinkedHashMap<>();
        if (!user.password.equals(text(body, "old_password"))) errors.put("old_password", "The current password is incorrect.");
        checkNewPassword(body, errors);
        if (!errors.isEmpty()) return invalid(errors);
        user.password = text(body, "password");
        return message(200, "Password updated successfully.");
    }

    /** Password rules shared by register, reset and change; a mismatch is reported under password. */
    private static void checkNewPassword(ObjectNode body, Map<String, String> errors) {
        String password = text(body, "password");
        if (password.isEmpty()) errors.put("password", "The password field is required.");
        else if (password.length() < 8) errors.put("password", "The password must be at least 8 characters.");
        else if (!password.equals(text(body, "password_confirmation"))) errors.put("password", "The password confirmation does not match.");
    }

    private Reply stubPlan(ObjectNode body) {
        User user = usersByEmail.get(normalEmail(text(body, "email")));
        if (user == null) return invalid(Map.of("email", "No user has that email."));
        int sub = body.path("sub").asInt(1);
        int days = body.path("days").asInt(30);
        if (sub < 0 || sub > 3) return invalid(Map.of("sub", "The plan index must be 0 to 3."));
        if (days < 1) return invalid(Map.of("days", "The plan must last at least one day."));
        givePlan(user.email, sub, days);
        return ok(userJson(user));
    }

    private static boolean expired(User user) {
        return user.subExpire == null || user.subExpire.isBefore(OffsetDateTime.now());
    }

    private static ObjectNode userJson(User user) {
        return JSON.createObjectNode().put("name", user.name).put("email", user.email).put("sub", user.sub)
                .put("sub_expire", user.subExpire == null ? "" : user.subExpire.toString())
                .put("subscription_expired", expired(user));
    }

    private String issueToken(User user) {
        String token = randomToken();
        usersByToken.put(token, user);
        return token;
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String normalEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }

    // MARK: - Songs

    private void addPublicSong(String title, String author, String lyrics) {
        Song song = new Song();
        song.id = nextId++;
        song.title = title;
        song.author = author;
        song.lyrics = lyrics;
        songs.add(song);
    }

    /** The caller's own library (owner = user) or the public one (owner = null), newest first, filtered by search. */
    private ArrayNode songList(User caller, User owner, String search) {
        String needle = search == null ? "" : search.trim().toLowerCase();
        ArrayNode list = JSON.createArrayNode();
        for (Song song : songs.reversed()) {
            if (song.owner != owner) continue;
            if (!(song.title + "\n" + song.author + "\n" + song.lyrics).toLowerCase().contains(needle)) continue;
            list.add(songJson(song, caller));
        }
        return list;
    }

    private Song ownOrPublicSong(User user, long id) {
        for (Song song : songs) {
            if (song.id == id && (song.owner == null || song.owner == user)) return song;
        }
        throw new Failure(message(404, "Song not found."));
    }

    private Song ownSong(User user, long id) {
        Song song = ownOrPublicSong(user, id);
        if (song.owner != user) throw new Failure(message(403, "Only songs in your own library can be changed."));
        return song;
    }

    private Reply saveSong(User user, Song song, ObjectNode body) {
        String title = text(body, "title").trim();
        String author = text(body, "author").trim();
        String lyrics = normalizeLyrics(text(body, "lyrics"));
        Map<String, String> errors = new LinkedHashMap<>();
        if (title.isEmpty()) errors.put("title", "The title field is required.");
        else if (title.length() > 255) errors.put("title", "The title may not be greater than 255 characters.");
        if (author.length() > 255) errors.put("author", "The author may not be greater than 255 characters.");
        if (lyrics.length() < 10) errors.put("lyrics", "The lyrics must be at least 10 characters.");
        if (!errors.isEmpty()) return invalid(errors);
        boolean created = song == null;
        if (created) {
            song = new Song();
            song.id = nextId++;
            song.owner = user;
            songs.add(song);
        }
        song.title = title;
        song.author = author.isEmpty() ? "Unknown" : author;
        song.lyrics = lyrics;
        ObjectNode answer = songJson(song, user);
        answer.put("message", created ? "Song was added successfully!" : "Song was updated successfully !");
        return new Reply(created ? 201 : 200, answer);
    }

    /** The client's own rule: LF line ends, no trailing spaces, at most one blank line in a row, trimmed. */
    private static String normalizeLyrics(String raw) {
        String joined = String.join("\n", Arrays.stream(raw.replaceAll("\\r\\n?", "\n").split("\n", -1))
                .map(line -> line.replaceAll("\\s+$", "")).toList());
        return joined.replaceAll("\n{3,}", "\n\n").trim();
    }

    private static ObjectNode songJson(Song song, User caller) {
        ObjectNode json = JSON.createObjectNode().put("id", song.id).put("title", song.title).put("author", song.author);
        ArrayNode verses = json.putArray("lyrics");
        for (String verse : song.lyrics.split("\n\n")) verses.add(verse);
        ArrayNode lines = json.putArray("line_by_line");
        for (String line : song.lyrics.split("\n")) {
            if (!line.isBlank()) lines.add(line.trim());
        }
        json.put("fullLyrics", song.lyrics);
        json.put("flashLyrics", lines.size() > 1 ? lines.get(0).asText() + " " + lines.get(1).asText() : lines.path(0).asText());
        json.put("userCreated", song.owner != null && song.owner == caller);
        return json;
    }

    // MARK: - Settings

    private static ObjectNode defaultSettings() {
        return JSON.createObjectNode().put("display_type", 1).put("breaker_active", 0).put("lower", 0)
                .put("font", "Arial").put("font_size", "60px").put("font_weight", "normal").put("font_style", "normal")
                .put("text_align", "center").put("color", "#ffffff").put("text_animation", "fade-right")
                .put("text_animation_duration", 1).put("text_shadow", 1).put("text_shadow_color", "#000000")
                .put("text_shadow_strength", 50).put("text_background", 0).put("text_background_color", "#000000")
                .put("text_background_opacity", 50).put("background_color", "#000000").put("background_image", "")
                .put("background_size", "cover").put("background_position", "center").put("default_settings_active", 0)
                .put("show_logo", 0).put("logo_size", "120px").put("logo_rounded", 0).put("show_scroll_text", 0)
                .put("scroll_text", "").put("scroll_text_size", "24px").put("scroll_text_speed", 1)
                .put("scroll_text_font", "").put("scroll_text_color", "#ffffff")
                .put("scroll_text_background_color", "#ff0000").put("active_video", "").put("file", "");
    }

    /** Overwrites the keys present; booleans are kept as 0/1 whatever form they came in. */
    private static Reply mergeSettings(User user, ObjectNode body) {
        body.properties().forEach(entry -> {
            JsonNode value = entry.getValue();
            if (BOOLEAN_KEYS.contains(entry.getKey())) {
                boolean on = value.isBoolean() ? value.asBoolean()
                        : value.isNumber() ? value.asDouble() != 0
                        : List.of("1", "true", "1.0").contains(value.asText().trim().toLowerCase());
                user.settings.put(entry.getKey(), on ? 1 : 0);
            } else {
                user.settings.set(entry.getKey(), value);
            }
        });
        return ok(user.settings.deepCopy());
    }

    // MARK: - Titles and announcements

    /** Creates (title null) or updates a title from {topic, body}; answers the title itself. */
    private Reply saveTitle(ObjectNode title, ObjectNode body) {
        String topic = text(body, "topic").trim();
        String text = text(body, "body").trim();
        Map<String, String> errors = new LinkedHashMap<>();
        if (topic.isEmpty() && text.isEmpty()) errors.put("topic", "Give the title a topic or a second line.");
        if (topic.length() > 120) errors.put("topic", "The topic may not be greater than 120 characters.");
        if (text.length() > 400) errors.put("body", "The body may not be greater than 400 characters.");
        if (!errors.isEmpty()) throw new Failure(invalid(errors));
        if (title == null) title = JSON.createObjectNode().put("id", nextId++);
        title.put("topic", topic).put("body", text);
        return new Reply(200, title.deepCopy());
    }

    private Reply addMessage(User user, ObjectNode body) {
        String text = text(body, "text").trim();
        if (text.isEmpty()) return invalid(Map.of("text", "The text field is required."));
        if (text.length() > 1000) return invalid(Map.of("text", "The text may not be greater than 1000 characters."));
        ObjectNode message = JSON.createObjectNode().put("id", nextId++).put("text", text);
        user.messages.addFirst(message);
        return new Reply(201, message.deepCopy().put("message", "Announcement added."));
    }

    private static ObjectNode findById(List<ObjectNode> items, long id, String what) {
        for (ObjectNode item : items) {
            if (item.path("id").asLong() == id) return item;
        }
        throw new Failure(message(404, what + " not found."));
    }

    // MARK: - Free images

    private ArrayNode freeImageList() {
        ArrayNode list = JSON.createArrayNode();
        freeImages.keySet().forEach(file -> {
            String name = file.replace(".png", "").replace('_', ' ');
            list.addObject().put("file", file)
                    .put("name", Character.toUpperCase(name.charAt(0)) + name.substring(1))
                    .put("url", "/free_images/" + file);
        });
        return list;
    }

    /** A plain 640×360 top-to-bottom gradient between two RGB colours, as PNG bytes. */
    private static byte[] gradientPng(int top, int bottom) {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 360; y++) {
            double t = y / 359.0;
            int rgb = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (top >> shift) & 0xFF;
                int b = (bottom >> shift) & 0xFF;
                rgb |= ((int) Math.round(a + (b - a) * t)) << shift;
            }
            for (int x = 0; x < 640; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // MARK: - Helpers

    private static String text(JsonNode body, String field) {
        JsonNode value = body.get(field);
        return value == null || value.isNull() ? "" : value.asText();
    }

    private static ArrayNode arrayOf(List<ObjectNode> items) {
        ArrayNode array = JSON.createArrayNode();
        items.forEach(item -> array.add(item.deepCopy()));
        return array;
    }

    static Reply ok(JsonNode body) {
        return new Reply(200, body);
    }

    /** A {message} answer: the error body, and the success toast on many endpoints. */
    static Reply message(int status, String text) {
        return new Reply(status, JSON.createObjectNode().put("message", text));
    }

    /** 422 with each field's message in a one-element array, and the first one as message. */
    private static Reply invalid(Map<String, String> errors) {
        ObjectNode body = JSON.createObjectNode().put("message", errors.values().iterator().next());
        ObjectNode fields = body.putObject("errors");
        errors.forEach((field, text) -> fields.putArray(field).add(text));
        return new Reply(422, body);
    }
}
