/*
 * Checks the mod's model and text rules directly, without host input: Gson parsing of SoraPlayer,
 * the older tier values, NormalizedTier parsing and ranking, PlayerTierProfile lookups, and the
 * colours and prefixes from TextTransformer. Tests that change the shared config take it from
 * TestHost.reset(), and the reset after each test puts the defaults back for the next.
 */
package co.alrinor.soratiers.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alrinor.soratiers.config.SoraTiersConfig;
import co.alrinor.soratiers.model.NormalizedTier;
import co.alrinor.soratiers.model.PlayerTierProfile;
import co.alrinor.soratiers.model.SoraPlayer;
import co.alrinor.soratiers.util.TextTransformer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: tier codes, profiles, the older player model and the tags. */
class RulesTest {

    @AfterEach
    void reset() {
        TestHost.reset();
    }

    @Test
    void soraPlayerReadAsSoraTiersApiReadsIt() {
        List<SoraPlayer> players = new Gson().fromJson("[{\"name\": \"Kestrel\", \"combatRank\": \"HT1\", \"tiers\":"
            + " {\"vanilla\": {\"tier\": \"HT3\"}, \"sword\": {\"tier\": \"LT2\"}, \"uhc\": {\"tier\": \"MT1\"}}},"
            + " {\"name\": \"Ivo\", \"tiers\": {\"vanilla\": {\"tier\": \"HT3\"}, \"sword\": {\"tier\": \"LT2\"}}}]",
            new TypeToken<List<SoraPlayer>>() {}.getType());
        SoraPlayer kestrel = players.get(0);
        // Kestrel carries a combatRank besides its mode tiers, and that HT1 is what the highest
        // display gives, under mode "combat". Mode and display-mode names match regardless of
        // case, and a mode the player lacks gives null.
        assertEquals("HT1", kestrel.getDisplayTier("highest", null));
        assertEquals("combat", kestrel.getGamemodeForTier("HT1"));
        assertEquals("LT2", kestrel.getDisplayTier("SPECIFIC", "Sword"));
        assertNull(kestrel.getDisplayTier("SPECIFIC", "axe"));
        // Ivo has no combatRank, so the highest is taken from the mode tiers, and LT2 wins over
        // HT3; looking up the mode by tier code ignores case.
        assertEquals("LT2", players.get(1).getDisplayTier("HIGHEST", null));
        assertEquals("sword", players.get(1).getGamemodeForTier("lt2"));
    }

    @Test
    void tierValuesOfTheOlderModel() {
        // HT1 is 1 and LT1 is 2, so each number's high tier sits just before its low tier, up to
        // LT5 at 10. This older model has no mid tiers, and a space, a number above 5, a missing
        // number or null all give -1.
        assertEquals(1, SoraPlayer.parseTierValue("HT1"));
        assertEquals(2, SoraPlayer.parseTierValue("lt1"));
        assertEquals(10, SoraPlayer.parseTierValue("LT5"));
        for (String bad : new String[] {"MT2", "HT 1", "HT6", "HT", null}) assertEquals(-1, SoraPlayer.parseTierValue(bad));
    }

    @Test
    void normalizedTiersFromCodesAndPairsRankHighBeforeMiddleBeforeLow() {
        // fromString lower-cases the mode, upper-cases the code and keeps the retired flag. Unlike
        // the older model, it accepts a space inside the code, as in "LT 4", and it rejects an
        // unknown prefix, 0, 6, a missing or non-digit number, and null.
        NormalizedTier mt2 = NormalizedTier.fromString("Sword", "mt2", true);
        assertEquals("sword", mt2.gamemode);
        assertEquals("MT2", mt2.display);
        assertTrue(mt2.retired);
        assertEquals(4, NormalizedTier.fromString("axe", "LT 4", false).tierNum);
        for (String bad : new String[] {"XT1", "HT6", "HT0", "H1", "HTx", null}) assertNull(NormalizedTier.fromString("axe", bad, false));
        // Built from a number and a second int: 0 gives the high tier and 1 the low one, and
        // number 6 is out of range.
        assertEquals("HT2", NormalizedTier.fromMcTiers("uhc", 2, 0, false).display);
        assertEquals("LT2", NormalizedTier.fromMcTiers("uhc", 2, 1, false).display);
        assertNull(NormalizedTier.fromMcTiers("uhc", 6, 0, false));
        // rankValue steps three per tier number, high, then mid, then low: LT5 is (5 - 1) * 3 + 2
        // = 14, and HT2 is 3.
        assertEquals(List.of(0, 1, 2, 3, 14), Stream.of("HT1", "MT1", "LT1", "HT2", "LT5").map(c -> tier(c).rankValue()).toList());
    }

    @Test
    void profileHighestTierKeepsTheFirstOnATieAndLooksUpModesInLowerCase() {
        // Insertion order decides ties, so sword, put in before axe, is the HT1 returned;
        // assertSame checks that it is the stored instance, not an equal copy.
        Map<String, NormalizedTier> tiers = new LinkedHashMap<>();
        tiers.put("vanilla", NormalizedTier.fromString("vanilla", "LT1", false));
        tiers.put("sword", NormalizedTier.fromString("sword", "HT1", false));
        tiers.put("axe", NormalizedTier.fromString("axe", "HT1", false));
        PlayerTierProfile p = new PlayerTierProfile("mctiers", null, "Ivo", "EU", 0, 0, tiers);
        assertSame(tiers.get("sword"), p.getHighestTier());
        assertSame(tiers.get("vanilla"), p.getTier("VANILLA"));
        assertNull(new PlayerTierProfile("mctiers", null, "Ivo", "EU", 0, 0, null).getHighestTier());
    }

    @Test
    void tierColoursPerSchemeWithRetiredTiersGrey() {
        SoraTiersConfig c = TestHost.reset();
        // The last entry is a retired HT1, so each scheme's retired grey takes over from its HT1
        // colour.
        assertEquals(List.of(ChatFormatting.RED, ChatFormatting.AQUA, ChatFormatting.DARK_BLUE, ChatFormatting.DARK_GRAY),
            colours("HT1", "MT3", "LT4", "retired"));
        c.tierColorScheme = "colorblind";
        assertEquals(List.of(ChatFormatting.GOLD, ChatFormatting.DARK_AQUA, ChatFormatting.DARK_GRAY, ChatFormatting.DARK_GRAY),
            colours("HT1", "MT3", "LT4", "retired"));
        c.tierColorScheme = "highcontrast";
        assertEquals(List.of(ChatFormatting.RED, ChatFormatting.AQUA, ChatFormatting.BLUE, ChatFormatting.GRAY),
            colours("HT1", "MT3", "LT4", "retired"));
    }

    @Test
    void prefixPerBadgeStyleMarksRetiredTiersAndUsesShortCodes() {
        SoraTiersConfig c = TestHost.reset();
        NormalizedTier ht2 = tier("HT2");
        // Badge styles differ only before the code: full and compact start with private-use
        // glyphs, two and one of them, and text gives the bracketed source and mode labels.
        assertEquals("\uE010\uE001 HT2 | ", TextTransformer.buildPrefix("soratiers", ht2).getString());
        c.badgeStyle = "compact";
        assertEquals("\uE001 HT2 | ", TextTransformer.buildPrefix("soratiers", ht2).getString());
        c.badgeStyle = "text";
        assertEquals("[ST VAN] HT2 | ", TextTransformer.buildPrefix("soratiers", ht2).getString());
        // An unknown source is upper-cased and a mode is cut to four letters, "boxing" to "BOXI".
        // A retired tier gets a dagger after the code, and the source label is bold for mctiers
        // but not for this one.
        MutableComponent retired = TextTransformer.buildPrefix("foo", NormalizedTier.fromString("boxing", "LT2", true));
        assertEquals("[FOO BOXI] LT2\u2020 | ", retired.getString());
        Component label = retired.getSiblings().get(0);
        assertFalse(label.getStyle().bold());
        assertTrue(TextTransformer.buildPrefix("mctiers", ht2).getSiblings().get(0).getStyle().bold());
        assertEquals("DSMP", TextTransformer.getGamemodeShortCode("Dia_SMP"));
    }

    private static NormalizedTier tier(String code) {
        return NormalizedTier.fromString("vanilla", code, false);
    }

    private static List<ChatFormatting> colours(String... codes) {
        return Stream.of(codes).map(code -> code.equals("retired")
            ? NormalizedTier.fromString("vanilla", "HT1", true) : tier(code)).map(TextTransformer::getTierColor).toList();
    }
}
