/*
 * checkForUpdate applies its guards and then queues an UpdateCheckTask on the shared executor.
 * UpdateTask mode 1 later resets checking and replays a pending request. fetchRelease reads and
 * validates the feed. resolveDownload turns a DownloadManager entry into the next Runnable.
 * Persistent state lives in the "app-updates" preferences under download, version, hash and
 * nextCheck, and clearDownloadState wipes it all.
 */
package app.wallpaper;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.norlalin.solo.MainActivity;
import com.solo.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

// Checks the release feed, tracks the APK download and offers the installer.
public final class AppUpdater {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /**
     * Static and single-threaded, so queued checks from every instance run one at a time in
     * submission order.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final DownloadManager downloadManager;
    public final DownloadReceiver downloadReceiver = new DownloadReceiver(this);

    /**
     * Set when a check is queued and reset by UpdateTask mode 1; pendingCheck records calls made
     * in between.
     */
    public boolean checking;
    public boolean pendingCheck;
    public boolean resumed;
    public AlertDialog dialog;

    public AppUpdater(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        downloadManager = activity.getSystemService(DownloadManager.class);
    }

    public void checkForUpdate() {
        if (!resumed || activity.isFinishing()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (checking) {
            // Several calls during a running check collapse into one flag, which yields at most
            // one follow-up check.
            pendingCheck = true;
            return;
        }

        long downloadId = prefs.getLong("download", -1L);
        // This uses the same threshold 11 as UpdateTask mode 0. A stored download for version 11
        // or lower is discarded together with all stored keys, and the check goes on with -1.
        if (downloadId >= 0
                && prefs.getLong("version", 0) <= 11L) {
            // The stored download is not newer than this build.
            clearDownloadState();
            downloadId = -1L;
        }

        // remaining is the time left until nextCheck. A check is skipped only
        // while that time is positive and at most one interval. For example, 2 hours left skips
        // the check, while a past time or one more than a day ahead lets it run.
        long remaining = prefs.getLong("nextCheck", 0) - System.currentTimeMillis();
        if (remaining > 0 && remaining <= CHECK_INTERVAL_MS) {
            return;
        }

        // Set before submitting, so a second call arriving before the task ends sets pendingCheck
        // instead.
        checking = true;
        EXECUTOR.execute(new UpdateCheckTask(this, downloadId));
    }

    public void showFailureDialog() {
        // The stored state is cleared even when the early return below skips the dialog.
        clearDownloadState();
        if (!resumed || activity.isFinishing()) {
            return;
        }
        AlertDialog created = new AlertDialog.Builder(activity)
                .setMessage(R.string.update_failed)
                .setPositiveButton(R.string.update_retry,
                        new UpdateDialogClickListener(this, 1))
                .setNegativeButton(R.string.update_later,
                        new UpdateDialogClickListener(this, 2))
                .setOnCancelListener(new UpdateCancelListener(this, 1))
                .create();
        dialog = created;
        created.setOnDismissListener(new DialogDismissListener(this, created));
        created.show();
    }

    public void clearDownloadState() {
        long downloadId = prefs.getLong("download", -1L);
        if (downloadId >= 0) {
            downloadManager.remove(downloadId);
        }
        // clear() drops every key in this file, nextCheck included, so the next checkForUpdate is
        // not held back by the interval.
        prefs.edit().clear().apply();
    }

    public void scheduleNextCheck(long delayMs) {
        // Stored as wall-clock time, matching the currentTimeMillis comparison in checkForUpdate.
        prefs.edit().putLong("nextCheck", System.currentTimeMillis() + delayMs).apply();
    }

    // The release server's downloads folder; the system property solo.release.url points it elsewhere.
    public static String releaseUrl() {
        return System.getProperty("solo.release.url", "https://updates.example/downloads/");
    }

    // Fetches the release feed and rejects oversized or malformed metadata.
    public static ReleaseInfo fetchRelease() throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                releaseUrl() + "wallpaper-android.json")
                .openConnection();
        // A stalled connect or read surfaces as an IOException after 8 seconds instead of holding
        // the single executor thread.
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Release feed unavailable");
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try (InputStream input = connection.getInputStream()) {
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The limit is tested before each write, which caps the body at 4096 bytes;
                    // for example, 4000 stored plus a 1024-byte read is rejected.
                    if (response.size() + read > 4096) {
                        throw new IOException("Release feed too large");
                    }
                    response.write(buffer, 0, read);
                }
            }
            JSONObject json = new JSONObject(response.toString(StandardCharsets.UTF_8.name()));
            long versionCode = json.getLong("versionCode");
            String versionName = json.getString("versionName");
            String sha256 = json.getString("sha256");
            // Exactly 64 lowercase hex digits are required, the same form that resolveDownload
            // builds with %064x, so the plain equals comparison there can match.
            if (versionCode <= 0 || versionName.isBlank()
                    || !sha256.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid release metadata");
            }
            return new ReleaseInfo(versionCode, versionName, sha256);
        } finally {
            connection.disconnect();
        }
    }

    // Checks the finished download's SHA-256, package, version and signer
    // before handing it to the installer.
    public Runnable resolveDownload(long downloadId)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        try (Cursor cursor = downloadManager.query(
                new DownloadManager.Query().setFilterById(downloadId))) {
            // No row for the id and a failed status both map to UpdateRunnable mode 2.
            if (cursor == null || !cursor.moveToFirst()) {
                return new UpdateRunnable(this, 2);
            }

            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) {
                return new UpdateRunnable(this, 2);
            }
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                // Downloads that are not yet successful get a no-op task, so the caller can run
                // the result unconditionally.
                return new IdleTask();
            }
        }

        // The expected values come from the same preferences that clearDownloadState wipes.
        String expectedHash = prefs.getString("hash", "");
        long expectedVersion = prefs.getLong("version", 0);
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        Uri apkUri = downloadManager.getUriForDownloadedFile(downloadId);
        if (directory == null || apkUri == null) {
            throw new IOException("Missing downloaded APK");
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = activity.getContentResolver().openInputStream(apkUri)) {
            if (input == null) {
                throw new IOException("Cannot read APK");
            }
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
        }
        // A signum of 1 makes the digest unsigned, and %064x left-pads with zeros, so a digest
        // starting with zero bytes still gives 64 lowercase digits.
        String actualHash = String.format(Locale.ROOT, "%064x",
                new BigInteger(1, digest.digest()));
        if (!expectedHash.equals(actualHash)) {
            throw new IOException("APK checksum mismatch");
        }

        PackageManager packageManager = activity.getPackageManager();
        PackageInfo archive = packageManager.getPackageArchiveInfo(
                new File(directory, "solo-tilt-" + actualHash + ".apk").getPath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        // Both lookups request signing certificates so that signingInfo is filled for the signer
        // comparison below.
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive must exist, carry the installed package name and exactly the stored version,
        // be newer than the installed version, and have the same signer set; any difference
        // throws.
        if (archive == null
                || !installed.packageName.equals(archive.packageName)
                || archive.getLongVersionCode() != expectedVersion
                || expectedVersion <= installed.getLongVersionCode()
                || archive.signingInfo == null
                || !Arrays.equals(installed.signingInfo.getApkContentsSigners(),
                        archive.signingInfo.getApkContentsSigners())) {
            throw new IOException("APK identity mismatch");
        }
        // UpdateTask mode 2 opens the system installer for apkUri.
        return new UpdateTask(this, apkUri, 2);
    }

}
