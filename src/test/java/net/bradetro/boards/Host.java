package net.bradetro.boards;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

/** Does the host's part: the stand-in servers, and WorkManager as its own provider would start it. */
final class Host {
    private Host() {}

    static void start() throws Exception {
        StandIns.start();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    }

    /** Lets the activity's background work and the main-thread work it posts run to the end. */
    static void settle(MainActivity activity) throws Exception {
        for (int round = 0; round < 5; round++) {
            activity.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
