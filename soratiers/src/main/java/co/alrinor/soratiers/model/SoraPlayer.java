/*
 * Holds one player's record as Gson maps it from the tierlist JSON and answers which tier code to
 * show for them. Tier codes such as "HT2" or "LT4" are scored by parseTierValue, where lower means
 * better. getHighestTier uses that score to pick the best code across every gamemode entry plus
 * the separate combatRank. getDisplayTier chooses between that highest code and one named
 * gamemode, and getGamemodeForTier maps a chosen code back to a gamemode key for display.
 */
package co.alrinor.soratiers.model;

import java.util.Map;

/**
 * JSON player data structure.
 */
public class SoraPlayer {
    private String uuid;
    private String name;
    private String region;
    private int points;
    private String combatRank;
    private String combatRankTitle;
    private String combatRankIcon;
    private Map<String, TierInfo> tiers;

    public static class TierInfo {
        private String tier;
        private String originalTier;
        private String peakTier;

        public String getTier() { return tier; }
    }

    public String getUuid() { return uuid; }
    public String getName() { return name; }
    public String getRegion() { return region; }
    public int getPoints() { return points; }
    public String getCombatRank() { return combatRank; }
    public String getCombatRankTitle() { return combatRankTitle; }
    public String getCombatRankIcon() { return combatRankIcon; }
    public Map<String, TierInfo> getTiers() { return tiers; }

    /**
     * The mode string is matched case-insensitively against "HIGHEST" and "SPECIFIC"; any other
     * value returns null. The specific lookup lowercases the key, so it finds only entries stored
     * under lowercase keys.
     */
    public String getDisplayTier(String mode, String specificGamemode) {
        if ("HIGHEST".equalsIgnoreCase(mode)) {
            return getHighestTier();
        } else if ("SPECIFIC".equalsIgnoreCase(mode)) {
            if (tiers != null && specificGamemode != null) {
                TierInfo specificTierInfo = tiers.get(specificGamemode.toLowerCase());
                if (specificTierInfo != null) {
                    String specificTier = specificTierInfo.getTier();
                    if (specificTier != null && !specificTier.isEmpty()) {
                        return specificTier;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the first gamemode, in map iteration order, whose tier equals the code ignoring
     * case; when several modes share a code the result depends on that order. A code matching only
     * combatRank gives "combat", and a null or unmatched code falls back to "vanilla".
     */
    public String getGamemodeForTier(String tier) {
        if (tier == null) return "vanilla";
        if (tiers != null) {
            for (Map.Entry<String, TierInfo> entry : tiers.entrySet()) {
                if (entry.getValue() != null && tier.equalsIgnoreCase(entry.getValue().getTier())) {
                    return entry.getKey();
                }
            }
        }
        if (tier.equalsIgnoreCase(combatRank)) {
            return "combat";
        }
        return "vanilla";
    }

    /**
     * Keeps the code with the smallest score; on equal scores the first one seen stays. Codes
     * scoring -1, such as any "MT" code, are skipped, and combatRank is checked after the gamemode
     * tiers. For example, HT3 (5) and LT2 (4) give LT2, and null is returned when nothing parses.
     */
    public String getHighestTier() {
        String highest = null;
        int highestRankValue = Integer.MAX_VALUE;

        if (tiers != null) {
            for (TierInfo tierInfo : tiers.values()) {
                if (tierInfo != null) {
                    String tier = tierInfo.getTier();
                    int val = parseTierValue(tier);
                    if (val != -1 && val < highestRankValue) {
                        highestRankValue = val;
                        highest = tier;
                    }
                }
            }
        }
        if (combatRank != null) {
            int val = parseTierValue(combatRank);
            if (val != -1 && val < highestRankValue) {
                highestRankValue = val;
                highest = combatRank;
            }
        }
        return highest;
    }

    /**
     * Scores HT1=1, LT1=2, HT2=3, up to LT5=10. The number is read from the third character on
     * without trimming, so "HT10" gives 10 and then -1, and "HT 1" fails to parse and gives -1.
     */
    public static int parseTierValue(String tier) {
        if (tier == null || tier.length() < 3) return -1;
        String prefix = tier.substring(0, 2).toUpperCase();
        String numStr = tier.substring(2);
        try {
            int num = Integer.parseInt(numStr);
            if (num < 1 || num > 5) return -1;
            return switch (prefix) {
                case "HT" -> (num - 1) * 2 + 1; // HT1–HT5 → odd 1,3,5,7,9
                case "LT" -> (num - 1) * 2 + 2; // LT1–LT5 → even 2,4,6,8,10
                default -> -1;
            };
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
