/*
 * Background WorkManager job that polls the threads saved in shared preferences for posts newer
 * than each thread's stored cursor. It raises a notification when a new post quotes one of the
 * user's saved posts, or when it lands in a thread marked as the user's own. doWork reads the two
 * toggles and both stored JSON arrays. It pages through the API with fetchNewPosts, tests each
 * post with refersToOwnPost, and notifies through showNotification. It then writes back the
 * advanced cursors. A thread whose poll failed keeps its old entry, and the job asks WorkManager
 * to retry.
 */
package net.bradetro.boards;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadReplyNotificationWorker extends Worker {
    private static final String TAG = "BradetroNotifications";
    /**
     * Package-private so other code in the package can use the same preference file and key names.
     */
    static final String PREFERENCES = "local_activity";
    static final String NOTIFY_REPLIES_TO_ME_KEY = "notify_replies_to_me";
    static final String NOTIFY_REPLIES_IN_MY_THREADS_KEY = "notify_replies_in_my_threads";
    /**
     * JSON array of objects with "board", "thread", "after" (the highest post number already seen)
     * and "own".
     */
    static final String OWN_THREADS_KEY = "own_threads";
    /**
     * JSON array of strings of the form board|number, split at the last '|' in refersToOwnPost.
     */
    static final String OWN_POSTS_KEY = "own_posts";
    private static final String CHANNEL_ID = "thread_replies";

    public ThreadReplyNotificationWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        boolean notifyReplyToMe = preferences.getBoolean(NOTIFY_REPLIES_TO_ME_KEY, false);
        boolean notifyReplyInMyThreads = preferences.getBoolean(NOTIFY_REPLIES_IN_MY_THREADS_KEY, false);
        // With both toggles off, nothing is polled and no cursor moves. When the toggles are
        // turned back on, posts from the gap are still reported.
        if (!notifyReplyToMe && !notifyReplyInMyThreads) return Result.success();
        // On API 33 and up without notification permission, the job ends as a success rather than
        // a retry, and cursors stay where they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Notification permission is not granted.");
            return Result.success();
        }

        // Unparseable stored data reads as an empty array. For own_threads, the save below then
        // overwrites it with "[]".
        JSONArray threads = readArray(preferences, OWN_THREADS_KEY);
        JSONArray ownPosts = readArray(preferences, OWN_POSTS_KEY);
        // Rebuilt from scratch, so entries skipped for being non-objects, having an empty board or
        // having a thread number of 0 or less are dropped on save.
        JSONArray updatedThreads = new JSONArray();
        boolean failed = false;
        for (int i = 0; i < threads.length(); i++) {
            JSONObject source = threads.optJSONObject(i);
            if (source == null) continue;
            String board = source.optString("board", "");
            int thread = source.optInt("thread", 0);
            int cursor = source.optInt("after", 0);
            boolean ownThread = source.optBoolean("own", false);
            if (board.isEmpty() || thread <= 0) continue;

            try {
                // A deep copy through toString, so the catch block can still save the untouched
                // source entry.
                JSONObject updated = new JSONObject(source.toString());
                // fetchNewPosts loads every page before returning. If any page fails, no
                // notification is shown for this thread.
                for (JSONObject post : fetchNewPosts(board, thread, cursor)) {
                    int postNumber = post.optInt("no", 0);
                    cursor = Math.max(cursor, postNumber);
                    String comment = post.optString("com", "");

                    // Short-circuits, so the regex scan runs only when that toggle is on.
                    boolean isReplyToMe = notifyReplyToMe && refersToOwnPost(board, comment, ownPosts);
                    if (isReplyToMe) {
                        showNotification(context,
                                "Відповідь на ваш допис",
                                "/" + board + "/ · #" + postNumber,
                                notificationId(board, thread, postNumber, 1), board, thread, postNumber);
                    }

                    // Excludes the opening post itself. One post can trigger both notifications,
                    // and kind 2 keeps their ids apart.
                    if (notifyReplyInMyThreads && ownThread && postNumber != thread) {
                        showNotification(context,
                                "Відповідь у вашій нитці",
                                "/" + board + "/ · #" + postNumber,
                                notificationId(board, thread, postNumber, 2), board, thread, postNumber);
                    }
                }
                // Written only when the cursor moved. For example, stored after=100 with new posts
                // 101 and 105 saves after=105.
                if (cursor > source.optInt("after", 0)) updated.put("after", cursor);
                updatedThreads.put(updated);
            } catch (IOException | JSONException e) {
                // Keep the old cursor so the next scheduled job can retry this thread.
                Log.w(TAG, "Failed to poll /" + board + "/" + thread, e);
                updatedThreads.put(source);
                failed = true;
            }
        }
        // commit() is synchronous so a failed write can be seen. Retrying repeats every thread
        // from its old cursor, re-showing notifications under the same ids, which replace the
        // earlier ones.
        if (!preferences.edit().putString(OWN_THREADS_KEY, updatedThreads.toString()).commit()) {
            Log.e(TAG, "Could not save the background notification cursors.");
            return Result.retry();
        }
        // Retry comes after the save, so threads that succeeded keep their advanced cursors.
        if (failed) return Result.retry();

        return Result.success();
    }

    private JSONArray readArray(SharedPreferences preferences, String key) {
        // A missing key is treated as an empty array.
        String json = preferences.getString(key, "[]");
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid stored notification data: " + key, e);
            return new JSONArray();
        }
    }

    /**
     * Requests pages until the response's "more" is false, moving `after` to the highest number
     * seen each time. For example, after=100 and a page of 101–150 with more=true leads to a
     * request with after=150.
     */
    private List<JSONObject> fetchNewPosts(
            String board, int thread, int after
    ) throws IOException, JSONException {
        List<JSONObject> loaded = new ArrayList<>();
        while (true) {
            String api = "https://boards.example/api/v1/thread/new?board="
                    + URLEncoder.encode(board, "UTF-8")
                    + "&thread=" + thread + "&after=" + after;
            JSONObject response = getJson(api);
            JSONArray posts = response.optJSONArray("posts");
            int next = after;
            if (posts != null) {
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject post = posts.getJSONObject(i);
                    int postNumber = post.optInt("no", 0);
                    // Drops posts at or below the cursor, including any without "no", which read
                    // as 0.
                    if (postNumber <= after) continue;
                    loaded.add(post);
                    next = Math.max(next, postNumber);
                }
            }
            boolean more = response.optBoolean("more", false);
            // A page that claims more but brings nothing newer would otherwise repeat the same
            // request forever.
            if (more && next <= after) {
                throw new IOException("Thread update cursor did not advance.");
            }
            if (!more) {
                return loaded;
            }
            after = next;
        }
    }

    private JSONObject getJson(String urlString) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("GET");
            // Timeouts are in milliseconds: 15 s to connect, 20 s per read.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept", "application/json");

            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            // The body is read before the status check, so for an error status it is consumed and
            // then discarded.
            String body = readStream(stream);
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new IOException("Invalid thread update response.", e);
            }
        } finally {
            // Runs on every path, including the status and parse exceptions.
            if (connection != null) connection.disconnect();
        }
    }

    private String readStream(InputStream stream) throws IOException {
        // getErrorStream can return null, for example when the error has no body.
        if (stream == null) return "";
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
        }
        return body.toString();
    }

    private boolean refersToOwnPost(String board, String comment, JSONArray ownPosts) {

        // Decodes entities, so "&gt;&gt;123" in the HTML matches ">>123".
        String content = Html.fromHtml(comment, 0).toString();

        for (int i = 0; i < ownPosts.length(); i++) {
            String value = ownPosts.optString(i);
            int separator = value.lastIndexOf('|');
            // Skips entries with no '|' or with an empty board or number. For example, "b|123"
            // yields board b and number 123.
            if (separator <= 0 || separator == value.length() - 1) continue;
            String postBoard = value.substring(0, separator);
            String postNo = value.substring(separator + 1);
            // Only digits pass, which is why postNo can go into the patterns below unquoted.
            if (!postNo.matches("\\d+")) continue;
            // A bare >>number counts only on the same board; >>/board/number counts from any
            // board. (?!\d) stops >>1234 from matching post 123.
            if (board.equals(postBoard) && Pattern.compile(">>" + postNo + "(?!\\d)").matcher(content).find()) return true;
            // The /board/ form is tested for every stored post, whether or not its board matches.
            if (Pattern.compile(">>/" + Pattern.quote(postBoard) + "/" + postNo + "(?!\\d)").matcher(content).find()) return true;
            // Link form, case-insensitive, with an optional scheme, www and host. For example,
            // "/b/res/10.html#123" matches post 123 on b. It is tested against the raw HTML
            // comment, not the decoded text.
            String link = "(?i)(?:https?://(?:www\\.)?boards\\.example)?/" +
                    Pattern.quote(postBoard)
                    + "/res/\\d+\\.html#" + Pattern.quote(postNo) + "(?!\\d)";
            if (Pattern.compile(link).matcher(comment).find()) return true;
        }
        return false;
    }

    private void showNotification(
            Context context, String title, String text, int id, String board, int thread, int post
    ) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Log.e(TAG, "NotificationManager is unavailable.");
            return;
        }
        // Re-creating an existing channel is a no-op, so calling this on each notification is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    NotificationApiHelper.createChannel(CHANNEL_ID, "Відповіді",
                            NotificationManager.IMPORTANCE_DEFAULT));
        }

        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top, which then receives
        // these extras as a new intent.
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("notification_board", board)
                .putExtra("notification_thread", thread)
                .putExtra("notification_post", post)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required from API 31. Using id as the request code keeps each
        // notification's PendingIntent separate, so FLAG_UPDATE_CURRENT does not overwrite another
        // notification's extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (pendingIntent != null) builder.setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }

    private int notificationId(String board, int thread, int post, int kind) {
        // The mask clears the sign bit so the id is never negative. Different keys can still share
        // a hash, and then the later notification replaces the earlier.
        return (board + "|" + thread + "|" + post + "|" + kind).hashCode() & 0x7FFFFFFF;
    }
}
