/*
 * Cancelling the update dialog defers the next update check by 86400000 through scheduleNextCheck,
 * whatever its kind; both branches do the same thing.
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
                     owner.scheduleNextCheck(86400000L);
                     return;
                 default: {
                     owner.scheduleNextCheck(86400000L);
                     return;
                 }
             }
         }
    }
