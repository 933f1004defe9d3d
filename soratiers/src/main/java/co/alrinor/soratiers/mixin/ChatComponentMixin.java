package co.alrinor.soratiers.mixin;

import co.alrinor.soratiers.config.SoraTiersConfig;
import co.alrinor.soratiers.util.TextTransformer;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Hands each chat message to TextTransformer before it is added, so online players' names in it
 * get their tier tag when "In-Game Chat" is on.
 */
@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {

    /**
     * argsOnly with HEAD replaces the message argument before addMessage uses it, so the stored
     * chat line already carries the tag.
     */
    @ModifyVariable(method = "addMessage(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"), argsOnly = true)
    private Component soratiers$chatTier(Component message) {
        // The option is read per message, so toggling it affects only messages added afterwards.
        if (!SoraTiersConfig.getInstance().showInChat) return message;
        return TextTransformer.tryAddTierToText(message);
    }
}
