// A working replacement of the tierlist web APIs, which can't be reached from here. Each file
// <id>.json of the data folder is served under /<id>, so the mod's apiOverrides setting can point
// a source at http://127.0.0.1:<port>/<id>. Every answer is computed from that file.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class TierlistServer {
    private final HttpServer server;
    private final Path dataDir;

    private TierlistServer(HttpServer server, Path dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Usage: TierlistServer <port> <data folder> */
    public static void main(String[] args) throws IOException {
        TierlistServer s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Tierlist server on http://127.0.0.1:" + s.port() + "/<id>, serving " + args[1]);
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free one. */
    public static TierlistServer start(int port, Path dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        TierlistServer s = new TierlistServer(http, dataDir);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonElement answer = null;
        try {
            List<String> path = new ArrayList<>(List.of(exchange.getRequestURI().getPath().substring(1).split("/")));
            Path file = dataDir.resolve(path.remove(0) + ".json");
            if (exchange.getRequestMethod().equals("GET") && Files.isRegularFile(file)) {
                JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                answer = answer(data, path, exchange.getRequestURI().getQuery());
            }
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] body = (answer == null ? "{\"error\":\"not found\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to a path under /<id>, or null for a 404. */
    private static JsonElement answer(JsonObject data, List<String> path, String query) {
        JsonArray players = data.has("players") ? data.getAsJsonArray("players") : new JsonArray();
        String route = String.join("/", path);
        if (route.equals("players")) return players;
        if (route.equals("tierlists")) return data.has("tierlists") ? data.get("tierlists") : new JsonObject();
        if (path.size() == 2 && path.get(0).equals("profile") && path.get(1).matches("[0-9a-f]{32}")) {
            for (JsonElement p : players) {
                JsonObject player = p.getAsJsonObject();
                if (player.get("uuid").getAsString().replace("-", "").equalsIgnoreCase(path.get(1))) return profile(player);
            }
            return null;
        }
        if (path.size() == 3 && path.get(0).equals("v2") && path.get(1).equals("mode")) {
            int count = query != null && query.matches("count=\\d+") ? Integer.parseInt(query.substring(6)) : Integer.MAX_VALUE;
            return ranking(players, path.get(2), count);
        }
        return null;
    }

    /** A player in the per-player format: rankings by mode, with the tier number and pos 0 (H) or 1 (L). */
    private static JsonObject profile(JsonObject player) {
        JsonObject out = copy(player, "uuid", "name", "region", "points");
        JsonObject rankings = new JsonObject();
        for (Map.Entry<String, JsonElement> mode : tiers(player).entrySet()) {
            JsonObject info = mode.getValue().getAsJsonObject();
            String tier = info.get("tier").getAsString();
            JsonObject r = new JsonObject();
            r.addProperty("tier", Integer.parseInt(tier.substring(2)));
            r.addProperty("pos", pos(tier));
            r.addProperty("retired", info.has("retired") && info.get("retired").getAsBoolean());
            rankings.add(mode.getKey(), r);
        }
        out.add("rankings", rankings);
        return out;
    }

    /** The players ranked in a mode, best first, at most count, grouped under their tier number. */
    private static JsonObject ranking(JsonArray players, String mode, int count) {
        List<JsonObject> ranked = new ArrayList<>();
        for (JsonElement p : players) {
            if (tiers(p.getAsJsonObject()).has(mode)) ranked.add(p.getAsJsonObject());
        }
        ranked.sort(Comparator.comparing((JsonObject p) -> tier(p, mode).substring(2)).thenComparing(p -> pos(tier(p, mode))));
        JsonObject out = new JsonObject();
        for (JsonObject player : ranked.subList(0, Math.min(count, ranked.size()))) {
            String tier = tier(player, mode);
            JsonObject entry = copy(player, "uuid", "name", "region");
            entry.addProperty("pos", pos(tier));
            String group = tier.substring(2);
            if (!out.has(group)) out.add(group, new JsonArray());
            out.getAsJsonArray(group).add(entry);
        }
        return out;
    }

    private static JsonObject copy(JsonObject player, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            if (player.has(key)) out.add(key, player.get(key));
        }
        return out;
    }

    private static JsonObject tiers(JsonObject player) {
        return player.has("tiers") ? player.getAsJsonObject("tiers") : new JsonObject();
    }

    private static String tier(JsonObject player, String mode) {
        return tiers(player).getAsJsonObject(mode).get("tier").getAsString();
    }

    private static int pos(String tier) {
        return tier.startsWith("H") ? 0 : 1;
    }
}
