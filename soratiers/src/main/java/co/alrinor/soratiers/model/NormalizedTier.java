package co.alrinor.soratiers.model;

/**
 * One normalized tier entry. Both SoraTiers HT1…LT5 codes and MCTiers
 * (tier, pos) numbers collapse into this flat shape so downstream code only
 * deals with one format.
 */
public class NormalizedTier {
    public final String gamemode;   // lowercase gamemode key, e.g. "vanilla"
    public final String display;    // "HT1" / "MT2" / "LT2"
    public final int tierNum;       // 1..5
    public final String pos;        // "H" | "M" | "L"
    public final boolean retired;

    public NormalizedTier(String gamemode, int tierNum, String pos, boolean retired) {
        // A null gamemode becomes "", so getTier lookups never see a null key from this
        // constructor.
        this.gamemode = gamemode == null ? "" : gamemode.toLowerCase();
        this.tierNum = tierNum;
        this.pos = pos;
        this.retired = retired;
        // Built once from pos and tierNum, e.g. pos "M", tierNum 2 gives "MT2".
        this.display = pos + "T" + tierNum;
    }

    /** Parse a code like "HT1" / "LT2" into a normalized entry: the first character is the
     *  position, everything from the third character on is the tier number.
     *  Returns null if the string can't be parsed as a positional tier. */
    public static NormalizedTier fromString(String gamemode, String tier, boolean retired) {
        // Character two is skipped without checking, so "HX3" parses the same as "HT3".
        if (tier == null || tier.length() < 3) return null;
        String p = tier.substring(0, 1).toUpperCase();
        if (!p.equals("H") && !p.equals("M") && !p.equals("L")) return null;
        try {
            // trim allows trailing spaces, e.g. "LT 4" yields tier 4.
            int n = Integer.parseInt(tier.substring(2).trim());
            if (n < 1 || n > 5) return null;
            return new NormalizedTier(gamemode, n, p, retired);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Convert an MCTiers (tier, pos) pair: tier 1..5, pos 0=H, otherwise L. Returns null for tiers outside 1..5. */
    public static NormalizedTier fromMcTiers(String gamemode, int tier, int pos, boolean retired) {
        if (tier < 1 || tier > 5) return null;
        // Any pos other than 0 maps to "L"; this path never produces "M".
        return new NormalizedTier(gamemode, tier, pos == 0 ? "H" : "L", retired);
    }

    /** Rank value for ordering: HT1 = 0, MT1 = 1, LT1 = 2, HT2 = 3, …, LT5 = 14. Lower is better. */
    public int rankValue() {
        // Anything other than "H" or "M", including an unexpected letter, ranks as "L"; a null pos
        // throws.
        int posIdx = pos.equals("H") ? 0 : (pos.equals("M") ? 1 : 2);
        return (tierNum - 1) * 3 + posIdx;
    }
}
