/*
 * The mode decides how target and payload are cast: 0 is AppUpdater with ReleaseInfo, 1 is
 * AppUpdater with Runnable, 2 is AppUpdater with Uri, and 3 is DialogBuilder with
 * TargetAction. Any other mode is WallpaperRenderer with BlurPreset. A mismatched pair fails with
 * ClassCastException only when the task runs.
 */
package app.wallpaper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.solo.app.R;

// Runs updater, dialog and renderer work; the mode picks the action.
public final class UpdateTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;

    public UpdateTask(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                AppUpdater updater = (AppUpdater) target;
                ReleaseInfo release = (ReleaseInfo) payload;
                // Feed versions up to 11 count as not newer, so only the next check is scheduled.
                // For example, versionCode 11 schedules a check a day later, while 12 shows the
                // dialog.
                if (release.versionCode() <= 11L) {
                    updater.scheduleNextCheck(AppUpdater.CHECK_INTERVAL_MS);
                } else {
                    AlertDialog created = new AlertDialog.Builder(updater.activity)
                            .setTitle(updater.activity.getString(
                                    R.string.update_available, release.versionName()))
                            .setPositiveButton(R.string.update_action,
                                    new DownloadClickListener(updater, release))
                            .setNegativeButton(R.string.update_later,
                                    new UpdateDialogClickListener(updater, 0))
                            .setOnCancelListener(new UpdateCancelListener(updater, 0))
                            .create();
                    // The dialog is stored before show so checkForUpdate sees it showing and
                    // starts no check meanwhile.
                    updater.dialog = created;
                    created.setOnDismissListener(new DialogDismissListener(updater, created));
                    created.show();
                }
                return;
            }
            case 1: {
                AppUpdater updater = (AppUpdater) target;
                Runnable failure = (Runnable) payload;
                // Resetting checking first lets the checkForUpdate call below pass its in-progress
                // guard. A request recorded in pendingCheck during the check is replayed exactly
                // once.
                updater.checking = false;
                if (updater.resumed && !updater.activity.isFinishing()) {
                    failure.run();
                }
                if (updater.pendingCheck) {
                    updater.pendingCheck = false;
                    updater.checkForUpdate();
                }
                return;
            }
            case 3: {
                DialogBuilder builder = (DialogBuilder) target;
                TargetAction action = (TargetAction) payload;
                ((Dialog) builder.dialogOrExecutor).dismiss();
                action.run();
                return;
            }
            case 2: {
                AppUpdater updater = (AppUpdater) target;
                Uri apk = (Uri) payload;
                try {
                    // Read permission lets the installer open the download's content URI. A
                    // RuntimeException from starting it leads to showFailureDialog, which also
                    // clears the stored download state.
                    Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apk,
                                    "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    updater.activity.startActivity(install);
                    updater.scheduleNextCheck(AppUpdater.CHECK_INTERVAL_MS);
                } catch (RuntimeException error) {
                    Log.w("SoloUpdates", "Cannot open installer", error);
                    updater.showFailureDialog();
                }
                return;
            }
            default: {
                WallpaperRenderer renderer = (WallpaperRenderer) target;
                BlurPreset preset = (BlurPreset) payload;
                // A paused renderer ignores the preset and keeps its previous mode and frame.
                if (!renderer.paused) {
                    renderer.blurPreset = preset;
                    renderer.scheduleFrame();
                }
            }
        }
    }

}
