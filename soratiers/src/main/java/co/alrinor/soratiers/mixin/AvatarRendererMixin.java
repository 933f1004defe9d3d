/*
 * Prepends a player's tier prefix to the nametag that the avatar renderer prepares, when the
 * showInNametag setting is on. It runs after vanilla has filled the render state. It asks
 * TextTransformer.buildDisplayPrefix for the prefix, then rebuilds state.nameTag as the prefix, a
 * reset node and the original name.
 */
package co.alrinor.soratiers.mixin;

import co.alrinor.soratiers.config.SoraTiersConfig;
import co.alrinor.soratiers.util.TextTransformer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"))
    private void soratiers$addTier(Avatar entity, AvatarRenderState state, float partialTick, CallbackInfo ci) {
        if (!SoraTiersConfig.getInstance().showInNametag) return;
        // A null nameTag means vanilla draws no name for this avatar, so there is nothing to
        // prefix and visibility is left alone.
        if (state.nameTag == null || entity == null) return;

        try {
            String name = entity.getName().getString();
            MutableComponent prefix = TextTransformer.buildDisplayPrefix(entity.getUUID(), name);
            if (prefix == null) return;
            // Starting from an empty root keeps the prefix's style from being inherited by the
            // player's name.
            Component reset = Component.literal("").withStyle(ChatFormatting.RESET);
            // The assignment is the last step, so a throw from the lookup or the prefix building
            // leaves the nametag as vanilla set it.
            state.nameTag = Component.empty().append(prefix).append(reset).append(state.nameTag);
        } catch (Exception ignored) {
            // Leave the vanilla nametag untouched on any failure.
        }
    }
}
