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

    static View build(SettingsActivity a) {
        SettingsKit kit = a.kit;
        LinearLayout group = kit.group();
        Switch secrets = kit.toggle(a.t("data.include_secrets"), a.t("data.include_secrets_desc"));
        Button export = kit.actionRow(a.t("data.export"), null, SettingsKit.ACTION_NORMAL);
        export.setOnClickListener(v -> a.startForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, SettingsBackupManager.suggestedFileName()),
                data -> export(a, data.getData(), secrets.isChecked())));
        Button restore = kit.actionRow(a.t("data.import"), null, SettingsKit.ACTION_NORMAL);
        restore.setOnClickListener(v -> a.startForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                data -> preview(a, data.getData())));
        group.addView(secrets);
        group.addView(export);
        group.addView(restore);
        return group;
    }

    private static void export(SettingsActivity a, Uri uri, boolean includeSecrets) {
        try (OutputStream out = a.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(SettingsBackupManager.exportJson(a, includeSecrets).getBytes(StandardCharsets.UTF_8));
            Toast.makeText(a, a.t("data.exported"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(a, a.t("data.export_failed"), Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the backup's summary for confirmation, or the error text for a file that isn't one. */
    private static void preview(SettingsActivity a, Uri uri) {
        String json;
        SettingsBackupManager.BackupSummary summary;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            json = bytes.toString("UTF-8");
            summary = SettingsBackupManager.inspect(json);
        } catch (Exception e) {
            notBackup(a);
            return;
        }
        String message = String.format(Locale.ROOT, a.t("data.summary_format"), summary.version,
                summary.exportedAt, summary.sectionCount, summary.entryCount,
                a.t(summary.includesSecrets ? "data.with_secrets" : "data.without_secrets"));
        MiuixDialogs.showCustom(a, a.kit, a.t("data.import"), message, null, a.t("data.cancel"),
                a.t("data.restore"), false, () -> restore(a, json));
    }

    private static void restore(SettingsActivity a, String json) {
        try {
            SettingsBackupManager.restoreJson(a, json);
        } catch (Exception e) {
            notBackup(a);
            return;
        }
        a.show("menu.data");
        Toast.makeText(a, a.t("data.restored"), Toast.LENGTH_SHORT).show();
    }

    private static void notBackup(SettingsActivity a) {
        MiuixDialogs.showCustom(a, a.kit, a.t("data.import"), a.t("data.not_backup"), null,
                a.t("data.close"), null, false, null);
    }
}
