/*
 * Stand-in for the app's ringtone servers, on the JDK's own HTTP server: the API under /rest/
 * (the paths of RequestConfig's URL formats and of the config's full URLs) and the media under
 * /ringstorage/. Every reply is computed from the request and the data folder (system property
 * stub.server.data, default stubs/server-data); every request, pings, new-ringtone requests and
 * reports included, is appended to the log (stub.server.log, default target/stub-server.log). Listens on 127.0.0.2 (the app refuses
 * /localhost and /127.0.0.1) at the port of stub.server.port (default 8089).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class StubServer {
    /** The "top new", "top downloads" and "top new in world" keywords, the first three the app reads. */
    static final String LATEST = "topnew", TOP = "topdown", WORLD = "topworld";
    static final int LIST_SIZE = 20;

    /** A catalogue entry; the app reads id, name and url (relative to the storage). */
    static class Tone {
        String id;
        String name;
        String url;
        String date;
        int downloads;
    }

    static class Countries {
        Map<String, String> languages;
        List<Map<String, Object>> defaults;
    }

    private final Gson gson = new Gson();
    private final File data = new File(System.getProperty("stub.server.data", "stubs/server-data"));
    private final File log = new File(System.getProperty("stub.server.log", "target/stub-server.log"));
    private final List<Tone> tones = read("catalogue.json", new TypeToken<List<Tone>>() {}.getType());
    private final HttpServer server;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.2", port), 0);
        api("keywords", q -> envelope(List.of(Map.of("keyword", keywords(country(q.get("lc")))))));
        api("top", q -> envelope(sorted(tones, Comparator.comparingInt((Tone t) -> -t.downloads), 0, LIST_SIZE)));
        api("latest", q -> envelope(sorted(tones, Comparator.comparing((Tone t) -> t.date).reversed(), 0, LIST_SIZE)));
        api("ringtones", this::search);
        api("suggestion", this::suggest);
        api("moreapps", q -> envelope(read("moreapps.json", new TypeToken<List<JsonObject>>() {}.getType())));
        api("notify", this::notifications);
        api("country", q -> countries().languages.get(String.valueOf(q.get("lang")).toLowerCase()));
        api("default", this::defaults);
        api("origin", q -> Map.of("lang", language(q.get("lc")) + "_" + country(q.get("lc")),
                "storageOrigin", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/ringstorage/"));
        api("download", this::download);
        for (String ping : new String[]{"click", "request", "report"}) {
            api(ping, q -> envelope(List.of()));
        }
        server.createContext("/ringstorage/", this::media);
        server.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("stub.server.port", 8089));
    }

    /** Search: the catalogue filtered by keyword ("topworld": all, newest first), paged by skip and count. */
    private Object search(Map<String, String> q) {
        String keyword = q.getOrDefault("keyword", "").toLowerCase().trim();
        List<Tone> found = WORLD.equals(keyword) ? tones : tones.stream().filter(t -> t.name.toLowerCase().contains(keyword)).collect(Collectors.toList());
        return envelope(sorted(found, Comparator.comparing((Tone t) -> t.date).reversed(), integer(q.get("skip")), integer(q.get("count"))));
    }

    /** Suggestions: the names with a word starting with the typed prefix, at most count of them. */
    private Object suggest(Map<String, String> q) {
        String prefix = q.getOrDefault("keyword", "").toLowerCase().trim();
        List<Tone> found = tones.stream().filter(t -> (" " + t.name.toLowerCase()).contains(" " + prefix)).collect(Collectors.toList());
        return envelope(sorted(found, Comparator.comparing((Tone t) -> t.name), 0, integer(q.get("count"))));
    }

    /** Notifications of the reason asked ("none" or "open"), leaving out the ids the app has seen. */
    private Object notifications(Map<String, String> q) {
        List<String> seen = Arrays.asList(q.getOrDefault("seen", "").split(","));
        List<JsonObject> all = read("notifications.json", new TypeToken<List<JsonObject>>() {}.getType());
        return envelope(all.stream().filter(n -> n.get("reason").getAsString().equals(q.get("reason")) && !seen.contains(n.get("id").getAsString())).collect(Collectors.toList()));
    }

    /** The ServerInfo entry of the country named (else "OT"), its ringtone ids looked up in the catalogue. */
    private Object defaults(Map<String, String> q) {
        List<Map<String, Object>> entries = countries().defaults;
        Map<String, Object> entry = entries.stream().filter(e -> e.get("country").equals(String.valueOf(q.get("country")).toUpperCase())).findFirst()
                .orElse(entries.stream().filter(e -> "OT".equals(e.get("country"))).findFirst().orElseThrow());
        List<Map<String, String>> ringtones = new ArrayList<>();
        for (Object id : (List<?>) entry.get("ringtones")) {
            tones.stream().filter(t -> t.id.equals(id)).forEach(t -> ringtones.add(Map.of("id", t.id, "name", t.name, "path", t.url)));
        }
        return Map.of("ServerInfo", List.of(Map.of("country", entry.get("country"), "pageId", entry.get("pageId"), "ringtones", ringtones)));
    }

    /** A download ping counts toward that ringtone's downloads. */
    private Object download(Map<String, String> q) {
        tones.stream().filter(t -> t.id.equals(q.get("id"))).forEach(t -> t.downloads++);
        return envelope(List.of());
    }

    private String keywords(String country) {
        Map<String, List<String>> all = read("keywords.json", new TypeToken<Map<String, List<String>>>() {}.getType());
        List<String> words = new ArrayList<>(List.of(LATEST, TOP, WORLD));
        words.addAll(all.getOrDefault(country, all.get("OT")));
        return String.join(", ", words);
    }

    /** The country of a language-country such as "en_US"; for "OT" the language's country from the table. */
    private String country(String lc) {
        String country = lc != null && lc.indexOf('_') > 0 ? lc.substring(lc.indexOf('_') + 1).toUpperCase() : "OT";
        return "OT".equals(country) ? countries().languages.getOrDefault(language(lc), "OT") : country;
    }

    private static String language(String lc) {
        return lc == null ? "" : lc.split("_")[0].toLowerCase();
    }

    private Countries countries() {
        return read("countries.json", Countries.class);
    }

    /** Appends one line per request (its type and arguments) to the log. */
    private void log(String type, Object arguments) throws IOException {
        log.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer out = new FileWriter(log, StandardCharsets.UTF_8, true)) {
            out.write(Instant.now() + " " + type + " " + arguments + "\n");
        }
    }

    private static Map<String, Object> envelope(List<?> items) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "ok");
        reply.put("message", "");
        reply.put("data", items);
        return reply;
    }

    private static List<Tone> sorted(List<Tone> list, Comparator<Tone> order, int skip, int count) {
        return list.stream().sorted(order).skip(skip).limit(count).collect(Collectors.toList());
    }

    private static int integer(String value) {
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private <T> T read(String name, Type type) {
        try {
            return gson.fromJson(Files.readString(new File(data, name).toPath()), type);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** One handler per request type: a String reply is plain text, null is 404, anything else JSON. */
    private void api(String name, Function<Map<String, String>, Object> handler) {
        server.createContext("/rest/" + name, ex -> {
            Object reply;
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            log(name, q);
            try {
                reply = handler.apply(q);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = null;
            }
            String text = reply instanceof String ? (String) reply : gson.toJson(reply);
            send(ex, reply == null ? 404 : 200, reply instanceof String ? "text/plain" : "application/json; charset=utf-8",
                    reply == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
        });
    }

    private void media(HttpExchange ex) throws IOException {
        log("media", ex.getRequestURI().getPath());
        File file = new File(data, ex.getRequestURI().getPath().substring(1));
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(new File(data, "ringstorage").getCanonicalPath());
        send(ex, found ? 200 : 404, file.getName().endsWith(".png") ? "image/png" : "audio/mpeg", found ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
