/*
 * Registers two client commands when Fabric's command registration event fires. /soratier resolves
 * a name to a UUID off the client thread, polls TierlistManager until each enabled source has a
 * profile or the retry budget runs out, then builds one chat message with a header and a block per
 * source. /tierlist gets one literal subcommand per key in SOURCES plus a bare form for the
 * primary source, and each form opens the viewer screen. All chat output goes through feedback,
 * which hops back to the client thread and adds the mod prefix.
 */
package co.alrinor.soratiers.command;

import co.alrinor.soratiers.gui.TierlistScreen;
import co.alrinor.soratiers.model.NormalizedTier;
import co.alrinor.soratiers.model.PlayerTierProfile;
import co.alrinor.soratiers.network.Tierlist;
import co.alrinor.soratiers.network.TierlistManager;
import co.alrinor.soratiers.util.TextTransformer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Client-side commands: {@code /soratier <player>} and {@code /tierlist [source]}. */
public final class SoraTiersCommands {

	private SoraTiersCommands() {}

	public static void register() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			registerSoraTier(dispatcher);
			registerTierlist(dispatcher);
		});
	}

	// ───────────────────────── /soratier <player> ─────────────────────────
	private static void registerSoraTier(CommandDispatcher<FabricClientCommandSource> d) {
		// word() accepts a single unquoted token; a bare /soratier falls to the outer executes,
		// prints usage and returns 0.
		d.register(ClientCommands.literal("soratier")
			.then(ClientCommands.argument("player", StringArgumentType.word())
				.executes(ctx -> {
					lookup(StringArgumentType.getString(ctx, "player"));
					return 1;
				}))
			.executes(ctx -> {
				ctx.getSource().sendError(Component.literal("Usage: /soratier <player>"));
				return 0;
			}));
	}

	/** Resolves the player, waits briefly for every enabled source, prints all. */
	private static void lookup(String playerName) {
		feedback(Component.literal("Looking up ").withStyle(ChatFormatting.GRAY)
			.append(Component.literal(playerName).withStyle(ChatFormatting.WHITE))
			.append(Component.literal(" ...").withStyle(ChatFormatting.GRAY)));

		// Runs on the common pool so the blocking HTTP lookup and the 200 ms sleeps never stall
		// the game thread; results reach chat only through feedback.
		CompletableFuture.runAsync(() -> {
			UUID uuid = resolveUuid(playerName);
			if (uuid == null) {
				feedback(Component.literal("Could not resolve player '" + playerName + "'.")
					.withStyle(ChatFormatting.RED));
				return;
			}

			List<String> sources = TierlistManager.enabledSourceIds();
			// Wait (up to ~6s) until every source returns a profile for this UUID.
			for (int i = 0; i < 30; i++) {
				boolean allReady = true;
				for (String id : sources) {
					if (TierlistManager.getProfile(id, uuid, playerName) == null) allReady = false;
				}
				if (allReady) break;
				sleep(200);
			}

			// Player name in bold aqua between dark-gray bars, then one block per
			// tierlist source with per-tier detail.
			String divider = "\u25ac".repeat(12);
			MutableComponent out = Component.literal(divider + " ").withStyle(ChatFormatting.DARK_GRAY)
				.append(Component.literal(playerName).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
				.append(Component.literal(" " + divider).withStyle(ChatFormatting.DARK_GRAY));

			// Set only when some source has a non-empty profile; otherwise the closing "No tiers"
			// note is appended.
			boolean any = false;
			for (String id : sources) {
				Tierlist tl = TierlistManager.source(id);
				PlayerTierProfile p = TierlistManager.getProfile(id, uuid, playerName);
				MutableComponent head = Component.literal("\n")
					.append(Component.literal(TextTransformer.getTierlistBadge(id) + " ")
						.withStyle(s -> s.withColor(ChatFormatting.WHITE)))
					.append(Component.literal(tl != null ? tl.displayName : id)
						.withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));

				if (p == null || p.isEmpty()) {
					out.append(head).append(Component.literal("  -  not tested").withStyle(ChatFormatting.DARK_GRAY));
					continue;
				}
				any = true;
				NormalizedTier best = p.getHighestTier();
				// A non-empty profile without a highest tier gets its header with no peak or
				// region, but its tiers are still listed.
				if (best != null) {
					out.append(head)
						.append(Component.literal("  peak ").withStyle(ChatFormatting.DARK_GRAY))
						.append(Component.literal(best.display).withStyle(TextTransformer.getTierColor(best)));
					if (p.region != null && !p.region.isBlank()) {
						out.append(Component.literal("  " + p.region).withStyle(ChatFormatting.DARK_GRAY));
					}
				} else {
					out.append(head);
				}
				// col counts tiers so the 1st, 4th, 7th... start a new indented line; 5 tiers
				// print as a row of 3 and a row of 2. Retired tiers get a dagger.
				int col = 0;
				for (NormalizedTier t : p.tiers.values()) {
					String sep = (col++ % 3 == 0) ? "\n   " : "  ";
					out.append(Component.literal(sep).withStyle(ChatFormatting.DARK_GRAY))
						.append(Component.literal(TextTransformer.getGamemodeIcon(t.gamemode) + " ")
							.withStyle(s -> s.withColor(ChatFormatting.WHITE)))
						.append(Component.literal(cap(t.gamemode) + " ").withStyle(ChatFormatting.GRAY))
						.append(Component.literal(t.display + (t.retired ? "†" : ""))
							.withStyle(TextTransformer.getTierColor(t)));
				}
			}
			if (!any) out.append(Component.literal("\nNo tiers on any enabled tierlist.")
				.withStyle(ChatFormatting.DARK_GRAY));
			feedback(out);
		});
	}

	// ───────────────────────── /tierlist [source] ─────────────────────────
	private static void registerTierlist(CommandDispatcher<FabricClientCommandSource> d) {
		LiteralArgumentBuilder<FabricClientCommandSource> tl = ClientCommands.literal("tierlist");
		// Subcommands are built from the keys present when registration runs; each lambda captures
		// its own id.
		for (String id : TierlistManager.SOURCES.keySet()) {
			tl.then(ClientCommands.literal(id).executes(ctx -> { openViewer(id); return 1; }));
		}
		tl.executes(ctx -> { openViewer(TierlistManager.primarySourceId()); return 1; });
		d.register(tl);
	}

	private static void openViewer(String sourceId) {
		// The subcommands come from SOURCES keys, so this branch is reached when primarySourceId
		// returns an id missing from SOURCES.
		if (!TierlistManager.SOURCES.containsKey(sourceId)) {
			feedback(Component.literal("Unknown tierlist '" + sourceId + "'. Options: "
				+ String.join(", ", TierlistManager.SOURCES.keySet())).withStyle(ChatFormatting.RED));
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Queued to the client thread; the current screen becomes the viewer's parent so closing
		// returns to it.
		mc.execute(() -> mc.gui.setScreen(new TierlistScreen(mc.gui.screen(), sourceId)));
	}

	// ───────────────────────── helpers ─────────────────────────

	private static UUID resolveUuid(String name) {
		// Checks the connected server's player list first, which avoids a network call for players
		// in the current session.
		Minecraft mc = Minecraft.getInstance();
		if (mc.getConnection() != null) {
			var e = mc.getConnection().getPlayerInfo(name);
			if (e != null) return e.getProfile().id();
		}
		// Falls back to the Mojang profile API with 6-second connect and read timeouts.
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"https://api.mojang.com/users/profiles/minecraft/" + name).openConnection();
			c.setConnectTimeout(6000);
			c.setReadTimeout(6000);
			// Any non-200 response, such as for an unknown name, resolves to null and releases the
			// connection.
			if (c.getResponseCode() != 200) { c.disconnect(); return null; }
			try (java.io.InputStreamReader r = new java.io.InputStreamReader(c.getInputStream(), java.nio.charset.StandardCharsets.UTF_8)) {
				JsonElement root = JsonParser.parseReader(r);
				String id = root.getAsJsonObject().get("id").getAsString();
				// The API's id has no dashes; the regex splits its 32 hex digits into 8-4-4-4-12
				// groups joined by dashes, the form UUID.fromString parses.
				return UUID.fromString(id.replaceFirst(
					"(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})", "$1-$2-$3-$4-$5"));
			}
		} catch (Exception e) {
			// Network errors, malformed JSON or a missing id field all resolve to null, which
			// lookup reports as an unresolvable player.
			return null;
		}
	}

	/**
	 * Turns underscores into spaces and uppercases the first letter; "crystal_pvp" becomes
	 * "Crystal pvp". Null and empty input are returned as is.
	 */
	private static String cap(String s) {
		if (s == null || s.isEmpty()) return s;
		String r = s.replace('_', ' ');
		return Character.toUpperCase(r.charAt(0)) + r.substring(1);
	}

	private static void sleep(long ms) {
		// Re-sets the interrupt flag rather than swallowing the interruption.
		try { Thread.sleep(ms); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
	}

	/** Posts a chat line on the client thread. */
	private static void feedback(Component text) {
		Minecraft mc = Minecraft.getInstance();
		mc.execute(() -> {
			// The message is dropped when no local player exists, for example outside a world.
			if (mc.player != null) {
				mc.player.sendSystemMessage(Component.literal("[SoraTiers] ").withStyle(ChatFormatting.LIGHT_PURPLE).append(text));
			}
		});
	}
}
