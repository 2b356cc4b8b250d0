/*
 * A button action of the licence dialogs, chosen by mode: 0 dismisses the dialog it holds, 1 opens
 * the privacy policy page in the browser from the activity it holds, and any other mode opens the
 * purchase page from the activity of the licence DialogBuilder it holds.
 */
package app.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

public final class TargetAction implements Runnable {
    public static final String PRIVACY_URL = "https://license.example/privacy";
    public static final String PURCHASE_URL = "https://license.example/buy";
    public final Object target;
    public final int mode;

    public TargetAction(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> ((Dialog) target).dismiss();
            case 1 -> ((Activity) target).startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)));
            default -> ((DialogBuilder) target).activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(PURCHASE_URL)));
        }
    }
}
