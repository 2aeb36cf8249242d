/*
 * Calls every subscribed listener synchronously on the publishing thread, in subscription order; a
 * listener that throws is printed and the rest still run, and set and emit only forward to
 * publish.
 */
package evrodex;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** One-directional event signal. */
public final class Signal<T> {

    private final CopyOnWriteArrayList<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    /** Registers a listener; the returned runnable removes it again. */
    public Runnable subscribe(Consumer<T> listener) {
        listeners.add(listener);
        // Removes the first equal listener only.
        return () -> listeners.remove(listener);
    }

    public void publish(T payload) {
        listeners.forEach(l -> {
            try {
                l.accept(payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void set(T payload) { publish(payload); }

    public void emit(T payload) { publish(payload); }
}
