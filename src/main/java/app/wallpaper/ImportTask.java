/*
 * Runs the importer and passes the outcome to the activity. The result of check becomes the
 * reload flag. A ResourceException supplies its own message resource, and any other exception is
 * logged and mapped to the generic import-failed string.
 */
package app.wallpaper;

import android.util.Log;

import com.norlalin.solo.MainActivity;
import com.solo.app.R;

public final class ImportTask implements Runnable {
        public final MainActivity activity;
        public final ThrowingCheck importer;
        public final boolean requireSource;

        public ImportTask(MainActivity activity, ThrowingCheck importer, boolean requireSource) {
            this.activity = activity;
            this.importer = importer;
            this.requireSource = requireSource;
        }

        @Override
        public final void run() {
            boolean imported = false;
            int error = 0;
            try { imported = importer.check(); }
            catch (ResourceException failure) { error = failure.messageRes; }
            catch (Exception failure) {
                Log.w("SoloWallpaper", "Import failed", failure);
                error = R.string.import_failed;
            }
            // The result is posted to the UI thread even after a failure, so the activity always
            // clears its importing flag.
            activity.runOnUiThread(new ImportResultRunnable(this.activity, imported, error, requireSource));
        }
    }
