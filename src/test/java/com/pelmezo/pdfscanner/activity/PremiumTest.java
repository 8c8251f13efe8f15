/*
 * Exercises the premium screens while billing is stubbed through BillingProcessor's test hook. The
 * first test opens the premium screen from settings and checks that all three plans are shown.
 * Neither buying nor restoring with nothing owned may make the app premium. The second test
 * restores an owned subscription and expects premium status and the plan to persist through a
 * settings reload. The third test checks the prices and texts shown by the promo screen, the promo
 * dialog and the yearly offer.
 */
package com.pelmezo.pdfscanner.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.PremiumActivity;
import com.pelmezo.pdfscanner.activity.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dialog.PremiumPromoFragment;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @After
    public void ownNothing() {
        // Resetting the owned subscription after each test keeps one test's purchase from leaking
        // into the next.
        BillingProcessor.setOwnedSubscriptionForTest(null);
    }

    @Test
    public void premiumScreenOffersThreePlansAndRestoresNothingWhileUnpaid() throws Exception {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // Clicking the subscribe preference only records an intent, so the premium screen is built
        // from that intent by hand.
        settings.settingsFragment.findPreference(settings.getString(R.string.settings_subscribe_key)).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, open).setup().get();
        settle(premium);

        for (View plan : new View[]{premium.monthButton, premium.quarterButton, premium.yearButton}) {
            assertEquals(View.VISIBLE, plan.getVisibility());
            assertTrue(plan.isEnabled());
        }
        // The year plan's progress indicator must be hidden once prices have loaded.
        assertEquals(View.GONE, premium.yearProgress.getVisibility());

        premium.yearButton.performClick();
        assertFalse(app().settings.isPremium());

        premium.findViewById(R.id.btn_restore).performClick();
        settle(premium);
        assertFalse(app().settings.isPremium());
        // Restoring with nothing owned leaves the app unpaid but still finishes the screen.
        assertTrue(premium.isFinishing());
    }

    @Test
    public void restoringAnOwnedSubscriptionMakesTheAppPremium() throws Exception {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        settle(premium);
        // The owned subscription is set after the screen has settled, so only the restore click
        // can pick it up.
        BillingProcessor.setOwnedSubscriptionForTest("com.adstocash.scanner.month");

        premium.findViewById(R.id.btn_restore).performClick();
        settle(premium);
        assertTrue(app().settings.isPremium());
        // Reloading the settings shows that the restore saved the premium status and the plan, not
        // only set them in memory.
        app().initSettings();
        assertTrue(app().settings.isPremium());
        assertEquals("com.adstocash.scanner.month", app().settings.subType);
    }

    @Test
    public void promosShowTheirTextsAndContinueBuysNothingWhileUnpaid() throws Exception {
        PremiumPromoActivity promo = Robolectric.buildActivity(PremiumPromoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The promo screen loads its texts on a worker thread, so the test joins it and then idles
        // again to run what it posted back.
        promo.workerThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(promo.getString(R.string.premium_fragment_trial_desc, "39,99 $"), text(promo.findViewById(R.id.textView_trial_desc)));
        assertTrue(text(promo.findViewById(R.id.textView_additional_info)).contains(promo.getString(R.string.premium_restore)));
        View next = promo.findViewById(R.id.layout_continue);
        assertTrue(next.isEnabled());
        next.performClick();
        assertFalse(app().settings.isPremium());
        // Continuing without a purchase neither makes the app premium nor closes the screen.
        assertFalse(promo.isFinishing());

        PremiumPromoFragment dialog = new PremiumPromoFragment(app());
        dialog.show(promo.getSupportFragmentManager(), "promo");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.workerThread.join();
        // The dialog shows a different price from the promo screen, "9,99 $" against "39,99 $".
        assertEquals(promo.getString(R.string.premium_fragment_trial_desc, "9,99 $"), text(dialog.getView().findViewById(R.id.textView_trial_desc)));

        PremiumPromoActivityYear offer = Robolectric.buildActivity(PremiumPromoActivityYear.class).setup().get();
        assertEquals(offer.getString(R.string.premium_fragment_trial_desc_spec_offer, "39,99 $"), text(offer.trialDescView));
        // The yearly offer's countdown starts at "59:59".
        assertEquals("59:59", text(offer.timerView));
    }

    static ScanApp app() {
        return (ScanApp) RuntimeEnvironment.getApplication();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Lets the billing connection and the worker threads of the screen finish. */
    static void settle(PremiumActivity premium) throws InterruptedException {
        // Idling, joining the worker thread, then idling again runs both the work posted before
        // the thread and the results it posted back.
        shadowOf(Looper.getMainLooper()).idle();
        premium.workerThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
