package dev.belderel.vk;

import dev.belderel.Belderel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * What the probed device lacks of Belderel's two sets, split into what is emulated and what is
 * not. Before any probe nothing is emulated and there is no gap.
 */
public final class Emulation {
    private static volatile List<String> extensions = List.of();
    private static volatile List<String> features = List.of();
    private static volatile boolean unemulatableGap;

    private Emulation() {}

    /**
     * A missing name is emulated when Belderel says it can be; otherwise it is a gap.
     */
    static void record(VulkanProbe.Result result) {
        List<String> emulatedExtensions = new ArrayList<>();
        List<String> emulatedFeatures = new ArrayList<>();
        boolean gap = split(Belderel.EMULATABLE_EXTENSIONS, result.extensions(), Belderel::canEmulateExtension, emulatedExtensions);
        gap |= split(Belderel.EMULATABLE_FEATURES, result.features(), Belderel::canEmulateFeature, emulatedFeatures);
        extensions = List.copyOf(emulatedExtensions);
        features = List.copyOf(emulatedFeatures);
        unemulatableGap = gap;
    }

    private static boolean split(Set<String> names, Set<String> present, Predicate<String> canEmulate, List<String> emulated) {
        boolean gap = false;
        for (String name : names) {
            if (present.contains(name)) {
                continue;
            }
            if (canEmulate.test(name)) {
                emulated.add(name);
            } else {
                gap = true;
            }
        }
        return gap;
    }

    public static List<String> extensions() {
        return extensions;
    }

    public static List<String> features() {
        return features;
    }

    public static boolean hasUnemulatableGap() {
        return unemulatableGap;
    }
}
