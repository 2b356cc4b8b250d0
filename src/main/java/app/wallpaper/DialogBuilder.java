/*
 * Builds card-style dialogs from a vertical LinearLayout inside a ScrollView. When constructed
 * with an executor, it instead assembles the license dialog out of those same pieces. The
 * constructor picks the mode, and the two Object fields are cast back according to it, so the add
 * methods and the dialog path of show work only on a builder made with the one-argument
 * constructor. Callers add a title, messages, inputs and buttons in display order, then call show,
 * which sizes and dims the window after the dialog appears. dp, buttonLayoutParams and
 * roundedBackground turn dp sizes into pixels and give every child the same styling.
 */
package app.wallpaper;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norlalin.solo.MainActivity;
import com.solo.app.R;

import java.util.concurrent.ExecutorService;

/**
 * Mode 0 builds and shows a styled dialog; mode 1 shows the license dialog.
 */
public final class DialogBuilder {
    /**
     * 0 for a dialog builder and 1 for the license launcher; show branches on it, and the casts of
     * dialogOrExecutor and contentOrUpdater are valid only for the matching value.
     */
    public final int mode;
    public final MainActivity activity;
    /** The Dialog in mode 0, the ExecutorService in mode 1. */
    public final Object dialogOrExecutor;
    /** The content LinearLayout in mode 0, the AppUpdater in mode 1. */
    public final Object contentOrUpdater;

    public DialogBuilder(MainActivity activity) {
        mode = 0;
        this.activity = activity;
        Dialog dialog = new Dialog(activity);
        dialogOrExecutor = dialog;
        // The no-title feature has to be requested before setContentView, which is why it comes
        // before the content is attached at the end of this constructor.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(activity);
        contentOrUpdater = content;
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(26), dp(24), dp(24));
        // The card behind every added child has 28dp corners and a 1dp translucent stroke, because
        // the stroke colour is not transparent.
        content.setBackground(roundedBackground(
                0xFF171D27, 28, 0x30FFFFFF
        ));

        // The scroll view keeps tall content reachable, for example a form while the keyboard
        // takes part of the screen; the content layout is its only child.
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        dialog.setContentView(scroll);
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * No dialog is created here; each call to show builds a fresh mode-0 builder, so the license
     * dialog reflects the license state at that moment.
     */
    public DialogBuilder(MainActivity activity, ExecutorService executor) {
        mode = 1;
        this.activity = activity;
        dialogOrExecutor = executor;
        contentOrUpdater = new AppUpdater(activity);
    }

    /**
     * Adds a bold 24sp title with a 12dp gap below it. Like the other add methods, it casts
     * contentOrUpdater to LinearLayout, so it throws ClassCastException on a license-mode builder.
     */
    public void addTitle(int textRes) {
        TextView title = new TextView(activity);
        title.setText(textRes);
        title.setTextColor(0xFFF2F5FA);
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        ((LinearLayout) contentOrUpdater).addView(title, buttonLayoutParams(0, 12));
    }

    public void addMessage(int textRes) {
        TextView message = new TextView(activity);
        message.setText(textRes);
        message.setTextColor(0xFFBFC7D5);
        message.setTextSize(15);
        // Adds 3dp between lines; the multiplier of 1 leaves the font's own line height unchanged.
        message.setLineSpacing(dp(3), 1f);
        ((LinearLayout) contentOrUpdater).addView(message, buttonLayoutParams(0, 16));
    }

    public EditText addInput(int hintRes, boolean email) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(hintRes);
        input.setTextSize(16);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0xFF929EAF);
        // The variation is ORed with TYPE_CLASS_TEXT. Email fields get the email keyboard, and
        // other fields have suggestions turned off, as for the license code.
        input.setInputType((email
                ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                | InputType.TYPE_CLASS_TEXT);
        input.setPadding(dp(16), dp(16), dp(16), dp(16));
        input.setMinimumHeight(dp(56));
        input.setBackground(roundedBackground(
                0xFF0D121B, 14, 0xFF3E495A
        ));
        input.setOnFocusChangeListener(new FocusBackgroundListener(this, input));
        ((LinearLayout) contentOrUpdater).addView(input, buttonLayoutParams(4, 12));
        // Returned so the caller keeps the field; the license dialog passes it to
        // ActivateAction.
        return input;
    }

    public void addButton(int textRes, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setText(textRes);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(primary ? 0xFF10151D : 0xFFF2F5FA);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        int fill = primary ? 0xFFF2F5FA : 0xFF252D39;
        int ripple = primary ? 0x22000000 : 0x22FFFFFF;
        // Both button kinds share the same shape and differ in fill, ripple tint and stroke.
        // Primary buttons pass TRANSPARENT, so roundedBackground draws no border for them.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(ripple),
                roundedBackground(fill, 26, primary ? Color.TRANSPARENT : 0x30FFFFFF),
                null
        ));
        // Both the TextView and the View minimum are set, so neither one leaves the button shorter
        // than 52dp.
        button.setMinHeight(dp(52));
        button.setMinimumHeight(dp(52));
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Action code 4 has no case in ClickHandler, so it falls to the default branch, which runs
        // the given Runnable.
        button.setOnClickListener(new ClickHandler(action, 4));
        ((LinearLayout) contentOrUpdater).addView(button, buttonLayoutParams(8, 0));
    }

    public final void show() {
        if (mode != 0) {
            // License dialog: status and deactivation when active, otherwise activation options
            ExecutorService executor = (ExecutorService) dialogOrExecutor;
            TargetAction purchase = new TargetAction(this, 2);
            LicenseManager licenseManager = new LicenseManager(activity);
            // The license state is read once, when this dialog is built; activating or
            // deactivating while it is open does not rebuild it.
            DialogBuilder builder = new DialogBuilder(activity);
            if (licenseManager.isActive()) {
                builder.addTitle(R.string.license_active);
                builder.addMessage(R.string.license_active_detail);
                Dialog licenseDialog = (Dialog) builder.dialogOrExecutor;
                builder.addButton(android.R.string.ok, true, new TargetAction(licenseDialog, 0));
                // Deactivation and recovery both use DialogAction and differ only in the final
                // code, 0 or 1; both receive the visible builder and the shared executor.
                builder.addButton(R.string.license_deactivate, false,
                        new DialogAction(builder, activity, executor, licenseManager, 0));
            } else {
                builder.addTitle(R.string.license_title);
                builder.addMessage(R.string.license_detail);
                EditText code = builder.addInput(R.string.license_code, false);
                // The code field is handed to ActivateAction together with the builder,
                // executor and manager, so the activate button can act on what was typed.
                ActivateAction activation =
                        new ActivateAction(code, activity, builder, executor, licenseManager);
                builder.addButton(R.string.license_activate, true, activation);
                // The purchase action built above is reached only through this buy button, wrapped
                // as UpdateTask code 3.
                builder.addButton(R.string.license_buy, false, new UpdateTask(builder, purchase, 3));
                builder.addButton(R.string.license_recover, false,
                        new DialogAction(builder, activity, executor, licenseManager, 1));
            }
            // The privacy policy button is added in both branches and is always the last button.
            builder.addButton(R.string.privacy_policy, false, new TargetAction(activity, 1));
            // This call runs the mode-0 branch of the new builder, not this method's license
            // branch again.
            builder.show();
            return;
        }
        LinearLayout content = (LinearLayout) contentOrUpdater;
        Dialog dialog = (Dialog) dialogOrExecutor;
        dialog.show();
        Window window = dialog.getWindow();
        // Without a window the dialog is already showing but keeps the default background, size
        // and dim.
        if (window == null) {
            return;
        }
        // A transparent window background leaves only the rounded card visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(.35f);
        window.setGravity(Gravity.CENTER);
        // The window resizes when the keyboard opens, but the keyboard starts hidden even when the
        // content has an input.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Width is the screen width minus 40dp, capped at 420dp. At density 2.0 on a 1080px
        // screen, available is 1000 and the cap is 840, so the width is 840px; on a 600px screen
        // it would be 520px.
        int available = activity.getWindowManager().getCurrentWindowMetrics()
                .getBounds().width() - dp(40);
        int width = Math.min(dp(420), available);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        // Focus goes to the content layout rather than the first input, which keeps the keyboard
        // closed on open.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
    }

    public int dp(int value) {
        // Rounds to the nearest pixel; for example, 24dp at density 2.75 is 66px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Gives each child full width and its natural height, with vertical margins given in dp.
     */
    public LinearLayout.LayoutParams buttonLayoutParams(int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(topDp);
        params.bottomMargin = dp(bottomDp);
        return params;
    }

    public GradientDrawable roundedBackground(int fill, int radiusDp, int stroke) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(radiusDp));
        // TRANSPARENT means no border; any other colour draws a 1dp stroke.
        if (stroke != Color.TRANSPARENT) {
            background.setStroke(dp(1), stroke);
        }
        return background;
    }
}
