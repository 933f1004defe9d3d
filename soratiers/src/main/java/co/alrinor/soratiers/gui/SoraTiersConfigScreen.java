/*
 * Edits the mod's settings on copies of the config singleton's values and writes them back only
 * when Save is pressed; Cancel returns to the parent screen without touching the config. buildRows
 * declares every row of every tab as a RowEntry holding a label supplier and a click action, and
 * bind then attaches right-click and reset actions by title. rebuild creates widgets only for the
 * active tab and lays them out from each row's relativeY and the scroll offset. Scroll and
 * dropdown state are fields shared by the input handlers and the render pass, and an open dropdown
 * takes mouse, scroll and key input first. Value changes call updateRowWidgets to refresh labels,
 * or rebuild when widgets must be recreated.
 */
package co.alrinor.soratiers.gui;

import co.alrinor.soratiers.config.SoraTiersConfig;
import co.alrinor.soratiers.config.SoraTiersConfig.DisplayMode;
import co.alrinor.soratiers.network.Tierlist;
import co.alrinor.soratiers.network.TierlistManager;
import co.alrinor.soratiers.util.TextTransformer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

public class SoraTiersConfigScreen extends Screen {
    private final Screen parent;
    private DisplayMode displayMode;
    /**
     * Only meaningful while displayMode is SPECIFIC; save() writes "vanilla" in its place when it
     * is null.
     */
    private String specificGamemode;
    private String primaryTierlist;
    /**
     * Ids of the enabled tierlists, copied from the config so toggling here leaves the config
     * alone until save(). Toggles use remove-or-add, so one click flips membership without adding
     * duplicates.
     */
    private final List<String> enabled = new ArrayList<>();
    private boolean showNametag, showChat, showTablist, showOwnNametag, showAllTags;
    /**
     * Cycles within 1..5 in both directions, wrapping at either end.
     */
    private int maxTagsShown;
    /**
     * While the scale slider exists it holds the live value, and this field can lag behind it;
     * rebuild() and save() read the slider first.
     */
    private float nametagScale;
    /**
     * Expected to be "full", "compact" or "text"; any other value is labelled Full and cycles as
     * if it were "full".
     */
    private String badgeStyle;
    private String tierColorScheme;
    private boolean highContrastMenu;
    private boolean reduceMotion;
    private int tooltipDelayMs;

    // Discrete tooltip-delay steps the menu cycles through on left/right click.
    private static final int[] TOOLTIP_DELAY_STEPS = {0, 150, 300, 600, 1000};

    /**
     * Declaration order sets the sidebar's top-to-bottom order in both rebuild() and the render
     * pass.
     */
    private enum Tab {
        DISPLAY("Display"),
        SOURCES("Sources"),
        APPEARANCE("Appearance"),
        ACCESS("Accessibility");
        final String label;
        Tab(String label) { this.label = label; }
    }

    /**
     * Only rows whose tab equals this get widgets. It keeps its value across rebuilds, so a reset
     * or a tooltip-delay change stays on the current tab.
     */
    private Tab activeTab = Tab.DISPLAY;

    /**
     * Computed in init() from the screen size; every other layout position is derived from these.
     */
    private int panelW, panelH, panelX, panelY;
    /**
     * Pixel offset of the option list, clamped to 0..max in mouseScrolled. rebuild() keeps it, and
     * only a tab switch sets it back to 0.
     */
    private double scroll = 0;
    
    /**
     * Sum of row heights for the active tab (20 per header, ROW_H per option), set by rebuild()
     * and used for scroll limits and the scrollbar.
     */
    private int totalContentHeight = 0;

    private static final int ROW_H = 28;
    private static final int RIGHT_BTN_W = 120;
    private static final int RIGHT_BTN_H = 20;
    private static final int SIDEBAR_W = 112;
    private static final int SIDEBAR_BTN_H = 22;

    /**
     * One entry per header or option row across all tabs. The list is discarded and rebuilt on
     * every rebuild(), so widget and relativeY always belong to the current layout.
     */
    private static class RowEntry {
        final boolean isHeader;
        final String title;
        final String desc;
        final Tab tab;
        final Supplier<Component> btnTextSupplier;
        final Consumer<Button> onClick;
        /**
         * Set only for rows of the active tab; rows on other tabs keep null and are skipped by
         * positioning and label refresh.
         */
        AbstractWidget widget;
        /** Small "reset this one option" button, or null for headers/non-bound rows. */
        Button resetWidget;
        /** Cycle the value one step backward (right-click). */
        Runnable onBack;
        /** Reset just this one option to its default. */
        Runnable onReset;
        /**
         * Offset below the top of the list area before scrolling, assigned in rebuild() only for
         * active-tab rows.
         */
        int relativeY;

        /**
         * Header rows have no button, description or actions, and bind() skips them.
         */
        RowEntry(Tab tab, String headerTitle) {
            this.isHeader = true;
            this.tab = tab;
            this.title = headerTitle;
            this.desc = null;
            this.btnTextSupplier = null;
            this.onClick = null;
        }

        RowEntry(Tab tab, String labelTitle, String desc, Supplier<Component> btnTextSupplier, Consumer<Button> onClick) {
            this.isHeader = false;
            this.tab = tab;
            this.title = labelTitle;
            this.desc = desc;
            this.btnTextSupplier = btnTextSupplier;
            this.onClick = onClick;
        }
    }

    /**
     * Holds rows for every tab in declaration order; that order sets each row's vertical position
     * within its tab.
     */
    private final List<RowEntry> rows = new ArrayList<>();

    /** Real, draggable scale slider shown in place of the static "Nametag Scale" readout row. */
    private NametagScaleSlider scaleSlider;

    // Inline dropdown state.
    private static final int DROPDOWN_ITEM_H = 18;
    /**
     * Caps the dropdown's height in rows; any further options are reached by scrolling.
     */
    private static final int DROPDOWN_MAX_VISIBLE = 7;
    /**
     * Dropdowns with at least this many options get a search bar and accept typed filter text.
     */
    private static final int SEARCH_MIN_OPTIONS = 7;
    private boolean dropdownOpen = false;
    /**
     * "tier" or "primary"; selectDropdownOption and the current-option check in renderDropdown
     * branch on it.
     */
    private String dropdownKind = null;
    /**
     * Filled by openTierDropdown or openPrimaryDropdown just before openDropdown sizes the popup
     * from it.
     */
    private final List<DropdownOption> dropdownOptions = new ArrayList<>();
    /**
     * Computed once in openDropdown; filtering does not resize the popup.
     */
    private int dropdownX, dropdownY, dropdownW, dropdownH;
    private double dropdownScroll = 0;
    private boolean dropdownSearchable = false;
    /**
     * Kept lowercase by charTyped and matched as a substring against each option's lowercased
     * search text.
     */
    private String dropdownFilter = "";

    /**
     * Option value that stands for DisplayMode.HIGHEST; stepTier and the tier dropdown both list
     * it first.
     */
    private static final String HIGHEST_VALUE = "__highest__";

    /**
     * The search text is lowercased once here, so filtering is a plain contains check against the
     * lowercase filter.
     */
    private static final class DropdownOption {
        final String value;
        final Component label;
        final String search;
        DropdownOption(String value, Component label, String search) {
            this.value = value;
            this.label = label;
            this.search = search.toLowerCase();
        }
    }

    /**
     * With no filter it returns the backing list itself, otherwise a new list; for example the
     * filter "ov" keeps the option whose search text is "highest best overall".
     */
    private List<DropdownOption> filteredDropdownOptions() {
        if (dropdownFilter.isEmpty()) return dropdownOptions;
        List<DropdownOption> out = new ArrayList<>();
        for (DropdownOption o : dropdownOptions) {
            if (o.search.contains(dropdownFilter)) out.add(o);
        }
        return out;
    }

    /**
     * Copies each config value into this screen's fields; nothing is written back until save().
     */
    public SoraTiersConfigScreen(Screen parent) {
        super(Component.literal("SoraTiers Settings"));
        this.parent = parent;
        SoraTiersConfig c = SoraTiersConfig.getInstance();
        this.displayMode = c.displayMode;
        this.specificGamemode = c.specificGamemode;
        this.primaryTierlist = c.primaryTierlist;
        this.enabled.addAll(c.enabledTierlists);
        this.showNametag = c.showInNametag;
        this.showChat = c.showInChat;
        this.showTablist = c.showInTablist;
        this.showOwnNametag = c.showOwnNametag;
        this.showAllTags = c.showAllEnabledTags;
        this.maxTagsShown = c.maxTagsShown;
        this.nametagScale = c.nametagScale;
        this.badgeStyle = c.badgeStyle;
        this.tierColorScheme = c.tierColorScheme;
        this.highContrastMenu = c.highContrastMenu;
        this.reduceMotion = c.reduceMotion;
        this.tooltipDelayMs = c.tooltipDelayMs;
    }

    /**
     * 46px margins above and below the list; for example panelY 20 and panelH 420 give a list from
     * y 66 to y 394.
     */
    private int listTop() { return panelY + 46; }
    private int listBottom() { return panelY + panelH - 46; }
    private int contentX() { return panelX + SIDEBAR_W + 22; }

    @Override
    protected void init() {
        // The panel is at most 560x420 with at least 16px of margin and is centred; for example a
        // screen 400 wide gives panelW 368 and panelX 16. init() runs again on resize, and
        // rebuild() recreates everything.
        panelW = Math.min(560, width - 32);
        panelH = Math.min(420, height - 32);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        rebuild();
    }

    /**
     * Tears down and recreates every widget for the active tab: close the dropdown, save the
     * slider value, clear widgets and rows, rebuild rows, then add sidebar, row, slider and footer
     * buttons, and finally position them.
     */
    private void rebuild() {
        closeDropdown();
        // Snapshot any in-progress slider drag before clearWidgets() destroys it.
        if (scaleSlider != null) nametagScale = scaleSlider.currentScale();
        // Without this, widgets from the previous layout would stay registered alongside the new
        // ones.
        clearWidgets();
        rows.clear();
        // Cleared so the Appearance branch creates a fresh slider and the scaleSlider comparisons
        // elsewhere do not match a discarded widget.
        scaleSlider = null;
        buildRows();

        int sidebarX = panelX + 12;
        int sy = listTop();
        // Each sidebar button switches tab, resets scroll and rebuilds, because widgets exist only
        // for the active tab.
        for (Tab t : Tab.values()) {
            addRenderableWidget(Button.builder(tabLabel(t), b -> {
                activeTab = t;
                scroll = 0;
                rebuild();
            }).bounds(sidebarX, sy, SIDEBAR_W - 16, SIDEBAR_BTN_H).build());
            sy += SIDEBAR_BTN_H + 4;
        }

        // Accumulates 20 per header and ROW_H per option; the Display tab's 2 headers and 8
        // options give 40 + 224 = 264.
        int currentY = 0;
        // Right-aligns value buttons 20px inside the panel; panelX 16 and panelW 368 give 16 + 368
        // - 120 - 20 = 244.
        int btnX = panelX + panelW - RIGHT_BTN_W - 20;

        for (RowEntry entry : rows) {
            if (entry.tab != activeTab) continue;
            entry.relativeY = currentY;

            if (entry.isHeader) {
                currentY += 20;
                continue;
            }

            // The Y of 0 is a placeholder; updateWidgetPositions sets the real row position once
            // all widgets exist.
            Button bw = Button.builder(entry.btnTextSupplier.get(), b -> entry.onClick.accept(b))
                    .bounds(btnX, 0, RIGHT_BTN_W, RIGHT_BTN_H).build();
            if (entry.desc != null) {
                bw.setTooltip(Tooltip.create(Component.literal(entry.desc).withStyle(ChatFormatting.GRAY)));
                // The delay is fixed when the tooltip is created, which is why the Tooltip Delay
                // row rebuilds instead of only refreshing labels.
                bw.setTooltipDelay(Duration.ofMillis(tooltipDelayMs));
            }
            entry.widget = bw;
            addRenderableWidget(bw);
            // Adds the per-row reset button only when bind() supplied an onReset.
            addResetButton(entry);
            currentY += ROW_H;
        }

        // Swap the static "Nametag Scale" readout row for a real draggable slider.
        if (activeTab == Tab.APPEARANCE) {
            // This replaces the placeholder button already added for the row. The old button and
            // its reset stay registered but are no longer positioned through entry.widget, so they
            // are hidden; widgets draw outside the content scissor.
            for (RowEntry entry : rows) {
                // Matched by title, the same way bind() matches; entry.resetWidget here is the one
                // just made in the loop above.
                if (entry.tab == Tab.APPEARANCE && "Nametag Scale".equals(entry.title)) {
                    entry.widget.visible = false;
                    entry.resetWidget.visible = false;
                    // Starts from nametagScale, which the top of rebuild() copied from the
                    // previous slider, so a dragged value survives tab switches and rebuilds.
                    scaleSlider = new NametagScaleSlider(btnX, 0, RIGHT_BTN_W, RIGHT_BTN_H, nametagScale);
                    scaleSlider.setTooltip(Tooltip.create(Component.literal("Drag to resize the tier tag & nametag (0.75x-2.5x).").withStyle(ChatFormatting.GRAY)));
                    addRenderableWidget(scaleSlider);
                    entry.widget = scaleSlider;
                    // Creates a second reset button for the slider and stores it in
                    // entry.resetWidget, so positioning now follows the slider.
                    addResetButton(entry);
                }
            }
        }

        // The slider replaces a row without adding height, so the loop's total stands.
        totalContentHeight = currentY;

        int footerY = panelY + panelH - 32;
        int gap = 8;
        // Three equal footer buttons with 8px gaps; panelW 560 gives (560 - 32 - 16) / 3 = 170.
        int btnW = (panelW - 32 - gap * 2) / 3;
        addRenderableWidget(Button.builder(Component.literal("Reset All").withStyle(ChatFormatting.GRAY), b -> resetToDefaults())
                .bounds(panelX + 16, footerY, btnW, 22).build());
        // Cancel discards edits simply by leaving, since all changes live in this screen's fields.
        addRenderableWidget(Button.builder(Component.literal("Cancel").withStyle(ChatFormatting.RED), b -> minecraft.gui.setScreen(parent))
                .bounds(panelX + 16 + btnW + gap, footerY, btnW, 22).build());
        addRenderableWidget(Button.builder(Component.literal("Save").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), b -> save())
                .bounds(panelX + 16 + (btnW + gap) * 2, footerY, btnW, 22).build());

        // Must run last, after every row widget exists, because it places them by relativeY and
        // the current scroll.
        updateWidgetPositions();
    }

    /**
     * The inactive style uses RESET in place of BOLD so both branches pass the same number of
     * formats; it comes before the colour, since RESET clears the style applied before it.
     */
    private Component tabLabel(Tab t) {
        ChatFormatting color = t == activeTab ? ChatFormatting.YELLOW : ChatFormatting.GRAY;
        ChatFormatting bold = t == activeTab ? ChatFormatting.BOLD : ChatFormatting.RESET;
        return Component.literal(t.label).withStyle(bold, color);
    }

    /**
     * Declares all rows for all tabs, then attaches right-click and reset actions by title, so
     * each bind title must match its row title exactly. Left clicks run the row's onClick, and
     * most end in updateRowWidgets so the button text re-reads the changed field.
     */
    private void buildRows() {
        // --- Display ---
        rows.add(new RowEntry(Tab.DISPLAY, "WHAT TO SHOW"));
        // Left click opens the tier dropdown; right click steps through the same choices via
        // stepTier.
        rows.add(new RowEntry(Tab.DISPLAY, "Tier Shown", "Click to pick: a player's best tier overall, or one specific gamemode's tier.", () -> {
            if (displayMode == DisplayMode.HIGHEST) return Component.literal("Highest \u25bc").withStyle(ChatFormatting.GOLD);
            return Component.literal(pretty(specificGamemode) + " \u25bc").withStyle(ChatFormatting.AQUA);
        }, b -> openTierDropdown(b)));
        rows.add(new RowEntry(Tab.DISPLAY, "Primary Source", "Which tierlist is listed first when showing multiple tags (or the only one shown, if Show Multiple Tierlists is off).", () -> {
            // If the source lookup gives null, the raw id is shown instead of a display name.
            Tierlist t = TierlistManager.source(primaryTierlist);
            return Component.literal((t != null ? t.displayName : primaryTierlist) + " \u25bc").withStyle(ChatFormatting.YELLOW);
        }, b -> openPrimaryDropdown(b)));
        rows.add(new RowEntry(Tab.DISPLAY, "Show Multiple Tierlists", "Show a tag for every enabled tierlist (Sources tab) instead of just the primary one.", () -> boolText(showAllTags), b -> { showAllTags = !showAllTags; updateRowWidgets(); }));
        rows.add(new RowEntry(Tab.DISPLAY, "Max Tags Shown", "Caps how many tierlist tags appear per player when Show Multiple Tierlists is on.", () -> Component.literal(String.valueOf(maxTagsShown)).withStyle(ChatFormatting.AQUA), b -> {
            // Wraps forward: 5 becomes 1, otherwise it adds one, so 3 becomes 4.
            maxTagsShown = maxTagsShown >= 5 ? 1 : maxTagsShown + 1;
            updateRowWidgets();
        }));

        rows.add(new RowEntry(Tab.DISPLAY, "WHERE TO DISPLAY"));
        rows.add(new RowEntry(Tab.DISPLAY, "Player Nametags", "Show the tier tag floating above players' heads.", () -> boolText(showNametag), b -> { showNametag = !showNametag; updateRowWidgets(); }));
        rows.add(new RowEntry(Tab.DISPLAY, "Tab List", "Show the tier tag next to names in the player list (Tab).", () -> boolText(showTablist), b -> { showTablist = !showTablist; updateRowWidgets(); }));
        rows.add(new RowEntry(Tab.DISPLAY, "In-Game Chat", "Prepend the tier tag to player names in chat messages.", () -> boolText(showChat), b -> { showChat = !showChat; updateRowWidgets(); }));
        rows.add(new RowEntry(Tab.DISPLAY, "Own Nametag", "See your own tag above your head in 3rd person, like Essentials/most PvP clients.", () -> boolText(showOwnNametag), b -> { showOwnNametag = !showOwnNametag; updateRowWidgets(); }));

        // --- Sources ---
        rows.add(new RowEntry(Tab.SOURCES, "ENABLED TIERLISTS"));
        // One row per known tierlist in the map's iteration order; id and nm are captured in
        // locals for the lambdas.
        for (Tierlist t : TierlistManager.SOURCES.values()) {
            String id = t.id; String nm = t.displayName;
            rows.add(new RowEntry(Tab.SOURCES, nm, "Toggle whether " + nm + " is queried and shown. Tap the name row to make it primary.", () -> {
                boolean isOn = enabled.contains(id);
                return isOn ? Component.literal("ENABLED").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                        : Component.literal("DISABLED").withStyle(ChatFormatting.RED);
            }, b -> { if (!enabled.remove(id)) enabled.add(id); updateRowWidgets(); }));
        }
        rows.add(new RowEntry(Tab.SOURCES, "QUICK ACTIONS"));
        // Clearing first keeps the list free of duplicates when every id is added back.
        rows.add(new RowEntry(Tab.SOURCES, "All Sources", "Enable every supported tierlist at once.", () -> Component.literal("Enable All").withStyle(ChatFormatting.AQUA), b -> {
            enabled.clear(); enabled.addAll(TierlistManager.SOURCES.keySet()); updateRowWidgets();
        }));

        // --- Appearance ---
        rows.add(new RowEntry(Tab.APPEARANCE, "BADGE STYLE"));
        rows.add(new RowEntry(Tab.APPEARANCE, "Badge Style", "How tags are drawn: icons + tierlist badge, icons only, or plain text (no custom icon font at all).", () -> badgeStyleLabel(badgeStyle), b -> {
            badgeStyle = cycleBadgeStyle(badgeStyle, 1);
            updateRowWidgets();
        }));
        rows.add(new RowEntry(Tab.APPEARANCE, "Tier Colors", "Colour palette used for tier text: normal, a blue/orange colourblind-friendly set, or a brighter high-contrast set.", () -> tierColorSchemeLabel(tierColorScheme), b -> {
            tierColorScheme = cycleColorScheme(tierColorScheme, 1);
            updateRowWidgets();
        }));

        rows.add(new RowEntry(Tab.APPEARANCE, "NAMETAG"));
        // Clicking this row's own button does nothing; a slider takes its place on the Appearance tab.
        rows.add(new RowEntry(Tab.APPEARANCE, "Nametag Scale", "Drag to resize the tier tag & nametag (0.75x-2.5x). Currently disabled on this game version - see the F9 menu description.", () -> Component.literal(String.format("%.2fx", nametagScale)).withStyle(ChatFormatting.WHITE), b -> {}));

        // --- Accessibility ---
        rows.add(new RowEntry(Tab.ACCESS, "MENU DISPLAY"));
        rows.add(new RowEntry(Tab.ACCESS, "High Contrast Menu", "Brighter borders, text and highlights in this settings menu for better readability.", () -> boolText(highContrastMenu), b -> { highContrastMenu = !highContrastMenu; updateRowWidgets(); }));
        rows.add(new RowEntry(Tab.ACCESS, "Reduce Motion", "Turns off the blinking search cursor and other non-essential animation in this menu.", () -> boolText(reduceMotion), b -> { reduceMotion = !reduceMotion; updateRowWidgets(); }));
        // Calls rebuild() rather than updateRowWidgets because existing tooltips keep the delay
        // they were built with.
        rows.add(new RowEntry(Tab.ACCESS, "Tooltip Delay", "How long to hover an option before its explanation pops up.", () -> tooltipDelayLabel(tooltipDelayMs), b -> {
            tooltipDelayMs = cycleTooltipDelay(tooltipDelayMs, 1);
            rebuild();
        }));

        rows.add(new RowEntry(Tab.ACCESS, "NAVIGATION"));
        // Its click does nothing and it gets no bind, so it has neither a reset button nor a
        // right-click action.
        rows.add(new RowEntry(Tab.ACCESS, "Keyboard & Mouse", "Tab / Shift+Tab to move focus, Enter or Space to activate. Left-click a value to step forward, right-click to step backward. Every option has its own Reset button.", () -> Component.literal("Info").withStyle(ChatFormatting.GRAY), b -> {}));

        // --- Bindings: left-click steps forward, right-click steps backward, reset is
        //     independent of direction. Headers have no binding; Nametag Scale only
        //     has a reset. ---
        SoraTiersConfig d = new SoraTiersConfig();
        // Right click steps backward through Highest and the primary source's gamemodes; reset
        // restores both the mode and the gamemode.
        bind("Tier Shown", () -> stepTier(-1), () -> { displayMode = d.displayMode; specificGamemode = d.specificGamemode; });
        // Reset also re-enables the default primary, the same rule selecting a primary follows.
        bind("Primary Source", () -> stepPrimary(-1), () -> { primaryTierlist = d.primaryTierlist; if (!enabled.contains(primaryTierlist)) enabled.add(primaryTierlist); });
        bind("Show Multiple Tierlists", () -> showAllTags = !showAllTags, () -> showAllTags = d.showAllEnabledTags);
        bind("Max Tags Shown", () -> maxTagsShown = maxTagsShown <= 1 ? 5 : maxTagsShown - 1, () -> maxTagsShown = d.maxTagsShown);
        bind("Player Nametags", () -> showNametag = !showNametag, () -> showNametag = d.showInNametag);
        bind("Tab List", () -> showTablist = !showTablist, () -> showTablist = d.showInTablist);
        bind("In-Game Chat", () -> showChat = !showChat, () -> showChat = d.showInChat);
        bind("Own Nametag", () -> showOwnNametag = !showOwnNametag, () -> showOwnNametag = d.showOwnNametag);
        // Reset removes the id, then adds it back only if the defaults enable it, leaving it in
        // its default state without a duplicate.
        for (Tierlist t : TierlistManager.SOURCES.values()) {
            String id = t.id;
            bind(t.displayName, () -> { if (!enabled.remove(id)) enabled.add(id); }, () -> {
                enabled.remove(id);
                if (d.enabledTierlists.contains(id)) enabled.add(id);
            });
        }
        // Drop the slider first so rebuild() doesn't copy its old value back over the default.
        bind("Nametag Scale", null, () -> { nametagScale = d.nametagScale; scaleSlider = null; rebuild(); });
        // Right click cycles the style backward; reset restores the default.
        bind("Badge Style", () -> badgeStyle = cycleBadgeStyle(badgeStyle, -1), () -> badgeStyle = d.badgeStyle);
        bind("Tier Colors", () -> tierColorScheme = cycleColorScheme(tierColorScheme, -1), () -> tierColorScheme = d.tierColorScheme);
        bind("High Contrast Menu", () -> highContrastMenu = !highContrastMenu, () -> highContrastMenu = d.highContrastMenu);
        bind("Reduce Motion", () -> reduceMotion = !reduceMotion, () -> reduceMotion = d.reduceMotion);
        // Both actions rebuild so the new delay reaches every tooltip.
        bind("Tooltip Delay", () -> { tooltipDelayMs = cycleTooltipDelay(tooltipDelayMs, -1); rebuild(); }, () -> { tooltipDelayMs = d.tooltipDelayMs; rebuild(); });
    }

    /**
     * Any string other than "compact" or "text" is labelled Full.
     */
    private static Component badgeStyleLabel(String style) {
        return switch (style) {
            case "compact" -> Component.literal("Compact").withStyle(ChatFormatting.AQUA);
            case "text" -> Component.literal("Text Only").withStyle(ChatFormatting.GRAY);
            default -> Component.literal("Full").withStyle(ChatFormatting.WHITE);
        };
    }

    /**
     * Adding size before the modulo keeps the index non-negative: "full" with dir -1 gives (0 - 1
     * + 3) % 3 = 2, "text"; "text" with dir 1 gives (2 + 1 + 3) % 3 = 0, "full". An unknown style
     * counts as index 0.
     */
    private static String cycleBadgeStyle(String style, int dir) {
        List<String> opts = List.of("full", "compact", "text");
        int i = (Math.max(0, opts.indexOf(style)) + dir + opts.size()) % opts.size();
        return opts.get(i);
    }

    private static Component tierColorSchemeLabel(String scheme) {
        return switch (scheme) {
            case "colorblind" -> Component.literal("Colourblind").withStyle(ChatFormatting.AQUA);
            case "highcontrast" -> Component.literal("High Contrast").withStyle(ChatFormatting.YELLOW);
            default -> Component.literal("Normal").withStyle(ChatFormatting.WHITE);
        };
    }

    /**
     * Same wrap-around as cycleBadgeStyle: "normal" with dir -1 gives index 2, "highcontrast"; an
     * unknown scheme counts as "normal".
     */
    private static String cycleColorScheme(String scheme, int dir) {
        List<String> opts = List.of("normal", "colorblind", "highcontrast");
        int i = (Math.max(0, opts.indexOf(scheme)) + dir + opts.size()) % opts.size();
        return opts.get(i);
    }

    /**
     * 0 is shown as Instant and every other value as milliseconds, including values outside the
     * step list.
     */
    private static Component tooltipDelayLabel(int ms) {
        for (int v : TOOLTIP_DELAY_STEPS) {
            if (v == ms) {
                return v == 0 ? Component.literal("Instant").withStyle(ChatFormatting.WHITE)
                        : Component.literal(v + "ms").withStyle(ChatFormatting.AQUA);
            }
        }
        return Component.literal(ms + "ms").withStyle(ChatFormatting.AQUA);
    }

    /**
     * 600 with dir 1 moves index 3 to 4, giving 1000; 1000 with dir 1 wraps to 0, Instant. An
     * unknown delay counts as index 0, so 200 forward gives 150 and backward gives 1000.
     */
    private static int cycleTooltipDelay(int ms, int dir) {
        int idx = 0;
        for (int i = 0; i < TOOLTIP_DELAY_STEPS.length; i++) {
            if (TOOLTIP_DELAY_STEPS[i] == ms) { idx = i; break; }
        }
        idx = (idx + dir + TOOLTIP_DELAY_STEPS.length) % TOOLTIP_DELAY_STEPS.length;
        return TOOLTIP_DELAY_STEPS[idx];
    }

    /**
     * Scans rows, so it only works after buildRows has added them; every non-header row with that
     * title gets the actions, and a title with no row is ignored.
     */
    private void bind(String title, Runnable back, Runnable reset) {
        for (RowEntry e : rows) {
            if (!e.isHeader && e.title.equals(title)) {
                e.onBack = back;
                e.onReset = reset;
            }
        }
    }

    /**
     * Rows without onReset get no button. The button is 20x20 and is placed by
     * updateWidgetPositions.
     */
    private void addResetButton(RowEntry entry) {
        if (entry.onReset == null) return;
        Button rb = Button.builder(Component.literal("R").withStyle(ChatFormatting.GRAY), b -> {
            // The slider's reset rebuilds the whole screen itself, so labels are refreshed here
            // only for other rows.
            entry.onReset.run();
            if (entry.widget != scaleSlider) updateRowWidgets();
        }).bounds(0, 0, RIGHT_BTN_H, RIGHT_BTN_H).build();
        rb.setTooltip(Tooltip.create(Component.literal("Reset to default").withStyle(ChatFormatting.GRAY)));
        entry.resetWidget = rb;
        addRenderableWidget(rb);
    }

    /**
     * Rebuilds the choices each call: Highest first, then the primary source's gamemodes. With
     * choices [Highest, a, b], Highest and dir -1 give (0 - 1 + 3) % 3 = 2, so b becomes the
     * specific gamemode. A gamemode not in the list counts as index 0, and with no gamemodes it
     * stays on Highest.
     */
    private void stepTier(int dir) {
        List<String> opts = new ArrayList<>();
        opts.add(HIGHEST_VALUE);
        opts.addAll(TierlistManager.getGamemodes(primaryTierlist));
        String cur = displayMode == DisplayMode.HIGHEST ? HIGHEST_VALUE : specificGamemode;
        int i = (Math.max(0, opts.indexOf(cur)) + dir + opts.size()) % opts.size();
        if (HIGHEST_VALUE.equals(opts.get(i))) {
            displayMode = DisplayMode.HIGHEST;
        } else {
            displayMode = DisplayMode.SPECIFIC;
            specificGamemode = opts.get(i);
        }
    }

    /**
     * Walks the source ids in the map's key order with wrap-around, then enables the new primary
     * so it is always among the enabled tierlists.
     */
    private void stepPrimary(int dir) {
        List<String> ids = new ArrayList<>(TierlistManager.SOURCES.keySet());
        primaryTierlist = ids.get((Math.max(0, ids.indexOf(primaryTierlist)) + dir + ids.size()) % ids.size());
        if (!enabled.contains(primaryTierlist)) enabled.add(primaryTierlist);
    }

    private static Component boolText(boolean val) {
        return val ? Component.literal("ON").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                : Component.literal("OFF").withStyle(ChatFormatting.RED);
    }

    /**
     * Only re-reads each label supplier into its existing widget; layout, visibility and tooltips
     * are untouched, and rows without widgets are skipped.
     */
    private void updateRowWidgets() {
        for (RowEntry entry : rows) {
            // The scale slider keeps its own label up to date.
            if (entry.widget == null || entry.btnTextSupplier == null || entry.widget == scaleSlider) continue;
            entry.widget.setMessage(entry.btnTextSupplier.get());
        }
    }

    private void updateWidgetPositions() {
        int listTop = listTop();
        int listBottom = listBottom();
        int btnX = panelX + panelW - RIGHT_BTN_W - 20;

        for (RowEntry entry : rows) {
            if (entry.tab != activeTab || entry.widget == null) continue;
            // listTop 66, relativeY 20 and scroll 0 put the widget at 90; with scroll 30 it lands
            // at 60, above the 64 cutoff, so it is hidden.
            int itemScreenY = (listTop + 4) + entry.relativeY - (int) scroll;

            entry.widget.setX(btnX);
            entry.widget.setY(itemScreenY);
            // Hide the widget and its reset button when scrolled out of view.
            entry.widget.visible = itemScreenY >= listTop - 2 && itemScreenY + RIGHT_BTN_H <= listBottom + 2;
            if (entry.resetWidget != null) {
                entry.resetWidget.setX(btnX - RIGHT_BTN_H - 4);
                entry.resetWidget.setY(itemScreenY);
                entry.resetWidget.visible = entry.widget.visible;
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // While the dropdown is open it takes every scroll, even outside it. Ten options give a
        // limit of (10 - 7) * 18 = 54px.
        if (dropdownOpen) {
            int count = filteredDropdownOptions().size();
            int visible = Math.min(DROPDOWN_MAX_VISIBLE, count);
            int max = Math.max(0, (count - visible) * DROPDOWN_ITEM_H);
            dropdownScroll = Math.max(0, Math.min(max, dropdownScroll - v * DROPDOWN_ITEM_H));
            return true;
        }

        int viewH = listBottom() - listTop();
        // The extra 8 lets the last row scroll fully clear of the bottom edge; a total of 264 in a
        // 328px view gives a negative limit, clamped to 0, so the list does not move.
        int max = Math.max(0, totalContentHeight - viewH + 8);

        // Each wheel step moves 20px, and a positive v scrolls toward the top.
        scroll = Math.max(0, Math.min(max, scroll - v * 20));
        updateWidgetPositions();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While the dropdown is open every click is consumed, so nothing behind it reacts.
        if (dropdownOpen) {
            double mouseX = event.x(), mouseY = event.y();
            int searchBarH = dropdownSearchable ? DROPDOWN_ITEM_H : 0;
            // A click outside the dropdown closes it.
            if (mouseX < dropdownX || mouseX > dropdownX + dropdownW || mouseY < dropdownY || mouseY > dropdownY + dropdownH) {
                closeDropdown();
                return true;
            }
            // Clicking the search bar itself does nothing (it's not focusable, the dropdown
            // captures all typing while open); don't fall through and select an option under it.
            if (mouseY <= dropdownY + searchBarH) return true;
            List<DropdownOption> opts = filteredDropdownOptions();
            // Removes the search bar height and the 2px top padding, then adds the scroll;
            // dropdownY 100, no search bar, a click at y 130 and scroll 0 give rel 28, so index 1,
            // the second option.
            int rel = (int) ((mouseY - dropdownY - searchBarH - 2) + dropdownScroll);
            int idx = rel / DROPDOWN_ITEM_H;
            if (idx >= 0 && idx < opts.size()) selectDropdownOption(opts.get(idx));
            return true;
        }
        // Right-click steps the option under the cursor backward. Only bound rows
        // (onBack != null) take part.
        if (event.button() == 1) {
            RowEntry target = null;
            for (RowEntry e : rows) {
                // Requiring a visible widget on the active tab skips hidden and scrolled-out rows;
                // Nametag Scale has no onBack, so its slider is never matched.
                if (e.tab == activeTab && e.onBack != null && e.widget != null && e.widget.visible && e.widget.isMouseOver(event.x(), event.y())) {
                    target = e;
                    break;
                }
            }
            if (target != null) {
                target.onBack.run();
                updateRowWidgets();
                return true;
            }
        }
        // Left clicks and unmatched right clicks go to the normal widget handling, which runs the
        // row buttons' onClick.
        return super.mouseClicked(event, doubleClick);
    }

    /** Typing only does anything while a searchable dropdown is open. */
    @Override
    public boolean charTyped(CharacterEvent input) {
        if (dropdownOpen && dropdownSearchable) {
            char chr = (char) input.codepoint();
            // The filter is capped at 24 characters and accepts only letters, digits, underscore
            // and space; it is lowercased to match the lowercased search text. Scroll resets
            // because the filtered list changes length.
            if (dropdownFilter.length() < 24 && (Character.isLetterOrDigit(chr) || chr == '_' || chr == ' ')) {
                dropdownFilter += Character.toLowerCase(chr);
                dropdownScroll = 0;
            }
            return true;
        }
        return super.charTyped(input);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (dropdownOpen) {
            // Backspace removes the last filter character; on an empty filter it is still
            // consumed.
            if (dropdownSearchable && input.key() == GLFW.GLFW_KEY_BACKSPACE) {
                if (!dropdownFilter.isEmpty()) {
                    dropdownFilter = dropdownFilter.substring(0, dropdownFilter.length() - 1);
                    dropdownScroll = 0;
                }
                return true;
            }
            // Escape/Enter close the dropdown; every other key is swallowed while it is open.
            if (input.key() == GLFW.GLFW_KEY_ESCAPE || input.key() == GLFW.GLFW_KEY_ENTER) {
                closeDropdown();
                return true;
            }
            return true;
        }
        return super.keyPressed(input);
    }

    /**
     * Highest comes first with fixed search words; gamemodes are searched by their prettified
     * names. The current choice is passed on so it can be scrolled into view.
     */
    private void openTierDropdown(Button anchor) {
        dropdownOptions.clear();
        dropdownOptions.add(new DropdownOption(HIGHEST_VALUE,
                Component.literal("Highest (best overall)").withStyle(ChatFormatting.GOLD), "highest best overall"));
        for (String gm : TierlistManager.getGamemodes(primaryTierlist)) {
            Component label = Component.literal(TextTransformer.getGamemodeIcon(gm) + "  ").withStyle(s -> s.withColor(ChatFormatting.WHITE))
                    .append(Component.literal(pretty(gm)).withStyle(ChatFormatting.WHITE));
            dropdownOptions.add(new DropdownOption(gm, label, pretty(gm)));
        }
        String current = displayMode == DisplayMode.HIGHEST ? HIGHEST_VALUE : specificGamemode;
        openDropdown("tier", anchor, current);
    }

    /**
     * Each source is listed with its badge and searched by display name; its id is the value a
     * selection writes.
     */
    private void openPrimaryDropdown(Button anchor) {
        dropdownOptions.clear();
        for (Tierlist t : TierlistManager.SOURCES.values()) {
            Component label = Component.literal(TextTransformer.getTierlistBadge(t.id) + "  ").withStyle(s -> s.withColor(ChatFormatting.WHITE))
                    .append(Component.literal(t.displayName).withStyle(ChatFormatting.WHITE));
            dropdownOptions.add(new DropdownOption(t.id, label, t.displayName));
        }
        openDropdown("primary", anchor, primaryTierlist);
    }

    /**
     * Requires dropdownOptions to be filled already; it only sizes, places and scrolls the popup.
     */
    private void openDropdown(String kind, Button anchor, String currentValue) {
        dropdownKind = kind;
        dropdownOpen = true;
        dropdownScroll = 0;
        dropdownFilter = "";
        dropdownSearchable = dropdownOptions.size() >= SEARCH_MIN_OPTIONS;

        int maxLabelW = 110;
        // Width is the widest label plus 16, at least 110, and never more than panelW - 32.
        for (DropdownOption o : dropdownOptions) maxLabelW = Math.max(maxLabelW, font.width(o.label) + 16);
        dropdownW = Math.min(maxLabelW, panelW - 32);
        int visible = Math.min(DROPDOWN_MAX_VISIBLE, dropdownOptions.size());
        int searchBarH = dropdownSearchable ? DROPDOWN_ITEM_H : 0;
        // Height is the search bar, up to 7 rows (at least 1 even with no options) and 4px
        // padding; 10 options give 18 + 126 + 4 = 148.
        dropdownH = searchBarH + Math.max(1, visible) * DROPDOWN_ITEM_H + 4;

        // Right-aligned to the anchor button and clamped 6px inside the panel.
        int ax = anchor.getX() + anchor.getWidth() - dropdownW;
        ax = Mth.clamp(ax, panelX + 6, panelX + panelW - dropdownW - 6);
        int belowY = anchor.getY() + anchor.getHeight() + 2;
        int aboveY = anchor.getY() - dropdownH - 2;
        // Placed below the anchor if it fits 6px above the screen bottom, otherwise above it.
        int y = (belowY + dropdownH <= height - 6) ? belowY : aboveY;
        dropdownX = ax;
        dropdownY = y;

        int idx = -1;
        for (int i = 0; i < dropdownOptions.size(); i++) {
            if (dropdownOptions.get(i).value.equals(currentValue)) { idx = i; break; }
        }
        // Scrolls so the current option is the last visible row; index 9 with 7 visible gives (9 -
        // 7 + 1) * 18 = 54.
        if (idx >= visible) dropdownScroll = (idx - visible + 1) * DROPDOWN_ITEM_H;
    }

    /**
     * Options and geometry are left as they are; every handler checks dropdownOpen before using
     * them.
     */
    private void closeDropdown() {
        dropdownOpen = false;
        dropdownKind = null;
        dropdownFilter = "";
    }

    /**
     * The kind recorded at open decides what is written. A new primary is also enabled, then the
     * popup closes and labels refresh.
     */
    private void selectDropdownOption(DropdownOption opt) {
        if ("tier".equals(dropdownKind)) {
            if (HIGHEST_VALUE.equals(opt.value)) {
                displayMode = DisplayMode.HIGHEST;
            } else {
                displayMode = DisplayMode.SPECIFIC;
                specificGamemode = opt.value;
            }
        } else if ("primary".equals(dropdownKind)) {
            primaryTierlist = opt.value;
            if (!enabled.contains(primaryTierlist)) enabled.add(primaryTierlist);
        }
        closeDropdown();
        updateRowWidgets();
    }

    /**
     * Copies every value from a freshly built default config into the edit fields only; the config
     * singleton is unchanged until Save, so Cancel still discards a reset.
     */
    private void resetToDefaults() {
        SoraTiersConfig def = new SoraTiersConfig();
        this.displayMode = def.displayMode;
        this.specificGamemode = def.specificGamemode;
        this.primaryTierlist = def.primaryTierlist;
        this.enabled.clear(); this.enabled.addAll(def.enabledTierlists);
        this.showNametag = def.showInNametag;
        this.showChat = def.showInChat;
        this.showTablist = def.showInTablist;
        this.showOwnNametag = def.showOwnNametag;
        this.showAllTags = def.showAllEnabledTags;
        this.maxTagsShown = def.maxTagsShown;
        this.nametagScale = def.nametagScale;
        // Cleared before rebuild() so its snapshot of the old slider does not overwrite the
        // default scale just set.
        this.scaleSlider = null;
        this.badgeStyle = def.badgeStyle;
        this.tierColorScheme = def.tierColorScheme;
        this.highContrastMenu = def.highContrastMenu;
        this.reduceMotion = def.reduceMotion;
        this.tooltipDelayMs = def.tooltipDelayMs;
        rebuild();
    }

    /**
     * Writes every edit field to the config singleton and calls its save().
     */
    private void save() {
        SoraTiersConfig c = SoraTiersConfig.getInstance();
        c.displayMode = displayMode;
        // A null gamemode is stored as "vanilla".
        c.specificGamemode = specificGamemode == null ? "vanilla" : specificGamemode;
        c.primaryTierlist = primaryTierlist;
        // An empty selection is stored as just the primary; either way the config gets its own new
        // list rather than this screen's.
        c.enabledTierlists = new ArrayList<>(enabled.isEmpty() ? List.of(primaryTierlist) : enabled);
        c.showInNametag = showNametag;
        c.showInChat = showChat;
        c.showInTablist = showTablist;
        c.showOwnNametag = showOwnNametag;
        c.showAllEnabledTags = showAllTags;
        c.maxTagsShown = maxTagsShown;
        // Use the slider's value when it exists, otherwise the stored one.
        c.nametagScale = scaleSlider != null ? scaleSlider.currentScale() : nametagScale;
        c.badgeStyle = badgeStyle;
        c.tierColorScheme = tierColorScheme;
        c.highContrastMenu = highContrastMenu;
        c.reduceMotion = reduceMotion;
        c.tooltipDelayMs = tooltipDelayMs;
        c.save();
        // Start fetching tiers for the saved settings.
        TierlistManager.prefetch();
        // Returns to the parent screen only after the config has been updated and saved.
        minecraft.gui.setScreen(parent);
    }

    /**
     * Replaces underscores with spaces and uppercases only the first character, so "my_mode"
     * becomes "My mode"; null or empty gives "Vanilla".
     */
    private static String pretty(String g) {
        if (g == null || g.isEmpty()) return "Vanilla";
        String r = g.replace('_', ' ');
        return Character.toUpperCase(r.charAt(0)) + r.substring(1);
    }

    /**
     * Public access to the same name formatting the dropdowns and button labels use.
     */
    public static String getCleanGamemodeName(String g) {
        return pretty(g);
    }

    /**
     * Draws back to front: dimmed background, panel, title, sidebar, clipped row text, scrollbar,
     * then the widgets via super, and the dropdown last so it covers them.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(0, 0, width, height, 0xA0000000);

        ctx.fill(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1, 0xFF000000);
        // High contrast swaps in opaque panel colours and a fully white top edge.
        ctx.fillGradient(panelX, panelY, panelX + panelW, panelY + panelH,
                highContrastMenu ? 0xFF15161C : 0xF21C1D24, highContrastMenu ? 0xFF101014 : 0xF212131A);
        ctx.fill(panelX, panelY, panelX + panelW, panelY + 1, highContrastMenu ? 0xFFFFFFFF : 0x44FFFFFF);
        ctx.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0x22000000);

        String badge = TextTransformer.getTierlistBadge("soratiers");
        ctx.centeredText(font,
                Component.literal(badge + "  ").withStyle(s -> s.withColor(ChatFormatting.WHITE))
                    .append(Component.literal("SoraTiers Settings").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)),
                panelX + panelW / 2, panelY + 12, 0xFFFFFFFF);

        ctx.fill(panelX + 16, panelY + 32, panelX + panelW - 16, panelY + 33, 0x22FFFFFF);

        int top = listTop();
        int bottom = listBottom();

        ctx.fill(panelX + 6, panelY + 40, panelX + SIDEBAR_W, panelY + panelH - 40,
                highContrastMenu ? 0x2AFFFFFF : 0x14000000);
        int sidebarX = panelX + 12;
        int sy = top;
        // Steps 26px per tab, the same spacing rebuild() uses for the sidebar buttons, so each
        // highlight sits behind its button; both must change together.
        for (Tab t : Tab.values()) {
            if (t == activeTab) {
                ctx.fill(sidebarX - 2, sy - 2, sidebarX + (SIDEBAR_W - 16) + 2, sy + SIDEBAR_BTN_H + 2, 0x33FFAA00);
                // A 2px accent bar on the panel's left edge marks the active tab.
                ctx.fill(panelX + 6, sy - 2, panelX + 8, sy + SIDEBAR_BTN_H + 2, 0xFFFFAA00);
            }
            sy += SIDEBAR_BTN_H + 4;
        }
        ctx.fill(panelX + SIDEBAR_W, panelY + 40, panelX + SIDEBAR_W + 1, panelY + panelH - 40, 0x22FFFFFF);

        ctx.fill(panelX + 16, panelY + panelH - 40, panelX + panelW - 16, panelY + panelH - 39, 0x22FFFFFF);

        // Clips row labels and descriptions to the content area so scrolled rows do not spill into
        // the margins.
        ctx.enableScissor(panelX + SIDEBAR_W + 4, top, panelX + panelW - 6, bottom);

        int labelX = contentX();
        
        for (RowEntry entry : rows) {
            if (entry.tab != activeTab) continue;
            
            // Same formula as updateWidgetPositions, so labels line up with their buttons.
            int itemScreenY = (top + 4) + entry.relativeY - (int) scroll;

            // Rows entirely outside the visible range are skipped.
            if (itemScreenY + ROW_H < top || itemScreenY > bottom) continue;

            if (entry.isHeader) {
                ctx.text(font, Component.literal(entry.title).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), labelX - 4, itemScreenY + 6, 0xFFFFAA00);
                int titleWidth = font.width(entry.title);
                ctx.fill(labelX + titleWidth + 6, itemScreenY + 10, panelX + panelW - 22, itemScreenY + 11, 0x1AFFFFFF);
            } else {
                // The hover band covers the whole row, label and button area.
                boolean hovered = mouseX >= labelX - 6 && mouseX <= panelX + panelW - 8 && mouseY >= itemScreenY - 3 && mouseY <= itemScreenY + ROW_H - 5;
                if (hovered) {
                    ctx.fill(panelX + SIDEBAR_W + 4, itemScreenY - 3, panelX + panelW - 8, itemScreenY + ROW_H - 6,
                            highContrastMenu ? 0x40FFFFFF : 0x14FFFFFF);
                }

                ctx.text(font, Component.literal(entry.title).withStyle(ChatFormatting.WHITE), labelX, itemScreenY + 6 + 1, 0xFFFFFFFF);

                if (entry.desc != null) {
                    // A description may use the space left of the reset and value buttons, at
                    // least 40px, and is cut to fit with an ellipsis.
                    int descMaxW = (panelX + panelW - RIGHT_BTN_W - 40) - labelX;
                    ctx.text(font, Component.literal(trimToWidth(entry.desc, Math.max(40, descMaxW))).withStyle(highContrastMenu ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY),
                            labelX, itemScreenY + 6 + 11, highContrastMenu ? 0xFFDDDDDD : 0xFF888888);
                }

            }
        }

        ctx.disableScissor();

        int viewH = bottom - top;
        if (totalContentHeight > viewH) {
            int scrollbarX = panelX + panelW - 10;
            int barTrackH = viewH - 4;
            // The thumb height is track squared over content height, at least 16: a 324px track
            // and 400px of content give 262.
            int barH = Math.max(16, (barTrackH * barTrackH) / Math.max(1, totalContentHeight));
            // Thumb travel scales scroll by the same limit mouseScrolled uses; total 400 and viewH
            // 328 give a limit of 80, so scroll 40 moves the thumb 40 * 62 / 80 = 31px.
            int barY = top + 2 + (int)((scroll * (barTrackH - barH)) / Math.max(1, (totalContentHeight - viewH + 8)));
            
            ctx.fill(scrollbarX, top + 2, scrollbarX + 3, top + 2 + barTrackH, 0x22FFFFFF); 
            ctx.fill(scrollbarX, barY, scrollbarX + 3, barY + barH, 0x88FFFFFF); 
        }

        // Widgets draw after the row text so buttons sit above the hover band.
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        if (dropdownOpen) renderDropdown(ctx, mouseX, mouseY);
    }

    /**
     * Its row layout must match mouseClicked's index maths: 18px rows starting 2px below the
     * search bar, shifted by dropdownScroll.
     */
    private void renderDropdown(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        ctx.fill(dropdownX - 1, dropdownY - 1, dropdownX + dropdownW + 1, dropdownY + dropdownH + 1, 0xFF000000);
        ctx.fillGradient(dropdownX, dropdownY, dropdownX + dropdownW, dropdownY + dropdownH, 0xF6262832, 0xF61C1D24);
        ctx.fill(dropdownX, dropdownY, dropdownX + dropdownW, dropdownY + 1, 0x33FFFFFF);

        List<DropdownOption> opts = filteredDropdownOptions();
        int listY = dropdownY;
        if (dropdownSearchable) {
            ctx.fill(dropdownX + 3, dropdownY + 2, dropdownX + dropdownW - 3, dropdownY + DROPDOWN_ITEM_H - 2, 0x40000000);
            // The cursor alternates every 500ms; with reduceMotion it stays on.
            boolean blink = reduceMotion || ((System.currentTimeMillis() / 500) % 2 == 0);
            Component search = dropdownFilter.isEmpty()
                    ? Component.literal("Type to search...").withStyle(ChatFormatting.DARK_GRAY)
                    : Component.literal(dropdownFilter + (blink ? "_" : "")).withStyle(ChatFormatting.WHITE);
            ctx.text(font, search, dropdownX + 7, dropdownY + 6, 0xFFFFFFFF);
            ctx.fill(dropdownX + 3, dropdownY + DROPDOWN_ITEM_H - 1, dropdownX + dropdownW - 3, dropdownY + DROPDOWN_ITEM_H, 0x33FFFFFF);
            listY += DROPDOWN_ITEM_H;
        }

        // Clips options to the area under the search bar so scrolled rows do not cover it.
        ctx.enableScissor(dropdownX, listY, dropdownX + dropdownW, dropdownY + dropdownH);
        int y = listY + 2 - (int) dropdownScroll;
        if (opts.isEmpty()) {
            ctx.text(font, Component.literal("No matches").withStyle(ChatFormatting.DARK_GRAY), dropdownX + 7, y + 5, 0xFF888888);
        }
        for (DropdownOption opt : opts) {
            // Only options overlapping the visible area are drawn, but y still advances for every
            // option.
            if (y + DROPDOWN_ITEM_H >= listY && y <= dropdownY + dropdownH) {
                boolean hovered = mouseX >= dropdownX && mouseX <= dropdownX + dropdownW && mouseY >= y && mouseY <= y + DROPDOWN_ITEM_H;
                // For the tier dropdown, Highest is current in HIGHEST mode and otherwise the
                // option equal to specificGamemode; for the primary dropdown, the option equal to
                // primaryTierlist.
                boolean isCurrent = "tier".equals(dropdownKind)
                        ? (displayMode == DisplayMode.HIGHEST ? HIGHEST_VALUE.equals(opt.value) : opt.value.equals(specificGamemode))
                        : opt.value.equals(primaryTierlist);
                // Hover colour takes precedence over the current-option shading; the check mark
                // still marks the current one.
                if (hovered) {
                    ctx.fill(dropdownX + 1, y, dropdownX + dropdownW - 1, y + DROPDOWN_ITEM_H, 0x33FFAA00);
                } else if (isCurrent) {
                    ctx.fill(dropdownX + 1, y, dropdownX + dropdownW - 1, y + DROPDOWN_ITEM_H, 0x22FFFFFF);
                }
                ctx.text(font, opt.label, dropdownX + 6, y + 5, 0xFFFFFFFF);
                if (isCurrent) {
                    ctx.text(font, Component.literal("\u2713").withStyle(ChatFormatting.GREEN),
                            dropdownX + dropdownW - 14, y + 5, 0xFF55FF55);
                }
            }
            y += DROPDOWN_ITEM_H;
        }
        ctx.disableScissor();

        // The scrollbar appears only when the filtered list is longer than the 7 visible rows.
        if (opts.size() > DROPDOWN_MAX_VISIBLE) {
            int barTrackH = dropdownH - (listY - dropdownY) - 4;
            int total = opts.size() * DROPDOWN_ITEM_H;
            // Thumb height is track squared over total list height, at least 10px.
            int barH = Math.max(10, (barTrackH * barTrackH) / total);
            int barY = listY + 2 + (int) ((dropdownScroll * (barTrackH - barH)) / Math.max(1, (total - barTrackH)));
            ctx.fill(dropdownX + dropdownW - 4, listY + 2, dropdownX + dropdownW - 2, listY + 2 + barTrackH, 0x22FFFFFF);
            ctx.fill(dropdownX + dropdownW - 4, barY, dropdownX + dropdownW - 2, barY + barH, 0x88FFFFFF);
        }
    }

    /**
     * Draggable nametag size slider.
     * Snaps to 0.05 increments of the 0.75x-2.5x range on every move.
     */
    private static final class NametagScaleSlider extends AbstractSliderButton {
        /**
         * Bounds for the scale; the slider's 0..1 value maps linearly onto them.
         */
        private static final float MIN = 0.75f;
        private static final float MAX = 2.5f;

        NametagScaleSlider(int x, int y, int w, int h, float initial) {
            // Normalises the starting scale into 0..1; 1.0 gives (1.0 - 0.75) / 1.75 ≈ 0.143, and
            // values outside the range are clamped to an end.
            super(x, y, w, h, Component.empty(), Mth.clamp((initial - MIN) / (MAX - MIN), 0f, 1f));
            updateMessage();
        }

        /**
         * Inverse of the constructor's mapping; value 0.5 gives 0.75 + 0.5 * 1.75 = 1.625.
         */
        float currentScale() {
            return MIN + (float) this.value * (MAX - MIN);
        }

        @Override
        protected void updateMessage() {
            // Rounds to the nearest 0.05 for display: 1.37 * 20 = 27.4, rounded to 27, shown as
            // 1.35x.
            float snapped = Math.round(currentScale() * 20f) / 20f;
            this.setMessage(Component.literal(String.format("%.2fx", snapped)).withStyle(ChatFormatting.WHITE));
        }

        @Override
        protected void applyValue() {
            // Snap to 0.05x increments so the label and the stored value stay readable,
            // rather than wobbling through unreadable intermediate values while dragging.
            float snapped = Math.round(currentScale() * 20f) / 20f;
            // Writes the snapped scale back as a 0..1 value, so currentScale() returns the snapped
            // number from then on.
            this.value = Mth.clamp((snapped - MIN) / (MAX - MIN), 0f, 1f);
        }
    }

    /**
     * Text that fits is returned unchanged; otherwise characters come off the end until the text
     * plus "..." fits. It never cuts below 3 characters, so on very narrow widths the result can
     * still overflow.
     */
    private String trimToWidth(String s, int maxWidth) {
        if (font.width(s) <= maxWidth) return s;
        while (s.length() > 3 && font.width(s + "...") > maxWidth) s = s.substring(0, s.length() - 1);
        return s + "...";
    }
}
