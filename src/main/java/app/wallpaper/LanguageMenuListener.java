/*
 * Applies the language picked in the popup that ClickHandler builds; each item id is an index into
 * the same tags array. On API 33+ the system LocaleManager stores it. Older versions save the tag
 * for LocaleContextWrapper and recreate the activity.
 */
package app.wallpaper;

import android.app.Activity;
import android.app.LocaleManager;
import android.os.Build;
import android.os.LocaleList;
import android.view.MenuItem;
import android.widget.PopupMenu;

public final class LanguageMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final String[] tags;

    public final Activity activity;
    public final String current;

    public LanguageMenuListener(String[] tags,
            Activity activity,
            String current) {
        this.tags = tags;
        this.activity = activity;
        this.current = current;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String tag = tags[item.getItemId()];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getSystemService(LocaleManager.class)
                    .setApplicationLocales(LocaleList.forLanguageTags(tag));
        } else if (!tag.equals(current)) {
            activity.getSharedPreferences("language", Activity.MODE_PRIVATE)
                    .edit().putString("selected", tag).apply();
            activity.recreate();
        }
        return true;
    }
}
