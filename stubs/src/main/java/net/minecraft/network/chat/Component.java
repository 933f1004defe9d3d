// Stand-in for the Minecraft client (the host): a text node with a style and sibling nodes.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;

public interface Component {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text: this node's, then its siblings' in order. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        // Only literal nodes add text here; Minecraft also resolves translatable contents.
        if (getContents() instanceof PlainTextContents text) out.append(text.text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return literal("");
    }
}
