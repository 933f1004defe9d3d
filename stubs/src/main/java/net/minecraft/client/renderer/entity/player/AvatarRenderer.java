// Stand-in for the Minecraft client (the host): draws players; vanilla shows every name but the
// local player's own.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

public class AvatarRenderer {
    protected boolean shouldShowName(Avatar entity, double squaredDistanceToCamera) {
        // Distance is ignored here, unlike Minecraft's name checks.
        return entity != Minecraft.getInstance().player;
    }

    public void extractRenderState(Avatar entity, AvatarRenderState state, float partialTick) {
        state.nameTag = shouldShowName(entity, 0) ? entity.getName() : null;
    }
}
