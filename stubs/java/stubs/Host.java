/*
 * The host's part for anything that hosts the app here (the start, tests), in place of the device
 * and the servers: start() installs the keystore stand-in, starts the licence and release
 * stand-ins (release root: the repo's stubs/releases, found from the working directory), points
 * the app at them through the system properties solo.license.url and solo.release.url, and gives
 * the device an ANDROID_ID and a primary shared storage where Robolectric has none (without one,
 * Environment.isExternalStorageManager() throws). Call it inside a Robolectric test method;
 * stop() stops both servers and clears the two properties.
 */
package stubs;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public final class Host {
    public static final String ANDROID_ID = "50105010a11d0001";

    public final LicenseServer license;
    public final ReleaseServer release;

    private Host(LicenseServer license, ReleaseServer release) {
        this.license = license;
        this.release = release;
    }

    public static Host start() throws IOException {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, ANDROID_ID);
        }
        ShadowEnvironment.addExternalDir("emulated/0");
        LicenseServer license = LicenseServer.start();
        ReleaseServer release = ReleaseServer.start(releases());
        System.setProperty("solo.license.url", license.baseUrl);
        System.setProperty("solo.release.url", release.baseUrl);
        return new Host(license, release);
    }

    /** stubs/releases in the working directory or the nearest folder above it that has one. */
    public static Path releases() {
        for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path releases = dir.resolve("stubs/releases");
            if (Files.isDirectory(releases)) {
                return releases;
            }
        }
        throw new IllegalStateException("stubs/releases not found above " + Path.of("").toAbsolutePath());
    }

    public void stop() {
        System.clearProperty("solo.license.url");
        System.clearProperty("solo.release.url");
        license.stop();
        release.stop();
    }
}
