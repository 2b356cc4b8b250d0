/*
 * Tests AppUpdater inside MainActivity against the hosted release server and Robolectric's
 * DownloadManager. Its state lives in the "app-updates" preferences under download, version, hash
 * and nextCheck, which tests seed or read directly. One path runs from the offer dialog through
 * the enqueued download and its completion broadcast to verification and the retry-or-later
 * dialog. Other tests cover how checks are spaced and serialized, how a stale stored download is
 * dropped, which feeds are rejected, and what resolveDownload returns for each download state.
 */
package com.norlalin.solo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Environment;

import app.wallpaper.AppUpdater;
import app.wallpaper.IdleTask;
import app.wallpaper.ReleaseInfo;
import app.wallpaper.UpdateRunnable;

import com.solo.app.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * One day in milliseconds: 24 times 60 times 60 times 1000.
     */
    static final long DAY = 86_400_000L;
    /**
     * 64 lowercase hex characters, the form the feed check accepts; the rejected feeds below alter
     * it.
     */
    static final String HASH = "2dc4607bad6f6630200e27f2bdb868d456aeb9b6f5cf6a3b34cdd7b8987822cb";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    AppUpdater updater;

    @Rule
    public final Hosting.HostRule hosting = new Hosting.HostRule();

    static SharedPreferences prefs() {
        // The same file the updater writes, so the tests can seed and inspect its keys.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The updater is read from the activity so that the tests drive the very instance the
        // activity uses.
        updater = (AppUpdater) activity.licenseLauncher.contentOrUpdater;
        Hosting.settle(activity);
    }

    AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        Hosting.settle(activity);
    }

    long enqueue() {
        // Builds the same URL the updater requests for HASH.
        return updater.downloadManager.enqueue(new DownloadManager.Request(Uri.parse(hosting.host.release.baseUrl + "android/" + HASH)));
    }

    void status(long id, int status) {
        // The inner shadowOf gives the request and the outer one its shadow, where the status is
        // set.
        shadowOf(shadowOf(updater.downloadManager).getRequest(id)).setStatus(status);
    }

    /** The system reports the download finished; its file reads as the given bytes. */
    long finish(long id, byte[] content) {
        status(id, DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(activity.getContentResolver()).registerInputStream(
                updater.downloadManager.getUriForDownloadedFile(id), new ByteArrayInputStream(content));
        return id;
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndAFailedVerificationOffersRetryOrLater() throws Exception {
        start();
        AlertDialog offer = shownDialog();
        assertEquals("Version 1.2 is available", shadowOf(offer).getTitle().toString());
        // Accepting the offer enqueues the download and stores its id, version 12 and the hash.
        click(offer, AlertDialog.BUTTON_POSITIVE);

        long id = prefs().getLong("download", -1);
        assertEquals(12, prefs().getLong("version", 0));
        assertEquals(HASH, prefs().getString("hash", null));
        DownloadManager.Request request = shadowOf(updater.downloadManager).getRequest(id);
        assertEquals(Uri.parse(hosting.host.release.baseUrl + "android/" + HASH), shadowOf(request).getUri());

        // The system finishes the download; the file is not the release (no APK is served here).
        finish(id, "not the release".getBytes());
        // Sent as the system's download service, which holds the permission the receiver asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS");
        // The broadcast carries the id, so the updater can tell which download finished.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Hosting.settle(activity);

        AlertDialog failure = shownDialog();
        assertNotSame(offer, failure);
        assertEquals(activity.getString(R.string.update_failed), shadowOf(failure).getMessage().toString());
        assertEquals("Retry", failure.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", failure.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // A failed check clears the stored download and hash and removes the request from
        // DownloadManager.
        assertFalse(prefs().contains("download"));
        assertFalse(prefs().contains("hash"));
        assertNull(shadowOf(updater.downloadManager).getRequest(id));

        click(failure, AlertDialog.BUTTON_NEGATIVE);
        // Choosing Later moves nextCheck one day ahead, within 5 seconds.
        assertEquals(System.currentTimeMillis() + DAY, prefs().getLong("nextCheck", 0), 5_000);
    }

    @Test
    public void checksRunWhileResumedOneAtATimeAndADayApart() throws Exception {
        // A nextCheck two hours ahead keeps start from checking, so no dialog appears.
        prefs().edit().putLong("nextCheck", System.currentTimeMillis() + 2 * 3_600_000L).commit();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(updater.checking);

        prefs().edit().putLong("nextCheck", System.currentTimeMillis() + DAY + 60_000).commit();
        // Even with nextCheck more than a day ahead, an explicit call starts a check; a second
        // call during that check only sets pendingCheck, and only one dialog results.
        updater.checkForUpdate();
        updater.checkForUpdate();
        assertTrue(updater.checking);
        assertTrue(updater.pendingCheck);
        Hosting.settle(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(updater.pendingCheck);

        controller.pause();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After a pause, the dialog is hidden and a call starts no check.
        updater.checkForUpdate();
        assertFalse(updater.checking);
    }

    @Test
    public void aStoredDownloadNotNewerThanThisBuildIsDropped() throws Exception {
        // A stored download for version 11, with the next check an hour away.
        prefs().edit().putLong("download", 4).putLong("version", 11).putString("hash", HASH)
                .putLong("nextCheck", System.currentTimeMillis() + 3_600_000L).commit();
        start();
        assertFalse(prefs().contains("download"));
        // Start drops the stored download and version and then offers 1.2 anyway, despite the
        // nextCheck value.
        assertFalse(prefs().contains("version"));
        assertEquals("Version 1.2 is available", shadowOf(shownDialog()).getTitle().toString());
    }

    @Test
    public void feedsThatAreMissingOversizedOrMalformedAreRejected() throws Exception {
        Path root = Files.createTempDirectory("releases");
        Path feed = Files.createDirectories(root.resolve("downloads")).resolve("wallpaper-android.json");
        ReleaseServer server = ReleaseServer.start(root);
        // This property points fetchRelease at the temporary server.
        System.setProperty("solo.release.url", server.baseUrl);
        try {
            Files.writeString(feed, "{\"versionCode\":13,\"versionName\":\"1.3\",\"sha256\":\"" + HASH + "\"}");
            assertEquals(new ReleaseInfo(13, "1.3", HASH), AppUpdater.fetchRelease());
            // Rejected in turn: an uppercase hash, a 63-character hash, a blank version name and
            // version code 0.
            for (String bad : new String[] {
                    "{\"versionCode\":13,\"versionName\":\"1.3\",\"sha256\":\"" + HASH.toUpperCase() + "\"}",
                    "{\"versionCode\":13,\"versionName\":\"1.3\",\"sha256\":\"" + HASH.substring(1) + "\"}",
                    "{\"versionCode\":13,\"versionName\":\" \",\"sha256\":\"" + HASH + "\"}",
                    "{\"versionCode\":0,\"versionName\":\"1.3\",\"sha256\":\"" + HASH + "\"}"}) {
                Files.writeString(feed, bad);
                assertEquals(bad, "Invalid release metadata", assertThrows(IOException.class, AppUpdater::fetchRelease).getMessage());
            }
            // 4000 characters of notes push the feed past its size limit.
            Files.writeString(feed, "{\"versionCode\":13,\"versionName\":\"1.3\",\"sha256\":\"" + HASH + "\",\"notes\":\"" + "x".repeat(4000) + "\"}");
            assertEquals("Release feed too large", assertThrows(IOException.class, AppUpdater::fetchRelease).getMessage());
            Files.writeString(feed, "{\"versionCode\":13,\"versionName\":\"1.3\"}");
            // Without sha256 the JSON read itself throws, before any metadata check.
            assertThrows(JSONException.class, AppUpdater::fetchRelease);
            Files.delete(feed);
            assertEquals("Release feed unavailable", assertThrows(IOException.class, AppUpdater::fetchRelease).getMessage());
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadsResolveToFailureWaitingOrAHashCheck() throws Exception {
        prefs().edit().putLong("nextCheck", System.currentTimeMillis() + 3_600_000L).commit();
        start();
        // An unknown id and a failed download both give an UpdateRunnable in mode 2; a running
        // download gives an IdleTask.
        assertEquals(2, ((UpdateRunnable) updater.resolveDownload(42)).mode);
        long id = enqueue();
        status(id, DownloadManager.STATUS_RUNNING);
        assertTrue(updater.resolveDownload(id) instanceof IdleTask);
        status(id, DownloadManager.STATUS_FAILED);
        assertEquals(2, ((UpdateRunnable) updater.resolveDownload(id)).mode);

        byte[] apk = "an apk".getBytes();
        prefs().edit().putLong("version", 12).putString("hash", HASH).commit();
        assertEquals("APK checksum mismatch", assertThrows(IOException.class, () -> updater.resolveDownload(finish(enqueue(), apk))).getMessage());
        // With the matching hash the file passes, and the next check finds no such APK archive.
        prefs().edit().putString("hash", String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)))).commit();
        // The checksum now passes, but no archive information is registered for the file yet, so
        // the identity check fails.
        assertEquals("APK identity mismatch", assertThrows(IOException.class, () -> updater.resolveDownload(finish(enqueue(), apk))).getMessage());

        // This app's next version, signed as the installed one, goes to the installer.
        PackageManager packages = activity.getPackageManager();
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), 0);
        installed.signingInfo = new SigningInfo();
        shadowOf(installed.signingInfo).setSignatures(new Signature[] {new Signature("0a0b0c")});
        // The installed package is given one signature so the archive can match it.
        shadowOf(packages).installPackage(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = installed.packageName;
        archive.setLongVersionCode(12);
        archive.signingInfo = installed.signingInfo;
        shadowOf(packages).setPackageArchiveInfo(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "solo-tilt-" + prefs().getString("hash", "") + ".apk").getPath(), archive);
        updater.resolveDownload(finish(enqueue(), apk)).run();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // A verified archive goes to the installer as an ACTION_VIEW intent with the
        // package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }
}
