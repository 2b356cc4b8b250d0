/*
 * Checks that choosing Deutsch from the language popup stores "de" as the app's locale, and that a
 * screen built under the de qualifier shows German labels. The menu item's click listener is
 * called directly through the Robolectric shadow, and the helper finds buttons by text or content
 * description.
 */
package com.norlalin.solo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import com.solo.app.R;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class LanguageMenuTest {
    @Rule
    public final Hosting.HostRule hosting = new Hosting.HostRule();

    @Test
    public void choosingDeutschShowsTheScreenInGerman() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The language button is found by its content description, which is the localized language
        // string.
        find(activity, activity.getString(R.string.language), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        MenuItem deutsch = null;
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared with contentEquals because getTitle returns a CharSequence.
            if ("Deutsch".contentEquals(menu.getItem(i).getTitle())) deutsch = menu.getItem(i);
        }
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(deutsch);
        assertEquals("de", activity.getSystemService(LocaleManager.class)
                .getApplicationLocales().toLanguageTags());

        // A second activity is built under the de qualifier, so its strings come from the German
        // resources.
        RuntimeEnvironment.setQualifiers("de");
        MainActivity german = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Bild wählen", german.chooseImageButton.getText().toString());
        assertEquals("Lizenz", find(german, "Lizenz", View.FIND_VIEWS_WITH_TEXT).getText().toString());
    }

    private static Button find(MainActivity activity, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, flags);
        // Exactly one match is required, so a repeated label fails here.
        assertEquals(1, found.size());
        return (Button) found.get(0);
    }
}
