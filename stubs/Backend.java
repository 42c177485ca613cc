/*
 * Stand-in for the app's back ends, which can't be had here: backend.example (SendUser, GetPlans)
 * and flow.backend.example (the Parse class AppFlow), served over HTTPS on 127.0.0.1:443 with a
 * self-signed certificate made at start. Run: java stubs/Backend.java PLANS_FILE STATE_DIR
 * It writes STATE_DIR/backend.p12 (trust store for the app's JVM, password changeit), logs every
 * request and stored event on stdout, and touches STATE_DIR/ready once it listens.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final char[] PASSWORD = "changeit".toCharArray();
    static final List<String> events = new ArrayList<>();
    static List<String[]> plans;
    static String[] columns;

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8);
        columns = lines.get(0).split("\t");
        plans = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isBlank()) plans.add(line.split("\t", -1));
        }
        Path dir = Path.of(args[1]);
        Files.createDirectories(dir);
        Path store = dir.resolve("backend.p12");
        Files.deleteIfExists(store);
        Files.deleteIfExists(dir.resolve("ready"));
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=backend.example", "-ext", "SAN=dns:backend.example,dns:flow.backend.example",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.start();
        Files.createFile(dir.resolve("ready"));
        System.out.println("backend listening on 127.0.0.1:443 with " + plans.size() + " plans");
    }

    static void handle(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            System.out.println(ex.getRequestMethod() + " " + host + path + " " + body);
            if (host.equals("flow.backend.example") && path.equals("/parse/classes/AppFlow")) {
                appFlow(ex, body);
            } else if (!host.equals("backend.example") || !ex.getRequestMethod().equals("POST")) {
                reply(ex, 404, "{\"error\":\"not found\"}");
            } else if (!tokenValid(ex.getRequestHeaders().getFirst("token"), body)) {
                reply(ex, 403, "{\"error\":\"invalid token\"}");
            } else if (path.equals("/SendUser")) {
                reply(ex, 200, "{\"objectId\":\"" + newId() + "\"}");
            } else if (path.equals("/GetPlans")) {
                reply(ex, 200, "{\"plans\":" + plansOf(field(body, "operator"), field(body, "circle")) + "}");
            } else {
                reply(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    /** A Parse class: POST stores an event, GET lists them; both need an application id. */
    static void appFlow(HttpExchange ex, String body) throws Exception {
        String appId = ex.getRequestHeaders().getFirst("X-Parse-Application-Id");
        // Any application ID but empty or NA is let through, whereas a Parse server accepts only
        // the ID it was configured with.
        if (appId == null || appId.isEmpty() || appId.equals("NA")) {
            reply(ex, 401, "{\"error\":\"unauthorized\"}");
        } else if (ex.getRequestMethod().equals("GET")) {
            synchronized (events) {
                // Query options such as where, limit and order are ignored and every stored event
                // comes back, unlike a Parse server.
                reply(ex, 200, "{\"results\":[" + String.join(",", events) + "]}");
            }
        } else if (body.trim().startsWith("{") && body.trim().endsWith("}")) {
            String id = newId();
            String stored = body.trim().replaceFirst("\\}$", (body.trim().equals("{}") ? "" : ",") + "\"objectId\":\"" + id + "\"}");
            synchronized (events) {
                events.add(stored);
            }
            System.out.println("stored AppFlow event " + stored);
            // Only objectId is returned and stored, while a Parse server also sets createdAt on a
            // new object.
            reply(ex, 201, "{\"objectId\":\"" + id + "\"}");
        } else {
            reply(ex, 400, "{\"error\":\"invalid JSON\"}");
        }
    }

    /** The token is md5Hex(base64(apikey + adid) + body), recomputed from the body itself. */
    static boolean tokenValid(String token, String body) throws Exception {
        String apikey = field(body, "apikey"), adid = field(body, "adid");
        if (token == null || apikey == null || adid == null) return false;
        String base64 = Base64.getEncoder().encodeToString((apikey + adid).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((base64 + body).getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(token);
    }

    /** The JSON array of the plans of that operator and circle, in the data file's order. */
    static String plansOf(String operator, String circle) {
        List<String> out = new ArrayList<>();
        for (String[] row : plans) {
            if (!row[0].equalsIgnoreCase(operator) || !row[1].equalsIgnoreCase(circle)) continue;
            List<String> fields = new ArrayList<>();
            for (int i = 0; i < columns.length && i < row.length; i++) {
                if (!row[i].isEmpty()) fields.add(quote(columns[i]) + ":" + quote(row[i]));
            }
            out.add("{" + String.join(",", fields) + "}");
        }
        return "[" + String.join(",", out) + "]";
    }

    /** A top-level string field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        return m.group(1).replaceAll("\\\\(.)", "$1");
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    static void reply(HttpExchange ex, int status, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
