/*
 * Sends PackageInstaller result broadcasts to this app's own package and checks the effects of
 * UpdateInstallResultReceiver. A failure status must show a toast that includes
 * EXTRA_STATUS_MESSAGE. A pending-user-action status must start the confirmation intent carried in
 * EXTRA_INTENT, flagged as a new task. Each broadcast is followed by idling the main looper, so
 * its delivery has run before the assertion reads the result.
 */
package dev.soldafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallResultTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void failureShowsItsToastAndPendingActionStartsItsConfirmation() {
        app.sendBroadcast(result(PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disk full"));
        // Runs the main looper's queued work so the broadcast has been delivered before the latest
        // toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("ivLyrics: update installation failed (disk full)", ShadowToast.getTextOfLatestToast());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app.sendBroadcast(result(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity returns the activity start that the receiver recorded on the
        // application.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The receiver is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to start an
        // activity from such a context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** The installer's result broadcast, sent to the receiver the manifest registers. */
    private Intent result(int status) {
        // setPackage limits delivery to this app's package, so the receiver named by the action in
        // this app's manifest gets it.
        return new Intent(UpdateInstallResultReceiver.ACTION_UPDATE_INSTALL_RESULT)
                .setPackage(app.getPackageName()).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }
}
