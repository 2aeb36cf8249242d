/*
 * Delivers each value published on a channel name to every listener subscribed to that name, in
 * subscription order; subscribe returns a Runnable that undoes it, and publish runs delivery at
 * once on the JavaFX thread or queues it there with Platform.runLater.
 */
package evrodex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Publish/subscribe bus keyed by channel name. Subscribers are called on the
 * JavaFX application thread.
 */
public final class ChannelBus {

    public static final String LOCAL_BACKGROUND_IMAGE = "evrodex:localBackgroundImage";
    public static final String LOCAL_PAUSE_BACKGROUND_IMAGE = "evrodex:localPauseBackgroundImage";
    public static final String LOCAL_BACKGROUND_VIDEO = "evrodex:localBackgroundVideo";
    public static final String LOCAL_LOGO = "evrodex:localLogo";
    public static final String TIMER = "evrodex:timer";
    public static final String PPT_SLIDE = "evrodex:pptSlide";
    public static final String TITLE = "evrodex:title";
    public static final String TITLE_STYLE = "evrodex:titleStyle";
    /** UI display language changes, published by {@link Translations}. */
    public static final String LANGUAGE = "evrodex:language";

    /**
     * An emptied list stays in the map; CopyOnWriteArrayList lets delivery iterate a snapshot
     * while listeners come and go.
     */
    private static final Map<String, CopyOnWriteArrayList<Consumer<Object>>> listeners =
            new ConcurrentHashMap<>();

    private ChannelBus() {
    }

    public static Runnable subscribe(String channel, Consumer<Object> listener) {
        listeners.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(listener);
        // Removes only the first occurrence, so a listener subscribed twice keeps one copy; an
        // unknown channel makes this a no-op.
        return () -> listeners.getOrDefault(channel, new CopyOnWriteArrayList<>()).remove(listener);
    }

    public static void publish(String channel, Object value) {
        Runnable deliver = () -> listeners.getOrDefault(channel, new CopyOnWriteArrayList<>()).forEach(l -> {
            // A throwing listener is printed and skipped, so later ones still get the value.
            try {
                l.accept(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        if (Platform.isFxApplicationThread()) {
            deliver.run();
        } else {
            Platform.runLater(deliver);
        }
    }
}
