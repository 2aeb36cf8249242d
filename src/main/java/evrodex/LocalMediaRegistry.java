package evrodex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The local media library: the custom background picture, the pause picture, the background video,
 * the PowerPoint deck and the church logos, kept as files under the data directory's media folder.
 * Settings store a reference ("wl-media:" plus the file name) that is resolved to a file URL when
 * drawn, so the stored values still resolve after a restart. An index file holds the current
 * entries and the remembered folders; every member is synchronized, since callers come from the
 * FX thread, the common pool and the PowerPoint executor.
 */
public final class LocalMediaRegistry {
    private static final String PREFIX = "wl-media:";

    private static ObjectNode index;

    private LocalMediaRegistry() {
    }

    /** A stored logo: url is loadable as is. */
    public record Entry(String id, String name, String url) {}

    /** A stored video or deck file. */
    public record LocalMediaEntry(String id, String name, Path file) {}

    private static Path dir() {
        return AppConfig.getDataDir().resolve("media");
    }

    /** The index, read once from disk; a missing or unreadable index starts empty. */
    private static ObjectNode index() {
        if (index == null) {
            Path file = dir().resolve("index.json");
            try {
                index = (ObjectNode) JsonUtils.MAPPER.readTree(file.toFile());
            } catch (Exception e) {
                index = JsonUtils.newObject();
            }
        }
        return index;
    }

    private static void saveIndex() throws IOException {
        Files.createDirectories(dir());
        Path tmp = dir().resolve("index.json.tmp");
        JsonUtils.MAPPER.writeValue(tmp.toFile(), index());
        Files.move(tmp, dir().resolve("index.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void saveQuietly() {
        try {
            saveIndex();
        } catch (IOException e) {
            System.err.println("[EvroDex] could not save the media index: " + e.getMessage());
        }
    }

    private static String write(String fileName, byte[] data) throws IOException {
        Files.createDirectories(dir());
        Files.write(dir().resolve(fileName), data);
        return fileName;
    }

    /** Deletes the file named by the slot's "file" field and drops the slot. */
    private static void dropSlot(String slot) {
        JsonNode entry = index().remove(slot);
        if (entry != null) deleteFile(entry.path("file").asText());
    }

    private static void deleteFile(String fileName) {
        try {
            if (!fileName.isEmpty()) Files.deleteIfExists(dir().resolve(fileName));
        } catch (IOException e) {
            System.err.println("[EvroDex] could not delete " + fileName + ": " + e.getMessage());
        }
    }

    private static String newId() {
        return Long.toString(System.nanoTime(), 36);
    }

    // -- References --

    /** True for a reference made by this registry; plain URLs and empty values are used as they are. */
    public static boolean isLocalMedia(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    /**
     * The loadable URL of a reference, or null once its file is gone. Any other value completes
     * unchanged.
     */
    public static CompletableFuture<String> resolveUrl(String value) {
        if (!isLocalMedia(value)) return CompletableFuture.completedFuture(value);
        return CompletableFuture.supplyAsync(() -> {
            Path file = dir().resolve(value.substring(PREFIX.length()));
            return Files.isRegularFile(file) ? file.toUri().toString() : null;
        });
    }

    // -- Remembered paths --

    public static synchronized Path getPath(String key) {
        JsonNode value = index().path("paths").get(key);
        return value == null ? null : Path.of(value.asText());
    }

    public static synchronized void setPath(String key, Path path) {
        index().withObjectProperty("paths").put(key, path.toAbsolutePath().toString());
        saveQuietly();
    }

    // -- Pictures --

    /** Stores the custom background picture, replacing the previous one, and returns its reference. */
    public static synchronized String saveImage(byte[] jpeg, String name) throws IOException {
        String file = write("image-" + newId() + ".jpg", jpeg);
        dropSlot("image");
        index().putObject("image").put("file", file).put("name", name);
        saveIndex();
        return PREFIX + file;
    }

    public static synchronized void clearImage() {
        dropSlot("image");
        saveQuietly();
    }

    /** Stores the pause-screen picture and returns its file URL, loadable without resolving. */
    public static synchronized String store(byte[] jpeg) throws IOException {
        String file = write("pause-" + newId() + ".jpg", jpeg);
        dropSlot("pause");
        index().putObject("pause").put("file", file);
        saveIndex();
        return dir().resolve(file).toUri().toString();
    }

    // -- Video --

    /** Copies a video into the library as the current video and returns its id. */
    public static synchronized String store(Path video, String contentType) throws IOException {
        String id = newId();
        String name = video.getFileName().toString();
        String file = "video-" + id + name.substring(Math.max(0, name.lastIndexOf('.')));
        Files.createDirectories(dir());
        Files.copy(video, dir().resolve(file), StandardCopyOption.REPLACE_EXISTING);
        dropSlot("video");
        index().putObject("video").put("id", id).put("name", name).put("file", file)
                .put("type", contentType);
        saveIndex();
        return id;
    }

    public static synchronized LocalMediaEntry currentVideo() {
        return fileEntry("video");
    }

    public static synchronized void clearVideo() {
        dropSlot("video");
        saveQuietly();
    }

    private static LocalMediaEntry fileEntry(String slot) {
        JsonNode entry = index().get(slot);
        if (entry == null) return null;
        return new LocalMediaEntry(entry.path("id").asText(), entry.path("name").asText(),
                dir().resolve(entry.path("file").asText()));
    }

    // -- PowerPoint --

    /** Copies a deck into the library as the current deck, under the caller's id. */
    public static synchronized void store(String id, Path pptx) throws IOException {
        Files.createDirectories(dir());
        Files.copy(pptx, dir().resolve("deck.pptx"), StandardCopyOption.REPLACE_EXISTING);
        index().putObject("deck").put("id", id).put("name", pptx.getFileName().toString())
                .put("file", "deck.pptx");
        saveIndex();
    }

    public static synchronized LocalMediaEntry getCurrent() {
        return fileEntry("deck");
    }

    // -- Logos --

    public static synchronized void put(String id, String name, byte[] png, long addedMillis) throws IOException {
        String file = write("logo-" + id + ".png", png);
        index().withObjectProperty("logos").putObject(id).put("name", name).put("file", file).put("added", addedMillis);
        saveIndex();
    }

    /** All stored logos, oldest first. */
    public static synchronized List<Entry> loadEntries() {
        List<Entry> entries = new ArrayList<>();
        index().path("logos").properties().stream()
                .sorted((a, b) -> Long.compare(a.getValue().path("added").asLong(), b.getValue().path("added").asLong()))
                .forEach(e -> entries.add(new Entry(e.getKey(), e.getValue().path("name").asText(),
                        dir().resolve(e.getValue().path("file").asText()).toUri().toString())));
        return entries;
    }

    public static synchronized Entry find(String id) {
        return loadEntries().stream().filter(e -> e.id().equals(id)).findFirst().orElse(null);
    }

    /** The reference stored in localLogo for a logo. */
    public static String urlFor(String id) {
        return PREFIX + "logo-" + id + ".png";
    }

    public static synchronized void delete(String id) {
        if (index().path("logos") instanceof ObjectNode logos && logos.remove(id) != null) {
            deleteFile("logo-" + id + ".png");
            saveQuietly();
        }
    }
}
