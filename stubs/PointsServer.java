/*
 * Stand-in for the points server, which can't be had here: a small working replacement on the
 * JDK's HTTP server. Accounts and QR codes come from stubs/points.txt; balances, login keys (usex)
 * and used codes are kept while it runs.
 *
 * Run from the project folder: java stubs/PointsServer.java [port]   (default 8080)
 * and point the app at it with the system property agaspoint.server=http://127.0.0.1:<port>/
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PointsServer {
    private static final Path DIR = Path.of("stubs");

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Integer> balances = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    private final Map<String, Integer> codes = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        PointsServer points = new PointsServer();
        for (String line : Files.readAllLines(DIR.resolve("points.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("account")) {
                points.passwords.put(f[1], f[2]);
                points.balances.put(f[1], Integer.parseInt(f[3]));
            } else if (f[0].equals("code")) {
                points.codes.put(f[1], Integer.parseInt(f[2]));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                points.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Points server stand-in on http://127.0.0.1:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.equals("/img/agas_point.png")) {
            send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve("agas_point.png")));
        } else if (path.equals("/agas_point_android/login.php") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String username = form.getOrDefault("username", "");
            if (!form.getOrDefault("password", "").equals(passwords.get(username))) {
                json(exchange, "exception", "Wrong username or password");
                return;
            }
            String usex = UUID.randomUUID().toString();
            keys.put(username, usex);
            json(exchange, "usex", usex, "point", balances.get(username),
                    "linxcol", base + "web/gotoweb", "linxcol_tukar_point", base + "web/tukarpoint");
        } else if (path.equals("/agas_point_android/point.php") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String username = form.getOrDefault("kode", "");
            String code = form.getOrDefault("qr_code", "");
            if (keys.get(username) == null || !keys.get(username).equals(form.get("usex"))) {
                json(exchange, "exception", "Not logged in; please log in again");
            } else if (!codes.containsKey(code)) {
                json(exchange, "exception", "Unknown QR code: " + code);
            } else if (!usedCodes.add(code)) {
                json(exchange, "exception", "QR code already used: " + code);
            } else {
                balances.merge(username, codes.get(code), Integer::sum);
                json(exchange, "message", codes.get(code) + " points added", "point", balances.get(username));
            }
        } else if (path.equals("/web/gotoweb") || path.equals("/web/tukarpoint")) {
            String usn = parse(exchange.getRequestURI().getRawQuery()).getOrDefault("usn", "");
            String title = path.endsWith("tukarpoint") ? "Exchange points" : "Member page";
            String html = "<html><body><h1>" + title + "</h1><p>Member: " + escape(usn) + "</p><p>Balance: "
                    + balances.getOrDefault(usn, 0) + " points</p></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** Sends a JSON object of the given name and value pairs. */
    private static void json(HttpExchange exchange, Object... pairs) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            json.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(':')
                    .append(value instanceof Number ? value : quote(value));
        }
        send(exchange, 200, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(Object text) {
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
