/*
 * Restyles an edit text on each focus change by asking the shared DialogBuilder for a rounded
 * background with a fixed fill and radius, whose border colour depends on whether focus was gained
 * or lost.
 */
package app.wallpaper;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;

/** Swaps an edit text's border colour when it gains or loses focus. */
public final class FocusBackgroundListener implements View.OnFocusChangeListener {
    public final DialogBuilder styler;
    public final EditText editText;

    public FocusBackgroundListener(DialogBuilder styler, EditText editText) {
        this.styler = styler;
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        int border = hasFocus ? 0xffbfd8ff : 0xff3e495a;
        // A new drawable is built on every change instead of reusing the current one.
        GradientDrawable background = styler.roundedBackground(0xff0d121b, 14, border);
        editText.setBackground(background);
    }
}
