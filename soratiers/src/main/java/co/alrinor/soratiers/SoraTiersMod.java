/*
 * Client entry point: starts a tierlist prefetch, registers the client commands and an F9 keybind,
 * then hooks the end of every client tick. On each tick the handler opens the settings screen for
 * every buffered key press and counts ticks toward the next prefetch. configKey stays null when
 * key registration throws, and the tick handler checks for that before polling the key.
 */
package co.alrinor.soratiers;

import co.alrinor.soratiers.command.SoraTiersCommands;
import co.alrinor.soratiers.gui.SoraTiersConfigScreen;
import co.alrinor.soratiers.network.TierlistManager;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

public class SoraTiersMod implements ClientModInitializer {

	private static KeyMapping configKey;
	/**
	 * Ticks since the last periodic prefetch; at 20 client ticks per second, 6000 ticks is 300
	 * seconds.
	 */
	private static int tickCounter = 0;

	@Override
	public void onInitializeClient() {
		System.out.println("[SoraTiers] Initializing SoraTiers client mod (Minecraft 26.3)...");

		TierlistManager.prefetch();
		SoraTiersCommands.register();

		// Register the config keybind (F9) in the shared MISC category.
		// Wrapped in try/catch so a failure here never breaks mod loading.
		try {
			configKey = new KeyMapping(
				"key.soratiers.config",
				InputConstants.Type.KEYBOARD,
				GLFW.GLFW_KEY_F9,
				KeyMapping.Category.MISC
			);
			KeyMappingHelper.registerKeyMapping(configKey);
		} catch (Throwable t) {
			System.err.println("[SoraTiers] Could not register keybind: " + t);
			configKey = null;
		}

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (configKey != null) {
				// consumeClick drains one queued press per call, so the loop handles every press
				// buffered since the previous tick.
				while (configKey.consumeClick()) {
					client.gui.setScreen(new SoraTiersConfigScreen(client.gui.screen()));
				}
			}
			// Re-fetch rankings periodically.
			if (++tickCounter >= 6000) { // every ~5 minutes
				tickCounter = 0;
				TierlistManager.prefetch();
			}
		});
	}
}
