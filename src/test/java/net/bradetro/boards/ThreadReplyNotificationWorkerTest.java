package net.bradetro.boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpsServer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ThreadReplyNotificationWorkerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The tests read and seed this store; "after" in each own_threads entry is the highest post
     * number already handled.
     */
    private final SharedPreferences preferences = application.getSharedPreferences("local_activity", 0);
    private HttpsServer server;

    @Before
    public void startHost() throws Exception {
        // Kept so that workerRules can add a context for one path, which the JDK server prefers
        // over the shorter /api/v1/ prefix.
        server = Host.start();
    }

    @Test
    public void notifiesRepliesToOwnPostsAndInOwnThreads() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.repliesToMeBox.setChecked(true);
        // The test requires that checking the box asks for POST_NOTIFICATIONS; granting it before
        // the second box means later steps run with the permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.repliesInMyThreadsBox.setChecked(true);
        activity.boardText.setText("b");
        post(activity, "Нова нитка");
        // A thread number in the field makes the next post a reply in that thread.
        activity.threadText.setText("1");
        post(activity, "Відповідь");
        StandIns.BOARDS.add("b", 1, Map.of("comment", ">>2 згоден"), Map.of());
        StandIns.BOARDS.add("b", 1, Map.of("comment", "бамп"), Map.of());
        StandIns.BOARDS.add("b", 1, Map.of("comment", ">>23 та >>/b/23"), Map.of());

        // The checked boxes leave unique periodic work under this name, and its id is needed to
        // release it through the test driver.
        UUID work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("thread_reply_notifications").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(activity);
        // Periodic work runs only once its constraints and its period delay are both marked met.
        driver.setAllConstraintsMet(work);
        driver.setPeriodDelayMet(work);

        Set<String> shown = new HashSet<>();
        for (Notification notification : shadowOf((NotificationManager) application.getSystemService(
                NotificationManager.class)).getAllNotifications()) {
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            // Builds keys such as "Відповідь на ваш допис b1#3": the title, then the board, thread
            // and post from the notification's intent.
            shown.add(notification.extras.getString(Notification.EXTRA_TITLE) + " " + intent.getStringExtra("notification_board")
                + intent.getIntExtra("notification_thread", 0) + "#" + intent.getIntExtra("notification_post", 0));
        }
        // Post 3 quotes >>2, the test's own reply; post 4 is any new post in the test's own
        // thread.
        assertTrue(shown.toString(), shown.contains("Відповідь на ваш допис b1#3"));
        assertTrue(shown.toString(), shown.contains("Відповідь у вашій нитці b1#4"));
        // Post 5 quotes >>23, which begins with >>2, so this checks that a longer number is not
        // taken as a quote of post 2.
        assertFalse(shown.toString(), shown.contains("Відповідь на ваш допис b1#5"));
        // After the run, "after" has moved up to 5, the newest post seen.
        assertEquals(5, new JSONArray(preferences.getString("own_threads", "")).getJSONObject(0).getInt("after"));
    }

    @Test
    public void workerRules() throws Exception {
        StandIns.BOARDS.add("b", 0, Map.of("comment", "оп"), Map.of());
        String threads = "[{\"board\":\"b\",\"thread\":1,\"after\":0,\"own\":true}]";
        preferences.edit().putString("own_threads", threads).commit();
        // The permission is not yet granted and no notify preference is set; the worker still
        // succeeds but leaves the entry unchanged.
        assertEquals(Result.success(), runWorker());
        assertEquals(threads, preferences.getString("own_threads", ""));

        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String missing = "[{\"board\":\"b\",\"thread\":9,\"after\":5,\"own\":true}]";
        preferences.edit().putBoolean("notify_replies_in_my_threads", true).putString("own_threads", missing).commit();
        assertEquals(Result.retry(), runWorker());
        assertEquals(5, new JSONArray(preferences.getString("own_threads", "")).getJSONObject(0).getInt("after"));

        preferences.edit().putString("own_threads", threads).commit();
        // An empty page that still claims more posts must also end in a retry.
        server.createContext("/api/v1/thread/new", exchange -> StandIns.sendJson(exchange, 200, "{\"posts\":[],\"more\":true}"));
        try {
            assertEquals(Result.retry(), runWorker());
        } finally {
            server.removeContext("/api/v1/thread/new");
        }
    }

    private Result runWorker() {
        // Builds the worker outside WorkManager and calls doWork on this thread; the cast holds
        // only while the worker class extends Worker.
        return ((Worker) TestListenableWorkerBuilder.from(application, ThreadReplyNotificationWorker.class).build()).doWork();
    }

    private static void post(MainActivity activity, String comment) throws Exception {
        activity.commentText.setText(comment);
        activity.sendButton.performClick();
        Host.settle(activity);
        Host.answerCaptcha(activity, StandIns.BOARDS.captchas.values().iterator().next());
    }
}
