package de.brabevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import backend.BackendStandIn;
import de.brabevia.android.MainActivity;
import de.brabevia.android.TestHost;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.update.UpdateDownloaderActivity;
import de.brabevia.android.update.UpdateNotificationActivity;
import de.brabevia.android.util.Session;

/**
 * J7 app update, as MainActivity checks for it on start.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void newVersionIsOfferedDownloadedAndInstalled() throws Exception {
        TestHost.startBackend();
        BackendStandIn.data().getJSONObject("update").put("needUpdate", true).put("version", "2.7.0");
        TestHost.loginAs("anna", "secret", "1234", FEATURE.QR);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent offer = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateNotificationActivity.class.getName(), offer.getComponent().getClassName());
        UpdateNotificationActivity notification = Robolectric.buildActivity(UpdateNotificationActivity.class, offer).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Version 2.7.0 is available", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, Session.userid);
        Intent download = shadowOf(notification).getNextStartedActivity();
        ActivityController<UpdateDownloaderActivity> downloader = Robolectric.buildActivity(UpdateDownloaderActivity.class, download).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        TestHost.waitFor(() -> !progress.isShowing());

        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".brabevia-update/update.apk");
        assertEquals('P', (char) Files.readAllBytes(apk.toPath())[0]);
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        shadowOf(Looper.getMainLooper()).idle();
        // The installer's answer; Robolectric leaves out the status that Android fills in.
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        downloader.newIntent(status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertTrue(downloader.get().isFinishing());
    }

    /** Before Android 10 the package goes to the system installer by intent, as a content URI it may read. */
    @Test
    public void beforeAndroidTenTheInstallerIsHandedAReadableUri() throws Exception {
        String url = TestHost.startBackend();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            Intent download = new Intent().putExtra(UpdateDownloaderActivity.EXTRA_URL,
                    url + BackendStandIn.data().getJSONObject("update").getString("address"));
            UpdateDownloaderActivity downloader = Robolectric.buildActivity(UpdateDownloaderActivity.class, download).setup().get();
            TestHost.waitFor(downloader::isFinishing);
            Intent install = shadowOf(downloader).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("content", install.getData().getScheme());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals('P', RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData()).read());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
