// Stand-in for Fabric API's Event (stubs/: Fabric is the host and is not served here).
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The listeners registered for one hook. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Stand-in only: the stand-in client fires the hook by handing every listener to {@code call}. */
    public void fire(Consumer<T> call) {
        listeners.forEach(call);
    }
}
