/*
 * Handles two buttons of the license dialog and closes that dialog first in both cases. Action 0
 * starts deactivation on the executor, wrapping LicenseTask in mode 1 inside a LicenseResultTask
 * that toasts license_deactivated or an error. Any other action replaces the dialog with a
 * recovery dialog that holds an e-mail field. Its recover button runs the recovery form of
 * ActivateAction with that field, and its cancel button gets a TargetAction for the new
 * dialog.
 */
package app.wallpaper;

import android.app.Dialog;
import android.widget.EditText;

import com.norlalin.solo.MainActivity;
import com.solo.app.R;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

public final class DialogAction implements Runnable {
    // 0 deactivates the license, any other value opens the recovery dialog
    public final int action;
    public final DialogBuilder dialogBuilder;
    public final ExecutorService executor;
    public final LicenseManager licenseManager;
    public final MainActivity activity;

    public DialogAction(DialogBuilder dialogBuilder, MainActivity mainActivity, ExecutorService executorService, LicenseManager licenseManager, int action) {
        this.action = action;
        this.dialogBuilder = dialogBuilder;
        this.activity = mainActivity;
        this.executor = executorService;
        this.licenseManager = licenseManager;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ((Dialog) this.dialogBuilder.dialogOrExecutor).dismiss();
                // Deactivation runs on the executor rather than inside this call.
                this.executor.execute(new LicenseResultTask(R.string.license_deactivated, new LicenseTask(this.licenseManager, 1), this.activity));
                break;
            default:
                ((Dialog) this.dialogBuilder.dialogOrExecutor).dismiss();
                DialogBuilder dialogBuilder = new DialogBuilder(this.activity);
                dialogBuilder.addTitle(R.string.license_recover);
                EditText emailInput = dialogBuilder.addInput(R.string.license_email, true);
                // This ActivateAction constructor sets mode 1, so pressing recover sends the text
                // in emailInput as a recovery request.
                dialogBuilder.addButton(R.string.license_recover, true, new ActivateAction(dialogBuilder, this.activity, this.executor, this.licenseManager, emailInput));
                Dialog dialog = (Dialog) dialogBuilder.dialogOrExecutor;
                // Fails fast if the new builder has no dialog host.
                Objects.requireNonNull(dialog);
                dialogBuilder.addButton(android.R.string.cancel, false, new TargetAction(dialog, 0));
                dialogBuilder.show();
                break;
        }
    }
}
