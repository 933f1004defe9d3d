// Stand-in for the Minecraft client (the host): what a text node holds.
package net.minecraft.network.chat;

public interface ComponentContents {
}
