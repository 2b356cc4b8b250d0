/*
 * Cancelling the update dialog defers the next update check by CHECK_INTERVAL_MS, one day, through
 * scheduleNextCheck, whatever its kind; both branches do the same thing.
 */
package app.wallpaper;

import android.content.DialogInterface;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
        public final int kind;
        public final AppUpdater owner;

        public UpdateCancelListener(AppUpdater owner, int kind) {
            this.kind = kind;
            this.owner = owner;
        }

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
             switch(kind) {
                 case 0:
                     owner.scheduleNextCheck(AppUpdater.CHECK_INTERVAL_MS);
                     return;
                 default: {
                     owner.scheduleNextCheck(AppUpdater.CHECK_INTERVAL_MS);
                     return;
                 }
             }
         }
    }
