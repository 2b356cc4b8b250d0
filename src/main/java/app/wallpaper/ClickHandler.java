/*
 * One click listener for several buttons, chosen by action code. 0 starts applying the wallpaper,
 * 1 opens the license dialog, 2 shows the language menu and 3 launches the image picker. Any other
 * code runs the target as a Runnable. The target's type must match the code, or the cast throws
 * ClassCastException.
 */
package app.wallpaper;

import android.Manifest;
import android.app.LocaleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;

import com.norlalin.solo.MainActivity;
import com.solo.app.R;

public final class ClickHandler implements View.OnClickListener {
    public final Object target;
    public final int action;

    public ClickHandler(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                MainActivity activity = (MainActivity) target;
                String source = activity.settings.getSelectedSource();
                // Imported images and non-circular parallax wallpapers need an active license
                boolean needsLicense = "imported".equals(source);
                if (!needsLicense) {
                    // A source with no parallax entry needs no license; only non-circular parallax
                    // wallpapers do.
                    ParallaxEntry parallax = WallpaperRepository.findParallax(source);
                    needsLicense = parallax != null && !parallax.circular;
                }
                if (needsLicense) {
                    LicenseManager licenseManager = new LicenseManager(activity);
                    // Without an active license the flow stops and licenseLauncher is shown
                    // instead.
                    if (!licenseManager.isActive()) {
                        activity.licenseLauncher.show();
                        return;
                    }
                }
                activity.showStatus(0);
                // Without SET_WALLPAPER a permission dialog is shown; with it, the live wallpaper
                // picker opens.
                if (activity.checkSelfPermission(Manifest.permission.SET_WALLPAPER)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.showPermissionDialog();
                } else {
                    activity.openLiveWallpaper();
                }
                return;
            case 1:
                ((MainActivity) target).licenseLauncher.show();
                return;
            case 2:
                activity = (MainActivity) target;
                String current;
                // The current tag comes from the system on API 33+ and from the saved preference
                // otherwise; it decides which menu item starts checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    current = activity.getSystemService(LocaleManager.class)
                            .getApplicationLocales().toLanguageTags();
                } else {
                    current = activity.getSharedPreferences("language", Context.MODE_PRIVATE)
                            .getString("selected", "");
                }
                // tags and labels are parallel arrays indexed by menu item id, so both must keep
                // the same length and order.
                String[] tags = {
                        "", "en", "de", "nl", "fr", "es", "zh-CN", "ja", "ko"
                };
                String[] labels = {
                        activity.getString(R.string.language_system), "English",
                        "Deutsch", "Nederlands", "Français", "Español",
                        "简体中文", "日本語", "한국어"
                };
                PopupMenu menu = new PopupMenu(activity, view);
                for (int index = 0; index < labels.length; index++) {
                    // The item id is the array index, which LanguageMenuListener uses to look up
                    // the chosen tag.
                    menu.getMenu().add(0, index, index, labels[index])
                            .setCheckable(true).setChecked(tags[index].equals(current));
                }
                // Exclusive checkable group, so at most one language shows a check mark.
                menu.getMenu().setGroupCheckable(0, true, true);
                menu.setOnMenuItemClickListener(new LanguageMenuListener(
                        tags, activity, current
                ));
                menu.show();
                return;
            case 3:
                activity = (MainActivity) target;
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
                try {
                    // Request code of the image picker
                    activity.startActivityForResult(intent, 10);
                } catch (ActivityNotFoundException ignored) {
                    // Thrown when no activity handles the picker intent; the user sees an import
                    // failure status instead.
                    activity.showStatus(R.string.import_failed);
                }
                return;
            default:
                ((Runnable) target).run();
        }
    }
}
