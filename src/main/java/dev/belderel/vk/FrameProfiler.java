/*
 * Sums the time each emulated call took, measured from the start time the caller passes, and
 * counts the calls. The first call that lands 30 seconds or more after the window opened logs the
 * totals when metrics are on or the device is emulating, then opens a new window.
 */
package dev.belderel.vk;

import dev.belderel.Belderel;

import java.util.concurrent.TimeUnit;

/**
 * Adds up the time spent in emulation and logs it every 30 seconds while metrics=true or while the
 * device is emulating.
 */
public final class FrameProfiler {
    private static final long REPORT_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(30);

    private static long windowStart = System.nanoTime();
    private static long emulationNanos;
    private static long calls;

    private FrameProfiler() {}

    public static void addEmulation(long startNanos) {
        long now = System.nanoTime();
        emulationNanos += now - startNanos;
        calls++;
        // Reports ride on calls, so a quiet stretch logs nothing until the next call arrives; the
        // window then reports its real, longer length.
        if (now - windowStart < REPORT_INTERVAL_NANOS) {
            return;
        }
        if (Belderel.config().metrics || Belderel.isEmulating()) {
            Belderel.LOGGER.info("[Belderel] emulation cost: {} ms in {} calls over the last {} s",
                    TimeUnit.NANOSECONDS.toMillis(emulationNanos), calls, TimeUnit.NANOSECONDS.toSeconds(now - windowStart));
        }
        // The window resets whether or not it was logged, so each report covers only the calls
        // since the previous one.
        windowStart = now;
        emulationNanos = 0;
        calls = 0;
    }
}
