/*
 * Writes config/soratiers.json in the working directory, clears the held config with
 * TestHost.setConfig(null), and has SoraTiersConfig.getInstance() load the file, then checks the
 * loaded values. The reset after each test puts the default instance back.
 */
package co.alrinor.soratiers.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import co.alrinor.soratiers.config.SoraTiersConfig;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** config/soratiers.json, loaded where the mod runs. */
class SettingsFileTest {
    private static final Path FILE = Path.of("config/soratiers.json");

    private static SoraTiersConfig load(String json) throws Exception {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, json);
        TestHost.setConfig(null);
        return SoraTiersConfig.getInstance();
    }

    @AfterEach
    void reset() {
        TestHost.reset();
    }

    @Test
    void outOfRangeAndNullValuesLoadRepaired() throws Exception {
        // Out-of-range numbers are clamped, not reset: scale 10 becomes 4.0 and 0.1 becomes 0.5,
        // tags 0 and 9 become 1 and 5, and delay -5 and 9000 become 0 and 2000. Null, empty or
        // unknown strings and null lists or maps get their defaults, while valid values such as
        // showInChat stay.
        SoraTiersConfig c = load("{\"nametagScale\": 10, \"maxTagsShown\": 0, \"tooltipDelayMs\": -5,"
            + " \"badgeStyle\": null, \"tierColorScheme\": \"neon\", \"enabledTierlists\": null,"
            + " \"primaryTierlist\": \"\", \"apiOverrides\": null, \"showInChat\": true}");
        assertEquals(4.0f, c.nametagScale);
        assertEquals(1, c.maxTagsShown);
        assertEquals(0, c.tooltipDelayMs);
        assertEquals("full", c.badgeStyle);
        assertEquals("normal", c.tierColorScheme);
        assertEquals(List.of("soratiers"), c.enabledTierlists);
        assertEquals("soratiers", c.primaryTierlist);
        assertEquals(Map.of(), c.apiOverrides);
        assertEquals(true, c.showInChat);
        assertEquals(0.5f, load("{\"nametagScale\": 0.1, \"maxTagsShown\": 9, \"tooltipDelayMs\": 9000}").nametagScale);
        assertEquals(5, SoraTiersConfig.getInstance().maxTagsShown);
        assertEquals(2000, SoraTiersConfig.getInstance().tooltipDelayMs);
    }

    @Test
    void unreadableFileGivesTheDefaultsAndWritesThemBack() throws Exception {
        Gson gson = new Gson();
        String defaults = gson.toJson(new SoraTiersConfig());
        // Broken JSON loads as the defaults and rewrites the file with them; both sides are parsed
        // before comparing, so formatting does not matter.
        assertEquals(defaults, gson.toJson(load("{ broken")));
        assertEquals(JsonParser.parseString(defaults), JsonParser.parseString(Files.readString(FILE)));
    }
}
