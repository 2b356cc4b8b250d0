/*
 * Dialog button handler whose behaviour is fixed at construction: it either requests SET_WALLPAPER
 * or opens the system app-details screen for this package.
 */
package app.wallpaper;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.norlalin.solo.MainActivity;
import com.solo.app.R;

// Either requests the wallpaper permission or opens the app's settings page.
public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean requestPermission;

    public PermissionClickListener(MainActivity activity, boolean requestPermission) {
        this.activity = activity;
        this.requestPermission = requestPermission;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (requestPermission) {
            // The request code 11 is what the activity's permission result callback receives for
            // this request.
            activity.requestPermissions(
                    new String[]{Manifest.permission.SET_WALLPAPER},
                    11);
            return;
        }
        Intent settings = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(settings);
        } catch (ActivityNotFoundException unavailable) {
            activity.showStatus(R.string.apply_unavailable);
        }
    }
}
