/*
 * Reads the frame's left position, so it gives the intended scroll only after layout has placed
 * the frame.
 */
package app.wallpaper;

import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.norlalin.solo.MainActivity;

/** Scrolls the picker so the given tile sits just inside its left edge. */
public final class ScrollToSelected implements Runnable {
    public final MainActivity activity;
    public final HorizontalScrollView scroll;
    public final FrameLayout frame;

    public ScrollToSelected(MainActivity activity, HorizontalScrollView scroll, FrameLayout frame) {
        this.activity = activity;
        this.scroll = scroll;
        this.frame = frame;
    }

    @Override
    public void run() {
        // Clamped at 0; for example, a tile at left 20px with 12dp equal to 33px scrolls to 0
        // rather than -13.
        int x = Math.max(0, frame.getLeft() - activity.dp(12));
        scroll.scrollTo(x, 0);
    }
}
