/*
 * Turns microphone audio into text with offline Vosk models, one per supported language tag.
 * start() launches a daemon worker that checks the language and the microphone and loads the
 * model, downloading and unpacking it into the models directory the first time and caching it for
 * the process. The worker then opens a 16 kHz line and feeds it to a RecognizerHandle until stop()
 * or cancel() clears its Session flags. Results, progress, errors and the closing onFinished are
 * posted to the JavaFX thread, and every instance shares the model cache and its lock.
 */
package evrodex;

import com.sun.jna.Pointer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Speech-to-text backed by the Vosk engine: a small offline model per language
 * (downloaded from alphacephei.com on first use) decoded from the microphone
 * with javax.sound.sampled. Callbacks are delivered on the JavaFX thread via
 * Platform.runLater.
 */
public final class SpeechRecognizer {
    // Supported language codes and their Vosk models; anything else is
    // reported as language-not-supported.
    private static final Map<String, String> modelNames = Map.ofEntries(
        Map.entry("en-US", "vosk-model-small-en-us-0.15"),
        Map.entry("fr-FR", "vosk-model-small-fr-0.22"),
        Map.entry("es-ES", "vosk-model-small-es-0.42"),
        Map.entry("pt-BR", "vosk-model-small-pt-0.3"),
        Map.entry("de-DE", "vosk-model-small-de-0.15"),
        Map.entry("it-IT", "vosk-model-small-it-0.22"),
        Map.entry("nl-NL", "vosk-model-small-nl-0.22"),
        Map.entry("pl-PL", "vosk-model-small-pl-0.22"),
        Map.entry("ru-RU", "vosk-model-small-ru-0.22"),
        Map.entry("uk-UA", "vosk-model-small-uk-v3-small"),
        Map.entry("tr-TR", "vosk-model-small-tr-0.3"),
        Map.entry("ar-SA", "vosk-model-ar-mgb2-0.4"),
        Map.entry("hi-IN", "vosk-model-small-hi-0.22"),
        Map.entry("zh-CN", "vosk-model-small-cn-0.22"),
        Map.entry("ja-JP", "vosk-model-small-ja-0.22"),
        Map.entry("ko-KR", "vosk-model-small-ko-0.22"),
        Map.entry("vi-VN", "vosk-model-small-vn-0.4"),
        Map.entry("id-ID", "vosk-model-small-id-0.4"));

    /**
     * The archive fetched for a model is this base followed by the model name and ".zip".
     */
    private static final String modelBaseUrl = "https://alphacephei.com/vosk/models/";
    /**
     * Serializes loadModel, so two workers never download or open the same model at once.
     */
    private static final Object modelLock = new Object();
    // model name -> Vosk Model (or the native binding's model pointer on macOS)
    private static final Map<String, Object> loadedModels = new ConcurrentHashMap<>();

    /**
     * Read once when the worker begins, so changing it later affects only the next start(). It
     * must be a key of modelNames.
     */
    public String language = "en-US";
    /**
     * When false, the session ends after the first non-empty final result, and a session with no
     * final text reports "no-speech".
     */
    public boolean continuous = false;
    /**
     * When true, interim hypotheses go to onResult with isFinal false.
     */
    public boolean partialResults = false;

    public Runnable onStart = () -> {};
    public BiConsumer<String, Boolean> onResult = (text, isFinal) -> {}; // text, isFinal
    /**
     * Receives one of "language-not-supported", "audio-capture", "network", "service-not-allowed",
     * "not-allowed" or "no-speech".
     */
    public Consumer<String> onError = error -> {};
    /**
     * Every exit path of the worker posts this once, after any error or result it posts.
     */
    public Runnable onFinished = () -> {};
    // fraction 0..1 of a model download in progress, for a loading indicator
    public DoubleConsumer onProgress = progress -> {};

    /**
     * One session's flags. start() makes new ones, so a worker still blocked after stop() or
     * cancel() keeps its own and can neither resume nor end the next session.
     */
    private static final class Session {
        volatile boolean running = false;
        volatile boolean cancelled = false;
    }
    /**
     * Replaced on each start(). stop() and cancel() flip the flags of whichever session is current
     * at that moment.
     */
    private volatile Session session = new Session();
    private Thread worker;
    // On macOS the speech engine talks to the native library directly through
    // VoskLibrary; elsewhere the Vosk Java binding is used.
    private static final boolean macOs = System.getProperty("os.name", "").toLowerCase().contains("mac");

    public static boolean isAvailable() {
        // Always reported as available; a download or engine failure surfaces
        // as an error when the recognizer actually runs.
        return true;
    }

    public static boolean isLanguageSupported(String languageTag) {
        return modelNames.containsKey(languageTag);
    }

    public void start() {
        // A stopped session has running false even while its worker is still finishing, so start()
        // may be called again at once.
        if (session.running) throw new IllegalStateException("already started");
        // running is set before the session is published, so a second start() straight after this
        // one throws.
        Session own = new Session();
        own.running = true;
        session = own;
        // The worker gets its own Session rather than reading the field, so a later start() cannot
        // redirect it.
        worker = new Thread(() -> runRecognition(own), "wl-speech");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        // The loop notices this only at its next check, after the current blocking read. The
        // remaining audio is still flushed as a final result.
        session.running = false;
    }

    public void cancel() {
        // Besides ending the loop, this tells the worker to skip the final flush and the
        // "no-speech" report. If set during the model load, the microphone is never opened.
        session.cancelled = true;
        session.running = false;
    }

    private void runOnFxThread(Runnable task) {
        Platform.runLater(task);
    }

    private void runRecognition(Session own) {
        String modelName = modelNames.get(language);
        if (modelName == null) {
            runOnFxThread(() -> onError.accept("language-not-supported"));
            runOnFxThread(onFinished);
            return;
        }

        // Signed little-endian 16-bit mono PCM at 16 kHz. The rate must match the 16000f given to
        // the recognizer. With no microphone nothing is downloaded.
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        DataLine.Info lineInfo = new DataLine.Info(TargetDataLine.class, format);
        if (!AudioSystem.isLineSupported(lineInfo)) {
            runOnFxThread(() -> onError.accept("audio-capture"));
            runOnFxThread(onFinished);
            return;
        }

        Object model;
        // An IOException (bad HTTP status, interrupted or failed download, unpacking error)
        // becomes "network". Any other Throwable, Errors included, such as a model that fails to
        // load, becomes "service-not-allowed".
        try {
            // loadModel may block for a whole download; each progress value is re-posted so
            // onProgress runs on the FX thread.
            model = loadModel(modelName, progress -> runOnFxThread(() -> onProgress.accept(progress)));
        } catch (IOException ex) {
            System.err.println("[EvroDex] speech model: " + ex.getMessage());
            runOnFxThread(() -> onError.accept("network"));
            runOnFxThread(onFinished);
            return;
        } catch (Throwable ex) {
            System.err.println("[EvroDex] speech engine: " + ex);
            runOnFxThread(() -> onError.accept("service-not-allowed"));
            runOnFxThread(onFinished);
            return;
        }
        // Checked after the possibly long load, so a session cancelled meanwhile never opens the
        // microphone.
        if (own.cancelled) {
            runOnFxThread(onFinished);
            return;
        }

        TargetDataLine line;
        try {
            line = (TargetDataLine) AudioSystem.getLine(lineInfo);
            line.open(format);
            line.start();
        } catch (LineUnavailableException | SecurityException ex) {
            runOnFxThread(() -> onError.accept("not-allowed"));
            runOnFxThread(onFinished);
            return;
        }

        // onStart is posted only once the microphone is actually capturing.
        runOnFxThread(onStart);
        // try-with-resources frees the recognizer before the finally block stops the line. A
        // failure to create it is logged by the catch below.
        try (RecognizerHandle handle = RecognizerHandle.create(model, 16000f)) {
            // 4096 bytes of 16-bit mono audio is 2048 samples, that is 2048 / 16000 = 0.128 s per
            // read, which bounds how quickly stop() takes effect.
            byte[] buffer = new byte[4096];
            String lastPartial = "";
            boolean gotResult = false;
            while (own.running && !own.cancelled) {
                int read = line.read(buffer, 0, buffer.length);
                if (read <= 0) continue;
                // True means the engine has closed an utterance. Its JSON "text" is the final
                // transcript, and lastPartial is cleared so the next utterance's first partial is
                // reported even if it repeats the previous one.
                if (handle.acceptAudio(buffer, read)) {
                    String text = JsonUtils.getText(JsonUtils.parseJson(handle.getResult()), "text").trim();
                    lastPartial = "";
                    // Utterances that decode to nothing, such as silence, are skipped and do not
                    // end a single-shot session.
                    if (text.isEmpty()) continue;
                    gotResult = true;
                    runOnFxThread(() -> onResult.accept(text, true));
                    if (!continuous) break;
                } else if (partialResults) {
                    String partial = JsonUtils.getText(JsonUtils.parseJson(handle.getPartialResult()), "partial").trim();
                    // Identical consecutive partials are sent once; an empty partial updates
                    // lastPartial but is not sent.
                    if (!partial.equals(lastPartial)) {
                        lastPartial = partial;
                        if (!partial.isEmpty()) runOnFxThread(() -> onResult.accept(partial, false));
                    }
                }
            }
            // getFinalResult flushes audio the engine has not yet closed as an utterance.
            if (!own.cancelled) {
                String text = JsonUtils.getText(JsonUtils.parseJson(handle.getFinalResult()), "text").trim();
                if (!text.isEmpty()) {
                    gotResult = true;
                    runOnFxThread(() -> onResult.accept(text, true));
                }
                // Only single-shot sessions that delivered no final text at all report
                // "no-speech".
                if (!gotResult && !continuous) runOnFxThread(() -> onError.accept("no-speech"));
            }
        } catch (Throwable ex) {
            // Failures during recognition are logged only; no error code reaches onError.
            System.err.println("[EvroDex] speech recognition: " + ex);
        } finally {
            line.stop();
            line.close();
            // Marks the session done before onFinished is posted.
            own.running = false;
            runOnFxThread(onFinished);
        }
    }

    /**
     * Returns the cached engine object for the model, loading it at most once per process. On
     * macOS it is a native Pointer, elsewhere a Model; RecognizerHandle.create chooses its binding
     * by that type.
     */
    private static Object loadModel(String modelName, DoubleConsumer progress) throws IOException {
        synchronized (modelLock) {
            Object existing = loadedModels.get(modelName);
            if (existing != null) return existing;
            Path modelDir = AppConfig.getSpeechModelsDir().resolve(modelName);
            // Only a missing directory triggers a download; an existing directory is loaded as it
            // is.
            if (!Files.isDirectory(modelDir)) downloadModel(modelName, progress);
            Object loaded;
            if (macOs) {
                VoskLibrary.LIB.vosk_set_log_level(-1);
                Pointer created = VoskLibrary.LIB.vosk_model_new(modelDir.toString());
                // A null handle becomes an IllegalStateException, which the worker reports as
                // "service-not-allowed".
                if (created == null) throw new IllegalStateException("could not load the speech model " + modelName);
                loaded = created;
            } else {
                LibVosk.setLogLevel(LogLevel.WARNINGS);
                loaded = new Model(modelDir.toString());
            }
            // A failed load throws before this line, so nothing is cached and the next start()
            // tries again.
            loadedModels.put(modelName, loaded);
            return loaded;
        }
    }

    /**
     * Streams the zip straight into a fresh staging directory inside the models directory, then
     * moves the result to its final name. The model directory therefore appears only after
     * extraction has finished.
     */
    private static void downloadModel(String modelName, DoubleConsumer progress) throws IOException {
        Path modelsDir = AppConfig.getSpeechModelsDir();
        Files.createDirectories(modelsDir);
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(modelBaseUrl + modelName + ".zip")).build();
        HttpResponse<InputStream> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
        if (response.statusCode() != 200) {
            // The body stream holds the connection until it is closed.
            response.body().close();
            throw new IOException("model download failed: HTTP " + response.statusCode());
        }
        // -1 when the server sends no length; ProgressInputStream then reports no progress.
        long totalBytes = response.headers().firstValueAsLong("content-length").orElse(-1);
        Path staging = Files.createTempDirectory(modelsDir, modelName + "-");
        try (InputStream body = response.body();
             ProgressInputStream counted = new ProgressInputStream(body, totalBytes, progress);
             ZipInputStream zip = new ZipInputStream(counted)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Skip any entry escaping the staging directory.
                Path target = staging.resolve(entry.getName()).normalize();
                // For example, an entry "../x" normalizes to a sibling of the staging directory
                // and is dropped.
                if (!target.startsWith(staging)) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes. A second entry with the same path
                    // makes this throw, since nothing is replaced.
                    Files.copy(zip, target);
                }
            }
        }
        // Use the archive's own model folder if it has one, else the staging directory itself.
        Path nested = staging.resolve(modelName);
        Files.move(Files.isDirectory(nested) ? nested : staging, modelsDir.resolve(modelName));
    }

    /**
     * False for unsupported tags. It only checks that the directory exists, not that the model
     * loads.
     */
    public static boolean isModelInstalled(String languageTag) {
        String modelName = modelNames.get(languageTag);
        return modelName != null && Files.isDirectory(AppConfig.getSpeechModelsDir().resolve(modelName));
    }

    /**
     * Counts bytes passing through bulk reads and reports the fraction done. For example, 20 MB
     * read of a 40 MB body gives 0.5. Single-byte read() calls are not counted.
     */
    static final class ProgressInputStream extends FilterInputStream {
        private final long totalBytes;
        private final DoubleConsumer onProgress;
        private long bytesRead;

        ProgressInputStream(InputStream input, long totalBytes, DoubleConsumer onProgress) {
            super(input);
            this.totalBytes = totalBytes;
            this.onProgress = onProgress;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read > 0 && totalBytes > 0) {
                bytesRead += read;
                // The fraction is capped at 1.0 in case more bytes arrive than the declared
                // length.
                onProgress.accept(Math.min(1.0, bytesRead / (double) totalBytes));
            }
            return read;
        }
    }

    /**
     * Hides which binding loaded the model from the loop above; results come
     * back as JSON text either way.
     */
    interface RecognizerHandle extends AutoCloseable {
        /**
         * Returns true when an utterance is complete and getResult holds its text.
         */
        boolean acceptAudio(byte[] data, int length);
        String getResult();
        String getPartialResult();
        String getFinalResult();
        @Override void close();

        /**
         * A Pointer selects the native library binding; anything else is cast to Model for the
         * Java binding.
         */
        static RecognizerHandle create(Object model, float sampleRate) throws IOException {
            if (model instanceof Pointer modelPointer) {
                Pointer recognizer = VoskLibrary.LIB.vosk_recognizer_new(modelPointer, sampleRate);
                if (recognizer == null) throw new IOException("could not start the speech recognizer");
                return new RecognizerHandle() {
                    private boolean closed;
                    @Override public boolean acceptAudio(byte[] data, int length) {
                        // Only a return of 1 counts as a completed utterance; any other value is
                        // treated as still listening.
                        return VoskLibrary.LIB.vosk_recognizer_accept_waveform(recognizer, data, length) == 1;
                    }
                    @Override public String getResult() {
                        return VoskLibrary.LIB.vosk_recognizer_result(recognizer);
                    }
                    @Override public String getPartialResult() {
                        return VoskLibrary.LIB.vosk_recognizer_partial_result(recognizer);
                    }
                    @Override public String getFinalResult() {
                        return VoskLibrary.LIB.vosk_recognizer_final_result(recognizer);
                    }
                    @Override public void close() {
                        // The flag makes close idempotent, so the native recognizer is freed only
                        // once.
                        if (closed) return;
                        closed = true;
                        VoskLibrary.LIB.vosk_recognizer_free(recognizer);
                    }
                };
            }
            Recognizer javaRecognizer = new Recognizer((Model) model, sampleRate);
            return new RecognizerHandle() {
                @Override public boolean acceptAudio(byte[] data, int length) {
                    return javaRecognizer.acceptWaveForm(data, length);
                }
                @Override public String getResult() {
                    return javaRecognizer.getResult();
                }
                @Override public String getPartialResult() {
                    return javaRecognizer.getPartialResult();
                }
                @Override public String getFinalResult() {
                    return javaRecognizer.getFinalResult();
                }
                @Override public void close() {
                    javaRecognizer.close();
                }
            };
        }
    }
}
