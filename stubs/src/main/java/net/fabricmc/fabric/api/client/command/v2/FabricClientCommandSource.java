// Stand-in for Fabric API (the host): who runs a client command; errors go to the chat in red.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    public void sendError(Component message) {
        Minecraft.getInstance().gui.chat.addMessage(Component.empty().withStyle(ChatFormatting.RED).append(message));
    }
}
