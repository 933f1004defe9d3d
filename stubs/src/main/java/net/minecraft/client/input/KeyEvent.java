// Stand-in for the Minecraft client (the host): a key press, by GLFW key code.
package net.minecraft.client.input;

public record KeyEvent(int key) {
}
