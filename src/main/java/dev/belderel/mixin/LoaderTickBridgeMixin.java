/*
 * Fires Fabric's end-client-tick event from the tail of the Minecraft client's tick method,
 * passing the client instance; require = 0 lets the mixin apply even when no tick method matches.
 */
package dev.belderel.mixin;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.Minecraft")
public abstract class LoaderTickBridgeMixin {
    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void belderel$loaderBridgeEndTick(CallbackInfo info) {
        ClientTickEvents.fireEndClientTick(this);
    }
}
