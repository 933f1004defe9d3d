// Stand-in for the Minecraft client (the host): what is drawn of a player this frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class AvatarRenderState {
    /** The name drawn above the player, or null for none. */
    public Component nameTag;
}
