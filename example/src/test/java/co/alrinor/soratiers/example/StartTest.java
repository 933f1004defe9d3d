/*
 * Checks what the mod sets up at start: one key mapping, a /tierlist command that opens the
 * primary source's viewer, and the key opening the settings over that viewer, with Cancel
 * returning to the same screen instance.
 */
package co.alrinor.soratiers.example;

import static co.alrinor.soratiers.example.TestHost.HOST;
import static co.alrinor.soratiers.example.TestHost.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alrinor.soratiers.gui.SoraTiersConfigScreen;
import co.alrinor.soratiers.gui.TierlistScreen;

import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startRegistersTheCommandsAndTheF9KeyThatOpensTheSettingsOverTheOpenScreen() {
        TestHost.reset();
        List<KeyMapping> keys = KeyMappingHelper.registered();
        assertEquals(1, keys.size());
        assertEquals("key.soratiers.config", keys.get(0).getName());
        // The code is checked as a raw number; the "key F9" line below reaches this mapping only
        // if it equals the host's GLFW_KEY_F9.
        assertEquals(298, keys.get(0).getKey());

        HOST.line("/tierlist");
        eventually(() -> HOST.mc.gui.screen() instanceof TierlistScreen);
        Screen viewer = HOST.mc.gui.screen();
        assertTrue(HOST.screenLines().get(0).endsWith("SoraTiers Tierlist"), "the primary source's viewer");

        HOST.line("key F9");
        eventually(() -> HOST.mc.gui.screen() instanceof SoraTiersConfigScreen);
        HOST.line("click Cancel");
        assertSame(viewer, HOST.mc.gui.screen());
    }
}
