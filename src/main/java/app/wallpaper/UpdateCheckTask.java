/*
 * Background step of the update flow. A negative downloadId fetches release info; any other id
 * resolves that download. On failure it logs and substitutes UpdateRunnable code 1 or 2 to mark
 * which step failed. The outcome always goes to the UI thread wrapped as UpdateTask code 1.
 */
package app.wallpaper;

import android.util.Log;

public final class UpdateCheckTask implements Runnable {
    public final AppUpdater updater;
    public final long downloadId;

    public UpdateCheckTask(AppUpdater updater, long downloadId) {
        this.updater = updater;
        this.downloadId = downloadId;
    }

    @Override
    public void run() {
        Runnable result;
        try {
            result = downloadId < 0
                    ? new UpdateTask(updater, AppUpdater.fetchRelease(), 0)
                    : updater.resolveDownload(downloadId);
        } catch (Exception e) {
            Log.w("SoloUpdates", "Update check failed", e);
            result = downloadId < 0
                    ? new UpdateRunnable(updater, 1)
                    : new UpdateRunnable(updater, 2);
        }
        updater.activity.runOnUiThread(new UpdateTask(updater, result, 1));
    }
}
