/*
 * Builds the Data page: a switch for including secrets, and export and import rows that open the
 * system document picker through activity.startForResult. The picker's result intent then reaches
 * a callback. Export writes SettingsBackupManager.exportJson to the chosen document. Import reads
 * the whole file, inspects it for a summary, and calls restoreJson only after the user confirms in
 * a dialog. The page is then shown again. A read, parse or restore failure on import shows the
 * same not-a-backup dialog.
 */
package dev.soldafen.core;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The Data page: exports the settings to a file and restores them from one (SettingsBackupManager). */
final class DataPage {
    private DataPage() {}

    static View build(SettingsActivity activity) {
        SettingsKit kit = activity.kit;
        LinearLayout group = kit.group();
        // The switch is read when the picker returns, not when the page is built, so its state at
        // export time decides whether secrets go in.
        Switch secrets = kit.toggle(activity.t("data.include_secrets"), activity.t("data.include_secrets_desc"));
        Button export = kit.actionRow(activity.t("data.export"), null, SettingsKit.ACTION_NORMAL);
        export.setOnClickListener(v -> activity.startForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, SettingsBackupManager.suggestedFileName()),
                data -> export(activity, data.getData(), secrets.isChecked())));
        Button restore = kit.actionRow(activity.t("data.import"), null, SettingsKit.ACTION_NORMAL);
        // Any file type can be picked; SettingsBackupManager.inspect decides whether it is a
        // backup.
        restore.setOnClickListener(v -> activity.startForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                data -> preview(activity, data.getData())));
        group.addView(secrets);
        group.addView(export);
        group.addView(restore);
        return group;
    }

    private static void export(SettingsActivity activity, Uri uri, boolean includeSecrets) {
        // Mode "wt" truncates the file, so writing over an existing longer file leaves none of its
        // old bytes behind.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(SettingsBackupManager.exportJson(activity, includeSecrets).getBytes(StandardCharsets.UTF_8));
            Toast.makeText(activity, activity.t("data.exported"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, activity.t("data.export_failed"), Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the backup's summary for confirmation, or the error text for a file that isn't one. */
    private static void preview(SettingsActivity activity, Uri uri) {
        String json;
        SettingsBackupManager.BackupSummary summary;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            // Decoded as UTF-8, the same encoding export writes.
            json = bytes.toString("UTF-8");
            summary = SettingsBackupManager.inspect(json);
        } catch (Exception e) {
            notBackup(activity);
            return;
        }
        // Locale.ROOT keeps the numbers in ASCII digits whatever the device locale is. The
        // arguments follow the format's %1$d to %5$s order.
        String message = String.format(Locale.ROOT, activity.t("data.summary_format"), summary.version,
                summary.exportedAt, summary.sectionCount, summary.entryCount,
                activity.t(summary.includesSecrets ? "data.with_secrets" : "data.without_secrets"));
        // restore only runs from the dialog's restore button, and it receives the same text that
        // was inspected.
        MiuixDialogs.showCustom(activity, activity.kit, activity.t("data.import"), message, null,
                activity.t("data.cancel"), activity.t("data.restore"), false, () -> restore(activity, json));
    }

    private static void restore(SettingsActivity activity, String json) {
        try {
            SettingsBackupManager.restoreJson(activity, json);
        } catch (Exception e) {
            notBackup(activity);
            return;
        }
        // The Data page is shown again after a successful restore, before the toast appears.
        activity.show("menu.data");
        Toast.makeText(activity, activity.t("data.restored"), Toast.LENGTH_SHORT).show();
    }

    private static void notBackup(SettingsActivity activity) {
        // Only a close button, with no confirm action.
        MiuixDialogs.showCustom(activity, activity.kit, activity.t("data.import"), activity.t("data.not_backup"), null,
                activity.t("data.close"), null, false, null);
    }
}
