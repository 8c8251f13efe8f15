/*
 * Drives the rating dialog inside a bare host activity. It checks that "not now" only closes it,
 * and that submit closes it, stores the rated flag and starts a view intent for the app's store
 * page. The dialog must also still work after its host activity is recreated. The show helper
 * idles the main looper so the dialog's view exists before a test clicks its buttons.
 */
package app.ui.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RateAppDialogFragmentTest {

    @Test
    public void notNowOnlyClosesAndSubmitMarksRatedAndOpensTheStore() {
        ScanApp app = (ScanApp) RuntimeEnvironment.getApplication();
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);

        RateAppDialogFragment later = show(app, host);
        later.getView().findViewById(R.id.btn_not_now).performClick();
        // The dismissal runs on the main looper, so it must be drained before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(later.isAdded());
        // Bit 3 is the rated flag, so "not now" must leave it unset and start no activity.
        assertFalse(app.settings.flags.getBit(3));
        assertNull(shadowOf(host).getNextStartedActivity());

        RateAppDialogFragment rate = show(app, host);
        rate.getView().findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rate.isAdded());
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pelmezo.pdfscanner", store.getDataString());
        // Reloading the settings shows the rated flag was saved, not only set in memory.
        app.initSettings();
        assertTrue(app.settings.flags.getBit(3));
    }

    @Test
    public void theDialogComesBackWhenItsScreenIsRecreated() {
        ScanApp app = (ScanApp) RuntimeEnvironment.getApplication();
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        show(app, host.get());

        // After recreation the fragment manager brings the dialog back under the tag "rate" on the
        // new activity. The test therefore looks it up again instead of using the old instance.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        RateAppDialogFragment rate = (RateAppDialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("rate");
        rate.getView().findViewById(R.id.btn_submit).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.get()).getNextStartedActivity().getAction());
    }

    static RateAppDialogFragment show(ScanApp app, AppCompatActivity host) {
        RateAppDialogFragment dialog = new RateAppDialogFragment(app);
        dialog.show(host.getSupportFragmentManager(), "rate");
        // Idling lets the pending fragment transaction run, so getView is non-null when the caller
        // uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
