// The example host: loads the mod on the stand-in game of stubs/ as Fabric Loader and the game
// would, and takes a player's input, a line at a time, from standard input (see README).
package co.alrinor.soratiers.example;

import co.alrinor.soratiers.mixin.AvatarRendererMixin;
import co.alrinor.soratiers.mixin.ChatComponentMixin;
import co.alrinor.soratiers.mixin.EntityRendererMixin;
import co.alrinor.soratiers.mixin.PlayerListHudMixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * All game work is meant to happen on the one client thread. run and the public readers hand their
 * task to it through call and block until it is done, and a fixed-rate tick on that thread drains
 * queued tasks and fires END_CLIENT_TICK. Game classes are subclassed anonymously so that each
 * overridden method runs vanilla first, then passes vanilla's answer, or for chat the incoming
 * message, through the mod's handler, which is found by name with reflection.
 */
public final class ExampleHost {
    /**
     * Local player used by main unless it is given exactly two arguments.
     */
    public static final GameProfile MARLOW = new GameProfile(UUID.fromString("3f6c1d2a-8b4e-4c7f-9a15-2e7d0b9c4a61"), "Marlow");
    /**
     * Maps input words to GLFW key codes. The key verb can look up any of them, while escape,
     * enter and backspace are also verbs of their own that press the key on the open screen.
     */
    private static final Map<String, Integer> KEYS = Map.of("F9", GLFW.GLFW_KEY_F9, "escape", GLFW.GLFW_KEY_ESCAPE,
        "enter", GLFW.GLFW_KEY_ENTER, "backspace", GLFW.GLFW_KEY_BACKSPACE);

    public final Minecraft mc = Minecraft.getInstance();
    /**
     * Filled by the mod's listeners when the constructor fires the registration event; every line
     * starting with / runs against it with the one shared source below.
     */
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource source = new FabricClientCommandSource();
    private final PrintStream out;
    /**
     * One thread runs both submitted tasks and ticks, so they never overlap; it is a daemon, so it
     * does not keep the JVM alive once main returns.
     */
    private final ScheduledExecutorService clientThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Client thread");
        t.setDaemon(true);
        return t;
    });
    /**
     * Read once, on the client thread, in the constructor; the modmenu verb reads its modmenu
     * array again later.
     */
    private JsonObject entrypoints;

    // The mod's mixins as Mixin merges them into the game: each handler is called right after the
    // stand-in's vanilla method, with vanilla's answer (a ModifyVariable at HEAD: before it).
    private final Object nametagMixin = new AvatarRendererMixin() {};
    /**
     * Each mixin is held as an anonymous subclass, which is why callMixin looks one class up, at
     * getSuperclass(), for the handler the mixin itself declares.
     */
    private final Object ownNametagMixin = new EntityRendererMixin() {};
    private final Object tabListMixin = new PlayerListHudMixin() {};
    private final Object chatMixin = new ChatComponentMixin() {};

    private final AvatarRenderer avatarRenderer = new AvatarRenderer() {
        @Override
        protected boolean shouldShowName(Avatar entity, double squaredDistanceToCamera) {
            Boolean vanilla = super.shouldShowName(entity, squaredDistanceToCamera);
            // Cancellable and seeded with vanilla's answer, so if the handler sets no return
            // value, getReturnValue gives vanilla's back unchanged.
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("shouldShowName", true, vanilla);
            callMixin(ownNametagMixin, "onShouldShowName", entity, squaredDistanceToCamera, cir);
            return cir.getReturnValue();
        }

        @Override
        public void extractRenderState(Avatar entity, AvatarRenderState state, float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            // Runs after super so the handler sees the state vanilla filled, nameTag included, and
            // can replace it; this CallbackInfo is not cancellable.
            callMixin(nametagMixin, "soratiers$addTier", entity, state, partialTick, new CallbackInfo("extractRenderState", false));
        }
    };

    private final PlayerTabOverlay tabList = new PlayerTabOverlay() {
        @Override
        public Component getNameForDisplay(PlayerInfo info) {
            CallbackInfoReturnable<Component> cir = new CallbackInfoReturnable<>("getNameForDisplay", true, super.getNameForDisplay(info));
            callMixin(tabListMixin, "soratiers$tablistTier", info, cir);
            return cir.getReturnValue();
        }
    };

    /** Starts the game with this local player and loads the mod, as Fabric Loader would. */
    public ExampleHost(GameProfile self, PrintStream out) {
        this.out = out;
        // Every message first goes through the chat handler, and the handler's return value is
        // what gets stored and printed with a [chat] prefix.
        mc.gui.chat = new ChatComponent() {
            @Override
            public void addMessage(Component message) {
                Component shown = (Component) callMixin(chatMixin, "soratiers$chatTier", message);
                super.addMessage(shown);
                out.println("[chat] " + shown.getString());
            }
        };
        // The local player and its own tab-list entry exist before the mod's initializers run, so
        // the player is among the online players from the first tick.
        mc.player = new LocalPlayer(self);
        mc.getConnection().getOnlinePlayers().add(new PlayerInfo(self));
        // run blocks until this finishes on the client thread. The constructor therefore returns
        // with entrypoints read, every client initializer run and commands registered, or it
        // throws what failed.
        run(() -> {
            // A missing resource gives a null stream, so the reader's constructor throws inside
            // the resource clause; the catch turns that into the IllegalStateException as well.
            try (Reader r = new InputStreamReader(ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
                entrypoints = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("entrypoints");
            } catch (Exception e) {
                throw new IllegalStateException("No readable fabric.mod.json", e);
            }
            // Each class name in the client array is built with its no-argument constructor and
            // initialized, in the order the file lists them.
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) instantiate(entrypoint)).onInitializeClient();
            }
            // Fired once, after every initializer has had its chance to add a listener, so each
            // listener registers into this dispatcher; the second argument is passed as null.
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        });
        // Ticks begin only after initialisation has returned: the first after 50 ms, then every 50
        // ms, twenty a second, on the same thread.
        clientThread.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    /** Usage: ExampleHost [name uuid], then input lines (see README). */
    public static void main(String[] args) throws Exception {
        // CompletableFuture's async work then runs in the common pool, whose quiet the end waits for.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
        // Two arguments are read as name, then UUID; any other count falls back to MARLOW, and a
        // malformed UUID throws before the game starts.
        GameProfile self = args.length == 2 ? new GameProfile(UUID.fromString(args[1]), args[0]) : MARLOW;
        ExampleHost host = new ExampleHost(self, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Lines are handled one at a time until end of input. Since line blocks on the client
        // thread for every verb except wait, each line finishes before the next is read.
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) host.line(line);
        }
        // Waits up to 30 seconds for that work to finish, then runs one last tick through the
        // client thread so any tasks it queued are applied before main returns.
        ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
        host.run(host::tick);
    }

    /** One client tick: the queued client-thread tasks, then END_CLIENT_TICK. */
    private void tick() {
        // Exceptions are printed, not thrown: ScheduledExecutorService cancels a periodic task
        // that throws, which would stop every later tick.
        try {
            mc.runAllTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        } catch (RuntimeException e) {
            e.printStackTrace(out);
        }
    }

    /**
     * Runs the task on the client thread and waits for its result. A RuntimeException from the
     * task is rethrown as it was, so line can print its message; any other cause is wrapped in
     * IllegalStateException. It must not be called from the client thread itself, where the single
     * thread would wait forever on a task queued behind it.
     */
    private <T> T call(Supplier<T> task) {
        try {
            return clientThread.submit(task::get).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** Takes one line of the player's input; "wait" sleeps here, the rest runs on the client thread. */
    public void line(String line) {
        // The line is echoed, then split once: "click Max Tags Shown" gives verb "click" and arg
        // "Max Tags Shown", and a lone word gets an empty arg.
        out.println("> " + line);
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        try {
            if (words[0].equals("wait")) {
                // wait takes seconds as a decimal: "wait 0.5" sleeps 500 ms on the calling thread
                // while ticks go on. A non-number throws NumberFormatException, which is reported
                // below.
                Thread.sleep((long) (Double.parseDouble(arg) * 1000));
            } else {
                run(() -> input(words[0], arg));
            }
        } catch (InterruptedException | RuntimeException e) {
            // Failures are printed after "! " rather than thrown, so one bad line does not end the
            // input loop.
            out.println("! " + e.getMessage());
        }
    }

    private void input(String verb, String arg) {
        // Read once, before the verb runs. With no screen open, pick, type, escape, enter,
        // backspace and scroll throw a NullPointerException, which line reports.
        Screen screen = mc.gui.screen();
        if (verb.startsWith("/")) {
            try {
                // The command is rebuilt from verb and arg: "/tierlist" with an empty arg becomes
                // "tierlist" after trim. An IllegalArgumentException goes back to the player as a
                // command error.
                dispatcher.execute((verb.substring(1) + " " + arg).trim(), source);
            } catch (IllegalArgumentException e) {
                source.sendError(Component.literal(e.getMessage()));
            }
            return;
        }
        switch (verb) {
            case "key" -> {
                // Names outside KEYS become GLFW_KEY_UNKNOWN. Every registered mapping bound to
                // the code is clicked, not just the first.
                int key = KEYS.getOrDefault(arg, GLFW.GLFW_KEY_UNKNOWN);
                for (KeyMapping mapping : KeyMappingHelper.registered()) {
                    if (mapping.getKey() == key) mapping.click();
                }
            }
            case "join" -> {
                String[] a = arg.split("\\s+");
                // Expects "join <name> <uuid>". A missing UUID throws
                // ArrayIndexOutOfBoundsException and a malformed one IllegalArgumentException;
                // line reports both.
                mc.getConnection().getOnlinePlayers().add(new PlayerInfo(new GameProfile(UUID.fromString(a[1]), a[0])));
            }
            // Only the word "third" selects third person; any other argument, empty included,
            // selects first person.
            case "camera" -> mc.options.setCameraType(arg.equals("third") ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
            case "screen" -> drawnLines().forEach(out::println);
            case "click", "rclick" -> click(widget(arg, false), verb.equals("click") ? 0 : 1);
            // Always the leftmost widget on the labelled row, pressed with the left button.
            case "reset" -> click(widget(arg, true), 0);
            case "pick" -> {
                Text t = drawn(arg);
                // Clicks one pixel inside the text's top-left corner: text drawn at (40, 60) is
                // clicked at (41, 61).
                screen.mouseClicked(new MouseButtonEvent(t.x() + 1, t.y() + 1, 0), false);
            }
            // Each code point is its own character event, so a character outside the BMP arrives
            // as one event, not as two surrogates.
            case "type" -> arg.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
            case "escape", "enter", "backspace" -> screen.keyPressed(new KeyEvent(KEYS.get(verb)));
            // Scrolls at the screen's centre, with the argument as the vertical amount and no
            // horizontal amount.
            case "scroll" -> screen.mouseScrolled(Gui.WIDTH / 2.0, Gui.HEIGHT / 2.0, 0, Double.parseDouble(arg));
            case "modmenu" -> {
                // Each modmenu entrypoint's factory gets the current screen as parent, and its
                // screen replaces it; with several entrypoints, the last one's screen stays open.
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("modmenu")) {
                    mc.gui.setScreen(((ModMenuApi) instantiate(entrypoint)).getModConfigScreenFactory().create(screen));
                }
            }
            case "names" -> nameLines().forEach(out::println);
            case "chat" -> {
                // "chat Kestrel gg" builds "<Kestrel> gg", with the sender's name as its own
                // sibling between "<" and "> gg", then passes it through addMessage like a
                // received line.
                String[] a = arg.split("\\s+", 2);
                mc.gui.chat.addMessage(Component.literal("<").append(Component.literal(a[0]))
                    .append(Component.literal("> " + (a.length > 1 ? a[1] : ""))));
            }
            default -> out.println("! Unknown input: " + verb);
        }
    }

    /** What the open screen draws, a line per row of text (within 3 px), top to bottom. */
    public List<String> screenLines() {
        return call(this::drawnLines);
    }

    /** Each online player's tab-list name and nametag. */
    public List<String> names() {
        return call(this::nameLines);
    }

    /**
     * Texts arrive sorted by y, and a text more than 3 px below the first text of the current row
     * starts a new row. Tops at 10, 12 and 13 make one row, while 14 starts the next, because it
     * is compared with 10, not with 13.
     */
    private List<String> drawnLines() {
        List<String> lines = new ArrayList<>();
        List<Text> row = new ArrayList<>();
        for (Text t : draw()) {
            if (!row.isEmpty() && t.y() - row.get(0).y() > 3) {
                lines.add(join(row));
                row = new ArrayList<>();
            }
            row.add(t);
        }
        if (!row.isEmpty()) lines.add(join(row));
        return lines;
    }

    /**
     * Sorts the row in place by x and joins with two spaces, so a title, reset button and value
     * read as "Tab List  R  ON".
     */
    private static String join(List<Text> row) {
        row.sort(Comparator.comparingInt(Text::x));
        List<String> parts = new ArrayList<>();
        for (Text t : row) parts.add(t.text().getString());
        return String.join("  ", parts);
    }

    private List<Text> draw() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        // Draws into a fresh extractor with the mouse at (-1, -1), off the screen; with no screen
        // open, the list is empty.
        if (mc.gui.screen() != null) mc.gui.screen().extractRenderState(graphics, -1, -1, 0);
        List<Text> texts = new ArrayList<>(graphics.texts());
        // List.sort is stable, so texts with equal y keep the order they were drawn in.
        texts.sort(Comparator.comparingInt(Text::y));
        return texts;
    }

    /** The first drawn text that reads as the label, icon glyphs aside. */
    private Text drawn(String label) {
        // Scans top to bottom, so the topmost match wins; a label that appears nowhere throws
        // IllegalArgumentException, which line reports.
        for (Text t : draw()) {
            if (plain(t.text()).equals(label)) return t;
        }
        throw new IllegalArgumentException("Nothing on screen reads '" + label + "'");
    }

    private static String plain(Component text) {
        // Removes every character in the private use range U+E000 to U+F8FF, then trims. A label
        // drawn after an icon glyph and a space therefore compares equal to the bare label.
        return text.getString().replaceAll("[\\uE000-\\uF8FF]", "").trim();
    }

    /**
     * The visible widget labelled so; else, on the row whose title is the label, the value widget
     * (rightmost) or the reset widget (leftmost).
     */
    private AbstractWidget widget(String label, boolean reset) {
        // The first pass matches a visible widget's own label and is skipped for reset. The second
        // finds the drawn title and considers the visible widgets to its right whose vertical span
        // holds the title's top.
        List<AbstractWidget> widgets = mc.gui.screen().children();
        for (AbstractWidget w : widgets) {
            if (!reset && w.visible && plain(w.getMessage()).equals(label)) return w;
        }
        Text title = drawn(label);
        AbstractWidget found = null;
        for (AbstractWidget w : widgets) {
            boolean onRow = w.visible && w.getX() > title.x() && w.getY() <= title.y() && title.y() < w.getY() + w.getHeight();
            // The comparison must equal reset, so reset keeps the leftmost widget and a value
            // click the rightmost, with a tie going to the later child. Widgets at x 200 and 240
            // give 200 for reset and 240 otherwise.
            if (onRow && (found == null || (w.getX() < found.getX()) == reset)) found = w;
        }
        if (found == null) throw new IllegalArgumentException("No widget for '" + label + "'");
        return found;
    }

    private void click(AbstractWidget w, int button) {
        // Clicks the widget's centre: a widget at x 200 with width 20 is clicked at 210.0.
        mc.gui.screen().mouseClicked(new MouseButtonEvent(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, button), false);
    }

    private List<String> nameLines() {
        List<String> lines = new ArrayList<>();
        // One line per online player, in list order, each built fresh from the tab-list hook and a
        // new render state.
        for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
            GameProfile p = info.getProfile();
            Component nametag = nametagOf(p);
            lines.add(p.name() + ": tab list \"" + tabList.getNameForDisplay(info).getString() + "\", nametag "
                + (nametag == null ? "hidden" : "\"" + nametag.getString() + "\""));
        }
        return lines;
    }

    /** The nametag that the player's avatar is drawn with; null where it is hidden. */
    public Component nametag(GameProfile p) {
        return call(() -> nametagOf(p));
    }

    private Component nametagOf(GameProfile p) {
        // The local player is rendered as mc.player itself rather than as a new Avatar with the
        // same profile; anyone else gets a fresh Avatar on each call.
        Avatar avatar = p.id().equals(mc.player.getUUID()) ? mc.player : new Avatar(p);
        AvatarRenderState state = new AvatarRenderState();
        avatarRenderer.extractRenderState(avatar, state, 0);
        return state.nameTag;
    }

    private static Object instantiate(JsonElement className) {
        try {
            // Needs a no-argument constructor; any reflective failure is wrapped in
            // IllegalStateException.
            return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a mixin's private handler by name, as the code Mixin merges into the game would. */
    private static Object callMixin(Object mixin, String handler, Object... args) {
        // Matches by name only and invokes the first such method that getDeclaredMethods returns,
        // so the arguments must fit its parameters. The handler's return value is passed back,
        // null for a void handler, and an exception the handler throws arrives wrapped and named
        // after the handler.
        for (Method m : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (!m.getName().equals(handler)) continue;
            try {
                m.setAccessible(true);
                return m.invoke(mixin, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(handler, e);
            }
        }
        throw new IllegalStateException("No mixin handler " + handler);
    }
}
