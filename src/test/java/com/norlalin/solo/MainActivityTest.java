/*
 * Builds MainActivity through its full setup and checks the settings screen's starting state: how
 * many tiles the preset and built-in rows hold, and the label of the source selected by default.
 */
package com.norlalin.solo;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Hosting.HostRule hosting = new Hosting.HostRule();

    @Test
    public void settingsScreenStartsWithEveryTileAndTheSelectedSource() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These counts are fixed numbers, so adding or removing a preset or a built-in scene means
        // updating them.
        assertEquals(16, activity.presetRow.getChildCount());
        assertEquals(18, activity.builtinRow.getChildCount());
        assertEquals("Parallax: Forest", activity.currentLabel.getText().toString());
    }
}
