package yo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the outside location and weather servers: a plain HTTP server on 127.0.0.1 that
 * answers from a data folder (see README, "Local server"):
 * - data/locations/ID.json: a location's info, the form LocationInfoCollection reads;
 * - data/current/ID.json, data/forecast/ID.json: its current weather and forecast.
 * GET /cgi-bin/location_suggestion_search/index.pl/autocomplete?term=T&max_response_count=N
 * [&min_term_length=M] lists the locations whose id (numeric T), name or a word of it, or country
 * starts with T: [{"geoname_id", "name", "value": "name, country"}]. GET /location/info?id=ID,
 * /weather/current?location=ID and /weather/forecast?location=ID give the file; 404 if none.
 */
public class LocalServer {
    private final HttpServer server;
    private final File dataDir;

    public LocalServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = null;
        try {
            if (path.endsWith("/autocomplete")) {
                body = search(query).toString();
            } else if (path.equals("/location/info")) {
                body = readFile("locations", query.get("id"));
            } else if (path.equals("/weather/current")) {
                body = readFile("current", query.get("location"));
            } else if (path.equals("/weather/forecast")) {
                body = readFile("forecast", query.get("location"));
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
            return;
        }
        if (body == null) {
            send(exchange, 404, "not found: " + exchange.getRequestURI());
        } else {
            send(exchange, 200, body);
        }
    }

    private String readFile(String folder, String id) throws IOException {
        if (id == null || !id.matches("[A-Za-z0-9_.-]+")) return null;
        File file = new File(new File(dataDir, folder), id + ".json");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }

    private JSONArray search(Map<String, String> query) throws Exception {
        String term = query.get("term") == null ? "" : query.get("term").trim().toLowerCase(Locale.ROOT);
        int max = query.containsKey("max_response_count") ? Integer.parseInt(query.get("max_response_count")) : 100;
        int minLength = query.containsKey("min_term_length") ? Integer.parseInt(query.get("min_term_length")) : 3;
        JSONArray result = new JSONArray();
        File[] files = new File(dataDir, "locations").listFiles();
        if (term.length() < minLength || files == null) return result;
        Arrays.sort(files);
        for (File file : files) {
            if (result.length() >= max) break;
            JSONObject info = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            String id = info.getString("id"), name = info.getString("name"), country = info.optString("country");
            ArrayList<String> keys = new ArrayList<String>(Arrays.asList(name.toLowerCase(Locale.ROOT).split("[\\s,-]+")));
            keys.add(name.toLowerCase(Locale.ROOT));
            keys.add(country.toLowerCase(Locale.ROOT));
            if (term.matches("[0-9]+")) keys = new ArrayList<String>(Arrays.asList(id));
            for (String key : keys) {
                if (key.startsWith(term)) {
                    JSONObject item = new JSONObject();
                    item.put("geoname_id", id);
                    item.put("name", name);
                    item.put("value", country.isEmpty() ? name : name + ", " + country);
                    result.put(item);
                    break;
                }
            }
        }
        return result;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i == -1 ? pair : pair.substring(0, i), "UTF-8");
            map.put(key, i == -1 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * java yo.server.LocalServer DATA_FOLDER [PORT]: serves until stopped (port 8470 by default,
     * the app's YoServer.url).
     */
    public static void main(String[] args) throws IOException {
        LocalServer s = new LocalServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8470);
        System.out.println("Serving " + args[0] + " at " + s.getUrl());
    }
}
