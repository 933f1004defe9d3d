/*
 * End-to-end tests of the /soratier chat command and the /tierlist ranking viewer. They type lines
 * into the shared TestHost and poll with eventually, since rankings and gamemode descriptions
 * arrive asynchronously from the replacement server. Tests change the shared settings, for example
 * by pointing a source at a port that never answers or refuses connections, so each one starts
 * from TestHost.reset. The last test reaches into TierlistManager's private ranking cache by
 * reflection to age one entry.
 */
package co.alrinor.soratiers.example;

import static co.alrinor.soratiers.example.TestHost.HOST;
import static co.alrinor.soratiers.example.TestHost.eventually;
import static co.alrinor.soratiers.example.TestHost.lastChat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alrinor.soratiers.config.SoraTiersConfig;
import co.alrinor.soratiers.gui.TierlistScreen;
import co.alrinor.soratiers.network.TierlistManager;
import co.alrinor.soratiers.network.TierlistManager.RankingEntry;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /soratier, /tierlist and the viewer, on the replacement tierlist server. */
class TierlistJobsTest {

    /**
     * The settings and the open screen are static state shared by every test, so they are restored
     * before each one.
     */
    @BeforeEach
    void reset() {
        TestHost.reset();
    }

    @Test
    void soratierPrintsABlockPerEnabledSourceAndBareSoratierTheUsage() {
        HOST.line("/soratier Marlow");
        // GangTiers is the last block in the expected output, so its appearance means the whole
        // reply, one multi-line message, is in the chat.
        eventually(() -> lastChat().contains("GangTiers"));
        String bar = "\u25ac".repeat(12);
        assertEquals("[SoraTiers] " + bar + " Marlow " + bar
            + "\n SoraTiers  peak HT2  EU\n    Vanilla HT2   Sword LT3   Pot HT4"
            + "\n MCTiers  peak HT1  EU\n    Vanilla HT3   Sword LT2\u2020   Uhc HT1"
            + "\n SubTiers  -  not tested\n PvPTiers  -  not tested"
            + "\n GangTiers  peak LT3  EU\n    Smp LT3", lastChat());

        HOST.line("/soratier");
        assertEquals("Usage: /soratier <player>", lastChat());
    }

    @Test
    void tierlistViewerGroupsTheRankedPlayersByTierAndChangesGamemode() {
        // The gamemodes come from the source's descriptions once they are loaded.
        eventually(() -> !TierlistManager.getGamemodeMeta("mctiers").isEmpty());
        HOST.line("/tierlist mctiers");
        // Both conditions are needed: the screen opens before the rankings have loaded, and only
        // then does the LT1 header appear.
        eventually(() -> HOST.mc.gui.screen() instanceof TierlistScreen && HOST.screenLines().contains("LT1"));
        List<String> lines = HOST.screenLines();
        // The second screen line is the title naming the current gamemode.
        assertTrue(lines.get(1).contains("Vanilla"));
        int first = lines.indexOf("LT1");
        // Each tier header is followed by its ranked players as "position. name  region", and the
        // Done button's label closes the list.
        assertEquals(List.of("LT1", "1. Kestrel  NA", "HT2", "1. Ivo  EU", "HT3", "1. Marlow  EU", "Done"),
            lines.subList(first, lines.size()));

        // The ">" button moves to the next gamemode. Here that is Mace, which has no ranked
        // players in the replacement data.
        HOST.line("click >");
        eventually(() -> HOST.screenLines().contains("No ranked players for this gamemode"));
        assertTrue(HOST.screenLines().get(1).contains("Mace"));
        HOST.line("click Done");
        assertNull(HOST.mc.gui.screen());
    }

    @Test
    void viewerSaysWhyThereIsNothingToList() throws Exception {
        // The socket is bound but never accepts or answers, so the request hangs and the viewer
        // stays on its loading text while the socket is open.
        try (ServerSocket silent = new ServerSocket(0)) {
            SoraTiersConfig.getInstance().apiOverrides.put("subtiers", "http://127.0.0.1:" + silent.getLocalPort());
            HOST.line("/tierlist subtiers");
            eventually(() -> HOST.mc.gui.screen() instanceof TierlistScreen);
            assertTrue(HOST.screenLines().contains("Loading rankings..."));
        }
        // PvPTiers has no ranking endpoint, so the viewer names the reason instead of loading.
        HOST.line("/tierlist pvptiers");
        eventually(() -> HOST.screenLines().contains("PvPTiers has no public tierlist API"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFailedRefreshKeepsTheLastRanking() throws Exception {
        // Waits for the first fetch so that a cache slot exists to age.
        eventually(() -> !TierlistManager.getModeRanking("mctiers", "uhc").isEmpty());
        List<RankingEntry> loaded = TierlistManager.getModeRanking("mctiers", "uhc");

        int closedPort;
        // The port is taken from a socket that is closed at once, so connections to it are refused
        // and the refresh fails quickly.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        SoraTiersConfig.getInstance().apiOverrides.put("mctiers", "http://127.0.0.1:" + closedPort);
        Field cache = TierlistManager.class.getDeclaredField("rankingCache");
        cache.setAccessible(true);
        Object slot = ((Map<String, Map<String, Object>>) cache.get(null)).get("mctiers").get("uhc");
        Field fetchedAt = slot.getClass().getDeclaredField("fetchedAt");
        fetchedAt.setAccessible(true);
        // Zeroing fetchedAt makes the entry look expired, so the next read starts a refresh
        // against the refused port.
        fetchedAt.setLong(slot, 0L); // as if the hour had passed

        TierlistManager.getModeRanking("mctiers", "uhc");
        // fetchedAt changing from 0 shows the refresh attempt has finished even though it failed.
        // Only after that can the kept ranking and the absence of an error status be checked.
        eventually(() -> {
            try {
                return fetchedAt.getLong(slot) != 0L;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(loaded, TierlistManager.getModeRanking("mctiers", "uhc"));
        assertNull(TierlistManager.getModeRankingStatus("mctiers", "uhc"));
    }
}
