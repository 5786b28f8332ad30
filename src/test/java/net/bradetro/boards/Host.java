package net.bradetro.boards;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpsServer;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIns;

/** Does the host's part: the stand-in servers, and WorkManager as its own provider would start it. */
final class Host {
    private Host() {}

    static HttpsServer start() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        return StandIns.start();
    }

    /** Types the answer into the open captcha dialog and sends it. */
    static AlertDialog answerCaptcha(MainActivity activity, String answer) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(answer);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        return dialog;
    }

    /** The first view of the given type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Lets the activity's background work and the main-thread work it posts run to the end. */
    static void settle(MainActivity activity) throws Exception {
        for (int round = 0; round < 5; round++) {
            activity.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
