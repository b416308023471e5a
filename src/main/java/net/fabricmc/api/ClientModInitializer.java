package net.fabricmc.api;

/**
 * The loader bridge's own client entry point; LoaderBootstrap calls onInitializeClient once.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
