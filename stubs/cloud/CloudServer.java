/*
 * Stand-in für den Cloud-Server der App, der hier nicht zu haben ist: ein kleiner HTTP-Server
 * (com.sun.net.httpserver) mit den Konten aus stubs/accounts.json. "login" (POST, E-Mail und
 * Passwort oder configurationUniqueId) antwortet mit Konfigurations-ID und Doctypen des Kontos,
 * "upload" (POST) behält die Datei, "notifications" liefert die Nachrichten; sonst 401.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudServer {
    public final List<String> requests = new CopyOnWriteArrayList<>(); //Pfade der Anfragen
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>(); //"<ID>/<Datei>" -> Inhalt
    private final JSONArray accounts;
    private final HttpServer server;

    public CloudServer(int port) throws IOException, JSONException {
        accounts = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/accounts.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        path = path.substring(path.lastIndexOf('/') + 1);
        requests.add(path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String id = exchange.getRequestHeaders().getFirst("Configuration-Id"), answer = null;
        try {
            JSONObject login = path.equals("login") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
            JSONObject account = login != null ? account(login.optString("configurationUniqueId"), login) : account(id, null);
            if (account != null && login != null) {
                answer = new JSONObject().put("configurationUniqueId", account.getString("configurationUniqueId"))
                        .put("documentTypes", account.getJSONArray("documentTypes")).toString();
            } else if (account != null && path.equals("upload")) {
                uploads.put(id + "/" + exchange.getRequestHeaders().getFirst("File-Name"), body);
                answer = "{}";
            } else if (account != null && path.equals("notifications")) {
                answer = account.getJSONArray("notifications").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 401 : 200, out.length > 0 ? out.length : -1);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    //Konto zur Konfigurations-ID, oder zu E-Mail und Passwort des Log-Ins
    private JSONObject account(String id, JSONObject login) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("configurationUniqueId").equals(id) || login != null
                    && account.getString("email").equals(login.optString("email"))
                    && account.getString("password").equals(login.optString("password")))
                return account;
        }
        return null;
    }
}
