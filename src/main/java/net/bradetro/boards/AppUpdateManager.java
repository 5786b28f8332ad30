/*
 * Checks a fixed HTTPS host for a newer build of the running app, asks the user about it, then
 * downloads, verifies and stages the APK and hands it to the Android package installer. Network
 * work runs on the supplied executor, and each outcome is posted back through the main-thread
 * handler before any dialog is shown or shared field is changed. Control flows from checkForUpdate
 * through fetchUpdate and getJson to the showUpdate dialog, then download, downloadAndVerify,
 * requestInstallPermissionOrInstall and install. onResume retries the install after the user
 * returns from the unknown-sources settings screen, using the file remembered in
 * pendingInstallerFile.
 */
package net.bradetro.boards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdateManager {
    private static final String MANIFEST_URL = "https://updates.example/app/latest.json";
    private static final String APK_BASE_URL = "https://updates.example/app/";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * 100 MiB, which is 104,857,600 bytes; it is checked against both the declared Content-Length
     * and the running byte count of the download.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

    private final Activity activity;
    private final Handler mainHandler;
    private final Executor executor;
    /**
     * Set before the background check starts and cleared only in the runnable posted to
     * mainHandler, so a second call while a check is in flight returns immediately.
     */
    private boolean checking;
    /**
     * Staged APK waiting for install permission; install clears it when it installs this same
     * file, and the dialog's "later" button also clears it.
     */
    private File pendingInstallerFile;

    AppUpdateManager(Activity activity, Handler mainHandler, Executor executor) {
        this.activity = activity;
        this.mainHandler = mainHandler;
        this.executor = executor;
    }

    void checkForUpdate() {
        if (checking || activity.isFinishing() || activity.isDestroyed()) return;
        checking = true;
        // Any failure, including a malformed manifest or no network, leaves update null, so the
        // user sees nothing.
        executor.execute(() -> {
            Update update = null;
            try {
                update = fetchUpdate();
            } catch (Exception ignored) {
                // A failed background check must not interrupt the board.
            }
            final Update result = update;
            // Posted even on failure so that checking is always reset and a later call can check
            // again.
            mainHandler.post(() -> {
                checking = false;
                if (result != null && !activity.isFinishing() && !activity.isDestroyed()) showUpdate(result);
            });
        });
    }

    void onResume() {
        // Meant to follow a return from the unknown-sources settings screen; it installs only if
        // the file still exists and permission is now granted.
        if (pendingInstallerFile != null && pendingInstallerFile.isFile() && canInstallPackages()) {
            install(pendingInstallerFile);
        }
    }

    private Update fetchUpdate()
        throws Exception {
        JSONObject json = getJson(MANIFEST_URL);
        int versionCode = json.getInt("versionCode");
        String versionName = json.getString("versionName");
        String apkName = json.getString("apk");
        // Lowercased so it compares equal to toHex output, which is always lowercase.
        String sha256 = json.getString("sha256").toLowerCase(Locale.ROOT);
        String notes = json.optString("releaseNotes", "");
        // The APK name may hold only letters, digits, dot, underscore and hyphen and must end in
        // .apk, so it cannot add path segments when appended to APK_BASE_URL; the hash must be
        // exactly 64 hex digits.
        if (versionCode <= 0 || versionName.trim().isEmpty() || !apkName.matches("[A-Za-z0-9._-]+\\.apk")
            || !sha256.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid update manifest");
        }

        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // getLongVersionCode exists only from Android P; older releases fall back to the int
        // versionCode field.
        long currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode()
            : info.versionCode;
        // A manifest version of 42 against an installed 42 yields null, as does anything lower;
        // only a strictly newer build is offered.
        if (versionCode <= currentVersion) return null;
        return new Update(versionCode, versionName, apkName, sha256, notes);
    }

    private JSONObject getJson(String url) throws Exception {
        // The timestamp query makes each request URL unique, so intermediate caches cannot serve a
        // stale manifest.
        HttpURLConnection connection = openConnection(url + "?no-cache=" + System.currentTimeMillis());
        try {
            requireHttpOk(connection, "маніфест оновлення");
            try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                // The manifest is capped at 64 KiB and decoded as UTF-8.
                String raw = new String(readLimited(in, 64 * 1024), StandardCharsets.UTF_8);
                // Strip a leading byte order mark, if present.
                if (!raw.isEmpty() && raw.charAt(0) == '\uFEFF') raw = raw.substring(1);
                return new JSONObject(raw);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void showUpdate(Update update) {
        String message = "Доступна версія " + update.versionName + ".";
        // Release notes are appended only when they hold more than whitespace.
        if (!update.releaseNotes.trim().isEmpty()) message += "\n\n" + update.releaseNotes.trim();
        new AlertDialog.Builder(activity)
            .setTitle("Оновлення Нічана")
            .setMessage(message)
            .setNegativeButton("Пізніше", null)
            .setPositiveButton("Завантажити", (dialog, which) -> download(update))
            .show();
    }

    private void download(Update update) {
        Toast.makeText(activity, "Завантаження оновлення…", Toast.LENGTH_SHORT).show();
        executor.execute(() -> {
            File downloaded = null;
            Exception failure = null;
            try {
                downloaded = downloadAndVerify(update);
            } catch (Exception exception) {
                failure = exception;
            }
            final File result = downloaded;
            // The user-facing message is built on the background thread, so the posted runnable
            // only shows it.
            final String message = failure == null ? null : describeFailure(failure);
            mainHandler.post(() -> {
                // If the activity is gone, the result is dropped; a verified file stays in the
                // updates directory.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (message != null || result == null) {
                    new AlertDialog.Builder(activity)
                        .setTitle("Не вдалося завантажити оновлення")
                        .setMessage(message == null ? "Спробуйте пізніше." : message)
                        .setPositiveButton("Гаразд", null)
                        .show();
                    return;
                }
                // Remembered before asking for permission so that onResume can finish the install
                // after the settings screen.
                pendingInstallerFile = result;
                requestInstallPermissionOrInstall(result);
            });
        });
    }

    private File downloadAndVerify(Update update) throws Exception {
        File updateDir = new File(activity.getFilesDir(), "updates");
        if (!updateDir.exists() && !updateDir.mkdirs()) throw new IOException("Could not create update directory");
        // Bytes land in the .part file first; only a fully verified file is renamed to update.apk.
        File temporary = new File(updateDir, "update.apk.part");
        File target = new File(updateDir, "update.apk");
        // Adding the expected hash as a query makes the URL unique per build and keeps caches from
        // returning an older APK.
        HttpURLConnection connection = openConnection(APK_BASE_URL + update.apkName + "?sha256=" + update.sha256);
        try {
            requireHttpOk(connection, "APK " + update.apkName);
            // getContentLengthLong returns -1 when the length is unknown, so this early check only
            // rejects an oversized declared length; the loop enforces the limit on the bytes
            // actually read.
            long declaredLength = connection.getContentLengthLong();
            if (declaredLength > MAX_APK_BYTES) throw new IOException("APK is too large");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temporary))) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_APK_BYTES) throw new IOException("APK is too large");
                    // Hashing while streaming avoids reading the file a second time.
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            // An empty body is rejected even before its hash is compared.
            if (total == 0 || !toHex(digest.digest()).equals(update.sha256)) {
                throw new IOException("APK checksum mismatch");
            }
            PackageManager packageManager = activity.getPackageManager();
            // Parses the staged file as a package; null means it is not a readable APK, which
            // fails the identity check below.
            PackageInfo archive = packageManager.getPackageArchiveInfo(temporary.getAbsolutePath(), 0);
            long archiveVersion = archive == null
                ? -1L
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode()
                : archive.versionCode;
            if (archive == null
                || !activity.getPackageName().equals(archive.packageName)
                || archiveVersion != update.versionCode) {
                throw new IOException("APK identity or version mismatch");
            }
            // Any previously staged update.apk is removed before the rename so the new file takes
            // its place.
            if (target.exists() && !target.delete()) throw new IOException("Could not replace staged APK");
            if (!temporary.renameTo(target)) throw new IOException("Could not finalize staged APK");
            return target;
        } catch (Exception exception) {
            temporary.delete();
            throw exception;
        } finally {
            connection.disconnect();
        }
    }

    private void requestInstallPermissionOrInstall(File file) {
        // On Android O and later, installing needs the per-app "install unknown apps" permission;
        // without it the user is sent to settings and onResume completes the flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstallPackages()) {
            new AlertDialog.Builder(activity)
                .setTitle("Дозвіл на оновлення")
                .setMessage("Дозвольте встановлення оновлень для Нічана. Після повернення сюди Android запропонує встановити APK.")
                .setNegativeButton("Пізніше", (dialog, which) -> pendingInstallerFile = null)
                .setPositiveButton("Відкрити налаштування", (dialog, which) -> {
                    pendingInstallerFile = file;
                    Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(settings);
                })
                .show();
            return;
        }
        install(file);
    }

    private boolean canInstallPackages() {
        // Before Android O there is no per-app install permission to check, so this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void install(File file) {
        try {
            if (file.equals(pendingInstallerFile)) pendingInstallerFile = null;
            // The authority is the package name plus ".updates"; if no provider with that
            // authority can serve this file, getUriForFile throws and the toast is shown.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(uri);
            // The installer gets temporary read access to the content URI, since the file sits in
            // app-private storage.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.putExtra(Intent.EXTRA_RETURN_RESULT, false);
            activity.startActivity(install);
        } catch (Exception exception) {
            Toast.makeText(activity, "Не вдалося відкрити встановлювач Android.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only https URLs on the one update host are opened; the check covers both the manifest and
     * APK URLs.
     */
    private HttpURLConnection openConnection(String rawUrl) throws IOException {
        URL url = new URL(rawUrl);
        if (!"https".equalsIgnoreCase(url.getProtocol())
            || !"updates.example".equalsIgnoreCase(url.getHost())) {
            throw new IOException("Untrusted update URL");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are not followed, so a 3xx reply reaches requireHttpOk as a non-200 status
        // instead of silently changing hosts.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "Bradetro-Android-Updater");
        connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        connection.setRequestProperty("Pragma", "no-cache");
        return connection;
    }

    private void requireHttpOk(HttpURLConnection connection, String description) throws IOException {
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            String location = connection.getHeaderField("Location");
            String message = description + ": HTTP " + status;
            // The Location header is included so that describeFailure can report which redirect
            // was refused.
            if (location != null && !location.isEmpty()) message += " (перенаправлення на " + location + ")";
            throw new IOException(message);
        }
    }

    /**
     * Maps a download failure to a user-facing message, first by exception type and then by
     * matching the English texts thrown in this class; the first match wins, and anything
     * unmatched is shown as raw detail after a generic prefix.
     */
    private String describeFailure(Exception exception) {
        String detail = exception.getMessage();
        if (exception instanceof JSONException) {
            return "Файл latest.json має некоректний JSON. Переконайтеся, що завантажили його у UTF-8.";
        }
        if (exception instanceof UnknownHostException || exception instanceof ConnectException) {
            return "Не вдалося з’єднатися з updates.example. Перевірте інтернет і спробуйте ще раз.";
        }
        if (detail == null || detail.trim().isEmpty()) {
            return "Перевірте latest.json і наявність APK у папці /app/ на сервері.";
        }
        if (detail.contains("HTTP 404")) {
            return detail + ". Перевірте, що APK з таким іменем завантажено до /app/.";
        }
        if (detail.contains("HTTP 301") || detail.contains("HTTP 302")
            || detail.contains("HTTP 307") || detail.contains("HTTP 308")) {
            return detail + ". URL має вести напряму на файл через HTTPS, без перенаправлення.";
        }
        if (detail.contains("checksum mismatch")) {
            return "SHA-256 у latest.json не збігається з APK. Перерахуйте хеш для саме того APK, що на сервері.";
        }
        if (detail.contains("identity or version mismatch")) {
            return "APK має інший package name або versionCode, ніж у latest.json.";
        }
        if (detail.contains("Invalid update manifest")) {
            return "Перевірте поля versionCode, versionName, apk і sha256 у latest.json.";
        }
        return "Помилка: " + detail;
    }

    private byte[] readLimited(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            // The limit is checked before writing each chunk: with 63,000 bytes buffered, a
            // further 4,096-byte read gives 67,096, which exceeds 65,536 and throws.
            if (buffer.size() + read > limit) throw new IOException("Update manifest is too large");
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    private String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        // The mask turns a signed byte into 0 to 255, so -1 becomes 255 and prints as "ff" instead
        // of a sign-extended value.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Holds the manifest fields after fetchUpdate has validated them; it is immutable and passed
     * from the check to the dialog and download.
     */
    private static final class Update {
        final int versionCode;
        final String versionName;
        final String apkName;
        final String sha256;
        final String releaseNotes;

        Update(int versionCode, String versionName, String apkName, String sha256, String releaseNotes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkName = apkName;
            this.sha256 = sha256;
            this.releaseNotes = releaseNotes;
        }
    }
}
