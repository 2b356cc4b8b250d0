/*
 * Drives the licence dialog of a freshly set-up MainActivity under Robolectric by clicking its
 * buttons through their visible text, then checks the dialog, the toasts, the started intents and
 * the requests recorded by the hosted licence service. Before each test, startActivity builds the
 * activity and lets its queued work finish, and the hosting rule supplies the service whose
 * request list the tests read. Every click goes through click, which settles the activity before
 * the latest dialog is read, so assertions see the state after background and main-thread work has
 * run. The last test skips the UI and runs LicenseResultTask directly, mapping thrown error
 * messages to toast texts.
 */
package com.norlalin.solo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.wallpaper.Job;
import app.wallpaper.LicenseManager;
import app.wallpaper.LicenseResultTask;
import app.wallpaper.TargetAction;
import app.wallpaper.WallpaperRepository;

import com.solo.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The licence dialog against the stand-in service, which refuses every key. */
@RunWith(RobolectricTestRunner.class)
public class LicenceDialogTest {
    /**
     * Rebuilt before every test, so no dialog or toast carries over from an earlier one.
     */
    MainActivity activity;

    @Rule
    public final Hosting.HostRule hosting = new Hosting.HostRule();

    @Before
    public void startActivity() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settling after setup lets the work started at launch finish, so the first click in a
        // test meets the screen at rest.
        Hosting.settle(activity);
    }

    /** Clicks the button showing the text in the window, lets the jobs run and returns the latest dialog. */
    Dialog click(View root, int text) throws Exception {
        // performClick only fires the listener; the work it queues runs during settle, which is
        // why the dialog is read only after that.
        Hosting.find(root, Button.class, activity.getString(text)).performClick();
        Hosting.settle(activity);
        // This is the most recently shown dialog, so a click that opens nothing returns the dialog
        // that was already there.
        return ShadowDialog.getLatestDialog();
    }

    Dialog licenceDialog() throws Exception {
        // The licence button sits on the activity's own window, so it is looked up from that
        // window's decor view rather than from a dialog.
        return click(activity.getWindow().getDecorView(), R.string.license_title);
    }

    static EditText field(View root) {
        // Matches the input by class alone, passing null for the text; the key field and the
        // e-mail field are both found this way.
        return Hosting.find(root, EditText.class, null);
    }

    void assertBadgesOnLockedScenes() {
        // Only scenes whose circular flag is false should carry a lock badge. The list keeps the
        // repository's order, and List.equals compares elements in order, so the check also
        // requires lockOverlays to iterate in that same order.
        List<String> locked = Arrays.stream(WallpaperRepository.PARALLAXES).filter(p -> !p.circular).map(p -> p.name).toList();
        assertEquals(locked, new ArrayList<Object>(activity.lockOverlays.keySet()));
        // A badge must be visible as well as present.
        for (Object badge : activity.lockOverlays.values()) assertEquals(View.VISIBLE, ((View) badge).getVisibility());
    }

    void assertToast(int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    void assertOpens(String url) {
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void activatingAKeyAsksTheServiceAndToastsItsRefusal() throws Exception {
        // Badges are checked both before and after, which shows that a refused activation unlocks
        // nothing.
        assertBadgesOnLockedScenes();
        Dialog dialog = licenceDialog();
        View root = dialog.getWindow().getDecorView();
        assertNotNull(Hosting.find(root, TextView.class, activity.getString(R.string.license_title)));
        for (int text : new int[] {R.string.license_activate, R.string.license_buy, R.string.license_recover, R.string.privacy_policy}) {
            assertNotNull(Hosting.find(root, Button.class, activity.getString(text)));
        }
        // Before any activation, the dialog offers no deactivate button.
        assertNull(Hosting.find(root, Button.class, activity.getString(R.string.license_deactivate)));

        field(root).setText("SOLO-1234-ABCD");
        click(root, R.string.license_activate);
        // A non-blank key closes the dialog and sends exactly one "activate" request, and the
        // refusal comes back as the invalid-licence toast.
        assertFalse(dialog.isShowing());
        assertEquals(List.of("activate"), hosting.host.license.requests);
        assertToast(R.string.license_invalid);
        // A new LicenseManager built on the activity must also report inactive, so the refusal
        // leaves nothing recorded as active.
        assertFalse(new LicenseManager(activity).isActive());
        assertBadgesOnLockedScenes();
    }

    @Test
    public void emptyKeyStaysBuyAndPrivacyOpenTheirPages() throws Exception {
        Dialog dialog = licenceDialog();
        View root = dialog.getWindow().getDecorView();
        EditText key = field(root);
        // Whitespace alone counts as an empty key: the dialog stays open, the field shows the
        // license_code text as its error, and no request is sent.
        key.setText("   ");
        click(root, R.string.license_activate);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.license_code), key.getError().toString());
        assertTrue(hosting.host.license.requests.isEmpty());

        // The privacy link leaves the dialog open, while buy closes it; both start an ACTION_VIEW
        // intent carrying a URL from TargetAction.
        click(root, R.string.privacy_policy);
        assertOpens(TargetAction.PRIVACY_URL);
        click(root, R.string.license_buy);
        assertFalse(dialog.isShowing());
        assertOpens(TargetAction.PURCHASE_URL);
    }

    @Test
    public void recoverySendsTheEmailAndCancelCloses() throws Exception {
        // Recovery opens as a second dialog from the licence dialog, and its cancel button uses
        // the platform's own cancel string.
        Dialog recovery = click(licenceDialog().getWindow().getDecorView(), R.string.license_recover);
        click(recovery.getWindow().getDecorView(), android.R.string.cancel);
        assertFalse(recovery.isShowing());

        // Cancel closed the recovery dialog, so both dialogs are opened again. Submitting an
        // address sends one "recover" request, closes the dialog and shows the service's answer as
        // the invalid-licence toast.
        recovery = click(licenceDialog().getWindow().getDecorView(), R.string.license_recover);
        View root = recovery.getWindow().getDecorView();
        field(root).setText("user@example.com");
        click(root, R.string.license_recover);
        assertFalse(recovery.isShowing());
        assertEquals(List.of("recover"), hosting.host.license.requests);
        assertToast(R.string.license_invalid);
    }

    @Test
    public void serviceErrorCodesBecomeMessages() {
        // Each row pairs a job with the toast it should produce. The messages
        // activation_limit_reached and invalid_license get their own texts, while an exception
        // without a message or with an unlisted code such as rate_limited falls back to
        // license_error. A job that returns normally shows the success text passed as the first
        // constructor argument.
        Object[][] cases = {
                {(Job) () -> { throw new Exception("activation_limit_reached"); }, R.string.license_limit},
                {(Job) () -> { throw new Exception(); }, R.string.license_error},
                {(Job) () -> { throw new Exception("invalid_license"); }, R.string.license_invalid},
                {(Job) () -> { throw new Exception("rate_limited"); }, R.string.license_error},
                {(Job) () -> { }, R.string.license_active},
        };
        for (Object[] c : cases) {
            new LicenseResultTask(R.string.license_active, (Job) c[0], activity).run();
            // The main looper is idled after each run so that posted work finishes before the
            // toast is read; each row's toast replaces the previous one.
            shadowOf(Looper.getMainLooper()).idle();
            assertToast((Integer) c[1]);
        }
    }
}
