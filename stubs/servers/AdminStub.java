// Stand-in for the admin and update server (admin.example, updates.example): HTTPS on 127.0.0.1,
// reached through a hosts file and a trust store given to the JVM. As a licence server its
// check-in always refuses. Device settings and the update manifest come from stubs/admin/; KM CSV
// and screenshot uploads are stored as files. A bearer token, where one is sent, must be the one
// in stubs/admin/token.txt; device settings and the device update manifest require it. Uploads
// without one are taken: the real server's upload token comes from the check-in refused here.
// Run: java stubs/servers/AdminStub.java PORT KEYSTORE.p12 [DATA_DIR] [OUT_DIR]; tests start it in-process.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdminStub {
    private final Path data;
    private final Path out;
    private final AtomicInteger uploads = new AtomicInteger();

    AdminStub(Path data, Path out) {
        this.data = data;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), Path.of(args[1]),
                Path.of(args.length > 2 ? args[2] : "stubs/admin"), Path.of(args.length > 3 ? args[3] : "target/stubs"));
        System.out.println("admin stand-in on https://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpsServer start(int port, Path keystore, Path data, Path out) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        AdminStub stub = new AdminStub(data, out);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (java.security.GeneralSecurityException error) {
            throw new IOException(error);
        }
    }

    private void route(HttpExchange exchange) throws IOException, java.security.GeneralSecurityException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = Files.readString(data.resolve("token.txt")).strip();
        boolean authorized = ("Bearer " + token).equals(auth);
        if (auth != null && !authorized) {
            reply(exchange, 401, "{\"error\": \"unknown token\"}");
            return;
        }
        String[] update = Files.readString(data.resolve("update.txt")).strip().split(";");
        Path apk = data.resolve("pik-sklad-" + update[1] + ".apk");
        switch (path) {
            case "/healthz":
                reply(exchange, 200, "{\"status\": \"ok\"}");
                break;
            case "/api/v1/check-ins":
                reply(exchange, 403, "{\"error\": \"licence refused\"}");
                break;
            case "/api/v1/device-settings":
                if (!authorized) {
                    reply(exchange, 401, "{\"error\": \"token required\"}");
                    break;
                }
                String deviceId = query.getOrDefault("device_id", "");
                for (String line : Files.readAllLines(data.resolve("device-settings.txt"), StandardCharsets.UTF_8)) {
                    String[] parts = line.split(";", -1);
                    if (!line.startsWith("#") && parts.length == 4 && parts[0].equals(deviceId)) {
                        reply(exchange, 200, "{\"base_url\": \"" + parts[1] + "\", \"login\": \"" + parts[2] + "\", \"password\": \"" + parts[3] + "\"}");
                        return;
                    }
                }
                reply(exchange, 404, "{\"error\": \"no settings\"}");
                break;
            case "/api/v1/km-csv":
            case "/api/v1/screenshots":
                String kind = path.endsWith("km-csv") ? "km-csv" : "screenshots";
                Path folder = Files.createDirectories(out.resolve(kind));
                String name = kind + "-" + query.getOrDefault("device_id", "device") + "-" + uploads.incrementAndGet() + (kind.equals("km-csv") ? ".csv" : ".png");
                Files.write(folder.resolve(name), exchange.getRequestBody().readAllBytes());
                reply(exchange, 200, "{\"file\": \"" + name + "\"}");
                break;
            case "/download/version.json":
            case "/api/v1/app-update":
                if (path.startsWith("/api/") && !authorized) {
                    reply(exchange, 401, "{\"error\": \"token required\"}");
                    break;
                }
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
                reply(exchange, 200, "{\"versionCode\": " + update[0] + ", \"versionName\": \"" + update[1] + "\", \"apkUrl\": \"https://updates.example/download/"
                        + apk.getFileName() + "\", \"sha256\": \"" + sha + "\"}");
                break;
            default:
                if (path.equals("/download/" + apk.getFileName())) {
                    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    byte[] bytes = Files.readAllBytes(apk);
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                } else {
                    reply(exchange, 404, "{\"error\": \"not found\"}");
                }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
