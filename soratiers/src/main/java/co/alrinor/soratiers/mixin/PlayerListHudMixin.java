/*
 * Adds a tier prefix to each name in the player tab list when showInTablist is on. It takes the
 * display name that vanilla's getNameForDisplay already computed. It asks buildBestPrefix for a
 * single tag from whichever enabled source ranks the player best. It then returns the prefix, a
 * reset node and the original name under an empty root.
 */
package co.alrinor.soratiers.mixin;

import co.alrinor.soratiers.config.SoraTiersConfig;
import co.alrinor.soratiers.util.TextTransformer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public abstract class PlayerListHudMixin {

    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void soratiers$tablistTier(PlayerInfo entry, CallbackInfoReturnable<Component> cir) {
        if (!SoraTiersConfig.getInstance().showInTablist || entry == null || entry.getProfile() == null) return;

        Component original = cir.getReturnValue();
        if (original == null) return;

        MutableComponent prefix;
        try {
            // This uses the best single source rather than the stacked display prefix, so each tab
            // row carries at most one tag. A throw here returns before the result is touched.
            prefix = TextTransformer.buildBestPrefix(entry.getProfile().id(), entry.getProfile().name());
        } catch (Exception ignored) {
            // Keep the original tab-list name on any failure.
            return;
        }
        if (prefix == null) return;

        // The empty root and the RESET literal keep the prefix's colour and font from carrying
        // into the original name.
        MutableComponent out = Component.empty()
                .append(prefix)
                .append(Component.literal("").withStyle(ChatFormatting.RESET))
                .append(original);
        cir.setReturnValue(out);
    }
}
