/*
 * Handles the update dialog's buttons by kind. Kind 1 posts an immediate update check, while kind
 * 0 and every other kind defer the next check by CHECK_INTERVAL_MS, one day.
 */
package app.wallpaper;

import android.content.DialogInterface;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
        public final int kind;
        public final AppUpdater owner;

        public UpdateDialogClickListener(AppUpdater owner, int kind) {
            this.kind = kind;
            this.owner = owner;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
             switch (kind) {
                 case 0:
                     owner.scheduleNextCheck(AppUpdater.CHECK_INTERVAL_MS);
                     return;
                 case 1:
                     // Posting to the decor view lets the click return before the check runs.
                     owner.activity.getWindow().getDecorView().post(new UpdateRunnable(owner, 0));
                     return;
                 default: {
                     owner.scheduleNextCheck(AppUpdater.CHECK_INTERVAL_MS);
                     return;
                 }
             }
         }
    }
