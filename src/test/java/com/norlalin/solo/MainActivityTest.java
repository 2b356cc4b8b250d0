package com.norlalin.solo;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Host host;

    @Before
    public void startHost() throws Exception {
        host = Host.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void settingsScreenStartsWithEveryTileAndTheSelectedSource() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(16, activity.importedRow.getChildCount());
        assertEquals(18, activity.builtinRow.getChildCount());
        assertEquals("Parallax: Forest", activity.currentLabel.getText().toString());
    }
}
