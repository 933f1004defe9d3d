/*
 * Drives the settings screen with input lines, as a player would: each test resets, presses F9 and
 * waits for the screen, then clicks, types and reads HOST.screenLines(). Each row joins a title
 * with its widgets left to right, so "Tab List  R  ON" is the title, the reset button and the
 * value.
 */
package co.alrinor.soratiers.example;

import static co.alrinor.soratiers.example.TestHost.HOST;
import static co.alrinor.soratiers.example.TestHost.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alrinor.soratiers.config.SoraTiersConfig;
import co.alrinor.soratiers.gui.SoraTiersConfigScreen;
import co.alrinor.soratiers.gui.TierlistScreen;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings screen, opened with F9 or from Mod Menu. */
class SettingsScreenTest {

    @BeforeEach
    void openWithF9() {
        TestHost.reset();
        HOST.line("key F9");
        eventually(() -> HOST.mc.gui.screen() instanceof SoraTiersConfigScreen);
    }

    @Test
    void saveWritesTheOptionsChangedOnEachTab() throws Exception {
        HOST.line("click Sources");
        // The saved list below lacks mctiers, so this click turns that source off.
        HOST.line("click MCTiers");
        HOST.line("click Display");
        HOST.line("rclick Max Tags Shown");
        HOST.line("click Tier Shown");
        // Typing filters the gamemode list, and picking Sword sets the specific gamemode to sword
        // with display mode SPECIFIC.
        HOST.line("type sw");
        HOST.line("pick Sword");
        HOST.line("click Appearance");
        // The slider's placeholder button and its reset are not left drawn above the title.
        assertTrue(HOST.screenLines().get(0).endsWith("SoraTiers Settings"), () -> HOST.screenLines().toString());
        // A click at the slider's centre sets a scale that is checked only to a tolerance, then
        // copied into the expected config.
        HOST.line("click Nametag Scale");
        HOST.line("click Save");
        assertNull(HOST.mc.gui.screen());

        JsonObject saved = JsonParser.parseString(Files.readString(Path.of("config/soratiers.json"))).getAsJsonObject();
        assertEquals(1.65f, saved.get("nametagScale").getAsFloat(), 0.001f);
        SoraTiersConfig expected = TestHost.reset();
        expected.enabledTierlists = List.of("soratiers", "gangtiers", "subtiers", "pvptiers");
        expected.maxTagsShown = 2;
        expected.displayMode = SoraTiersConfig.DisplayMode.SPECIFIC;
        expected.specificGamemode = "sword";
        expected.nametagScale = saved.get("nametagScale").getAsFloat();
        // Compared as parsed JSON against the defaults with only the changed options set, so any
        // other option that moved would fail the test.
        assertEquals(JsonParser.parseString(new Gson().toJson(expected)), saved);
    }

    @Test
    void cancelLeavesTheSettingsAsTheyWere() {
        HOST.line("click Player Nametags");
        assertTrue(HOST.screenLines().contains("Player Nametags  R  OFF"));
        // The screen already shows OFF, yet Cancel leaves the loaded config unchanged.
        HOST.line("click Cancel");
        assertNull(HOST.mc.gui.screen());
        assertTrue(SoraTiersConfig.getInstance().showInNametag);
    }

    @Test
    void resetPutsBackTheDefaultOfOneOptionAndResetAllOfEvery() {
        HOST.line("click Tab List");
        // The right click lowers Max Tags Shown from its default of 3 to 2. Resetting Tab List
        // puts back only that row, and Reset All then restores the rest.
        HOST.line("rclick Max Tags Shown");
        HOST.line("reset Tab List");
        List<String> lines = HOST.screenLines();
        assertTrue(lines.contains("Tab List  R  ON") && lines.contains("Max Tags Shown  R  2"), lines::toString);
        HOST.line("click Reset All");
        assertTrue(HOST.screenLines().contains("Max Tags Shown  R  3"));
    }

    @Test
    void modMenuGivesTheSettingsScreenOverItsParent() {
        HOST.line("/tierlist");
        eventually(() -> HOST.mc.gui.screen() instanceof TierlistScreen);
        // Mod Menu's screen takes the open viewer as parent, and Cancel returns to that very
        // instance.
        Screen parent = HOST.mc.gui.screen();
        HOST.line("modmenu");
        assertTrue(HOST.mc.gui.screen() instanceof SoraTiersConfigScreen);
        HOST.line("click Cancel");
        assertSame(parent, HOST.mc.gui.screen());
    }
}
