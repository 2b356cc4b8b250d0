/*
 * Handles the submit buttons of the activation dialog and the recovery dialog, and the constructor
 * overload chooses the mode. Activation reads the trimmed key and keeps the dialog open with an
 * error when the key is empty; otherwise it closes the dialog and runs LicenseActivation on the
 * executor. Recovery closes its dialog and runs LicenseTask in e-mail mode. In both cases
 * LicenseResultTask reports the outcome as a toast.
 */
package app.wallpaper;

import android.app.Dialog;
import android.widget.EditText;

import com.norlalin.solo.MainActivity;
import com.solo.app.R;

import java.util.concurrent.ExecutorService;

public final class ActivateAction implements Runnable {
    // 0 activates the entered license key, 1 requests a recovery e-mail
    public final int mode;
    public final DialogBuilder dialogBuilder;
    public final ExecutorService executor;
    public final LicenseManager licenseManager;
    public final EditText inputField;
    public final MainActivity activity;

    /**
     * Activation form (mode 0), where editText is the license key field.
     */
    public ActivateAction(EditText editText, MainActivity mainActivity, DialogBuilder dialogBuilder, ExecutorService executorService, LicenseManager licenseManager) {
        this.mode = 0;
        this.inputField = editText;
        this.activity = mainActivity;
        this.dialogBuilder = dialogBuilder;
        this.executor = executorService;
        this.licenseManager = licenseManager;
    }

    /**
     * Recovery form (mode 1). Its argument order differs from the activation form, and editText is
     * the e-mail field.
     */
    public ActivateAction(DialogBuilder dialogBuilder, MainActivity mainActivity, ExecutorService executorService, LicenseManager licenseManager, EditText editText) {
        this.mode = 1;
        this.dialogBuilder = dialogBuilder;
        this.activity = mainActivity;
        this.executor = executorService;
        this.licenseManager = licenseManager;
        this.inputField = editText;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                String licenseKey = this.inputField.getText().toString().trim();
                // Because of the trim, a key made only of spaces counts as empty; the dialog stays
                // open and the field shows the license_code message as its error.
                if (licenseKey.isEmpty()) {
                    this.inputField.setError(this.activity.getString(R.string.license_code));
                } else {
                    ((Dialog) this.dialogBuilder.dialogOrExecutor).dismiss();
                    // The key is passed on already trimmed, and success is toasted as
                    // license_active.
                    this.executor.execute(new LicenseResultTask(R.string.license_active, new LicenseActivation(this.licenseManager, licenseKey), this.activity));
                }
                break;
            default:
                ((Dialog) this.dialogBuilder.dialogOrExecutor).dismiss();
                // The field itself is passed, so its e-mail text is read when the job runs on the
                // executor.
                this.executor.execute(new LicenseResultTask(R.string.license_recovery_sent, new LicenseTask(this.licenseManager, this.inputField), this.activity));
                break;
        }
    }
}
