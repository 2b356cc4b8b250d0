/*
 * Shows a long toast for a string resource; LicenseResultTask posts it to the UI thread once a
 * license job has finished.
 */
package app.wallpaper;

import android.widget.Toast;

import com.norlalin.solo.MainActivity;

public final class ToastRunnable implements Runnable {
    public final MainActivity activity;
    public final int messageRes;

    public ToastRunnable(MainActivity activity, int messageRes) {
        this.activity = activity;
        this.messageRes = messageRes;
    }

    @Override
    public final void run() {
        // Skips the toast if the activity was destroyed before the post ran.
        if (!activity.isDestroyed()) {
            Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show();
        }
    }
}
