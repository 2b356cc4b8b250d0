/*
 * Runs one of three jobs, chosen by how the object was built: run() either posts a recovery
 * request for an e-mail or deactivates the stored license, and check() copies the current system
 * wallpaper into the app as an imported image. The target field holds an EditText, a
 * LicenseManager or a WallpaperRepository, and each method casts it to the type it expects, so the
 * constructor must match the method later called. License jobs are handed to an executor inside
 * LicenseResultTask, which turns their exceptions into toasts.
 */
package app.wallpaper;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;

import com.solo.app.R;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public final class LicenseTask implements Job, ThrowingCheck {
    // 0 sends a recovery request for the entered e-mail, any other value deactivates the license
    public final int mode;
    public final Object target;

    /**
     * Builds the recovery job, with the e-mail field as target.
     */
    public LicenseTask(LicenseManager licenseManager, EditText editText) {
        this.mode = 0;
        this.target = editText;
    }

    @Override
    public boolean check() throws IOException {
        // Needs a WallpaperRepository target, and returns false without reading anything when the
        // active live wallpaper belongs to this app's own package.
        WallpaperRepository wallpaperRepository = (WallpaperRepository) this.target;
        SharedPreferences sharedPreferences = wallpaperRepository.prefs;
        Context applicationContext = wallpaperRepository.appContext;
        WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(applicationContext).getWallpaperInfo();
        if (wallpaperInfo != null && wallpaperInfo.getPackageName().equals(applicationContext.getPackageName())) {
            return false;
        }
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(applicationContext);
        // A live wallpaper from another app is rejected with the live_source message rather than
        // read.
        if (wallpaperManager.getWallpaperInfo() != null) {
            throw new ResourceException(R.string.live_source);
        }
        // From API 33 all-files access (isExternalStorageManager) is required; older releases need
        // READ_EXTERNAL_STORAGE.
        boolean hasAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Environment.isExternalStorageManager() : applicationContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasAccess) {
            throw new ResourceException(R.string.access_needed);
        }
        try {
            // FLAG_SYSTEM is the home-screen wallpaper; a null descriptor means no file can be read.
            ParcelFileDescriptor wallpaperFile = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
            if (wallpaperFile == null) {
                throw new ResourceException(R.string.wallpaper_unavailable);
            }
            try {
                // The stream wraps a dup of the descriptor, so closing the stream leaves
                // wallpaperFile open; wallpaperFile is closed separately on both the success path
                // and the failure path.
                try (ParcelFileDescriptor.AutoCloseInputStream autoCloseInputStream = new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(wallpaperFile.getFileDescriptor()))) {
                    byte[] bytes = WallpaperRepository.readLimited(autoCloseInputStream, 33554432);
                    // Any result longer than 33554432 bytes is treated as unavailable rather than
                    // decoded.
                    if (bytes.length > 33554432) {
                        throw new ResourceException(R.string.wallpaper_unavailable);
                    }
                    Bitmap bitmap = WallpaperRepository.decodeScaled(ImageDecoder.createSource(ByteBuffer.wrap(bytes)), 2048);
                    // When no source has been chosen yet and no imported image exists, the default
                    // parallax source is recorded before the image is saved.
                    if (!sharedPreferences.contains("selected_source") && !wallpaperRepository.hasImportedImage()) {
                        sharedPreferences.edit().putString("selected_source", WallpaperRepository.DEFAULT_PARALLAX.name).apply();
                    }
                    wallpaperRepository.saveImportedImage(bitmap, true, "imported".equals(wallpaperRepository.getSelectedSource()));
                }
            } catch (Throwable e) {
                // Closes the outer descriptor before rethrowing; a failure while closing is
                // attached as suppressed, so the original error is the one reported.
                try {
                    wallpaperFile.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
                throw e;
            }
            wallpaperFile.close();
            return true;
        } catch (SecurityException unused) {
            throw new ResourceException(R.string.wallpaper_unavailable);
        }
    }

    /**
     * Any nonzero mode with a LicenseManager target gives the deactivation job.
     */
    public LicenseTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() throws Exception {
        switch (this.mode) {
            case 0:
                String email = ((EditText) this.target).getText().toString();
                LicenseManager.postRequest("recover", new JSONObject().put("email", email.trim()));
                break;
            default:
                LicenseManager licenseManager = (LicenseManager) this.target;
                // The lock is held across read, request and save, so an activation or a second
                // deactivation cannot change the license in between.
                synchronized (LicenseManager.SECONDARY_LOCK) {
                    JSONObject license = licenseManager.readLicense();
                    // getString throws JSONException when no key or instance id is stored, and
                    // LicenseResultTask reports that as license_error.
                    JSONObject response = LicenseManager.postRequest("deactivate", new JSONObject().put("license_key", license.getString("license_key")).put("instance_id", license.getString("instance_id")));
                    // not_found is accepted alongside deactivated, so a license the server no
                    // longer knows is still cleared locally; any other status throws
                    // service_unavailable, which ends as license_error.
                    if (!"deactivated".equals(response.optString("status")) && !"not_found".equals(response.optString("status"))) {
                        throw new Exception("service_unavailable");
                    }
                    // Key and instance id are dropped and active set to false before saving, and
                    // bumpImageRevision runs only after the new state is stored.
                    license.remove("license_key");
                    license.remove("instance_id");
                    license.put("active", false);
                    licenseManager.saveLicense(license);
                    licenseManager.bumpImageRevision();
                }
                break;
        }
    }
}
