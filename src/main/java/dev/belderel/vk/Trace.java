package dev.belderel.vk;

import dev.belderel.Belderel;

/**
 * Breadcrumbs before emulated native calls, with trace=true in the config. A crash in the driver
 * leaves no Java stack, so the last breadcrumb logged names the call that crashed.
 */
public final class Trace {
    private Trace() {}

    public static void mark(String call, String detail) {
        if (Belderel.config().trace) {
            Belderel.LOGGER.info("[Belderel] trace: {} {}", call, detail);
        }
    }
}
