// Stand-in for the Minecraft client (the host): the tab list, which shows each player by name.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    public Component getNameForDisplay(PlayerInfo info) {
        // Ignores display names and teams, which the game applies.
        return Component.literal(info.getProfile().name());
    }
}
