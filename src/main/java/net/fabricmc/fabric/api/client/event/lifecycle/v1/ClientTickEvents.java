package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The loader bridge's end-of-tick event. LoaderTickBridgeMixin fires it after each client tick.
 */
public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

    private ClientTickEvents() {
    }

    /**
     * Calls every registered listener with the client that just ticked.
     */
    public static void fireEndClientTick(Object client) {
        for (EndTick listener : END_CLIENT_TICK.listeners) {
            listener.onEndTick(client);
        }
    }

    public interface EndTick {
        void onEndTick(Object client);
    }

    public static final class Event<T> {
        // Copy-on-write, so a listener registered while the event fires waits for the next tick.
        private final List<T> listeners = new CopyOnWriteArrayList<>();

        public void register(T listener) {
            listeners.add(listener);
        }
    }
}
