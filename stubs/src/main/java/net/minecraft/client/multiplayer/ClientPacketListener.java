// Stand-in for the Minecraft client (the host): the connection to a server and its player list,
// which the host fills.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientPacketListener {
    private final List<PlayerInfo> players = new CopyOnWriteArrayList<>();

    public List<PlayerInfo> getOnlinePlayers() {
        return players;
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : players) {
            if (info.getProfile().name().equals(name)) return info;
        }
        return null;
    }
}
