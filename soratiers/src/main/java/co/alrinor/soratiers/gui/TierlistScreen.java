/*
 * Draws a centered, scrollable panel listing one source's players for a single gamemode, grouped
 * under tier headers. init sizes the panel, reloads the gamemode list while keeping the current
 * selection, adds switcher and Done buttons, and asks TierlistManager for ranking data. Each frame
 * re-reads rankings from TierlistManager, so data that arrives later shows up without rebuilding
 * the screen. Rendering records the list height in contentHeight, which mouseScrolled uses to
 * clamp the scroll offset.
 */
package co.alrinor.soratiers.gui;

import co.alrinor.soratiers.model.GamemodeMeta;
import co.alrinor.soratiers.network.Tierlist;
import co.alrinor.soratiers.network.TierlistManager;
import co.alrinor.soratiers.util.TextTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Shows the players ranked in a selected gamemode of one tierlist, grouped by tier,
 * with a gamemode switcher (< >) to inspect rankings per gamemode. The screen is scrollable.
 * Opened via /tierlist [source].
 */
public class TierlistScreen extends Screen {

	private final Screen parent;
	private final String sourceId;

	/**
	 * Starts empty so init can tell the first open from a re-init.
	 */
	private List<String> gamemodes = new ArrayList<>();
	private int gamemodeIndex = 0;
	/**
	 * Pixel offset of the list, kept between 0 and contentHeight minus the visible list height.
	 */
	private double scroll = 0;
	private int contentHeight = 0;

	private int panelW;
	private int panelH;

	public TierlistScreen(Screen parent, String sourceId) {
		super(Component.literal("Tierlist"));
		this.parent = parent;
		this.sourceId = sourceId;
	}

	private int panelX() { return (width - panelW) / 2; }

	private int panelY() { return (height - panelH) / 2; }

	/**
	 * The list starts below the title (py+12) and switcher row (py+34 to py+54) and ends above the
	 * Done button at panelH-27.
	 */
	private int listTop() { return panelY() + 62; }

	private int listBottom() { return panelY() + panelH - 34; }

	@Override
	protected void init() {
		// Capped at 380x280, shrinking to keep a 20 px margin on each side in small windows.
		panelW = Math.min(380, width - 40);
		panelH = Math.min(280, height - 40);

		// A re-init, such as on a resize, keeps the selected gamemode; the first defaults to
		// vanilla if present.
		String selected = gamemodes.isEmpty() ? "vanilla" : currentGamemode();
		gamemodes = TierlistManager.getGamemodes(sourceId);
		// Guarantees at least one entry, because currentGamemode and cycle's modulo both need a
		// non-empty list.
		if (gamemodes.isEmpty()) gamemodes = new ArrayList<>(List.of("vanilla"));
		int selectedIndex = gamemodes.indexOf(selected);
		// If the old selection is gone, gamemodeIndex keeps its old value and currentGamemode
		// clamps it.
		if (selectedIndex >= 0) gamemodeIndex = selectedIndex;

		int px = panelX(), py = panelY();
		addRenderableWidget(Button.builder(Component.literal("<"), b -> cycle(-1))
			.bounds(px + 12, py + 34, 22, 20).build());
		addRenderableWidget(Button.builder(Component.literal(">"), b -> cycle(1))
			.bounds(px + panelW - 34, py + 34, 22, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
			.bounds(px + panelW / 2 - 50, py + panelH - 27, 100, 20).build());

		// Warm the caches so the first render already has data.
		TierlistManager.getModeRanking(sourceId, currentGamemode());
		TierlistManager.getGamemodeMeta(sourceId);
	}

	private void cycle(int dir) {
		// Adding size before the modulo keeps the result non-negative: index 0, dir -1, size 4
		// gives (0-1+4)%4 = 3, the last entry. Scroll resets for the new list.
		gamemodeIndex = (gamemodeIndex + dir + gamemodes.size()) % gamemodes.size();
		scroll = 0;
		TierlistManager.getModeRanking(sourceId, currentGamemode());
	}

	private String currentGamemode() {
		// Clamp covers an index left past the end after the list shrank on re-init.
		return gamemodes.get(Math.max(0, Math.min(gamemodeIndex, gamemodes.size() - 1)));
	}

	/** Gamemode display name from the source's gamemode metadata, falling back to a prettified key. */
	private String prettyGamemode(String gm) {
		Map<String, GamemodeMeta> meta = TierlistManager.getGamemodeMeta(sourceId);
		GamemodeMeta m = meta.get(gm);
		if (m != null && m.title != null && !m.title.isEmpty()) return m.title;
		String r = gm.replace('_', ' ');
		return r.isEmpty() ? gm : Character.toUpperCase(r.charAt(0)) + r.substring(1);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double h, double v) {
		// With the full 280 px panel the view is 184 px; content of 300 px gives a max scroll of
		// 116. Each wheel notch moves 18 px, and upward motion lowers scroll.
		int max = Math.max(0, contentHeight - (listBottom() - listTop()));
		scroll = Math.max(0, Math.min(max, scroll - v * 18));
		return true;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
		ctx.fill(0, 0, width, height, 0xA0000000);

		int px = panelX(), py = panelY();
		ctx.fill(px - 1, py - 1, px + panelW + 1, py + panelH + 1, 0xFF000000);
		ctx.fillGradient(px, py, px + panelW, py + panelH, 0xF21A1B22, 0xF211121A);
		ctx.fill(px, py, px + panelW, py + 1, 0x33FFFFFF);
		ctx.fill(px, py + panelH - 1, px + panelW, py + panelH, 0x22000000);

		// Title + source badge
		Tierlist tl = TierlistManager.source(sourceId);
		String badge = TextTransformer.getTierlistBadge(sourceId);
		ctx.centeredText(font, Component.literal(badge + "  ").withStyle(s -> s.withColor(ChatFormatting.WHITE))
			.append(Component.literal((tl != null ? tl.displayName : sourceId) + " Tierlist")
				.withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)), px + panelW / 2, py + 12, 0xFFFFFFFF);

		// Gamemode switcher line
		String gm = currentGamemode();
		ctx.centeredText(font,
			Component.literal(TextTransformer.getGamemodeIcon(gm) + "  ")
				.withStyle(s -> s.withColor(ChatFormatting.WHITE))
				.append(Component.literal(prettyGamemode(gm))
					.withStyle(ChatFormatting.YELLOW)), px + panelW / 2, py + 38, 0xFFFFFFFF);

		// ── Rankings list (scissored, scrollable) ──
		int top = listTop(), bottom = listBottom();
		ctx.fill(px + 8, top - 4, px + panelW - 8, bottom + 2, 0x22000000);
		ctx.enableScissor(px + 8, top, px + panelW - 8, bottom);

		List<TierlistManager.RankingEntry> rows = TierlistManager.getModeRanking(sourceId, gm);
		// y is shifted up by scroll; startY lets the content height be measured independent of the
		// scroll offset.
		int y = top - (int) scroll;
		int startY = y;
		if (rows.isEmpty()) {
			String status = TierlistManager.getModeRankingStatus(sourceId, gm);
			ctx.text(font, Component.literal(status == null ? "No players" : status)
				.withStyle(ChatFormatting.GRAY), px + 16, top + 6, 0xFFFFFFFF);
		}

		String lastTier = null;
		int rank = 0;
		for (TierlistManager.RankingEntry e : rows) {
			// A header is inserted whenever tierDisplay changes from the previous row, and rank
			// restarts at 1 for each tier. Each header adds 18 px (6 gap, 12 line) and each row
			// adds 11.
			if (!e.tierDisplay.equals(lastTier)) {
				lastTier = e.tierDisplay;
				rank = 0;
				// tier header
				y += 6;
				// Only lines overlapping the list area are drawn; the scissor clips lines that are
				// partly visible.
				if (y + 10 > top && y < bottom) {
					ChatFormatting c = tierColor(e.tierDisplay);
					ctx.fill(px + 12, y - 1, px + 14, y + 9, colorOf(c));
					ctx.text(font, Component.literal(e.tierDisplay).withStyle(c, ChatFormatting.BOLD), px + 20, y, 0xFFFFFFFF);
				}
				y += 12;
			}
			rank++;
			if (y + 9 > top && y < bottom) {
				MutableComponent line = Component.literal(rank + ". ").withStyle(ChatFormatting.DARK_GRAY)
					.append(Component.literal(e.name != null ? e.name : "?").withStyle(ChatFormatting.WHITE));
				if (e.region != null && !e.region.isBlank()) {
					line = line.append(Component.literal("  " + e.region).withStyle(ChatFormatting.DARK_GRAY));
				}
				ctx.text(font, line, px + 26, y, 0xFFFFFFFF);
			}
			y += 11;
		}
		// Two tiers with three rows each give 2*18 + 6*11 = 102 px.
		contentHeight = y - startY;

		ctx.disableScissor();

		// Scrollbar
		int viewH = bottom - top;
		if (contentHeight > viewH) {
			// Thumb height is view squared over content, at least 16; view 184 and content 368
			// give 92. Its position maps scroll 0 to max onto top to bottom minus thumb height.
			int barH = Math.max(16, viewH * viewH / contentHeight);
			int barY = top + (int) (scroll * (viewH - barH) / Math.max(1, contentHeight - viewH));
			ctx.fill(px + panelW - 7, barY, px + panelW - 5, barY + barH, 0x88FFFFFF);
		}

		// Called after the custom drawing so the buttons appear on top of the panel.
		super.extractRenderState(ctx, mouseX, mouseY, delta);
	}

	/**
	 * Opaque ARGB values matching the chat colors tierColor can return; GRAY and any other value
	 * fall to the default.
	 */
	private static int colorOf(ChatFormatting f) {
		return switch (f) {
			case RED -> 0xFFFF5555;
			case GOLD -> 0xFFFFAA00;
			case YELLOW -> 0xFFFFFF55;
			case GREEN -> 0xFF55FF55;
			case DARK_GREEN -> 0xFF00AA00;
			case AQUA -> 0xFF55FFFF;
			case BLUE -> 0xFF5555FF;
			default -> 0xFFAAAAAA;
		};
	}

	/** Tier header color from the displayed tier: H1–H4 graded, other H dark green, M aqua, anything else blue. */
	private static ChatFormatting tierColor(String d) {
		// Only the first and last characters are read, so "HT3" is yellow while "LT3" is blue; a
		// string shorter than 2 characters is gray.
		if (d == null || d.length() < 2) return ChatFormatting.GRAY;
		char p = d.charAt(0), n = d.charAt(d.length() - 1);
		if (p == 'H') {
			return switch (n) { case '1' -> ChatFormatting.RED; case '2' -> ChatFormatting.GOLD;
				case '3' -> ChatFormatting.YELLOW; case '4' -> ChatFormatting.GREEN; default -> ChatFormatting.DARK_GREEN; };
		}
		return p == 'M' ? ChatFormatting.AQUA : ChatFormatting.BLUE;
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}
}
