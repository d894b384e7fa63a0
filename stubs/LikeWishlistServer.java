/*
 * Stand-in for the app's like/wishlist web service, which can't be had here.
 * Start: java stubs/LikeWishlistServer.java [port]   (port 8080 by default, on localhost)
 * Every request is a form POST to /likewishlist, answered with JSON: success ("true" or "false"),
 * success_msg and, for like_wishlist=get, last_record. Records live in memory.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LikeWishlistServer {
    /** Records by user_id and vender_id. */
    private static final Map<String, Map<String, String>> records = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/likewishlist", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            byte[] reply = answer(form).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("like/wishlist stand-in listening on http://localhost:" + port + "/likewishlist");
    }

    private static synchronized String answer(Map<String, String> form) {
        String user = form.getOrDefault("user_id", "");
        String action = form.getOrDefault("like_wishlist", "");
        String vendor = form.getOrDefault("vender_id", "");
        if (user.isEmpty()) {
            return reply("false", "user_id is missing: please sign in", "");
        }
        if (action.equals("get")) {
            Map<String, String> record = records.get(user + "\n" + vendor);
            return reply("true", "ok", ",\"last_record\":[" + (record == null ? "" : json(record)) + "]");
        }
        if (action.equals("like") || action.equals("wishlist")) {
            Map<String, String> record = records.computeIfAbsent(user + "\n" + vendor, key -> new LinkedHashMap<>(
                    Map.of("id", String.valueOf(records.size() + 1), "user_id", user, "vender_id", vendor)));
            record.put("liked", form.getOrDefault("liked", ""));
            record.put("wishlist", form.getOrDefault("wishlist", ""));
            return reply("true", action + " saved", "");
        }
        return reply("false", "unknown like_wishlist: " + action, "");
    }

    private static String reply(String success, String message, String more) {
        return "{\"success\":\"" + success + "\",\"success_msg\":" + quote(message) + more + "}";
    }

    private static String json(Map<String, String> record) {
        StringBuilder json = new StringBuilder();
        for (Map.Entry<String, String> entry : record.entrySet()) {
            json.append(json.length() == 0 ? "{" : ",").append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return quoted.append('"').toString();
    }
}
