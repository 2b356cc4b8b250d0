/*
 * Serves two jobs, depending on what it was built with. As a Job, owner is a LicenseManager and
 * input is a license key. Under keyLock it saves the current device id if that has changed, sends
 * an activate request with the key, device id and device name, and on an active status stores the
 * key and instance id before applying the server's reply. As a ThrowingCheck, owner is a
 * MainActivity and input is a Uri, whose image is decoded with a limit of 2048 and saved as the
 * imported wallpaper.
 */
package app.wallpaper;

import android.graphics.ImageDecoder;
import android.net.Uri;

import com.norlalin.solo.MainActivity;

import java.io.IOException;

import org.json.JSONObject;

public final class LicenseActivation implements Job, ThrowingCheck {
    public final Object owner;
    public final Comparable input;

    public LicenseActivation(Object obj, Comparable comparable) {
        this.owner = obj;
        this.input = comparable;
    }

    @Override
    public void run() throws Exception {
        LicenseManager licenseManager = (LicenseManager) this.owner;
        String key = (String) this.input;
        synchronized (LicenseManager.SECONDARY_LOCK) {
            JSONObject license = licenseManager.readLicense();
            String deviceId = licenseManager.deviceId();
            // The device id is stored first, so the id sent below matches the one kept with the
            // license.
            if (!deviceId.equals(license.optString("device_id"))) {
                license.put("device_id", deviceId);
                licenseManager.saveLicense(license);
            }
            String licenseKey = key.trim();
            JSONObject response = LicenseManager.postRequest("activate", new JSONObject().put("license_key", licenseKey).put("device_id", license.getString("device_id")).put("device_name", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL));
            // Any status other than active throws service_unavailable, which LicenseResultTask
            // reports as license_error.
            if (!"active".equals(response.optString("status"))) {
                throw new Exception("service_unavailable");
            }
            // The instance id comes from instance.id in the reply, and deactivation later sends it
            // back.
            license.put("license_key", licenseKey).put("instance_id", response.getJSONObject("instance").getString("id"));
            licenseManager.applyServerLicense(license, response);
        }
    }

    @Override
    public boolean check() throws IOException {
        MainActivity mainActivity = (MainActivity) this.owner;
        Uri uri = (Uri) this.input;
        WallpaperRepository wallpaperRepository = mainActivity.settings;
        wallpaperRepository.saveImportedImage(WallpaperRepository.decodeScaled(ImageDecoder.createSource(wallpaperRepository.appContext.getContentResolver(), uri), 2048), false, true);
        return true;
    }
}
