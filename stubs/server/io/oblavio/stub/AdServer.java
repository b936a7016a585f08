// Stand-in for the ad service (core.adnetwork.example and api.example), on loopback. It answers
// device registration with the config of ads.json, ad requests with the ad of that file for the
// request's type and unit (a fresh "rt" token each time, no ad for an unknown unit), consume and
// invalidate reports for the tokens it issued, and the install id URL. Every request is recorded.
package io.oblavio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServer {

    /** One request as received; the path leaves out the "/test" of test-mode URLs. */
    public static class Request {
        public final String path;
        public final Map<String, String> fields;

        Request(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }
    }

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, JSONObject> issued = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public AdServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/ads.json")), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "{\"code\":500}");
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests whose path starts with prefix, in the order they came. */
    public List<Request> requests(String prefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests)
            if (request.path.startsWith(prefix)) found.add(request);
        return found;
    }

    private void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v1/test/", "/v1/");
        Map<String, String> fields = parseForm(exchange.getRequestURI().getRawQuery());
        fields.putAll(parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8")));
        requests.add(new Request(path, fields));
        String[] parts = path.split("/");

        if (path.equals("/v1/ugi")) {
            send(exchange, 200, "iid-" + UUID.randomUUID());
        } else if (path.equals("/v1/device") || path.equals("/v1/ad")) {
            if (!contains(data.getJSONArray("publishers"), fields.get("pi"))) {
                send(exchange, 200, "{\"code\":403}");
            } else if (path.equals("/v1/device")) {
                send(exchange, 200, new JSONObject().put("code", 200)
                        .put("result", new JSONObject().put("config", data.getJSONObject("config"))).toString());
            } else {
                JSONObject ad = findAd(fields.get("t"), fields.get("aui"));
                JSONObject reply = new JSONObject().put("code", 200);
                if (ad != null) reply.put("result", issue(ad));
                send(exchange, 200, reply.toString());
            }
        } else if (path.startsWith("/v1/ad/invalidate/") && parts.length == 6) {
            send(exchange, 200, "{\"code\":" + (issued.containsKey(parts[4]) ? 200 : 404) + "}");
        } else if (path.startsWith("/v1/ad/") && parts.length >= 5) {
            JSONObject ad = issued.get(parts[parts.length - 2]);
            boolean known = ad != null && ad.getString("at").equals(parts[parts.length - 1]);
            send(exchange, 200, "{\"code\":" + (known ? 200 : 404) + "}");
        } else {
            send(exchange, 404, "{\"code\":404}");
        }
    }

    private JSONObject findAd(String type, String unit) throws Exception {
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (String.valueOf(ad.getInt("t")).equals(type) && ad.getString("unit").equals(unit)) return ad;
        }
        return null;
    }

    /** A copy of the ad, and of its child, each with a token of its own. */
    private JSONObject issue(JSONObject ad) throws Exception {
        JSONObject result = new JSONObject(ad.toString());
        result.remove("t");
        result.remove("unit");
        result.put("rt", UUID.randomUUID().toString());
        issued.put(result.getString("rt"), result);
        if (result.has("child")) result.put("child", issue(result.getJSONObject("child")));
        return result;
    }

    private static boolean contains(JSONArray values, String value) throws Exception {
        for (int i = 0; i < values.length(); i++)
            if (values.getString(i).equals(value)) return true;
        return false;
    }

    private static Map<String, String> parseForm(String form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        if (form == null || form.isEmpty()) return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Runs the server on the port given (8080 by default) until the process ends. */
    public static void main(String[] args) throws Exception {
        AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in ad server at " + server.url()
                + "; run the app with -Doblavio.server=" + server.url());
    }
}
