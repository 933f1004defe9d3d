/*
 * Forces the local player's own nametag to show when the showOwnNametag setting is on and the
 * camera is not in first person. It hooks the return of shouldShowName and only ever overrides the
 * result to true. For other entities, in first person, or with the setting off, vanilla's answer
 * stands.
 */
package co.alrinor.soratiers.mixin;

import co.alrinor.soratiers.config.SoraTiersConfig;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AvatarRenderer.class)
public abstract class EntityRendererMixin {

    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/Avatar;D)Z", at = @At("RETURN"), cancellable = true)
    private void onShouldShowName(Avatar entity, double squaredDistanceToCamera, CallbackInfoReturnable<Boolean> cir) {
        // If the feature is disabled, don't interfere with vanilla behavior.
        if (!SoraTiersConfig.getInstance().showOwnNametag) return;

        Minecraft client = Minecraft.getInstance();
        if (client == null) return;

        if (entity == client.player) {
            // Only force the own nametag outside first person.
            if (client.options.getCameraType() != CameraType.FIRST_PERSON) {
                // This replaces whatever vanilla returned, including a false for the player's own
                // avatar.
                cir.setReturnValue(true);
            }
        }
    }
}
