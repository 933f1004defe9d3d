// Stand-in for the Minecraft client (the host): the chat, which keeps its lines.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addMessage(Component message) {
        // Keeps every line, unlike the game's capped chat history.
        messages.add(message);
    }

    public List<Component> getMessages() {
        return messages;
    }
}
