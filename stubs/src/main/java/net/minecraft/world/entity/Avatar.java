// Stand-in for the Minecraft client (the host): a player entity.
package net.minecraft.world.entity;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class Avatar {
    private final GameProfile profile;

    public Avatar(GameProfile profile) {
        this.profile = profile;
    }

    public Component getName() {
        return Component.literal(profile.name());
    }

    public UUID getUUID() {
        return profile.id();
    }
}
