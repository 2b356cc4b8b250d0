/*
 * Runs a Job on the calling thread, picks a string resource from the outcome, and posts a toast
 * with it to the activity's UI thread.
 */
package app.wallpaper;

import com.norlalin.solo.MainActivity;
import com.solo.app.R;

public final class LicenseResultTask implements Runnable {
    public final int successRes;
    public final Job job;
    public final MainActivity activity;

    public LicenseResultTask(int successRes, Job job, MainActivity mainActivity) {
        this.successRes = successRes;
        this.job = job;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        int messageRes;
        try {
            this.job.run();
            messageRes = this.successRes;
        } catch (Exception e) {
            // map the service's error code to a user-facing message
            switch (String.valueOf(e.getMessage())) {
                // String.valueOf turns a null message into "null", which falls to license_error
                // instead of making the switch throw.
                case "activation_limit_reached":
                    messageRes = R.string.license_limit;
                    break;
                case "invalid_license_key":
                case "invalid_license":
                    messageRes = R.string.license_invalid;
                    break;
                default:
                    messageRes = R.string.license_error;
                    break;
            }
        }
        // Posted with runOnUiThread because the callers shown run this task on an executor thread.
        activity.runOnUiThread(new ToastRunnable(activity, messageRes));
    }
}
