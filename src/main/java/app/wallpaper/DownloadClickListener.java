/*
 * Enqueues the release APK with the system DownloadManager when the update dialog's download
 * button is pressed. The download URL and the file name both use the release's SHA-256 value. The
 * download id, version code and hash are saved in the updater's preferences. A check is then
 * posted to the UI queue, or the failure dialog is posted if enqueueing throws.
 */
package app.wallpaper;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.norlalin.solo.MainActivity;
import com.solo.app.R;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
        public final AppUpdater owner;
        public final ReleaseInfo versionInfo;

        public DownloadClickListener(AppUpdater owner, ReleaseInfo versionInfo) {
            this.owner = owner;
            this.versionInfo = versionInfo;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            MainActivity activity = owner.activity;
            try {
                String hash = versionInfo.sha256();
                // The hash is the last path segment and part of the file name, so each release
                // gets its own file in the app's external Downloads directory.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(AppUpdater.releaseUrl() + "android/" + hash))
                        .setTitle(activity.getString(R.string.update_available, versionInfo.versionName()))
                        .setMimeType("application/vnd.android.package-archive")
                        .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "solo-tilt-" + hash + ".apk")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                long downloadId = owner.downloadManager.enqueue(request);
                // The download id, version code and hash are written in one edit, and the
                // nextCheck entry is removed in the same apply().
                owner.prefs.edit()
                        .putLong("download", downloadId)
                        .putLong("version", versionInfo.versionCode())
                        .putString("hash", hash)
                        .remove("nextCheck")
                        .apply();
                // Mode 0 runs a check after a successful enqueue; mode 2 in the catch shows the
                // failure dialog. Both run from the decor view's message queue.
                activity.getWindow().getDecorView().post(new UpdateRunnable(owner, 0));
            } catch (RuntimeException failure) {
                Log.w("SoloUpdates", "Cannot enqueue APK", failure);
                activity.getWindow().getDecorView().post(new UpdateRunnable(owner, 2));
            }
        }
    }
