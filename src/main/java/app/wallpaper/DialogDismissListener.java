/*
 * Clears the owning updater's dialog field when the dialog this listener was built for is
 * dismissed.
 */
package app.wallpaper;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
        public final AppUpdater owner;
        public final AlertDialog dialog;

        public DialogDismissListener(AppUpdater owner, AlertDialog dialog) {
            this.owner = owner;
            this.dialog = dialog;
        }

        @Override
        public final void onDismiss(DialogInterface dialogInterface) {
            // The identity check leaves a newer dialog alone if one was stored in the owner after
            // this one.
            if (owner.dialog == dialog) {
                owner.dialog = null;
            }
        }
}
