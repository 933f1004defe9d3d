/*
 * Shared fixture for the example tests. Its static block starts the replacement tierlist server on
 * a free port serving ../stubs/data, builds one ExampleHost as Marlow, and has Kestrel, Ivo and
 * Wren join it. reset() points every source in TierlistManager.SOURCES at that server and installs
 * the settings through setConfig, which writes SoraTiersConfig's private static instance field by
 * reflection. The other helpers read what the host shows: eventually polls a condition, lastChat
 * gives the chat text without icon glyphs, and colourOf finds the colour a piece of text is drawn
 * in.
 */
package co.alrinor.soratiers.example;

import static org.junit.jupiter.api.Assertions.fail;

import co.alrinor.soratiers.config.SoraTiersConfig;
import co.alrinor.soratiers.network.TierlistManager;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;

import stubs.TierlistServer;

/** The example host that all tests share, on the replacement tierlist server, as the README runs them. */
final class TestHost {
    static final GameProfile KESTREL = new GameProfile(UUID.fromString("9b2e7c4d-1f3a-4e8b-b6d2-5c0a7e3f1b28"), "Kestrel");
    static final GameProfile IVO = new GameProfile(UUID.fromString("7e5a3b1c-9d2f-4a6e-b8c0-d1e2f3a4b5c6"), "Ivo");
    static final GameProfile WREN = new GameProfile(UUID.fromString("00000000-0000-4000-8000-000000000001"), "Wren");
    static final String SERVER;
    static final ExampleHost HOST;

    static {
        try {
            // Port 0 lets the system pick a free port, and the URL is built from the port the
            // server reports, so each source's address is SERVER followed by its id.
            SERVER = "http://127.0.0.1:" + TierlistServer.start(0, Path.of("../stubs/data")).port() + "/";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // reset runs before HOST is assigned, so HOST is still null here and only the settings are
        // installed; the screen and camera steps are skipped.
        reset();
        HOST = new ExampleHost(ExampleHost.MARLOW, System.out);
        for (GameProfile p : List.of(KESTREL, IVO, WREN)) HOST.line("join " + p.name() + " " + p.id());
    }

    private TestHost() {
    }

    /** Default settings with every source on the replacement server; no screen open; first person. */
    static SoraTiersConfig reset() {
        SoraTiersConfig c = new SoraTiersConfig();
        for (String id : TierlistManager.SOURCES.keySet()) c.apiOverrides.put(id, SERVER + id);
        setConfig(c);
        if (HOST != null) {
            HOST.run(() -> HOST.mc.gui.setScreen(null));
            HOST.mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        return c;
    }

    /** Puts the settings in place of those loaded, or drops them (null) so the next use loads the file. */
    static void setConfig(SoraTiersConfig c) {
        try {
            Field instance = SoraTiersConfig.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void eventually(BooleanSupplier condition) {
        // Checks the condition every 50 ms and fails the test once 20 seconds pass without it
        // holding; a condition that is already true returns at once without sleeping.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The text without the icon font's glyphs. */
    static String plain(Component text) {
        return text.getString().replaceAll("[\\uE000-\\uF8FF]", "");
    }

    /** The colour that the node reading text draws in: its own, else that of the nearest node around it. */
    static ChatFormatting colourOf(Component node, String text, ChatFormatting around) {
        // Colour is inherited downward in a depth-first search: a node without its own colour
        // passes on the one it received. For example, a RED parent with an uncoloured "Kestrel"
        // child gives RED, and text found nowhere in the tree gives null.
        ChatFormatting colour = node.getStyle().color() != null ? node.getStyle().color() : around;
        if (node.getContents() instanceof PlainTextContents t && t.text().equals(text)) return colour;
        for (Component sibling : node.getSiblings()) {
            ChatFormatting found = colourOf(sibling, text, colour);
            if (found != null) return found;
        }
        return null;
    }

    static Component lastMessage() {
        List<Component> messages = HOST.mc.gui.chat.getMessages();
        // An empty chat gives an empty component instead of an index error, so lastChat can be
        // polled before the first message arrives.
        return messages.isEmpty() ? Component.empty() : messages.get(messages.size() - 1);
    }

    static String lastChat() {
        return plain(lastMessage());
    }

    static String line(List<String> lines, String start) {
        // Returns null when no line begins with the prefix.
        return lines.stream().filter(l -> l.startsWith(start)).findFirst().orElse(null);
    }
}
