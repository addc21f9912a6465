/*
 * Handles the broadcast carrying the result of an update install session. When the installer needs
 * the user's approval, it opens the system confirmation screen. On success it does nothing. Any
 * other outcome, or a confirmation screen that cannot be opened, ends in a long toast showing the
 * installer's status message.
 */
package dev.soldafen.core;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

public final class UpdateInstallResultReceiver extends BroadcastReceiver {
  static final String ACTION_UPDATE_INSTALL_RESULT = "dev.soldafen.core.UPDATE_INSTALL_RESULT";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (context == null || intent == null) return;
    if (!ACTION_UPDATE_INSTALL_RESULT.equals(intent.getAction())) return;

    // A missing status extra defaults to failure, so a malformed result still ends in the failure
    // toast.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirmationIntent;
      // On API 33 and above the typed getParcelableExtra overload is used, and the older untyped
      // call is kept for earlier releases.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      } else {
        confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      }
      if (confirmationIntent != null) {
        // NEW_TASK is needed because a receiver's context is not an activity and cannot start one
        // into an existing task.
        confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          context.startActivity(confirmationIntent);
          return;
        } catch (ActivityNotFoundException | SecurityException ignored) {
          // Fall through to a concise non-blocking status toast below.
        }
      }
    } else if (status == PackageInstaller.STATUS_SUCCESS) {
      return;
    }

    // A pending-action result with no confirmation intent also reaches this point and is reported
    // as a failure.
    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    if (message == null || message.trim().isEmpty()) {
      message = "ivLyrics: update installation failed";
    } else {
      // For example, a status message of " disk full " becomes "ivLyrics: update installation
      // failed (disk full)".
      message = "ivLyrics: update installation failed (" + message.trim() + ")";
    }
    Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
  }
}
