/*
 * Stand-in for the update server at updates.example, not part of the app: it serves
 * /app/latest.json and /app/<name>.apk from the folder it is given, with the SHA-256 that it
 * computes of the APK at each request for latest.json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateServer implements HttpHandler {
    private File folder;
    private String apk;
    private int versionCode;
    private String versionName;

    /** Offers folder/apk as the given version; a null folder offers nothing. */
    public synchronized void serve(File folder, String apk, int versionCode, String versionName) {
        this.folder = folder;
        this.apk = apk;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/app/".length());
        File file = folder == null ? null : new File(folder, "latest.json".equals(name) ? apk : name);
        if (file == null || !name.matches("[\\w.-]+") || !file.isFile()) {
            StandIns.sendJson(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (!"latest.json".equals(name)) {
            StandIns.send(exchange, 200, "application/vnd.android.package-archive", bytes);
            return;
        }
        try {
            StringBuilder sha256 = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                sha256.append(String.format("%02x", value & 0xff));
            }
            StandIns.sendJson(exchange, 200, new JSONObject().put("versionCode", versionCode)
                .put("versionName", versionName).put("apk", apk).put("sha256", sha256).toString());
        } catch (GeneralSecurityException | JSONException exception) {
            throw new IOException(exception);
        }
    }
}
