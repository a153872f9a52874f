/*
 * Stand-in for the pharmacy web API server (city list, regions and pharmacies, feedback, info,
 * logging and push registration). It listens on 127.0.0.1 only and answers from the JSON files
 * in its data folder (cities.json, info.json) and from what it has received; every request is
 * recorded so a test can check what the app sent.
 *
 * Paths, all under baseUrl() = http://127.0.0.1:PORT/eczanewebapi/api/ :
 *   GET  city                                          -> {"Success":true,"CityList":[{"Id","Name"}...]}
 *   GET  pharmacy/{cityId}                             -> {"Success":true,"RegionList":[...]} or
 *                                                         {"Success":false,"ErrorMessage":..} (HTTP 200)
 *   POST feedback                                      -> {"Success":true} for a known PharmacyId, else
 *                                                         {"Success":false,"ErrorMessage":..}
 *   GET  InfoViewWebAPI/InfoView/15                    -> the info object from info.json
 *   POST applogging/AppLoggingService.svc/AppLogging   -> true
 *   POST applogging/AppLoggingService.svc/LocationLogging -> true
 *   POST notification/register                         -> true
 *   anything else                                      -> 404
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves canned JSON over HTTP for tests: the constructor loads cities.json and info.json once,
 * start() binds an HttpServer whose root context sends each exchange through serve() on a cached
 * thread pool, and stop() shuts both down so a later start() can bind again. serve() records every
 * request before routing it, so requests that get a 404 or a 500 still show in requests(). route()
 * chooses by method and by the path below ROOT, and its null result becomes a 404; a
 * RuntimeException while routing becomes a 500. A feedback body is kept for feedback() only when
 * its PharmacyId matches an Id in some city's RegionList/PharmacyList.
 */
public class PharmacyApiServer {

    private static final String HOST = "127.0.0.1";
    private static final String ROOT = "/eczanewebapi/api/";

    private static final String PATH_CITY = "city";
    private static final String PATH_PHARMACY_PREFIX = "pharmacy/";
    private static final String PATH_FEEDBACK = "feedback";
    private static final String PATH_INFO = "InfoViewWebAPI/InfoView/15";
    private static final String PATH_APP_LOGGING = "applogging/AppLoggingService.svc/AppLogging";
    private static final String PATH_LOCATION_LOGGING = "applogging/AppLoggingService.svc/LocationLogging";
    private static final String PATH_PUSH_REGISTER = "notification/register";

    /** One request as received: method, decoded path (with query, if any), headers and body. */
    public static final class Recorded {
        public final String method;
        /** Full path as received, e.g. "/eczanewebapi/api/pharmacy/34" (query appended after '?'). */
        public final String path;
        /** Header names are matched case-insensitively; the lists are unmodifiable. */
        public final Map<String, List<String>> headers;
        /** The request body read as UTF-8; "" when there was none. */
        public final String body;

        Recorded(String method, String path, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        /** First value of the named header (any case), or null. */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + headers + " " + body;
        }
    }

    private final int requestedPort;
    private final JsonArray cities;
    private final JsonObject info;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final List<Recorded> requests = new CopyOnWriteArrayList<Recorded>();
    private final List<String> acceptedFeedback = new CopyOnWriteArrayList<String>();

    private HttpServer server;
    private ExecutorService executor;

    /**
     * Reads cities.json and info.json from dataDir (UTF-8). The server listens only after start();
     * port 0 picks a free port.
     */
    public PharmacyApiServer(int port, File dataDir) {
        this.requestedPort = port;
        this.cities = readJson(new File(dataDir, "cities.json")).getAsJsonArray();
        this.info = readJson(new File(dataDir, "info.json")).getAsJsonObject();
    }

    //region Lifecycle

    public synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), requestedPort), 0);
            s.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            executor = Executors.newCachedThreadPool();
            s.setExecutor(executor);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on " + HOST + ":" + requestedPort, e);
        }
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The port listened on (the actual one after start(), also when 0 was asked for). */
    public synchronized int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** "http://127.0.0.1:" + port + "/eczanewebapi/api/" */
    public String baseUrl() {
        return "http://" + HOST + ":" + port() + ROOT;
    }

    //endregion

    //region Test-facing record

    /** Every request received so far, in arrival order (a snapshot). */
    public List<Recorded> requests() {
        return Collections.unmodifiableList(new ArrayList<Recorded>(requests));
    }

    /** Bodies of the requests whose path (without query) ends with pathSuffix, in arrival order. */
    public List<String> bodies(String pathSuffix) {
        List<String> result = new ArrayList<String>();
        for (Recorded r : requests) {
            String p = r.path;
            int q = p.indexOf('?');
            if (q >= 0) {
                p = p.substring(0, q);
            }
            if (p.endsWith(pathSuffix)) {
                result.add(r.body);
            }
        }
        return result;
    }

    /** Bodies of the feedback requests that were accepted (known PharmacyId), in arrival order. */
    public List<String> feedback() {
        return Collections.unmodifiableList(new ArrayList<String>(acceptedFeedback));
    }

    //endregion

    //region Handling

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);

            Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                headers.put(e.getKey(), Collections.unmodifiableList(new ArrayList<String>(e.getValue())));
            }
            requests.add(new Recorded(method, query == null ? path : path + "?" + query,
                    Collections.unmodifiableMap(headers), body));

            String rel = path.startsWith(ROOT) ? path.substring(ROOT.length()) : null;
            JsonElement answer = rel == null ? null : route(method, rel, body);
            if (answer == null) {
                JsonObject notFound = new JsonObject();
                notFound.addProperty("Message", "No resource matches " + method + " " + path);
                send(exchange, 404, notFound);
            } else {
                send(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("Message", String.valueOf(e));
            send(exchange, 500, error);
        } finally {
            exchange.close();
        }
    }

    /** The answer for a path relative to ROOT, or null for 404. */
    private JsonElement route(String method, String rel, String body) {
        if ("GET".equals(method)) {
            if (PATH_CITY.equals(rel)) {
                return cityList();
            }
            if (rel.startsWith(PATH_PHARMACY_PREFIX) && rel.length() > PATH_PHARMACY_PREFIX.length()
                    && rel.indexOf('/', PATH_PHARMACY_PREFIX.length()) < 0) {
                return regionList(rel.substring(PATH_PHARMACY_PREFIX.length()));
            }
            if (PATH_INFO.equals(rel)) {
                return info;
            }
        } else if ("POST".equals(method)) {
            if (PATH_FEEDBACK.equals(rel)) {
                return feedback(body);
            }
            if (PATH_APP_LOGGING.equals(rel) || PATH_LOCATION_LOGGING.equals(rel) || PATH_PUSH_REGISTER.equals(rel)) {
                return new JsonPrimitive(Boolean.TRUE);
            }
        }
        return null;
    }

    private JsonObject cityList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : cities) {
            JsonObject city = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("Id", city.get("Id"));
            item.add("Name", city.get("Name"));
            list.add(item);
        }
        JsonObject result = success();
        result.add("CityList", list);
        return result;
    }

    private JsonObject regionList(String cityId) {
        JsonObject city = findCity(cityId);
        if (city == null) {
            return failure("City not found: " + cityId);
        }
        JsonObject result = success();
        result.add("RegionList", city.get("RegionList"));
        return result;
    }

    private JsonObject feedback(String body) {
        JsonElement parsed;
        try {
            parsed = new JsonParser().parse(body);
        } catch (JsonParseException e) {
            return failure("Invalid feedback body");
        }
        if (parsed == null || !parsed.isJsonObject()) {
            return failure("Invalid feedback body");
        }
        JsonElement id = parsed.getAsJsonObject().get("PharmacyId");
        if (id == null || id.isJsonNull() || !id.isJsonPrimitive()) {
            return failure("PharmacyId is missing");
        }
        String pharmacyId = id.getAsString();
        if (!pharmacyExists(pharmacyId)) {
            return failure("Pharmacy not found: " + pharmacyId);
        }
        acceptedFeedback.add(body);
        return success();
    }

    //endregion

    //region Data helpers

    private JsonObject findCity(String cityId) {
        for (JsonElement e : cities) {
            JsonObject city = e.getAsJsonObject();
            if (city.get("Id").getAsString().equals(cityId)) {
                return city;
            }
        }
        return null;
    }

    private boolean pharmacyExists(String pharmacyId) {
        for (JsonElement c : cities) {
            for (JsonElement r : array(c.getAsJsonObject(), "RegionList")) {
                for (JsonElement p : array(r.getAsJsonObject(), "PharmacyList")) {
                    JsonElement id = p.getAsJsonObject().get("Id");
                    if (id != null && !id.isJsonNull() && id.getAsString().equals(pharmacyId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("Success", true);
        return o;
    }

    private static JsonObject failure(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Success", false);
        o.addProperty("ErrorMessage", message);
        return o;
    }

    //endregion

    //region IO

    private void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.flush();
    }

    private static JsonElement readJson(File file) {
        try {
            return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file, e);
        } catch (JsonParseException e) {
            throw new IllegalStateException("invalid JSON in " + file, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    //endregion

    /** Runs the server alone: args are [port] [data folder]; defaults 0 and stubs/data. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        final PharmacyApiServer server = new PharmacyApiServer(port, dataDir);
        final CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
                done.countDown();
            }
        }));
        server.start();
        System.out.println("PharmacyApiServer listening at " + server.baseUrl());
        done.await();
    }
}
