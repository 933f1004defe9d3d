// Stand-in for the Minecraft client (the host): the open screen and the chat.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    /** The scaled window size that screens are laid out in. */
    public static final int WIDTH = 640, HEIGHT = 360;

    /** The host may put its own chat here, e.g. one that applies a mod's hooks. */
    public ChatComponent chat = new ChatComponent();
    private Screen screen;

    /** Opens the screen, sized to the window, or closes the open one for null. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(WIDTH, HEIGHT);
    }

    public Screen screen() {
        return screen;
    }
}
