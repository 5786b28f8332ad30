package net.bradetro.boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    private static final File NEWER_APK = new File("target/updates/boards-2.apk");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    @Test
    public void downloadsVerifiesAndInstallsNewerVersion() throws Exception {
        StandIns.UPDATES.serve(NEWER_APK.getParentFile(), NEWER_APK.getName(), 2, "2.0");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.settle(activity);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Завантажити", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(activity);
        assertTrue(new File(activity.getFilesDir(), "updates/update.apk").isFile());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://net.bradetro.boards.updates/updates/update.apk", install.getData().toString());
    }

    @Test
    public void rejectsChangedApkAndOfferOfNoNewerVersion() throws Exception {
        File served = new File(folder.getRoot(), NEWER_APK.getName());
        Files.copy(NEWER_APK.toPath(), served.toPath());
        StandIns.UPDATES.serve(folder.getRoot(), served.getName(), 2, "2.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(activity);
        Files.write(served.toPath(), new byte[] {1, 2, 3});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(activity);
        Dialog failure = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) failure.findViewById(android.R.id.message)).getText().toString().startsWith("SHA-256"));
        assertFalse(new File(activity.getFilesDir(), "updates/update.apk").exists());

        StandIns.UPDATES.serve(NEWER_APK.getParentFile(), NEWER_APK.getName(), 1, "1.0");
        Host.settle(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertSame(failure, ShadowDialog.getLatestDialog());
    }
}
