/*
 * Runs the client initialisation of two classes by reflection: start claims a flag so later calls
 * return at once, then initialize loads each class by name, builds it with its no-argument
 * constructor and calls its public onInitializeClient method. If anything throws, the flag is
 * reset so start can be retried, and the error is rethrown wrapped.
 */
package dev.belderel.loader;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LoaderBootstrap {
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    public static void start() {
        if (!STARTED.compareAndSet(false, true)) return;
        try {
            initialize("dev.belderel.Belderel");
            initialize("dev.belderel.enhanced.TerrainRebuildEnhancement");
            System.out.println("[Belderel] Forge/NeoForge 26.2 loader bridge active.");
        } catch (Throwable throwable) {
            STARTED.set(false);
            // A failure inside onInitializeClient arrives wrapped in InvocationTargetException, so
            // its own cause is reported instead.
            Throwable cause = throwable instanceof InvocationTargetException && throwable.getCause() != null
                    ? throwable.getCause()
                    : throwable;
            throw new RuntimeException("Unable to initialize Belderel 26.2 loader bridge", cause);
        }
    }

    private static void initialize(String className) throws Exception {
        Class<?> type = Class.forName(className);
        Object instance = type.getDeclaredConstructor().newInstance();
        type.getMethod("onInitializeClient").invoke(instance);
    }

    private LoaderBootstrap() {
    }
}
