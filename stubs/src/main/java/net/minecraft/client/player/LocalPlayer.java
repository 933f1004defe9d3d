// Stand-in for the Minecraft client (the host): the player at this client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;

public class LocalPlayer extends Avatar {
    public LocalPlayer(GameProfile profile) {
        super(profile);
    }

    /** Shows the message in this client's chat. */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.chat.addMessage(message);
    }
}
