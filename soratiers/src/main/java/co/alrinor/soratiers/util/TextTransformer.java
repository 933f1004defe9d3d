/*
 * Builds the styled tier prefixes shown before player names in nametags, the tab list and chat
 * text. Tier data comes from TierlistManager per source id and per player. resolveTier picks one
 * tier per source from the shared display-mode setting. buildPrefix turns a source id plus a tier
 * into a component: an icon or text label, a coloured tier label and a grey separator.
 * buildPrimaryPrefix, buildBestPrefix and buildDisplayPrefix differ only in which sources they
 * consult, and tryAddTierToText walks a component tree and prefixes nodes whose literal text is a
 * name on the connection's player list. Settings are read from SoraTiersConfig on every call.
 */
package co.alrinor.soratiers.util;

import co.alrinor.soratiers.config.SoraTiersConfig;
import co.alrinor.soratiers.model.NormalizedTier;
import co.alrinor.soratiers.model.PlayerTierProfile;
import co.alrinor.soratiers.network.TierlistManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.resources.Identifier;

public class TextTransformer {

    /**
     * This font is set on the badge and icon components in buildPrefix; the "text" badge style
     * leaves the font unset.
     */
    private static final FontDescription ICON_FONT = new FontDescription.Resource(Identifier.fromNamespaceAndPath("minecraft", "default"));

    // Gamemode icon codepoints
    private static final int G_VANILLA         = 0xE001;
    private static final int G_UHC             = 0xE002;
    private static final int G_POT             = 0xE003;
    private static final int G_AXE             = 0xE004;
    private static final int G_SWORD           = 0xE005;
    private static final int G_MACE            = 0xE006;
    private static final int G_NETHOP          = 0xE007;
    private static final int G_SMP             = 0xE008;
    private static final int G_OVERALL         = 0xE009;
    private static final int G_SUMO            = 0xE00A;
    private static final int G_CART            = 0xE00B;
    private static final int G_CREEPER         = 0xE00C;
    private static final int G_SPEAR_MACE      = 0xE00D;
    private static final int G_BOW             = 0xE00E;
    private static final int G_TRIDENT         = 0xE00F;
    private static final int G_BED             = 0xE015;
    private static final int G_DEBUFF          = 0xE016;
    private static final int G_DIA_CRYSTAL     = 0xE017;
    private static final int G_DIA_SMP         = 0xE018;
    private static final int G_ELYTRA          = 0xE019;
    private static final int G_MANHUNT         = 0xE01A;
    private static final int G_MINECART        = 0xE01B;
    private static final int G_OG_VANILLA      = 0xE01C;
    private static final int G_SPEED           = 0xE01D;
    private static final int G_CRYSTAL         = 0xE01E;
    private static final int G_DIAMOND_SMP     = 0xE01F;

    /**
     * The codepoint is cast to a single char, so only values up to 0xFFFF survive intact; every
     * constant in this class fits.
     */
    private static String glyph(int cp) { return String.valueOf((char) cp); }

    /**
     * Maps a gamemode id to its icon glyph; unknown ids fall back to the
     * overall glyph.
     */
    public static String getGamemodeIcon(String gamemode) {
        // Input is lowercased before matching, so "UHC" and "uhc" give the same glyph. Null and
        // unrecognised ids both fall back to the overall glyph, so this never returns an empty
        // string.
        if (gamemode == null) return glyph(G_OVERALL);
        switch (gamemode.toLowerCase()) {
            case "vanilla": return glyph(G_VANILLA);
            case "og_vanilla": case "ogvanilla": case "ogv": return glyph(G_OG_VANILLA);
            case "uhc": return glyph(G_UHC);
            case "pot": case "iron_pot": case "netheritepot": case "neth_pot": case "diamondpot": return glyph(G_POT);
            case "axe": case "axeoce": return glyph(G_AXE);
            case "sword": return glyph(G_SWORD);
            case "mace": return glyph(G_MACE);
            case "nethop": return glyph(G_NETHOP);
            case "smp": return glyph(G_SMP);
            case "diamond_smp": case "diamond-smp": case "diamondsmp": return glyph(G_DIAMOND_SMP);
            case "diasmp": case "dsmp": case "dia_smp": return glyph(G_DIA_SMP);
            case "combat": case "overall": case "rank": return glyph(G_OVERALL);
            case "sumo": return glyph(G_SUMO);
            case "cart": return glyph(G_CART);
            case "minecart": return glyph(G_MINECART);
            case "creeper": return glyph(G_CREEPER);
            case "spear_mace": case "spear-mace": case "spearmace": return glyph(G_SPEAR_MACE);
            case "bow": return glyph(G_BOW);
            case "trident": return glyph(G_TRIDENT);
            case "bed": return glyph(G_BED);
            case "debuff": return glyph(G_DEBUFF);
            case "crystal": case "cpvp": return glyph(G_CRYSTAL);
            case "dia_crystal": case "diamond_crystal": case "diacrystal": return glyph(G_DIA_CRYSTAL);
            case "elytra": return glyph(G_ELYTRA);
            case "manhunt": return glyph(G_MANHUNT);
            case "speed": return glyph(G_SPEED);
            default: return glyph(G_OVERALL);
        }
    }

    // Tierlist source badges (codepoints 57360-57364)
    public static String getTierlistBadge(String sourceId) {
        // Unlike the gamemode lookups, matching here is case-sensitive. Null or unknown ids return
        // an empty string, which leaves only the gamemode icon in the default badge style.
        if (sourceId == null) return "";
        switch (sourceId) {
            case "soratiers": return glyph(0xE010);
            case "mctiers":   return glyph(0xE011);
            case "subtiers":  return glyph(0xE012);
            case "pvptiers":  return glyph(0xE013);
            case "gangtiers": return glyph(0xE014);
            default:          return "";
        }
    }

    /**
     * Tier colour keyed off position (H/M/other) and numeric tier, per the
     * configured scheme: default, "colorblind" or "highcontrast".
     *
     * Retired tiers render grey in every scheme.
     */
    public static ChatFormatting getTierColor(NormalizedTier tier) {
        if (tier == null) return ChatFormatting.GRAY;
        SoraTiersConfig cfg = SoraTiersConfig.getInstance();
        String scheme = cfg.tierColorScheme;
        // Retired is checked before any scheme branch. Every scheme other than "highcontrast",
        // including unknown names, gets DARK_GRAY.
        if (tier.retired) {
            return "highcontrast".equals(scheme) ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY;
        }
        // Each scheme splits on pos. "H" maps tiers 1 to 4 to distinct colours and everything else
        // to one colour, "M" gets a single colour, and any other pos falls to a tierNum switch.
        // For example, in the default scheme pos "H" with tierNum 2 gives GOLD, and a pos other
        // than H or M with tierNum 5 gives DARK_GRAY.
        if ("colorblind".equals(scheme)) {
            if (tier.pos.equals("H")) {
                switch (tier.tierNum) {
                    case 1: return ChatFormatting.GOLD;
                    case 2: return ChatFormatting.YELLOW;
                    case 3: return ChatFormatting.WHITE;
                    case 4: return ChatFormatting.AQUA;
                    default: return ChatFormatting.BLUE;
                }
            }
            if (tier.pos.equals("M")) return ChatFormatting.DARK_AQUA;
            // A tierNum of 1 or lower, including zero or negatives, gets GRAY; anything higher
            // gets DARK_GRAY.
            return tier.tierNum <= 1 ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY;
        }
        if ("highcontrast".equals(scheme)) {
            if (tier.pos.equals("H")) {
                switch (tier.tierNum) {
                    case 1: return ChatFormatting.RED;
                    case 2: return ChatFormatting.GOLD;
                    case 3: return ChatFormatting.YELLOW;
                    case 4: return ChatFormatting.GREEN;
                    default: return ChatFormatting.AQUA;
                }
            }
            if (tier.pos.equals("M")) return ChatFormatting.AQUA;
            switch (tier.tierNum) {
                case 1:
                    return ChatFormatting.LIGHT_PURPLE;
                case 2:
                    return ChatFormatting.BLUE;
                case 3:
                    return ChatFormatting.AQUA;
                case 4: return ChatFormatting.BLUE;
                default:
                    return ChatFormatting.GRAY;
            }
        }
        // default scheme
        if (tier.pos.equals("H")) {
            switch (tier.tierNum) {
                case 1: return ChatFormatting.RED;
                case 2: return ChatFormatting.GOLD;
                case 3: return ChatFormatting.YELLOW;
                case 4: return ChatFormatting.GREEN;
                default: return ChatFormatting.DARK_GREEN;
            }
        }
        if (tier.pos.equals("M")) return ChatFormatting.AQUA;
        switch (tier.tierNum) {
            case 1: return ChatFormatting.LIGHT_PURPLE;
            case 2: return ChatFormatting.BLUE;
            case 3: return ChatFormatting.DARK_AQUA;
            case 4: return ChatFormatting.DARK_BLUE;
            default: return ChatFormatting.DARK_GRAY;
        }
    }

    /**
     * Short source names for the "text" prefix style. Unknown source
     * ids fall back to their uppercased key.
     */
    public static String getTierlistShortCode(String sourceId) {
        // Null gives an empty code, and an unknown id such as "foo" becomes "FOO".
        if (sourceId == null) return "";
        switch (sourceId) {
            case "soratiers": return "ST";
            case "mctiers":   return "MC";
            case "subtiers":  return "SUB";
            case "pvptiers":  return "PVP";
            case "gangtiers": return "GT";
            default:          return sourceId.toUpperCase();
        }
    }

    /** Short gamemode abbreviation (at most 4 chars) for the "text" prefix style. */
    public static String getGamemodeShortCode(String gamemode) {
        if (gamemode == null) return "";
        switch (gamemode.toLowerCase()) {
            case "vanilla": return "VAN";
            case "og_vanilla": case "ogvanilla": case "ogv": return "OGV";
            case "uhc": return "UHC";
            case "pot": case "iron_pot": case "netheritepot": case "neth_pot": case "diamondpot": return "POT";
            case "axe": case "axeoce": return "AXE";
            case "sword": return "SWD";
            case "mace": return "MACE";
            case "nethop": return "NOP";
            case "smp": return "SMP";
            case "diamond_smp": case "diamond-smp": case "diamondsmp": return "DSMP";
            case "diasmp": case "dsmp": case "dia_smp": return "DSMP";
            case "combat": case "overall": case "rank": return "OVR";
            case "sumo": return "SUMO";
            case "cart": return "CART";
            case "minecart": return "CART";
            case "creeper": return "CRPR";
            case "spear_mace": case "spear-mace": case "spearmace": return "SPR";
            case "bow": return "BOW";
            case "trident": return "TRI";
            case "bed": return "BED";
            case "debuff": return "DEB";
            case "crystal": case "cpvp": return "CRY";
            case "dia_crystal": case "diamond_crystal": case "diacrystal": return "DCRY";
            case "elytra": return "ELY";
            case "manhunt": return "MH";
            case "speed": return "SPD";
            // Unknown ids keep at most their first four characters, uppercased: "boxing" gives
            // "BOXI", and "nd" gives "ND".
            default: return gamemode.length() <= 4 ? gamemode.toUpperCase() : gamemode.substring(0, 4).toUpperCase();
        }
    }

    /**
     * Resolve the tier to display for a player from one tierlist source,
     * honouring the shared DisplayMode + specific gamemode.
     */
    public static NormalizedTier resolveTier(PlayerTierProfile profile) {
        // A null profile, meaning no data from that source, gives null, and each prefix builder
        // treats null as no tag from that source.
        if (profile == null) return null;
        SoraTiersConfig cfg = SoraTiersConfig.getInstance();
        if (cfg.displayMode == SoraTiersConfig.DisplayMode.SPECIFIC) {
            // In SPECIFIC mode only the chosen gamemode counts: the result is whatever getTier
            // returns for that mode, with no fallback to getHighestTier.
            return profile.getTier(cfg.specificGamemode);
        }
        return profile.getHighestTier();
    }

    /** Prefix from the primary source only. */
    public static MutableComponent buildPrimaryPrefix(UUID uuid, String name) {
        // The primary source is queried whether or not it is in the enabled list. A null tier
        // means no prefix at all.
        String primary = TierlistManager.primarySourceId();
        PlayerTierProfile profile = TierlistManager.getProfile(primary, uuid, name);
        NormalizedTier tier = resolveTier(profile);
        if (tier == null) return null;
        return buildPrefix(primary, tier);
    }

    /** Build one prefix from the single "best" (lowest rank value) enabled source that has tier data. */
    public static MutableComponent buildBestPrefix(UUID uuid, String name) {
        String bestId = null;
        NormalizedTier best = null;
        for (String id : TierlistManager.enabledSourceIds()) {
            NormalizedTier t = resolveTier(TierlistManager.getProfile(id, uuid, name));
            // Strict less-than keeps the earlier source on ties, so the order of enabledSourceIds
            // decides between equal ranks. For example, ranks 3, 1, 1 pick the second source.
            if (t != null && (best == null || t.rankValue() < best.rankValue())) {
                best = t;
                bestId = id;
            }
        }
        // bestId is always assigned together with best, so it is non-null whenever buildPrefix is
        // reached.
        return best == null ? null : buildPrefix(bestId, best);
    }

    /**
     * The prefix used for nametags and chat. When `showAllEnabledTags`
     * is on, stacks a tag for each enabled tierlist that has data for the
     * player (capped by `maxTagsShown`), primary source first. Otherwise,
     * or when no source has data, uses the primary source's tag.
     */
    public static MutableComponent buildDisplayPrefix(UUID uuid, String name) {
        SoraTiersConfig cfg = SoraTiersConfig.getInstance();
        // With stacking off, the result is exactly the primary source's prefix.
        if (!cfg.showAllEnabledTags) {
            return buildPrimaryPrefix(uuid, name);
        }

        String primary = TierlistManager.primarySourceId();
        List<String> order = new ArrayList<>();
        // The primary source goes first even when it is not enabled. The loop below skips it, so
        // it is never queued twice.
        order.add(primary);
        for (String id : TierlistManager.enabledSourceIds()) {
            if (!id.equals(primary)) order.add(id);
        }

        MutableComponent out = null;
        int shown = 0;
        for (String id : order) {
            // The cap counts only sources that produced a tag. With maxTagsShown 2, a primary
            // source without data and two other sources with data, those two are shown. A cap of 0
            // or less breaks at once.
            if (shown >= cfg.maxTagsShown) break;
            PlayerTierProfile profile = TierlistManager.getProfile(id, uuid, name);
            NormalizedTier tier = resolveTier(profile);
            if (tier == null) continue;
            MutableComponent piece = buildPrefix(id, tier);
            // Later pieces are appended as siblings of the first piece, which already ends in its
            // separator, so the tags read left to right in queue order.
            out = (out == null) ? piece : out.append(piece);
            shown++;
        }
        // out is null only when the cap is not positive or no queued source had data. In the
        // second case the primary lookup is repeated and also yields null.
        return (out != null) ? out : buildPrimaryPrefix(uuid, name);
    }

    /** Build a prefix component for one source's tier, styled per the badge setting. */
    public static MutableComponent buildPrefix(String sourceId, NormalizedTier tier) {
        SoraTiersConfig cfg = SoraTiersConfig.getInstance();
        String badgeStyle = cfg.badgeStyle; // "compact" | "text" | anything else: badge + icon

        // The colour is computed once here and captured by the style lambda below.
        ChatFormatting color = getTierColor(tier);

        // Every prefix ends with this dark grey "| ", and it is also what divides stacked tags.
        MutableComponent sep = Component.literal("| ").withStyle(ChatFormatting.DARK_GRAY);

        MutableComponent out;

        // Style strings are compared exactly, so any other value, including null, takes the
        // badge-plus-icon branch.
        if ("text".equals(badgeStyle)) {
            // Plain-text prefix without the icon font, e.g. "[ST VAN] ".
            String label = "[" + getTierlistShortCode(sourceId) + " " + getGamemodeShortCode(tier.gamemode) + "] ";
            out = Component.literal(label).withStyle(ChatFormatting.GRAY);
        } else if ("compact".equals(badgeStyle)) {
            // Gamemode icon only, no source badge.
            String icon = getGamemodeIcon(tier.gamemode);
            out = Component.literal(icon + " ")
                    .withStyle(s -> s.withFont(ICON_FONT).withColor(ChatFormatting.WHITE));
        } else {
            String badge = getTierlistBadge(sourceId);
            String icon = getGamemodeIcon(tier.gamemode);
            // An unknown source contributes an empty badge, which leaves just the icon.
            out = Component.literal(badge + icon + " ")
                    .withStyle(s -> s.withFont(ICON_FONT).withColor(ChatFormatting.WHITE));
        }

        // Retired tiers get a † marker and are not bold.
        String label = tier.display + (tier.retired ? "†" : "") + " ";
        // A retired tier whose display is "X" gives "X† " in the retired grey without bold. A
        // current tier gives "X " in bold, in its scheme colour.
        MutableComponent tierComp = Component.literal(label)
                .withStyle(s -> s.withColor(color).withBold(!tier.retired));

        // The final order is the icon or text label, then the tier label, then the separator, with
        // tierComp and sep added as siblings of out.
        return out.append(tierComp).append(sep);
    }

    // Prefixes a text node whose literal is an online player's name, and
    // transforms its siblings the same way.
    public static Component tryAddTierToText(Component text) {
        // Null input returns null.
        if (text == null) return null;

        MutableComponent prefix = null;
        String literal = getLiteralString(text);
        // The lookup key is the entire trimmed literal, so a node that holds a name plus other
        // text is not treated as that name.
        if (literal != null && !literal.trim().isEmpty()) {
            String trimmed = literal.trim();
            UUID uuid = resolveUuidByName(trimmed);
            if (uuid != null) prefix = buildDisplayPrefix(uuid, trimmed);
        }

        // The node is rebuilt from contents and style without siblings, because the siblings are
        // re-added after their own transformation; that recursion means every name-matching node
        // in the tree gets its own prefix.
        MutableComponent copy = MutableComponent.create(text.getContents()).setStyle(text.getStyle());
        for (Component sibling : text.getSiblings()) {
            // Each sibling is rebuilt the same way before it is re-attached, so the recursion
            // depth follows the sibling nesting of the tree.
            copy.append(tryAddTierToText(sibling));
        }
        // An empty root holds prefix and name, so the name does not inherit the prefix's style.
        return prefix == null ? copy : Component.empty().append(prefix).append(copy);
    }

    private static UUID resolveUuidByName(String name) {
        Minecraft mc = Minecraft.getInstance();
        // With no active connection no name resolves, so no prefix is added.
        if (mc == null || mc.getConnection() == null) return null;
        PlayerInfo entry = mc.getConnection().getPlayerInfo(name);
        // The UUID comes from the player-list profile, which is the same id source the tab-list
        // mixin passes to the tier lookups.
        return entry != null ? entry.getProfile().id() : null;
    }

    private static String getLiteralString(Component text) {
        // Translatable, keybind and other content types return null here, so only literal text
        // nodes are ever matched to names.
        if (text.getContents() instanceof PlainTextContents pt) {
            return pt.text();
        }
        return null;
    }
}
