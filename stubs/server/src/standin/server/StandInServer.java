// Stand-in for the app's web servers (sign-in, licence check, projects, blasts, uploads, app
// version), which can't be had here. It serves the app's fixed URLs on ports 80 (http) and 443
// (https, with the certificate that build/standin-tls.sh makes) once the JVM maps their host
// names to this machine (stubs/server/hosts). It answers from its data files and keeps what the
// app sends in memory for the life of the server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * handle strips the port from the Host header and merges query and body fields, where a body field
 * wins over a query field of the same name. It routes host plus path through synchronizedAnswer,
 * whose lock serializes the HTTP and HTTPS listeners' access to the token map and blast data; an
 * unknown route gives 404, and a RuntimeException gives status 200 with error text. signIn issues
 * a random token mapped to the user's email, and blast reads need that token plus a project whose
 * login matches the email. Uploads change the parsed blast objects in place, so a later
 * blast_formater.php read returns them.
 */
public class StandInServer {
    public static final Path DATA = Paths.get("stubs/server/data");
    public static final Path KEYSTORE = Paths.get("target/standin-tls/server.p12");

    private final JsonArray users, projects, blasts;
    private final JsonObject appVersion;
    /** Tokens issued by auth.php, with the email of their user. */
    private final Map<String, String> tokens = new HashMap<>();
    /** The account a blast's deviations were last uploaded under. */
    public volatile String deviationsLogin;
    private HttpServer http;
    private HttpsServer https;

    public StandInServer(Path data) throws IOException {
        users = read(data.resolve("users.json")).getAsJsonArray();
        projects = read(data.resolve("projects.json")).getAsJsonArray();
        blasts = read(data.resolve("blasts.json")).getAsJsonArray();
        appVersion = read(data.resolve("app_version.json")).getAsJsonObject();
    }

    private static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Listens on 80 and 443 of 127.0.0.1. */
    public StandInServer start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
        http.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE.toFile())) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
            form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            answer = synchronizedAnswer(host + exchange.getRequestURI().getPath(), form);
            if (answer == null) {
                answer = "no such page";
                status = 404;
            }
        } catch (RuntimeException e) {
            answer = "error: " + e.getMessage();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String synchronizedAnswer(String where, Map<String, String> form) {
        switch (where) {
            case "dev.minetools.example/auth.php": return signIn(form.get("email"), form.get("password"));
            case "dev.minetools.example/license_status.php": return licenceStatus();
            case "dev.minetools.example/app_version.json": return appVersion.toString();
            case "analytics.minetools.example/": return "ok";
            case "www.company.example/myserver/APIProjects.php": return projectsOf(form.get("login"));
            case "dev.o-pitblast.com/blast_list_formater.php": return blastList(form.get("token"), form.get("pid"));
            case "dev.o-pitblast.com/blast_formater.php":
            case "dev.company.example/blast_formater.php": return blastFile(form.get("token"), form.get("id"));
            case "www.minetools.example/myserver/APIBlasts.php":
                if ("setDeviation".equals(form.get("p"))) return setDeviation(form);
                if ("setDeviations".equals(form.get("p"))) {
                    deviationsLogin = form.get("login");
                    return setDeviations(form.get("json"));
                }
                break;
            case "server.minetools.example/APIBlasts.php":
                if ("setHoleComment".equals(form.get("p"))) return setHoleComments(form.get("json"));
                break;
        }
        return null;
    }

    private String signIn(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
            return result("Please enter your email and password").toString();
        for (JsonElement u : users) {
            JsonObject user = u.getAsJsonObject();
            if (user.get("email").getAsString().equalsIgnoreCase(email)) {
                if (!user.get("password").getAsString().equals(password)) return result("Wrong password").toString();
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.get("email").getAsString());
                JsonObject data = new JsonObject();
                data.addProperty("name", user.get("name").getAsString());
                data.addProperty("email", user.get("email").getAsString());
                data.addProperty("token", token);
                JsonObject reply = result("ok");
                reply.add("data", data);
                reply.add("devices", user.get("devices"));
                return reply.toString();
            }
        }
        return result("Unknown user").toString();
    }

    /** The licence check: this stand-in refuses every token. */
    private String licenceStatus() {
        JsonObject reply = result("No valid licence for this account");
        reply.add("devices", new JsonArray());
        return reply.toString();
    }

    private String projectsOf(String login) {
        JsonArray list = new JsonArray();
        for (JsonElement p : projects) {
            JsonObject project = p.getAsJsonObject();
            if (project.get("login").getAsString().equalsIgnoreCase(String.valueOf(login))) {
                JsonObject item = project.deepCopy();
                item.remove("login");
                list.add(item);
            }
        }
        return list.toString();
    }

    private boolean mayRead(String token, String projectId) {
        String email = tokens.get(token);
        if (email == null) return false;
        for (JsonElement p : projects) {
            JsonObject project = p.getAsJsonObject();
            if (project.get("ServerId").getAsString().equals(projectId)
                    && project.get("login").getAsString().equalsIgnoreCase(email)) return true;
        }
        return false;
    }

    private String blastList(String token, String projectId) {
        if (tokens.get(token) == null) return result("Invalid token").toString();
        JsonArray list = new JsonArray();
        for (JsonElement b : blasts) {
            JsonObject blast = b.getAsJsonObject();
            if (blast.get("project").getAsString().equals(projectId) && mayRead(token, projectId)) {
                JsonObject item = new JsonObject();
                for (String key : new String[]{"id", "blast_name", "location_name", "access_level", "location_lat", "location_lon"})
                    if (blast.has(key)) item.add(key, blast.get(key));
                list.add(item);
            }
        }
        JsonObject reply = result("ok");
        reply.add("blasts", list);
        return reply.toString();
    }

    private JsonObject blast(String id) {
        for (JsonElement b : blasts)
            if (b.getAsJsonObject().get("id").getAsString().equals(id)) return b.getAsJsonObject();
        return null;
    }

    private String blastFile(String token, String id) {
        JsonObject blast = blast(id);
        if (tokens.get(token) == null) return result("Invalid token").toString();
        if (blast == null || !mayRead(token, blast.get("project").getAsString())) return result("Blast not found").toString();
        JsonObject reply = blast.deepCopy();
        reply.remove("project");
        reply.addProperty("result", "ok");
        return reply.toString();
    }

    private JsonObject hole(String blastId, int number) {
        JsonObject blast = blast(blastId);
        if (blast == null) return null;
        for (JsonElement h : blast.getAsJsonArray("holes"))
            if (h.getAsJsonObject().get("nu").getAsInt() == number) return h.getAsJsonObject();
        return null;
    }

    private String setDeviation(Map<String, String> form) {
        JsonObject hole = hole(form.get("blastId"), Integer.parseInt(form.get("holeNumber")));
        if (hole == null) return "error: no such hole";
        hole.add("survey", JsonParser.parseString(form.get("json")).getAsJsonArray());
        hole.addProperty("matched", true);
        return "ok";
    }

    private String setDeviations(String json) {
        JsonObject upload = JsonParser.parseString(json).getAsJsonObject();
        String blastId = upload.get("blastId").getAsString();
        for (JsonElement h : upload.getAsJsonArray("holes")) {
            JsonObject hole = hole(blastId, h.getAsJsonObject().get("holeId").getAsInt());
            if (hole == null) return "error: no such hole";
            hole.add("survey", h.getAsJsonObject().get("points"));
            hole.addProperty("matched", true);
        }
        return "ok";
    }

    private String setHoleComments(String json) {
        JsonObject upload = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement c : upload.getAsJsonArray("holes")) {
            JsonObject hole = hole(upload.get("blastId").getAsString(), c.getAsJsonObject().get("holeNu").getAsInt());
            if (hole == null) return "error: no such hole";
            hole.add("DevCo", c.getAsJsonObject().get("comment"));
        }
        return "ok";
    }

    private static JsonObject result(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", text);
        return reply;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return form;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}
