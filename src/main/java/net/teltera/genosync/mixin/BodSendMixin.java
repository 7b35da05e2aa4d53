package net.teltera.genosync.mixin;

import net.magister.bookofdragons.BookOfDragons;
import net.minecraft.server.level.ServerPlayer;
import net.teltera.genosync.bridge.BodSyncBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands Book of Dragons' sends to the bridge, which carries its genetics sync in chunks to clients
 * that have GenoSync; the original send is cancelled whenever the bridge took the packet.
 */
@Mixin(value = BookOfDragons.class, remap = false)
public abstract class BodSendMixin {
    @Inject(method = "sendToPlayer", at = @At("HEAD"), cancellable = true, remap = false)
    private static void genosync$interceptSend(Object msg, ServerPlayer player, CallbackInfo ci) {
        if (BodSyncBridge.interceptSend(msg, player)) {
            ci.cancel();
        }
    }
}
