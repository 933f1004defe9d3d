// Stand-in for the Minecraft client (the host): a typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
