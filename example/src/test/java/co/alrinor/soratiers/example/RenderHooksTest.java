/*
 * Checks the nametag, own-nametag, tab-list and chat hooks through the shared host's output:
 * HOST.names() rebuilds each player's line on every call, and the chat verb prints the shown
 * message. Each test starts from reset defaults with text badges, so tags read as plain labels,
 * and waits until every expected player's tags have arrived. Assertions then flip one config field
 * at a time and read again.
 */
package co.alrinor.soratiers.example;

import static co.alrinor.soratiers.example.TestHost.HOST;
import static co.alrinor.soratiers.example.TestHost.colourOf;
import static co.alrinor.soratiers.example.TestHost.eventually;
import static co.alrinor.soratiers.example.TestHost.lastChat;
import static co.alrinor.soratiers.example.TestHost.lastMessage;
import static co.alrinor.soratiers.example.TestHost.line;
import static org.junit.jupiter.api.Assertions.assertEquals;

import co.alrinor.soratiers.config.SoraTiersConfig;

import net.minecraft.ChatFormatting;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The nametag, own nametag, tab list and chat hooks, as the example host applies the mixins. */
class RenderHooksTest {
    /**
     * The live instance that reset returns; writing its fields changes what the next read shows.
     */
    private SoraTiersConfig config;

    @BeforeEach
    void textBadges() {
        config = TestHost.reset();
        config.badgeStyle = "text";
        // The per-player source answers after the first ask.
        eventually(() -> {
            String all = HOST.names().toString();
            return all.contains("[MC VAN] LT1") && all.contains("[MC VAN] HT2") && all.contains("[MC UHC] HT1");
        });
    }

    @Test
    void nametagGetsATagPerSourceWithDataPrimaryFirstUpToTheCap() {
        assertEquals("Kestrel: tab list \"[ST VAN] HT1 | Kestrel\", nametag \"[ST VAN] HT1 | [MC VAN] LT1 | Kestrel\"",
            line(HOST.names(), "Kestrel:"));
        assertEquals("Wren: tab list \"Wren\", nametag \"Wren\"", line(HOST.names(), "Wren:"));
        // The name keeps its own colour (none, so white), not the grey of the text tags before it.
        assertEquals(ChatFormatting.WHITE, colourOf(HOST.nametag(TestHost.KESTREL), "Kestrel", ChatFormatting.WHITE));
        // With a cap of one, only the first tag stays. The tab list, which shows one tag anyway,
        // is unchanged.
        config.maxTagsShown = 1;
        assertEquals("Kestrel: tab list \"[ST VAN] HT1 | Kestrel\", nametag \"[ST VAN] HT1 | Kestrel\"",
            line(HOST.names(), "Kestrel:"));
        config.showInNametag = false;
        assertEquals("Kestrel: tab list \"[ST VAN] HT1 | Kestrel\", nametag \"Kestrel\"", line(HOST.names(), "Kestrel:"));
    }

    @Test
    void ownNametagShowsInThirdPersonWhenOn() {
        // In first person the local player's nametag is hidden. The third-person camera shows it
        // with every source's tag, while the tab list still shows the single best one.
        assertEquals("Marlow: tab list \"[MC UHC] HT1 | Marlow\", nametag hidden", line(HOST.names(), "Marlow:"));
        HOST.line("camera third");
        assertEquals("Marlow: tab list \"[MC UHC] HT1 | Marlow\", nametag \"[ST VAN] HT2 | [MC UHC] HT1 | [GT SMP] LT3 | Marlow\"",
            line(HOST.names(), "Marlow:"));
        config.showOwnNametag = false;
        assertEquals("Marlow: tab list \"[MC UHC] HT1 | Marlow\", nametag hidden", line(HOST.names(), "Marlow:"));
    }

    @Test
    void tabListGetsTheBestTagAcrossSources() {
        assertEquals("Ivo: tab list \"[MC VAN] HT2 | Ivo\", nametag \"[MC VAN] HT2 | [GT SMP] HT2 | Ivo\"",
            line(HOST.names(), "Ivo:"));
        config.showInTablist = false;
        assertEquals("Ivo: tab list \"Ivo\", nametag \"[MC VAN] HT2 | [GT SMP] HT2 | Ivo\"", line(HOST.names(), "Ivo:"));
    }

    @Test
    void chatTagsAnOnlinePlayersNameWhenOn() {
        // Chat tags are off by default, so the first line comes through untouched.
        HOST.line("chat Kestrel gg");
        assertEquals("<Kestrel> gg", lastChat());
        config.showInChat = true;
        HOST.line("chat Kestrel gg");
        assertEquals("<[ST VAN] HT1 | [MC VAN] LT1 | Kestrel> gg", lastChat());
        assertEquals(ChatFormatting.WHITE, colourOf(lastMessage(), "Kestrel", ChatFormatting.WHITE));
    }
}
