/*
 * Matches completion broadcasts against the download id stored under "download" and calls
 * checkForUpdate on a match.
 */
package app.wallpaper;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Rechecks for updates when the tracked download completes.
public final class DownloadReceiver extends BroadcastReceiver {
    public final AppUpdater updater;

    public DownloadReceiver(AppUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long completed = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        // -1 stands for both a missing extra and no stored download, so negatives are rejected
        // first to keep -1 from matching -1.
        if (completed < 0) {
            return;
        }
        if (completed == updater.prefs.getLong("download", -1L)) {
            updater.checkForUpdate();
        }
    }

}
