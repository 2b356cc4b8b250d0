/*
 * Shows a long toast for a string resource; LicenseResultTask posts it to the UI thread once a
 * license job has finished.
 */
package app.wallpaper;

import com.norlalin.solo.MainActivity;

public final class ToastRunnable implements Runnable {
    public final MainActivity activity;
    public final int messageRes;

    public ToastRunnable(MainActivity activity, int messageRes) {
        this.activity = activity;
        this.messageRes = messageRes;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.activity;
        // Skips the toast if the activity was destroyed before the post ran; 1 is
        // Toast.LENGTH_LONG.
        if (!activity.isDestroyed()) {
            android.widget.Toast.makeText(activity, this.messageRes, 1).show();
        }
    }
}
