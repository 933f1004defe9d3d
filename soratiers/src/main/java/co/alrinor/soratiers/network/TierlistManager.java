/*
 * Loads tier data from a fixed registry of tierlist sources and turns each response into
 * PlayerTierProfile and NormalizedTier objects held in static caches shared across threads.
 * Callers read through getProfile, getAllProfiles, getGamemodes and getModeRanking. Each returns
 * whatever is cached at once and, when an entry is stale or absent, starts a background fetch on
 * the common pool so that a later call sees the result. Bulk sources fill one whole-list cache per
 * source, profile sources fill one cache entry per player, and rankings and gamemode metadata each
 * keep their own cache. Every request goes through httpJson, which returns null instead of
 * throwing, and each request's base address comes from the config override when one is set.
 */
package co.alrinor.soratiers.network;

import co.alrinor.soratiers.config.SoraTiersConfig;
import co.alrinor.soratiers.model.GamemodeMeta;
import co.alrinor.soratiers.model.NormalizedTier;
import co.alrinor.soratiers.model.PlayerTierProfile;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches data from any number of tierlist APIs (see {@link Tierlist}) and
 * normalizes them into {@link PlayerTierProfile}/{@link NormalizedTier}.
 * <p>
 * Two fetch strategies:
 * <ul>
 *   <li>{@link Tierlist.Format#SORATIERS_BULK} — one GET of the whole player list,
 *       cached and refreshed hourly.</li>
 *   <li>{@link Tierlist.Format#MCTIERS_PROFILE} — one GET per player by UUID,
 *       cached per player with the same TTL.</li>
 * </ul>
 * Network calls run on the common fork-join pool.
 */
public final class TierlistManager {

    /**
     * Static holder only; the class is never instantiated.
     */
    private TierlistManager() {
    }

    private static final Gson GSON = new Gson();
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000. It is the freshness window for bulk
     * lists, player profiles and populated rankings.
     */
    private static final long CACHE_TTL_MS = 60L * 60L * 1000L;

    /** All known tierlist sources, keyed by id, in registration order. */
    public static final Map<String, Tierlist> SOURCES = new LinkedHashMap<>();

    static {
        // The order of these calls is the iteration order of SOURCES and therefore of
        // enabledSourceIds. Each id is also the key into the config lists, the overrides and every
        // cache.
        register(new Tierlist("soratiers", "SoraTiers",
                "https://tierlist-a.example/api", Tierlist.Format.SORATIERS_BULK, '\uE010', true));
        register(new Tierlist("mctiers", "MCTiers",
                "https://mctiers.com/api", Tierlist.Format.MCTIERS_PROFILE, '\uE011', true));
        register(new Tierlist("subtiers", "SubTiers",
                "https://subtiers.net/api", Tierlist.Format.MCTIERS_PROFILE, '\uE012', true));
        register(new Tierlist("pvptiers", "PvPTiers",
                "https://pvptiers.com/api", Tierlist.Format.MCTIERS_PROFILE, '\uE013', true));
        register(new Tierlist("gangtiers", "GangTiers",
                "https://tierlist-b.example/api", Tierlist.Format.SORATIERS_BULK, '\uE014', true));
    }

    /**
     * A later source with the same id would replace the value but keep the position of the first
     * registration in the LinkedHashMap.
     */
    private static void register(Tierlist t) {
        SOURCES.put(t.id, t);
    }

    // -------------------- per-source caches --------------------

    private static final class BulkCache {
        /**
         * UUID keys are lowercased and dash-free, and name keys are lowercased. Both maps are
         * refilled together only after a successful fetch.
         */
        final Map<String, PlayerTierProfile> byUuid = new ConcurrentHashMap<>();
        final Map<String, PlayerTierProfile> byName = new ConcurrentHashMap<>();
        /**
         * Zero means never fetched, so the first TTL check always starts a load.
         */
        volatile long fetchedAt = 0L;
        /**
         * Checked and set under the ensureBulk lock, and cleared by the background task when it
         * ends.
         */
        volatile boolean fetching = false;
    }

    private static final Map<String, BulkCache> bulkCaches = new ConcurrentHashMap<>();

    /**
     * Per-player cache for profile-format sources. fetchedAt records when each fetch finished,
     * whether it succeeded or not. inFlight holds the ids with a running request, so at most one
     * request per player runs at a time.
     */
    private static final class ProfileCache {
        final Map<String, PlayerTierProfile> byUuid = new ConcurrentHashMap<>();
        final Map<String, Long> fetchedAt = new ConcurrentHashMap<>();
        final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    }

    private static final Map<String, ProfileCache> profileCaches = new ConcurrentHashMap<>();

    // -------------------- enabled sources & overrides --------------------

    /** Ids of enabled sources, in registration order; falls back to the primary source. */
    public static List<String> enabledSourceIds() {
        SoraTiersConfig cfg = SoraTiersConfig.getInstance();
        List<String> out = new ArrayList<>();
        // Iterating SOURCES rather than the config set keeps registration order and drops
        // configured ids that are not registered.
        for (Tierlist t : SOURCES.values()) {
            if (cfg.enabledTierlists.contains(t.id)) out.add(t.id);
        }
        // With nothing enabled the list still holds one id, so callers never receive an empty
        // list.
        if (out.isEmpty()) out.add(primarySourceId());
        return out;
    }

    public static String primarySourceId() {
        SoraTiersConfig cfg = SoraTiersConfig.getInstance();
        // A null or unregistered configured id falls back to the built-in soratiers source.
        return (cfg.primaryTierlist != null && SOURCES.containsKey(cfg.primaryTierlist))
                ? cfg.primaryTierlist : "soratiers";
    }

    public static Tierlist source(String id) {
        return SOURCES.get(id);
    }

    private static String apiBase(Tierlist t) {
        SoraTiersConfig cfg = SoraTiersConfig.getInstance();
        String override = cfg.apiOverrides.get(t.id);
        // A blank override is ignored. Trailing slashes are stripped so that paths such as
        // /players can be appended without doubling the slash; for example, an override of "
        // host/api// " becomes "host/api".
        String base = (override != null && !override.trim().isEmpty()) ? override.trim() : t.apiBase;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    // -------------------- public API --------------------

    /** Warms the bulk caches of the enabled bulk-format sources. */
    public static void prefetch() {
        for (String id : enabledSourceIds()) {
            Tierlist t = SOURCES.get(id);
            // Only bulk sources are warmed here; profile sources are fetched per player on demand.
            if (t != null && t.format == Tierlist.Format.SORATIERS_BULK) ensureBulk(t);
        }
    }

    /**
     * Returns the {@link PlayerTierProfile} for a player against a given source,
     * or null if unknown/not yet fetched. Kicks off an async fetch if the cache
     * is stale or missing.
     */
    public static PlayerTierProfile getProfile(String sourceId, UUID uuid, String name) {
        Tierlist t = SOURCES.get(sourceId);
        if (t == null || uuid == null) return null;
        if (t.format == Tierlist.Format.SORATIERS_BULK) {
            // ensureBulk returns the cache at once and may start a refresh, so the first call for
            // a source usually returns null until the list arrives.
            BulkCache c = ensureBulk(t);
            String clean = clean(uuid);
            PlayerTierProfile p = c.byUuid.get(clean);
            // Falls back to a lowercased name match when the UUID key is not in the list, for
            // example when an entry has no uuid.
            if (p == null && name != null) p = c.byName.get(name.toLowerCase());
            return p;
        }
        return getMcTiersProfile(t, uuid);
    }

    /**
     * Returns the currently cached profiles for a player across all enabled sources,
     * keyed by source id; values are null where nothing is cached yet.
     */
    public static Map<String, PlayerTierProfile> getAllProfiles(UUID uuid, String name) {
        // Bulk sources rely on the hourly cache; profile sources kick off per-player fetches.
        Map<String, PlayerTierProfile> out = new LinkedHashMap<>();
        for (String id : enabledSourceIds()) {
            // Each getProfile call may start a fetch, so repeated calls are how the entries for
            // profile sources fill in over time.
            out.put(id, getProfile(id, uuid, name));
        }
        return out;
    }

    // -------------------- SoraTiers bulk --------------------

    private static synchronized BulkCache ensureBulk(Tierlist t) {
        BulkCache c = bulkCaches.computeIfAbsent(t.id, k -> new BulkCache());
        long now = System.currentTimeMillis();
        // Skips the fetch while one is running, or while the data is under an hour old and
        // non-empty. fetchedAt only advances on success, so an empty cache is refetched on every
        // call once the previous attempt has finished.
        if (c.fetching || (now - c.fetchedAt <= CACHE_TTL_MS && !c.byUuid.isEmpty())) return c;
        // The flag is set before the async task starts, within the same synchronized call as the
        // check, so that concurrent callers hit the early return above. The finally block always
        // clears it, even when the fetch throws.
        c.fetching = true;
        // The base is resolved here on the calling thread, before the task is queued.
        String base = apiBase(t);
        CompletableFuture.runAsync(() -> {
            try {
                JsonElement root = httpJson(base + "/players");
                if (root != null && root.isJsonArray()) {
                    // Results go into fresh maps first and replace the cache contents only after
                    // the whole array has parsed. A failed request or a non-object element
                    // therefore leaves the old data in place.
                    Map<String, PlayerTierProfile> u = new ConcurrentHashMap<>();
                    Map<String, PlayerTierProfile> n = new ConcurrentHashMap<>();
                    for (JsonElement el : root.getAsJsonArray()) {
                        PlayerTierProfile p = parseSoraPlayer(t.id, el.getAsJsonObject());
                        if (p == null) continue;
                        // Keys use the same dash-free lowercase form that clean produces, so
                        // lookups match whether or not the API sent dashes.
                        if (p.uuid != null) u.put(p.uuid.replace("-", "").toLowerCase(), p);
                        if (p.name != null) n.put(p.name.toLowerCase(), p);
                    }
                    // Clearing before putAll also drops players who are missing from the new list.
                    c.byUuid.clear(); c.byUuid.putAll(u);
                    c.byName.clear(); c.byName.putAll(n);
                    c.fetchedAt = System.currentTimeMillis();
                    System.out.println("[SoraTiers] " + t.displayName + ": loaded " + u.size() + " players.");
                }
            } catch (Exception e) {
                System.err.println("[SoraTiers] " + t.displayName + " bulk fetch failed: " + e.getMessage());
            } finally {
                c.fetching = false;
            }
        });
        return c;
    }

    private static PlayerTierProfile parseSoraPlayer(String sourceId, JsonObject o) {
        try {
            String uuid = getString(o, "uuid");
            String name = getString(o, "name");
            String region = getString(o, "region");
            int points = getInt(o, "points");
            Map<String, NormalizedTier> tiers = new LinkedHashMap<>();
            // Each tiers entry must be an object with a "tier" string. The gamemode key is
            // lowercased, matching the lowercased gamemode that getModeRanking passes on.
            if (o.has("tiers") && o.get("tiers").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("tiers").entrySet()) {
                    if (!e.getValue().isJsonObject()) continue;
                    String tierStr = getString(e.getValue().getAsJsonObject(), "tier");
                    NormalizedTier nt = NormalizedTier.fromString(e.getKey(), tierStr, false);
                    if (nt != null) tiers.put(e.getKey().toLowerCase(), nt);
                }
            }
            // overall is passed as 0 because this format has no overall field. Any parse exception
            // yields null, which ensureBulk skips.
            return new PlayerTierProfile(sourceId, uuid, name, region, points, 0, tiers);
        } catch (Exception e) {
            return null;
        }
    }

    // -------------------- MCTiers-format (per-player) --------------------

    private static PlayerTierProfile getMcTiersProfile(Tierlist t, UUID uuid) {
        ProfileCache c = profileCaches.computeIfAbsent(t.id, k -> new ProfileCache());
        String clean = clean(uuid);
        long now = System.currentTimeMillis();
        Long at = c.fetchedAt.get(clean);
        // A player never fetched, or fetched more than an hour ago, is stale. inFlight.add returns
        // false while a request is already running, so concurrent callers start at most one
        // request.
        boolean fresh = at != null && (now - at) < CACHE_TTL_MS;
        if (!fresh && c.inFlight.add(clean)) {
            String base = apiBase(t);
            CompletableFuture.runAsync(() -> {
                try {
                    // The UUID goes into the path in its dash-free lowercase form.
                    JsonElement root = httpJson(base + "/profile/" + clean);
                    PlayerTierProfile p = (root != null && root.isJsonObject())
                            ? parseMcTiersProfile(t.id, root.getAsJsonObject()) : null;
                    // A failed or empty response does not remove an existing entry, so an older
                    // profile stays visible.
                    if (p != null) c.byUuid.put(clean, p);
                    // Record the attempt even on 404/empty so we don't hammer missing profiles.
                    c.fetchedAt.put(clean, System.currentTimeMillis());
                } catch (Exception e) {
                    // Errors also stamp fetchedAt, so a failing player is retried only after the
                    // TTL has passed.
                    c.fetchedAt.put(clean, System.currentTimeMillis());
                } finally {
                    c.inFlight.remove(clean);
                }
            });
        }
        // May return null, or a profile from before the refresh that was just started.
        return c.byUuid.get(clean);
    }

    private static PlayerTierProfile parseMcTiersProfile(String sourceId, JsonObject o) {
        String uuid = getString(o, "uuid");
        String name = getString(o, "name");
        String region = getString(o, "region");
        int points = getInt(o, "points");
        int overall = getInt(o, "overall");
        Map<String, NormalizedTier> tiers = new LinkedHashMap<>();
        if (o.has("rankings") && o.get("rankings").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("rankings").entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject r = e.getValue().getAsJsonObject();
                // Missing or non-numeric tier and pos values read as 0 through getInt. fromMcTiers
                // decides whether such an entry yields null and is dropped.
                int tier = getInt(r, "tier");
                int pos = getInt(r, "pos");
                // An absent retired field counts as false.
                boolean retired = r.has("retired") && r.get("retired").getAsBoolean();
                NormalizedTier nt = NormalizedTier.fromMcTiers(e.getKey(), tier, pos, retired);
                if (nt != null) tiers.put(e.getKey().toLowerCase(), nt);
            }
        }
        return new PlayerTierProfile(sourceId, uuid, name, region, points, overall, tiers);
    }

    // -------------------- gamemodes & rankings --------------------

    /** Gamemode keys available on a source — from its meta list and bulk cache, else a default list. */
    public static List<String> getGamemodes(String sourceId) {
        // The case-insensitive TreeSet merges keys that differ only in case and returns them in
        // alphabetical order.
        Set<String> gm = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Tierlist t = SOURCES.get(sourceId);
        if (t == null) return new ArrayList<>();
        // Calling getGamemodeMeta also starts its one-time metadata load the first time a source
        // is asked for.
        Map<String, GamemodeMeta> meta = getGamemodeMeta(sourceId);
        gm.addAll(meta.keySet());
        if (t.format == Tierlist.Format.SORATIERS_BULK) {
            BulkCache c = bulkCaches.get(sourceId);
            // Every gamemode that any cached player has a tier in is added, so a bulk source can
            // list modes that its metadata lacks.
            if (c != null) for (PlayerTierProfile p : c.byUuid.values()) gm.addAll(p.tiers.keySet());
            // The defaults apply only when neither the metadata nor the cached players supplied
            // any key.
            if (gm.isEmpty()) gm.addAll(List.of("vanilla", "uhc", "pot", "nethop", "smp", "sword", "axe",
                    "mace", "spear_mace", "diamond_smp", "sumo", "cart", "creeper"));
        } else if (gm.isEmpty()) {
            gm.addAll(List.of("vanilla", "sword", "axe", "pot", "nethop", "smp", "uhc", "mace"));
        }
        return new ArrayList<>(gm);
    }

    /** Extended gamemode data for a source, loaded asynchronously from its /tierlists endpoint; empty until loaded. */
    private static final Map<String, Map<String, GamemodeMeta>> metaCaches = new ConcurrentHashMap<>();

    public static Map<String, GamemodeMeta> getGamemodeMeta(String sourceId) {
        Map<String, GamemodeMeta> cached = metaCaches.get(sourceId);
        if (cached != null) return cached;
        Map<String, GamemodeMeta> result = new LinkedHashMap<>();
        // The empty map is stored before the fetch starts, so later calls return it instead of
        // starting another load. A failed load leaves this empty map in place.
        metaCaches.put(sourceId, result);
        Tierlist t = SOURCES.get(sourceId);
        // An unknown source also gets an empty map cached under its id.
        if (t == null) return result;
        String base = apiBase(t);
        CompletableFuture.runAsync(() -> {
            try {
                JsonElement root = httpJson(base + "/tierlists");
                if (root != null && root.isJsonObject()) {
                    Map<String, GamemodeMeta> m = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                        // Gson deserializes each top-level entry into a GamemodeMeta. The JSON key
                        // is then written into key, replacing any key field in the body.
                        GamemodeMeta gm = GSON.fromJson(e.getValue(), GamemodeMeta.class);
                        if (gm == null) gm = new GamemodeMeta();
                        gm.key = e.getKey();
                        m.put(e.getKey(), gm);
                    }
                    // The loaded map replaces the placeholder in metaCaches. A caller still
                    // holding the earlier empty map does not see it, but a new getGamemodeMeta
                    // call does.
                    if (!m.isEmpty()) metaCaches.put(sourceId, m);
                }
            } catch (Exception ignored) {
            }
        });
        return result;
    }

    /**
     * One row of a ranking list; rankValue is the sort key, ascending.
     */
    public static final class RankingEntry {
        public final String uuid, name, region, tierDisplay;
        public final int rankValue;

        RankingEntry(String uuid, String name, String region, String tierDisplay, int rankValue) {
            this.uuid = uuid;
            this.name = name;
            this.region = region;
            this.tierDisplay = tierDisplay;
            this.rankValue = rankValue;
        }
    }

    /**
     * Rankings per (source, gamemode) with proper empty/fetch state tracking.
     * States: fetching, ready+data, ready+empty (no one ranked), ready+error.
     */
    private static final class RankingSlot {
        /**
         * Starts empty, and only a non-empty list ever replaces it, so a later empty or failed
         * fetch keeps the earlier rankings.
         */
        volatile List<RankingEntry> data = List.of();
        /**
         * Zero marks a slot that has never been fetched, which getModeRankingStatus reports as
         * loading.
         */
        volatile long fetchedAt = 0L;
        volatile boolean fetching = false;
        volatile String error = null;
    }

    /**
     * Maps source id to lowercased gamemode to slot.
     */
    private static final Map<String, Map<String, RankingSlot>> rankingCache = new ConcurrentHashMap<>();

    /** The current user-facing state for a source/mode, or null if data is present. */
    public static String getModeRankingStatus(String sourceId, String gamemode) {
        RankingSlot s = slot(sourceId, gamemode);
        // "Unknown tierlist" appears whenever the slot is absent. That covers a null argument and
        // also a valid pair for which getModeRanking has not yet been called.
        if (s == null) return "Unknown tierlist";
        if (!s.data.isEmpty()) return null;
        if (s.fetching || s.fetchedAt == 0L) return "Loading rankings...";
        return s.error != null ? s.error : "No ranked players for this gamemode";
    }

    private static RankingSlot slot(String sourceId, String gamemode) {
        if (sourceId == null || gamemode == null) return null;
        // Creates the per-source map but never a slot, so a status query on its own starts no
        // fetch.
        Map<String, RankingSlot> perGm = rankingCache.computeIfAbsent(sourceId, k -> new ConcurrentHashMap<>());
        return perGm.get(gamemode.toLowerCase());
    }

    /** Players ranked in a gamemode on the given source, sorted by ascending rank value. */
    public static List<RankingEntry> getModeRanking(String sourceId, String gamemode) {
        Tierlist t = SOURCES.get(sourceId);
        if (t == null || gamemode == null) return List.of();
        String gm = gamemode.toLowerCase();
        Map<String, RankingSlot> perGm = rankingCache.computeIfAbsent(sourceId, k -> new ConcurrentHashMap<>());
        RankingSlot s = perGm.computeIfAbsent(gm, k -> new RankingSlot());
        long now = System.currentTimeMillis();
        long ttl = s.data.isEmpty() ? 12_000L : CACHE_TTL_MS; // retry fast while empty, hourly once populated
        // For example, an empty slot fetched 13 s ago is refetched because 13,000 > 12,000, while
        // a populated one waits over 3,600,000 ms. A never-fetched slot always qualifies because
        // its fetchedAt is 0.
        if (!s.fetching && (now - s.fetchedAt) > ttl) {
            s.fetching = true;
            CompletableFuture.runAsync(() -> {
                try {
                    List<RankingEntry> out = t.format == Tierlist.Format.SORATIERS_BULK
                            ? fetchBulkRanking(t, gm) : fetchMcTiersRanking(t, gm, s);
                    // Sorted ascending by rankValue before it is published.
                    out.sort((a, b) -> Integer.compare(a.rankValue, b.rankValue));
                    if (!out.isEmpty()) {
                        s.data = out;
                        s.error = null;
                    }
                } catch (Exception e) {
                    s.error = "Failed to load (" + e.getClass().getSimpleName() + ")";
                } finally {
                    // fetchedAt is stamped even after a failure or an empty result, so the
                    // 12-second retry window counts from the end of each attempt.
                    s.fetchedAt = System.currentTimeMillis();
                    s.fetching = false;
                }
            });
        }
        // Returns the data that existed before any fetch started. An empty list can mean loading,
        // no ranked players or an error; getModeRankingStatus tells these apart.
        return s.data;
    }

    private static List<RankingEntry> fetchBulkRanking(Tierlist t, String gm) {
        BulkCache c = ensureBulk(t);
        // Runs on the background thread and waits up to 50 × 150 ms = 7.5 s for the bulk list to
        // load, stopping early once it has players. After that it ranks whatever is cached, which
        // may be nothing.
        for (int i = 0; i < 50 && c.byUuid.isEmpty(); i++) {
            try { Thread.sleep(150); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        List<RankingEntry> out = new ArrayList<>();
        for (PlayerTierProfile p : c.byUuid.values()) {
            // Players with no tier in this gamemode are left out.
            NormalizedTier nt = p.getTier(gm);
            if (nt != null) out.add(new RankingEntry(p.uuid, p.name, p.region, nt.display, nt.rankValue()));
        }
        return out;
    }

    private static List<RankingEntry> fetchMcTiersRanking(Tierlist t, String gm, RankingSlot s) {
        String base = apiBase(t);
        List<RankingEntry> out = new ArrayList<>();
        // Tries the v2 path first and the unversioned path only when v2 gives no JSON object. Both
        // requests send count=250.
        JsonElement root = httpJson(base + "/v2/mode/" + gm + "?count=250");
        if (root == null || !root.isJsonObject()) {
            root = httpJson(base + "/mode/" + gm + "?count=250");
        }
        if (root == null || !root.isJsonObject()) {
            // This instance doesn't expose a public mode-tierlist API — surface it in the UI.
            s.error = t.displayName + " has no public tierlist API";
            return out;
        }
        // Top-level keys are tier numbers written as strings, each mapping to an array of player
        // objects. Non-numeric keys and non-array values are skipped.
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
            int tierNum;
            try {
                tierNum = Integer.parseInt(e.getKey());
            } catch (NumberFormatException nfe) {
                continue;
            }
            if (!e.getValue().isJsonArray()) continue;
            for (JsonElement pe : e.getValue().getAsJsonArray()) {
                JsonObject po = pe.getAsJsonObject();
                // retired is passed as false for every entry because this listing is not read for
                // that field.
                NormalizedTier nt = NormalizedTier.fromMcTiers(gm, tierNum, getInt(po, "pos"), false);
                if (nt != null)
                    out.add(new RankingEntry(getString(po, "uuid"), getString(po, "name"),
                            getString(po, "region"), nt.display, nt.rankValue()));
            }
        }
        return out;
    }

    // -------------------- HTTP + helpers --------------------

    private static JsonElement httpJson(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Connect and read timeouts of 8 seconds each bound every call.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "SoraTiers Minecraft Fabric Mod");
            // Any status other than 200, and any exception, yields null. Callers therefore treat a
            // network failure the same as missing data.
            if (conn.getResponseCode() != 200) return null;
            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader);
            }
        } catch (Exception e) {
            return null;
        } finally {
            // disconnect runs on every path, after the reader has been closed.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Produces the key form used by the bulk and profile caches; for example, a UUID "aB-12" style
     * string becomes "ab12".
     */
    private static String clean(UUID uuid) {
        return uuid.toString().replace("-", "").toLowerCase();
    }

    /**
     * Returns null for absent or JSON-null keys. getAsString also turns numeric and boolean
     * primitives into text.
     */
    private static String getString(JsonObject o, String key) {
        return (o.has(key) && !o.get(key).isJsonNull()) ? o.get(key).getAsString() : null;
    }

    /**
     * Absent, null and non-numeric values all read as 0, so a real zero cannot be told apart from
     * missing data.
     */
    private static int getInt(JsonObject o, String key) {
        try {
            return (o.has(key) && !o.get(key).isJsonNull()) ? o.get(key).getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
