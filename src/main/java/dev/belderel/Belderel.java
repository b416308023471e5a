/*
 * Loads a properties config at client startup, optionally runs a Vulkan capability probe and logs
 * its report, and answers static queries on whether a missing Vulkan extension or feature may be
 * emulated. The config and probe result are shared static state. onInitializeClient fills both,
 * and ensureConfigLoaded loads the config on demand for queries that arrive first. An unreadable
 * config file, or one older than version 4, is replaced with a written default file, and built-in
 * defaults are used for that run. Two concurrent key sets record the first claim and the first
 * block for each key.
 */
package dev.belderel;

import com.mojang.blaze3d.vulkan.init.VulkanFeature;

import dev.belderel.vk.Emulation;
import dev.belderel.vk.VulkanProbe;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric calls onInitializeClient at client startup, and every other member here is static, so the
 * queries work without an instance.
 */
public final class Belderel implements ClientModInitializer {
    public static final String MOD_ID = "belderel";
    public static final Logger LOGGER = LoggerFactory.getLogger("Belderel");

    /**
     * Extension names, checked by canEmulateExtension. Feature names live in a separate set and
     * are looked up independently. VulkanProbe reads both sets.
     */
    public static final Set<String> EMULATABLE_EXTENSIONS = Set.of(
            "VK_KHR_dynamic_rendering",
            "VK_KHR_synchronization2",
            "VK_KHR_push_descriptor",
            "VK_EXT_vertex_attribute_divisor",
            "VK_EXT_multi_draw");

    /**
     * Checked by canEmulateFeature by exact, case-sensitive name, with no per-feature config
     * override, unlike the push-descriptor case for extensions.
     */
    public static final Set<String> EMULATABLE_FEATURES = Set.of(
            "dynamicRendering",
            "synchronization2",
            "multiDraw",
            "multiDrawIndirect",
            "fillModeNonSolid",
            "vertexAttributeInstanceRateDivisor",
            "depthClamp",
            "shaderDrawParameters",
            "timelineSemaphore",
            "hostQueryReset");

    /**
     * Null until loadConfig first runs, then always a non-null Config, because loadConfig never
     * returns null.
     */
    private static Config config;
    /**
     * Stays null if the config disables the mod or the probe throws.
     */
    private static VulkanProbe.Result probeResult;

    @Override
    public void onInitializeClient() {
        // Reloads unconditionally, replacing any instance ensureConfigLoaded created earlier.
        config = loadConfig();
        LOGGER.info("[Belderel] Phase 5 — VK1.2 core routing + dynamic rendering");
        // When disabled, the probe is skipped and probeResult stays null, so probeResult() callers
        // must handle null.
        if (!config.enabled) {
            LOGGER.info("[Belderel] Disabled by config; leaving Vulkan gate untouched.");
            return;
        }

        // Throwable is caught, not just Exception, so errors raised while probing the native
        // driver are logged instead of aborting client initialisation.
        try {
            probeResult = VulkanProbe.probe();
            if (config.verbose) {
                // format returns one multi-line string, which is split so that each line gets its
                // own prefixed log entry.
                for (String line : VulkanProbe.format(probeResult).split("\n")) {
                    LOGGER.info("[Belderel] {}", line);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("[Belderel] Probe failed", t);
        }

        LOGGER.info("[Belderel] Will emulate if missing: {}", EMULATABLE_EXTENSIONS);
        LOGGER.info("[Belderel] Phase 4 active: dynamic rendering -> VkRenderPass + VkFramebuffer");
        LOGGER.info("[Belderel] If the game crashes on launch, set enabled=false in");
        LOGGER.info("[Belderel] config/belderel.properties to fall back to OpenGL.");
    }

    /**
     * The extension must not be null: a null passes the equals check, but contains(null) on a
     * Set.of set throws NullPointerException. For example, with allowPushDescriptor=false,
     * "VK_KHR_push_descriptor" gives false while "VK_EXT_multi_draw" gives true.
     */
    public static boolean canEmulateExtension(String extension) {
        ensureConfigLoaded();
        if (config == null || !config.enabled) {
            return false;
        }
        // Push descriptors are only reported as emulatable when the config allows it.
        if ("VK_KHR_push_descriptor".equals(extension) && !config.allowPushDescriptor) {
            return false;
        }
        return EMULATABLE_EXTENSIONS.contains(extension);
    }

    /**
     * The && chain returns false before contains is reached when the config is disabled.
     */
    public static boolean canEmulateFeature(String featureName) {
        ensureConfigLoaded();
        return config != null && config.enabled && EMULATABLE_FEATURES.contains(featureName);
    }

    /**
     * Delegates the gap check to Emulation, but a disabled config gives false whatever Emulation
     * reports.
     */
    public static boolean allRemainingGapsAreEmulatable() {
        ensureConfigLoaded();
        return config != null && config.enabled && !Emulation.hasUnemulatableGap();
    }

    /**
     * Returns null both for a null feature and when name() throws anything, so callers get a name
     * or null and never an exception.
     */
    public static String featureName(VulkanFeature feature) {
        if (feature == null) {
            return null;
        }
        try {
            return feature.name();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Never returns null. It hands out the shared instance, so a caller changing its fields
     * changes what every later query sees.
     */
    public static Config config() {
        ensureConfigLoaded();
        return config == null ? new Config() : config;
    }

    /**
     * Only set by onInitializeClient, so it is null before that or when probing was skipped or
     * failed.
     */
    public static VulkanProbe.Result probeResult() {
        return probeResult;
    }

    /**
     * Unlike the other queries, this does not load the config, so it returns false before any
     * load. Otherwise it needs the mod enabled and at least one emulated extension or feature
     * recorded by Emulation.
     */
    public static boolean isEmulating() {
        return config != null && config.enabled
                && (!Emulation.extensions().isEmpty() || !Emulation.features().isEmpty());
    }

    private static Config loadConfig() {
        // Starts from field defaults, so each key missing from the file keeps its default.
        Config loaded = new Config();
        Path path = FabricLoader.getInstance().getConfigDir().resolve("belderel.properties");
        // A missing or unreadable file makes this run use defaults without reading back the file
        // just written.
        if (!Files.isReadable(path)) {
            writeDefaultConfig(path);
            return loaded;
        }

        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);
            // A missing or non-numeric configVersion counts as 1 and is therefore treated as
            // outdated.
            int version = 1;
            try {
                version = Integer.parseInt(props.getProperty("configVersion", "1").trim());
            } catch (NumberFormatException ignored) {
            }
            // An outdated file is discarded whole. For example, configVersion=3 with enabled=false
            // is deleted and rewritten, and this run returns enabled=true. A failed delete is
            // ignored because writeString truncates the file anyway.
            if (version < 4) {
                try {
                    Files.delete(path);
                } catch (IOException ignored) {
                }
                writeDefaultConfig(path);
                return loaded;
            }

            // Boolean.parseBoolean accepts only "true", ignoring case. Any other text, such as
            // "yes" or "1", yields false, so a typo turns off a flag that defaults on.
            loaded.enabled = Boolean.parseBoolean(
                    props.getProperty("enabled", String.valueOf(loaded.enabled)).trim());
            loaded.bypassApiVersionCheck = Boolean.parseBoolean(
                    props.getProperty("bypassApiVersionCheck", String.valueOf(loaded.bypassApiVersionCheck)).trim());
            loaded.verbose = Boolean.parseBoolean(
                    props.getProperty("verbose", String.valueOf(loaded.verbose)).trim());
            loaded.trace = Boolean.parseBoolean(
                    props.getProperty("trace", String.valueOf(loaded.trace)).trim());
            loaded.disableTimestamps = Boolean.parseBoolean(
                    props.getProperty("disableTimestamps", String.valueOf(loaded.disableTimestamps)).trim());
            loaded.allowPushDescriptor = Boolean.parseBoolean(
                    props.getProperty("allowPushDescriptor", String.valueOf(loaded.allowPushDescriptor)).trim());
            loaded.emulateDynamicRendering = Boolean.parseBoolean(
                    props.getProperty("emulateDynamicRendering", String.valueOf(loaded.emulateDynamicRendering)).trim());
            loaded.coalesceBarriers = Boolean.parseBoolean(
                    props.getProperty("coalesceBarriers", String.valueOf(loaded.coalesceBarriers)).trim());
            loaded.narrowPresentBarrier = Boolean.parseBoolean(
                    props.getProperty("narrowPresentBarrier", String.valueOf(loaded.narrowPresentBarrier)).trim());
            loaded.usePipelineCache = Boolean.parseBoolean(
                    props.getProperty("usePipelineCache", String.valueOf(loaded.usePipelineCache)).trim());
            loaded.pipelineCacheAuto = Boolean.parseBoolean(
                    props.getProperty("pipelineCacheAuto", String.valueOf(loaded.pipelineCacheAuto)).trim());
            loaded.metrics = Boolean.parseBoolean(
                    props.getProperty("metrics", String.valueOf(loaded.metrics)).trim());
            loaded.cacheDescriptors = Boolean.parseBoolean(
                    props.getProperty("cacheDescriptors", String.valueOf(loaded.cacheDescriptors)).trim());
            loaded.profileFrames = Boolean.parseBoolean(
                    props.getProperty("profileFrames", String.valueOf(loaded.profileFrames)).trim());
            loaded.rebuildGateEmulationOnly = Boolean.parseBoolean(
                    props.getProperty("rebuildGateEmulationOnly", String.valueOf(loaded.rebuildGateEmulationOnly)).trim());
            loaded.deeperPipeline = Boolean.parseBoolean(
                    props.getProperty("deeperPipeline", String.valueOf(loaded.deeperPipeline)).trim());
            // A non-integer value keeps the default of 1, and any parsed int, negative included,
            // is stored as is.
            try {
                loaded.extraFramesInFlight = Integer.parseInt(
                        props.getProperty("extraFramesInFlight", String.valueOf(loaded.extraFramesInFlight)).trim());
            } catch (NumberFormatException ignored) {
            }
        } catch (IOException e) {
            // When the read fails, loaded holds defaults, apart from fields already assigned if
            // the failure came only when closing the stream.
            LOGGER.warn("[Belderel] Could not read config, using defaults", e);
        }
        return loaded;
    }

    /**
     * Writes configVersion=4 so the next load accepts the file. The values in the text must match
     * the Config field defaults, because the run that writes the file uses those fields instead.
     */
    private static void writeDefaultConfig(Path path) {
        try {
            // Creates the config directory if absent, since writeString fails when the parent does
            // not exist.
            Files.createDirectories(path.getParent());
            String body = """
                    # Belderel configuration
                    configVersion=4

                    # Master switch. false = stock behaviour (OpenGL fallback).
                    # USE THIS IF THE GAME CRASHES ON LAUNCH.
                    enabled=true

                    # Bypass the hard "requires Vulkan 1.2" check. The 1.2 features
                    # Minecraft needs are reachable on many 1.1 drivers via the
                    # equivalent KHR/EXT extensions.
                    bypassApiVersionCheck=true

                    # Log the full capability probe at startup.
                    verbose=true

                    # Breadcrumb before every emulated native call. A SIGSEGV in the
                    # driver leaves no Java stack, so the last breadcrumb localises
                    # it. Slow and noisy -- diagnostics only.
                    trace=false

                    # Skip timestamp queries. Required when the driver reports
                    # timestampValidBits = 0, where they are undefined behaviour.
                    disableTimestamps=true

                    # Emulate VK_KHR_push_descriptor with a real descriptor pool.
                    allowPushDescriptor=true

                    # Emulate VK_KHR_dynamic_rendering with cached VkRenderPass and
                    # VkFramebuffer objects. Setting this false hands the driver a
                    # pNext it cannot parse -- the SIGSEGV at libGLES_mali+0x855394.
                    emulateDynamicRendering=true

                    # Collapse consecutive identical full-pipeline barriers (safe:
                    # only skips identical back-to-back barriers with no work between).
                    coalesceBarriers=true

                    # Narrow the end-of-frame present transition to BOTTOM_OF_PIPE.
                    # Only applied when that barrier is alone in its dependency.
                    narrowPresentBarrier=true

                    # Supply a real VkPipelineCache. OFF by default on weak GPUs (measured
                    # a ~20% regression on Mali). When pipelineCacheAuto=true (default), Belderel
                    # enables it automatically on capable (non-emulating) devices to reduce
                    # shader-compile stutter.
                    usePipelineCache=false
                    # Auto-enable the pipeline cache on capable devices (no emulation needed).
                    pipelineCacheAuto=true

                    # Log per-frame emulation cost every 30s. Default OFF; auto-enabled while
                    # the device is actually emulating. Turn on manually for a capable GPU.
                    metrics=false

                    # Content-hash descriptor sets for reuse. ON by default: weak GPUs
                    # pay a real CPU+driver cost for ~90 descriptor allocs/frame.
                    cacheDescriptors=true

                    # Break slow frames into emulation / gpuWait / acquire / other.
                    # Distinguishes "Belderel is slow" from "the GPU is busy" from "the
                    # render thread got descheduled". Default OFF; auto-enabled while emulating.
                    profileFrames=false

                    # Deeper pipeline (default ON): lets the CPU run one extra frame ahead of
                    # the GPU, smoothing chunk-mesh uploads and frame pacing. Costs one frame
                    # of latency. The command-pool ring is widened to match (the 0.21-0.23
                    # crash was the ring NOT being widened -- fixed). Disable if unstable.
                    deeperPipeline=true
                    extraFramesInFlight=1

                    # Only run the delayed terrain-rebuild workaround when the device is
                    # actually emulating (weak GPUs). On capable hardware vanilla handles
                    # option changes and the forced recompile only causes a load-in hitch.
                    rebuildGateEmulationOnly=true
                    """;
            // Overwrites any existing file, which the outdated-version path relies on.
            Files.writeString(path, body);
        } catch (IOException e) {
            // Write failures are only logged, and the caller returns defaults either way, so the
            // next launch tries again.
            LOGGER.warn("[Belderel] Could not write config", e);
        }
    }

    /**
     * Thread-safe sets that are never cleared, so each key is reported as first at most once per
     * process. ConcurrentHashMap key sets reject null keys.
     */
    private static final Set<String> claimedOnce = ConcurrentHashMap.newKeySet();
    private static final Set<String> blockedOnce = ConcurrentHashMap.newKeySet();

    /**
     * Returns true only on the first call for a key, for example true for "x" and then false for
     * every later "x".
     */
    public static boolean markFirstClaim(String key) {
        return claimedOnce.add(key);
    }

    /**
     * Same once-per-key rule as markFirstClaim, tracked in a separate set, so the same key can be
     * first in both.
     */
    public static boolean markFirstBlock(String key) {
        return blockedOnce.add(key);
    }

    private static void ensureConfigLoaded() {
        // After the first load config is non-null, so later calls skip straight through.
        if (config == null) {
            // Callers may run before onInitializeClient has loaded the config.
            config = loadConfig();
            System.out.println("[Belderel] Forge early config gate initialized before Vulkan device selection.");
        }
    }

    /**
     * Public mutable fields. These initial values are the defaults used whenever a key or the
     * whole file is missing.
     */
    public static final class Config {
        /**
         * Never assigned from the file: the file's configVersion only decides whether loadConfig
         * rewrites it.
         */
        public int configVersion = 4;
        public boolean enabled = true;
        public boolean bypassApiVersionCheck = true;
        public boolean verbose = true;
        public boolean trace = false;
        public boolean disableTimestamps = true;
        public boolean allowPushDescriptor = true;
        public boolean emulateDynamicRendering = true;
        public boolean coalesceBarriers = true;
        public boolean narrowPresentBarrier = true;
        public boolean usePipelineCache = false;
        public boolean pipelineCacheAuto = true;
        public boolean metrics = false;
        public boolean cacheDescriptors = true;
        public boolean profileFrames = false;
        public boolean rebuildGateEmulationOnly = true;
        public boolean deeperPipeline = true;
        public int extraFramesInFlight = 1;
    }
}
