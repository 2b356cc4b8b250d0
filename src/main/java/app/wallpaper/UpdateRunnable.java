/*
 * Runs one updater action chosen by mode: 0 checks for an update, 1 schedules the next check with
 * 900000, and any other value shows the failure dialog.
 */
package app.wallpaper;

public final class UpdateRunnable implements Runnable {
        public final int mode;
        public final AppUpdater owner;

        public UpdateRunnable(AppUpdater owner, int mode) {
            this.mode = mode;
            this.owner = owner;
        }

        @Override
        public final void run() {
            switch (mode) {
                case 0:
                    owner.checkForUpdate();
                    break;
                case 1:
                    owner.scheduleNextCheck(900000L);
                    break;
                default:
                    owner.showFailureDialog();
                    break;
            }
        }
    }
