package co.alrinor.soratiers.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The normalized, source-agnostic result of a tierlist lookup for one player.
 */
public class PlayerTierProfile {
    public final String sourceId;   // "soratiers" | "mctiers" | ...
    public final String uuid;
    public final String name;
    public final String region;
    public final int points;
    public final int overall;
    /** Gamemode key (normalized lowercase: "vanilla", "uhc", "axe", ...) → best tier for that mode. */
    public final Map<String, NormalizedTier> tiers;

    public PlayerTierProfile(String sourceId, String uuid, String name, String region, int points, int overall,
                             Map<String, NormalizedTier> tiers) {
        this.sourceId = sourceId;
        this.uuid = uuid;
        this.name = name;
        this.region = region;
        this.points = points;
        this.overall = overall;
        // The incoming map is copied, so later changes by the caller don't show up here; insertion
        // order is kept.
        this.tiers = tiers == null ? Collections.emptyMap() : new LinkedHashMap<>(tiers);
    }

    public boolean isEmpty() {
        return tiers.isEmpty();
    }

    /** Highest-tier entry across every gamemode in this profile, or null if empty. */
    public NormalizedTier getHighestTier() {
        // On a rankValue tie the first entry in map order wins, because only a strictly lower
        // value replaces best.
        NormalizedTier best = null;
        for (NormalizedTier t : tiers.values()) {
            if (t == null) continue;
            if (best == null || t.rankValue() < best.rankValue()) best = t;
        }
        return best;
    }

    /** Tier for the given gamemode, or null if the player isn't tested there. */
    public NormalizedTier getTier(String gamemode) {
        // Keys are matched only in lowercase, so entries stored under mixed-case keys are never
        // found by this method.
        return gamemode == null ? null : tiers.get(gamemode.toLowerCase());
    }
}
