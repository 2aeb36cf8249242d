/*
 * String key/value store loaded once from local-storage.json when the singleton is created. Writes
 * update the in-memory map under the instance lock, then schedule a debounced save and dispatch
 * listener callbacks to the JavaFX thread. Saves copy the map and write it through a temp file
 * that is then moved over the real one. A shutdown hook writes the final state.
 */
package evrodex;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Persistent string key/value storage backed by one JSON document in the data
 * directory. Saves are debounced, and listeners are notified on the FX thread.
 */
public final class LocalStorage {
    /**
     * Created at class initialization, so the first getInstance call reads the file and registers
     * the shutdown hook.
     */
    private static final LocalStorage instance = new LocalStorage();

    public static LocalStorage getInstance() {
        return instance;
    }

    @FunctionalInterface
    public interface ChangeListener {
        void changed(String key, String oldValue, String newValue);
    }

    private final Path storageFile;
    /**
     * Guarded by the instance lock. Insertion order is kept, so the JSON file lists keys in the
     * order they were first added.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService saveExecutor;
    /**
     * Only touched inside synchronized scheduleSave, so at most one save is queued at a time.
     */
    private ScheduledFuture<?> pendingSave;

    private LocalStorage() {
        storageFile = AppConfig.getDataDir().resolve("local-storage.json");
        // The daemon thread does not keep the JVM alive. A save still pending at exit is covered
        // by the shutdown hook.
        saveExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "wl-local-storage");
            thread.setDaemon(true);
            return thread;
        });
        try {
            if (Files.exists(storageFile)) {
                var loaded = JsonUtils.MAPPER.readValue(storageFile.toFile(), new TypeReference<Map<String, String>>() {
                });
                // Jackson returns null when the file contains the JSON literal null, so that case
                // leaves the map empty.
                if (loaded != null) values.putAll(loaded);
            }
        } catch (IOException error) {
            System.err.println("[EvroDex] could not read " + storageFile + ": " + error.getMessage());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(this::save));
    }

    public synchronized String get(String key) { return values.get(key); }

    public String getOrEmpty(String key) {
        String value = get(key);
        return value == null ? "" : value;
    }

    public String getOrNull(String key) {
        String value = get(key);
        // An empty stored string counts as absent here, unlike getOrEmpty.
        return value == null || value.isEmpty() ? null : value;
    }

    public void put(String key, String value) {
        String oldValue;
        synchronized (this) {
            // A null value is stored as a mapping, not removed. If the key was absent, old and new
            // are both null, so no save or notification follows.
            oldValue = values.put(key, value);
        }
        // The comparison runs outside the lock so listener dispatch never holds it. Rewriting an
        // equal value does nothing.
        if (!Objects.equals(oldValue, value)) {
            scheduleSave();
            notifyListeners(key, oldValue, value);
        }
    }

    public void remove(String key) {
        String oldValue;
        synchronized (this) {
            // map.remove returns null both for an absent key and for a null-valued one, so
            // containsKey is what stops an absent key from triggering a save and notification.
            if (!values.containsKey(key)) return;
            oldValue = values.remove(key);
        }
        scheduleSave();
        notifyListeners(key, oldValue, null);
    }

    /** Register an observer; the returned runnable unregisters it. */
    public Runnable addListener(ChangeListener listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    private void notifyListeners(String key, String oldValue, String newValue) {
        // A listener's exception is printed and does not stop later listeners. Iterating the
        // copy-on-write list lets a listener unregister during dispatch without disturbing the
        // loop.
        Runnable dispatch = () -> listeners.forEach(listener -> {
            try {
                listener.changed(key, oldValue, newValue);
            } catch (Exception error) {
                error.printStackTrace();
            }
        });
        if (Platform.isFxApplicationThread()) dispatch.run();
        else Platform.runLater(dispatch);
    }

    private synchronized void scheduleSave() {
        // Debounce. Three puts 50 ms apart cancel the first two tasks and leave one write 200 ms
        // after the last put. cancel(false) lets a save already running finish.
        if (pendingSave != null) pendingSave.cancel(false);
        pendingSave = saveExecutor.schedule(this::save, 200, TimeUnit.MILLISECONDS);
    }

    public void save() {
        Map<String, String> copy;
        synchronized (this) {
            // The snapshot lets serialization and disk I/O run without blocking readers and
            // writers on the lock.
            copy = new LinkedHashMap<>(values);
        }
        try {
            // Writing to a sibling temp file and then atomically replacing the target means the
            // real file holds either the old or the new complete document. If the file system
            // rejects an atomic move, the IOException is logged and the temp file stays.
            Path tmp = storageFile.resolveSibling(storageFile.getFileName() + ".tmp");
            JsonUtils.MAPPER.writeValue(tmp.toFile(), copy);
            Files.move(tmp, storageFile,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            System.err.println("[EvroDex] could not save " + storageFile + ": " + error.getMessage());
        }
    }
}
