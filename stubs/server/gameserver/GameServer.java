// Stand-in for the game's server, which can't be had here: a small HTTP server on loopback that
// answers each server script the app calls, computing every reply from what it was sent and what
// it keeps in memory (Store). Tests start it in-process on a free port; so does the start command.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class GameServer {

    // The app's setting that names the first host it asks.
    public static final String SERVER_SETTING = "reversiworld.server";

    public interface Script {
        // A String reply is sent as UTF-8 text, a byte[] reply as it is.
        Object handle(Request request);
    }

    private final Map<String, Script> scripts = new HashMap<>();
    private final Store store = new Store();
    private HttpServer http;

    public GameServer() {
        AccountScripts.register(this);
        SocialScripts.register(this);
        PurchaseScripts.register(this);
        SettingsScripts.register(this);
        RankingScripts.register(this);
        ChatScripts.register(this);
        GameScripts.register(this);
        LobbyScripts.register(this);
    }

    public void register(String scriptName, Script script) {
        scripts.put(scriptName, script);
    }

    public Store store() {
        return store;
    }

    // Starts on a free loopback port and points the app's setting at it.
    public GameServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::answer);
        http.start();
        System.setProperty(SERVER_SETTING, "http://" + address());
        return this;
    }

    public void stop() {
        http.stop(0);
        System.clearProperty(SERVER_SETTING);
    }

    // "host:port" as the app stores it.
    public String address() {
        return http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Script script = scripts.get(path.substring(path.lastIndexOf('/') + 1));
        byte[] reply;
        int status = 200;
        if (!hasBasicCredentials(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = new byte[0];
        } else if (script == null) {
            status = 404;
            reply = new byte[0];
        } else {
            Object answer;
            synchronized (store) {
                answer = script.handle(new Request(parseForm(readBody(exchange.getRequestBody()))));
            }
            reply = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    // "Basic " and base64 of "id:secret".
    private static boolean hasBasicCredentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            return new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).indexOf(':') > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static class Request {
        private final Map<String, String> params;

        Request(Map<String, String> params) {
            this.params = params;
        }

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public String email() {
            return get("email").toLowerCase();
        }

        // The account whose email and password the request carries, or null.
        public Store.Account authenticated(Store store) {
            Store.Account account = store.accounts.get(email());
            return account != null && account.password.equals(get("password")) ? account : null;
        }
    }
}
