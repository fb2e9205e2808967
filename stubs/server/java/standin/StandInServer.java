// Stand-in for the app's servers, all on this machine: the Firebase tree (/firebase/<path>.json),
// the Git host (/git/<file>), the profile API (<base URL>profile and <base URL>myip) and the VPN
// server. It answers from the data files in stubs/server/data and from the request.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends all HTTP paths through one handler on loopback that logs the request, checks the down list
 * and then answers from the data files. The VPN listener runs on its own daemon thread and starts
 * a daemon thread per client. Calls to start after the first return at once.
 */
public class StandInServer {

    /** The ports that the app's settings and the data files name. */
    public static final int HTTP_PORT = 8765;
    public static final int VPN_PORT = 8766;
    private static final Path DATA = Paths.get("stubs/server/data");

    /** The profile data file in use, in stubs/server/data. */
    public static volatile String profiles = "profiles.json";
    /** Path prefixes whose servers are down: they answer 503. */
    public static final List<String> down = new CopyOnWriteArrayList<>();
    /** Every HTTP request as path and query, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static boolean started;

    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        http.createContext("/", StandInServer::answer);
        http.start();
        ServerSocket vpn = new ServerSocket(VPN_PORT, 50, loopback);
        daemon(() -> {
            while (true) {
                Socket client = vpn.accept();
                daemon(() -> tunnel(client));
            }
        });
        started = true;
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (IOException e) {
                // the peer is gone
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static JsonElement read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(DATA.resolve(file)));
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        requests.add(uri.toString());
        String body = null;
        if (down.stream().anyMatch(path::startsWith)) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        // The request method and query parameters are never looked at, so a PUT, PATCH or DELETE
        // gets the stored node back and the file is left unchanged. The Firebase REST API instead
        // writes or removes data for those methods.
        if (path.startsWith("/firebase/") && path.endsWith(".json")) {
            JsonElement node = read("firebase.json");
            for (String key : path.substring("/firebase/".length(), path.length() - ".json".length()).split("/")) {
                if (!key.isEmpty()) {
                    node = node.isJsonObject() && node.getAsJsonObject().has(key) ? node.getAsJsonObject().get(key) : JsonNull.INSTANCE;
                }
            }
            body = node.toString();
        } else if (path.startsWith("/git/")) {
            Path file = DATA.resolve(path.substring(1)).normalize();
            if (file.startsWith(DATA.resolve("git")) && Files.isRegularFile(file)) {
                body = Files.readString(file);
            }
        } else if (path.endsWith("/myip")) {
            JsonObject address = new JsonObject();
            address.addProperty("youare", caller(exchange));
            body = address.toString();
        } else if (path.endsWith("/profile")) {
            body = profile(query(uri, "type"), query(uri, "country"), caller(exchange)).toString();
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String caller(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private static String query(URI uri, String name) {
        for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The country's profile of that type; an unknown one is an error that carries the default profile. */
    private static JsonObject profile(String type, String country, String caller) throws IOException {
        JsonObject data = read(profiles).getAsJsonObject();
        JsonObject answer = entry(data, country, type);
        if (answer == null) {
            answer = entry(data, "default", type);
            answer = answer == null ? new JsonObject() : answer;
            answer.addProperty("error", true);
            answer.addProperty("errorLog", "No " + type + " server for " + country);
        }
        answer.addProperty("myip", caller);
        return answer;
    }

    private static JsonObject entry(JsonObject data, String country, String type) {
        JsonElement types = data.get(country);
        return types != null && types.getAsJsonObject().has(type) ? types.getAsJsonObject().getAsJsonObject(type) : null;
    }

    /** The VPN server: accepts only a login that the profile data holds, then answers keep-alives. */
    private static void tunnel(Socket socket) throws IOException {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String[] login = String.valueOf(in.readLine()).split(" ");
            boolean accepted = login.length == 3 && login[0].equals("LOGIN") && holds(read(profiles), login[1], login[2]);
            out.write(accepted ? "OK\n" : "DENIED\n");
            out.flush();
            for (String line; accepted && (line = in.readLine()) != null; ) {
                if (line.startsWith("PING ")) {
                    out.write("PONG " + line.substring(5) + "\n");
                    out.flush();
                }
            }
        }
    }

    private static boolean holds(JsonElement data, String user, String password) {
        if (!data.isJsonObject()) {
            return false;
        }
        JsonObject object = data.getAsJsonObject();
        if (object.has("username") && object.get("username").getAsString().equals(user)
                && object.has("password") && object.get("password").getAsString().equals(password)) {
            return true;
        }
        for (Map.Entry<String, JsonElement> child : object.entrySet()) {
            if (holds(child.getValue(), user, password)) {
                return true;
            }
        }
        return false;
    }
}
