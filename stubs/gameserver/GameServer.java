package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the game's server, which can't be had here: a plain HTTP server on 127.0.0.1 that
 * answers the four API calls the app makes, in the shapes that the app reads. Its shoes and each
 * token's starting energy come from a data file (stubs/game-data.properties).
 */
public class GameServer {
    private final HttpServer server;
    /** type, comfort and stamina of each shoe id */
    private final Map<String, int[]> shoes = new ConcurrentHashMap<>();
    private final Map<String, Integer> energyByToken = new ConcurrentHashMap<>();
    /** the shoe type of each running activity */
    private final Map<Integer, Integer> typeByActivity = new ConcurrentHashMap<>();
    private final AtomicInteger lastActivityId = new AtomicInteger();
    /** The body of the last endActivity request. */
    public volatile JSONObject lastEndActivity;

    public GameServer(String dataFile) throws IOException {
        Properties data = new Properties();
        try (Reader reader = new FileReader(dataFile)) {
            data.load(reader);
        }
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("energy.")) {
                energyByToken.put(key.substring("energy.".length()), Integer.parseInt(data.getProperty(key)));
            } else if (key.startsWith("shoe.")) {
                String[] stats = data.getProperty(key).split(",");
                shoes.put(key.substring("shoe.".length()), new int[] {Integer.parseInt(stats[0]), Integer.parseInt(stats[1]), Integer.parseInt(stats[2])});
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(), token, body).toString();
        } catch (JSONException | NumberFormatException e) {
            reply = "{\"code\":0,\"message\":\"bad request\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Failures answer code 0 and a message, without data. */
    private JSONObject answer(String path, String query, String token, String body) throws JSONException {
        JSONObject reply = new JSONObject();
        if (token == null || !energyByToken.containsKey(token)) {
            return reply.put("code", 0).put("message", "invalid token");
        }
        switch (path) {
            case "/api/Market/getshoes":
                int[] shoe = query == null ? null : shoes.get(query.replace("id=", ""));
                if (shoe == null) {
                    return reply.put("code", 0).put("message", "no such shoe");
                }
                return reply.put("code", 1).put("data", new JSONObject().put("type", shoe[0]).put("comfort", shoe[1]).put("stamina", shoe[2]));
            case "/api/Account/getInfo":
                return reply.put("code", 1).put("data", new JSONObject().put("energy", energyByToken.get(token)));
            case "/api/ActivityControllers/startActivity":
                return startActivity(token, new JSONObject(body), reply);
            case "/api/ActivityControllers/endActivity":
                return endActivity(token, new JSONObject(body), reply);
            default:
                return reply.put("code", 0).put("message", "not found");
        }
    }

    /** Starting costs 5 energy; with less than that, or an unknown shoe, the start is refused. */
    private JSONObject startActivity(String token, JSONObject request, JSONObject reply) throws JSONException {
        int energy = energyByToken.get(token);
        int[] shoe = shoes.get(String.valueOf(request.getInt("shoesId")));
        if (energy < 5 || shoe == null) {
            return reply.put("code", 0).put("message", shoe == null ? "no such shoe" : "not enough energy");
        }
        energyByToken.put(token, energy - 5);
        int activityId = lastActivityId.incrementAndGet();
        typeByActivity.put(activityId, shoe[0]);
        return reply.put("code", 1).put("data", activityId);
    }

    private JSONObject endActivity(String token, JSONObject request, JSONObject reply) throws JSONException {
        lastEndActivity = request;
        Integer type = typeByActivity.remove(request.getInt("activityid"));
        JSONObject data = new JSONObject();
        if (type != null) {
            int maxPieceBox = type == 0 ? 3 : 6;
            // Rewards: a box piece for each full 100 m, up to the shoe type's cap, and a lucky
            // point for each full 50 steps.
            data.put("piecebox", Math.min(maxPieceBox, (int) (request.getDouble("distance") / 100)))
                    .put("lucky", request.getLong("step") / 50)
                    .put("maxpiecebox", maxPieceBox)
                    .put("energy", energyByToken.get(token));
        }
        return reply.put("code", 1).put("data", data);
    }
}
