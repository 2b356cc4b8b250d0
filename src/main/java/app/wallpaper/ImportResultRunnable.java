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
            MainActivity activity1 = activity;
            // A destroyed activity is left untouched.
            if (activity1.isDestroyed()) return;
            activity1.importing = false;
            activity1.setControlsEnabled(false);
            if (needsReload) {
                activity1.showImported();
                activity1.updateSelection(true);
            }
            int message = messageRes;
            // An error is shown unless requireSource is set and an imported image still exists.
            // Otherwise the status is sensor_missing when there is no sensor, else 0. For example,
            // an error with requireSource set and an image present falls through to the sensor
            // check.
            int status = message != 0 && (!requireSource || !activity1.settings.hasImportedImage())
                    ? message
                    : activity1.sensorController.sensor == null ? R.string.sensor_missing : 0;
            activity1.showStatus(status);
        }
    }
