package co.alrinor.soratiers.gui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Mod Menu entry point — opens the SoraTiers settings screen. */
public class SoraTiersModMenu implements ModMenuApi {

	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		// Mod Menu passes the parent screen to the constructor.
		return SoraTiersConfigScreen::new;
	}
}
