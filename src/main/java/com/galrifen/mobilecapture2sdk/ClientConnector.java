/*
 * Keeps one user's session with the cloud: login posts JSON with the device token to the login
 * path, and the returned configuration supplies the configuration id and doctype list that later
 * requests and the UI use. Each successful login also stores a salted PBKDF2 hash of the password
 * with that configuration in the user's cache folder, and a later login falls back on it when the
 * server can't be reached and offline use is on. setCachePaths has to run before login,
 * checkLostSession and checkLostUploads, since they all resolve files under cachePath. Login
 * results reach the caller on the main thread; the background tasks report through files and
 * fields.
 */
package com.galrifen.mobilecapture2sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Client der App für ihre Cloud: meldet den Benutzer an, hält seine Doctypen und sendet, was
 * liegen geblieben ist. Spricht HTTP und JSON mit der Base URL.
 */
public class ClientConnector {

    public interface LoadCallback {
        void loadCompleted(boolean success, Throwable throwable);
    }

    //Standard-Server: die Cloud auf diesem Rechner
    private static final String DEFAULT_BASE_URL = "http://localhost:8765/";

    /**
     * volatile so that a URL set on one thread is seen by send running in the upload and
     * notification threads.
     */
    private volatile String baseUrl = DEFAULT_BASE_URL;
    private volatile boolean offlineEnabled;
    private String deviceUniqueToken = "";
    /**
     * Set by useConfiguration and kept across later logins, so only requests made before the first
     * accepted configuration go without the Configuration-Id header.
     */
    private String configurationUniqueId;
    private File cachePath; //Ordner des Benutzers im Cache der App
    /**
     * Starts empty so getDocumentTypes never returns null before a login; each accepted
     * configuration replaces the whole array.
     */
    private JSONArray documentTypes = new JSONArray();
    /**
     * The entry picked by selectDocumentType; null until a choice is made.
     */
    private JSONObject documentType;
    private JSONArray notificationMessages;
    /**
     * Posts login results to the main thread, whichever thread called login.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static NetworkInfo activeNetwork(Context ctx) {
        return ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /**
     * False when there is no active network at all, as well as when one exists but is not
     * connected.
     */
    public static boolean isConnected(Context ctx) {
        NetworkInfo network = activeNetwork(ctx);
        return network != null && network.isConnected();
    }

    public void setCustomConfigurationBaseUrl(String url) {
        baseUrl = url;
    }

    public void resetCustomConfigurationBaseUrl() {
        baseUrl = DEFAULT_BASE_URL;
    }

    public void setDeviceUniqueToken(String token) {
        deviceUniqueToken = token;
    }

    public void setEnableOffline(boolean enable) {
        offlineEnabled = enable;
    }

    /**
     * name becomes a folder under the app cache dir; mkdirs leaves an existing folder alone, so an
     * earlier configuration, session file and uploads survive.
     */
    public void setCachePaths(Context ctx, String name) {
        cachePath = new File(ctx.getCacheDir(), name);
        cachePath.mkdirs();
    }

    public void login(Context ctx, String email, String password, LoadCallback callback) {
        login(password, callback, "email", email, "password", password);
    }

    public void login(Context ctx, String configurationUniqueId, LoadCallback callback) {
        login("", callback, "configurationUniqueId", configurationUniqueId);
    }

    //Sendet die Felder an <base>login; der Callback läuft im Haupt-Thread
    private void login(String password, final LoadCallback callback, String... fields) {
        // Each cache folder keeps its own last configuration, so an offline login only finds the
        // copy written for the same folder.
        File lastConfiguration = new File(cachePath, "configuration.json");
        boolean success = false;
        Throwable error = null;
        try {
            JSONObject request = new JSONObject().put("token", deviceUniqueToken);
            // Fields come as name/value pairs: index i is the key and i + 1 its value, so four
            // arguments give two keys.
            for (int i = 0; i < fields.length; i += 2)
                request.put(fields[i], fields[i + 1]);
            // A null answer means a status other than 200, for example a rejected password;
            // success stays false and error stays null, so the callback gets (false, null).
            String answer = send("login", request.toString().getBytes("UTF-8"), null);
            if (answer != null) {
                JSONObject configuration = new JSONObject(answer);
                // Applied before the offline copy is written, so an answer lacking either key goes
                // to the JSONException branch and the earlier copy on disk remains.
                useConfiguration(configuration);
                // A fresh 16-byte salt on every successful login makes the stored hash change even
                // when the password stays the same.
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
                write(lastConfiguration, new JSONObject().put("salt", saltText).put("password", hash(password, saltText))
                        .put("configuration", configuration).toString().getBytes("UTF-8"));
                success = true;
            }
        } catch (IOException e) {
            // Any IOException ends up here, whether the connection failed or writing the offline
            // copy failed; in the latter case the older copy may still be used below.
            error = e;
            //Offline: die letzte gültige Konfiguration dieses Benutzers, wenn das Passwort stimmt
            if (offlineEnabled && lastConfiguration.exists()) {
                try {
                    JSONObject last = new JSONObject(readText(new FileInputStream(lastConfiguration)));
                    // The hash is recomputed with the stored salt and compared; a wrong password
                    // leaves success false and keeps the IOException as the error.
                    if (hash(password, last.getString("salt")).equals(last.getString("password"))) {
                        useConfiguration(last.getJSONObject("configuration"));
                        success = true;
                        // Clearing the error makes an offline success reach the callback exactly
                        // like an online one.
                        error = null;
                    }
                } catch (IOException | JSONException ex) {
                    // An unreadable or broken offline copy is only logged, and the callback then
                    // gets the original IOException.
                    ex.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // A malformed or incomplete server answer is reported as a failure carrying the
            // JSONException.
            error = e;
        }
        final boolean loginSuccess = success;
        final Throwable loginError = error;
        // The callback always runs later on the main thread, even when login was called there, so
        // it has not run yet when login returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.loadCompleted(loginSuccess, loginError);
            }
        });
    }

    private void useConfiguration(JSONObject configuration) throws JSONException {
        // Both keys are required: getString and getJSONArray throw JSONException when one is
        // missing.
        configurationUniqueId = configuration.getString("configurationUniqueId");
        documentTypes = configuration.getJSONArray("documentTypes");
    }

    public JSONArray getDocumentTypes() {
        return documentTypes;
    }

    public void selectDocumentType(int position) throws JSONException {
        // position indexes getDocumentTypes(); an index outside it throws JSONException and keeps
        // the earlier choice.
        documentType = documentTypes.getJSONObject(position);
    }

    //Seite, die eine nicht abgeschlossene Erfassung hinterlassen hat, sonst null
    public String checkLostSession() {
        File session = new File(cachePath, "session");
        try {
            // trim drops surrounding whitespace such as a trailing newline, so a file holding
            // "page-7\n" gives "page-7".
            return session.exists() ? readText(new FileInputStream(session)).trim() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //Sendet im Hintergrund die liegen gebliebenen Uploads; ohne Netz, oder ohne WLAN bei "nur WLAN", nichts
    public void checkLostUploads(final Context ctx, final boolean wifiOnly) {
        // listFiles runs on the calling thread and returns null when the uploads folder doesn't
        // exist, and then the thread does nothing.
        final File[] uploads = new File(cachePath, "uploads").listFiles();
        new Thread() {
            public void run() {
                if (uploads == null || !isConnected(ctx)
                        || (wifiOnly && activeNetwork(ctx).getType() != ConnectivityManager.TYPE_WIFI))
                    return;
                for (File upload : uploads) {
                    try {
                        // Each file goes out with its name in the File-Name header and is deleted
                        // only after a 200 answer; a failed file stays for the next call, and the
                        // loop goes on with the rest.
                        if (send("upload", read(new FileInputStream(upload)), upload.getName()) != null)
                            upload.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    public void fetchNotificationMessages() {
        new Thread() {
            public void run() {
                try {
                    // Sends no body, so this is a plain GET; the field is replaced only by a 200
                    // answer that parses as an array.
                    String answer = send("notifications", null, null);
                    if (answer != null)
                        notificationMessages = new JSONArray(answer);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //Antwort des Servers bei 200, sonst null (z. B. 401: abgelehnt)
    private String send(String path, byte[] body, String fileName) throws IOException {
        // path is appended directly, so the base URL has to end with a slash for base plus login
        // to form the login path.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            if (configurationUniqueId != null)
                connection.setRequestProperty("Configuration-Id", configurationUniqueId);
            if (fileName != null)
                connection.setRequestProperty("File-Name", fileName);
            if (body != null) {
                // Setting doOutput makes HttpURLConnection send a POST; without a body the request
                // stays a GET.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Any other status, for example 401 or 500, becomes null without reading the error
            // body; only connection failures throw.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            return readText(connection.getInputStream());
        } finally {
            // disconnect runs on every path, including the early null return and exceptions.
            connection.disconnect();
        }
    }

    //Das Passwort für die Offline-Anmeldung liegt nur als gesalzener PBKDF2-Hash im Cache
    private static String hash(String password, String salt) throws UnsupportedEncodingException {
        try {
            // 10000 rounds of PBKDF2 with HMAC-SHA1 give a 256-bit key, which is 32 bytes and
            // becomes a 44-character string in unwrapped Base64.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256)).getEncoded();
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A missing algorithm can't be recovered from here, so it surfaces as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8 KiB at a time until read signals the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        // Closes the stream it was given, so each caller opens a fresh stream for it.
        in.close();
        return out.toByteArray();
    }

    private static String readText(InputStream in) throws IOException {
        // Request bodies and answers are treated as UTF-8 in both directions.
        return new String(read(in), "UTF-8");
    }

    private static void write(File file, byte[] data) throws IOException {
        // Replaces any earlier file of that name.
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
