package net.bradetro.boards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.BoardServer;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    @Test
    public void startEnqueuesReplyNotificationsOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WorkManager workManager = WorkManager.getInstance(activity);
        WorkInfo first = workManager.getWorkInfosForUniqueWork("thread_reply_notifications").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, first.getState());
        assertEquals(NetworkType.CONNECTED, first.getConstraints().getRequiredNetworkType());

        Robolectric.buildActivity(MainActivity.class).setup();
        List<WorkInfo> kept = workManager.getWorkInfosForUniqueWork("thread_reply_notifications").get();
        assertEquals(1, kept.size());
        assertEquals(first.getId(), kept.get(0).getId());
    }

    @Test
    public void replyThroughImageCaptcha() throws Exception {
        File file = folder.newFile("cat.png");
        Files.write(file.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 13, 10});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.boardText.setText("b");
        activity.nameText.setText("Анон");
        activity.emailText.setText("sage");
        activity.subjectText.setText("Тема");
        activity.commentText.setText("Привіт");
        activity.flagBox.setChecked(true);
        activity.attachButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        activity.sendButton.performClick();
        Host.settle(activity);

        AlertDialog empty = Host.answerCaptcha(activity, "");
        assertTrue(empty.isShowing());
        assertNotNull(Host.find(empty.getWindow().getDecorView(), EditText.class).getError());
        assertEquals(1, StandIns.BOARDS.captchas.size());

        Host.answerCaptcha(activity, "wrong");
        assertEquals("Капчу введено неправильно, спробуйте ще раз.", activity.statusText.getText().toString());
        assertNull(StandIns.BOARDS.posts.get("b"));

        Host.answerCaptcha(activity, StandIns.BOARDS.captchas.values().iterator().next());
        assertEquals("Допис №1 надіслано.", activity.statusText.getText().toString());
        assertEquals("", activity.commentText.getText().toString());
        assertTrue(activity.files.isEmpty());
        BoardServer.Post post = StandIns.BOARDS.posts.get("b").get(0);
        assertEquals(1, post.thread);
        assertEquals("Анон", post.fields.get("name"));
        assertEquals("sage", post.fields.get("email"));
        assertEquals("Тема", post.fields.get("subject"));
        assertEquals("Привіт", post.fields.get("comment"));
        assertEquals("1", post.fields.get("flag"));
        assertTrue(post.fields.get("password").length() > 8);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 13, 10}, post.files.get("cat.png"));
    }

    @Test
    public void notificationIntentFillsForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("notification_board", "b").putExtra("notification_thread", 1).putExtra("notification_post", 3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        assertEquals("b", activity.boardText.getText().toString());
        assertEquals("1", activity.threadText.getText().toString());
        assertEquals(">>3\n", activity.commentText.getText().toString());

        controller.newIntent(new Intent(intent).putExtra("notification_thread", 7).putExtra("notification_post", 9));
        assertEquals("7", activity.threadText.getText().toString());
        assertEquals(">>3\n>>9\n", activity.commentText.getText().toString());
    }
}
