/*
 * Turns system-bar and display-cutout insets into padding for the main screen's layouts and passes
 * the insets on unchanged. Each side adds the inset to a fixed dp margin, so content clears bars
 * and cutouts while keeping its own spacing. The top inset goes only to the outer screen, the
 * bottom inset only to the bar, and the inner rows take only left and right insets.
 */
package app.wallpaper;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.norlalin.solo.MainActivity;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
        public final MainActivity activity;
        public final LinearLayout screen;
        public final LinearLayout bar;
        public final LinearLayout controls;
        public final LinearLayout options;

        public InsetsPaddingListener(MainActivity activity, LinearLayout screen, LinearLayout bar, LinearLayout controls, LinearLayout options) {
            this.activity = activity;
            this.screen = screen;
            this.bar = bar;
            this.controls = controls;
            this.options = options;
        }

        @Override
        public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
            // Asking for both types together gives, on each side, the larger of the bar and cutout
            // insets.
            Insets sysinsets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            // The screen's bottom padding is a plain 16 dp because the bottom bar below it carries
            // the navigation inset.
            screen.setPadding(
                    sysinsets.left + activity.dp(26),
                    sysinsets.top + activity.dp(20),
                    sysinsets.right + activity.dp(26),
                    activity.dp(16)
            );
            // For example, a 48 px bottom inset gives the bar 48 px plus dp(16) of bottom padding.
            bar.setPadding(0, activity.dp(14), 0, sysinsets.bottom + activity.dp(16));
            controls.setPadding(sysinsets.left + activity.dp(24), 0, sysinsets.right + activity.dp(24), 0);
            activity.presetRow.setPadding(sysinsets.left + activity.dp(24), 0, sysinsets.right + activity.dp(24), 0);
            activity.builtinRow.setPadding(sysinsets.left + activity.dp(24), 0, sysinsets.right + activity.dp(24), 0);
            // Options and the tilt-blur label start 26 dp in from the left edge, while the list
            // and source rows use 24 dp.
            options.setPadding(sysinsets.left + activity.dp(26), 0, sysinsets.right + activity.dp(24), 0);
            activity.tiltBlurLabel.setPadding(sysinsets.left + activity.dp(26), 0, sysinsets.right + activity.dp(26), activity.dp(4));
            return windowInsets;
        }
}
