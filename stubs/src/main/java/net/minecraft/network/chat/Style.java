// Stand-in for the Minecraft client (the host): the colour, bold and font of a text node.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, Boolean bold, FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null);

    public Style withColor(ChatFormatting color) {
        return new Style(color, bold, font);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold, font);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, bold, font);
    }

    /** A colour replaces the colour, BOLD sets bold, RESET clears the style. */
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        // ITALIC and other effects become a colour here, unlike Minecraft.
        return format == ChatFormatting.BOLD ? withBold(true) : withColor(format);
    }
}
