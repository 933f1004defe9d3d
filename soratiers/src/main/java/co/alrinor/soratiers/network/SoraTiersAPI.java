/*
 * Downloads the full player list from the tierlist HTTP endpoint on a background thread and
 * indexes it for lookups. fetchPlayersAsync parses the JSON array into SoraPlayer objects and
 * builds two new maps, one keyed by UUID with dashes removed and lowercased, the other by
 * lowercased name. Each map reference is then replaced whole, so readers see either the previous
 * contents or the new contents, never a partly filled map. getPlayer and getPlayerByName normalize
 * their key the same way before the lookup. getAllGamemodes combines a fixed default list with
 * every gamemode key found in the loaded players.
 */
package co.alrinor.soratiers.network;

import co.alrinor.soratiers.model.SoraPlayer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JSON request data fetch wrapper.
 */
public class SoraTiersAPI {
    private static final String API_URL = "https://soratiers.example/api/players";
    /**
     * These references are swapped rather than changed in place; a map taken from a getter keeps
     * the contents it had when it was read.
     */
    private static volatile Map<String, SoraPlayer> playersByUuid = new ConcurrentHashMap<>();
    private static volatile Map<String, SoraPlayer> playersByName = new ConcurrentHashMap<>();
    /**
     * Stays true after the first successful fetch even if later fetches fail.
     */
    private static volatile boolean isLoaded = false;

    public static Map<String, SoraPlayer> getPlayersByUuid() { return playersByUuid; }
    public static Map<String, SoraPlayer> getPlayersByName() { return playersByName; }
    public static boolean isLoaded() { return isLoaded; }

    /**
     * Converts to the dash-free lowercase form that the fetch uses as the map key.
     */
    public static SoraPlayer getPlayer(UUID uuid) {
        if (uuid == null) return null;
        String cleanUuid = uuid.toString().replace("-", "").toLowerCase();
        return playersByUuid.get(cleanUuid);
    }

    public static SoraPlayer getPlayerByName(String name) {
        if (name == null) return null;
        return playersByName.get(name.toLowerCase());
    }

    /**
     * Returns at once without a result or a callback. A failed fetch only logs, so the previous
     * maps and isLoaded stay as they were.
     */
    public static void fetchPlayersAsync() {
        CompletableFuture.runAsync(() -> {
            System.out.println("[SoraTiers] Fetching players from: " + API_URL);
            try {
                URL url = new URL(API_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connect and read each have their own 8-second limit, so a slow server can take
                // up to about 16 seconds before the exception is logged.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("User-Agent", "SoraTiers Minecraft Fabric Mod");

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<SoraPlayer>>() {}.getType();
                        List<SoraPlayer> players = gson.fromJson(reader, listType);
                        // An empty JSON array still passes this check, replaces both maps with
                        // empty ones and sets isLoaded. Only a null body, such as an empty
                        // response or the literal null, reaches the else branch.
                        if (players != null) {
                            Map<String, SoraPlayer> uuidMap = new ConcurrentHashMap<>();
                            Map<String, SoraPlayer> nameMap = new ConcurrentHashMap<>();
                            // Players sharing a lowercased name overwrite each other, so the later
                            // one in the array wins. A null element throws here, which the outer
                            // catch logs, and the old maps stay.
                            for (SoraPlayer player : players) {
                                if (player.getUuid() != null) {
                                    String cleanUuid = player.getUuid().replace("-", "").toLowerCase();
                                    uuidMap.put(cleanUuid, player);
                                }
                                if (player.getName() != null) {
                                    nameMap.put(player.getName().toLowerCase(), player);
                                }
                            }
                            // The two swaps are separate, so for a moment a reader can see the new
                            // UUID map alongside the old name map.
                            playersByUuid = uuidMap;
                            playersByName = nameMap;
                            isLoaded = true;
                            System.out.println("[SoraTiers] Successfully loaded " + players.size() + " players from SoraTiers API.");
                        } else {
                            System.err.println("[SoraTiers] Received null or empty player list from API.");
                        }
                    }
                } else {
                    conn.disconnect();
                    System.err.println("[SoraTiers] Failed to fetch players: HTTP response code " + responseCode);
                }
            } catch (Exception e) {
                System.err.println("[SoraTiers] Error during players fetch: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * The case-insensitive TreeSet sorts the result alphabetically and merges keys that differ
     * only by case. Player keys are trimmed and lowercased first, so "UHC " merges with the
     * default "uhc".
     */
    public static List<String> getAllGamemodes() {
        Set<String> gamemodes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Add standard defaults
        gamemodes.add("vanilla");
        gamemodes.add("uhc");
        gamemodes.add("pot");
        gamemodes.add("axe");
        gamemodes.add("sword");
        gamemodes.add("sumo");
        gamemodes.add("smp");

        // Add keys from loaded players
        for (SoraPlayer player : playersByUuid.values()) {
            if (player.getTiers() != null) {
                for (String gm : player.getTiers().keySet()) {
                    if (gm != null && !gm.trim().isEmpty()) {
                        gamemodes.add(gm.trim().toLowerCase());
                    }
                }
            }
        }
        return new ArrayList<>(gamemodes);
    }
}
