/*
 * Applies an import result on the UI thread. It clears the activity's importing flag, refreshes
 * the imported entry and the selection when an image was imported, then shows one status message.
 */
package app.wallpaper;

import com.norlalin.solo.MainActivity;
import com.solo.app.R;

public final class ImportResultRunnable implements Runnable {
        public final MainActivity activity;
        public final boolean needsReload;
        public final int messageRes;
        public final boolean requireSource;

        public ImportResultRunnable(MainActivity activity, boolean needsReload, int messageRes, boolean requireSource) {
            this.activity = activity;
            this.needsReload = needsReload;
            this.messageRes = messageRes;
            this.requireSource = requireSource;
        }

        @Override
        public final void run() {
            // A destroyed activity is left untouched.
            if (activity.isDestroyed()) return;
            activity.importing = false;
            activity.setControlsEnabled(false);
            if (needsReload) {
                activity.showImported();
                activity.updateSelection(true);
            }
            // An error is shown unless requireSource is set and an imported image still exists.
            // Otherwise the status is sensor_missing when there is no sensor, else 0. For example,
            // an error with requireSource set and an image present falls through to the sensor
            // check.
            int status = messageRes != 0 && (!requireSource || !activity.settings.hasImportedImage())
                    ? messageRes
                    : activity.sensorController.sensor == null ? R.string.sensor_missing : 0;
            activity.showStatus(status);
        }
    }
