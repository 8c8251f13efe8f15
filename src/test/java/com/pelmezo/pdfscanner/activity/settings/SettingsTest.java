/*
 * Drives the settings screen and the screens it opens under Robolectric: paper size, app lock, the
 * premium promo, support mail and sharing. Rows are found by preference key in settingsFragment.
 * Activities started for a result are taken from the shadow's queue and built from their intents,
 * and their result code is fed back with receiveResult by hand. Premium comes either from
 * app().settings or from BillingProcessor's owned subscription, which is cleared after each test.
 * Stored values are checked after initSettings re-reads them into ScanApp.
 */
package com.pelmezo.pdfscanner.activity.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.preference.RightTextViewPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.dialog.PremiumPromoFragment;
import app.settings.PaperSetting;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void ownNothing() {
        // Clearing the owned subscription makes the next test start unpaid.
        BillingProcessor.setOwnedSubscriptionForTest(null);
    }

    @Test
    public void settingsOpenWithTheSubscribeRowWhileUnpaid() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        assertTrue(row(settings, R.string.settings_subscribe_key).isVisible());
        assertTrue(row(settings, R.string.settings_category_subscribe_key).isVisible());

        app().settings.setPremium(true);
        // Pausing and resuming makes the screen re-check premium and hide the subscribe row.
        controller.pause().resume();
        assertFalse(row(settings, R.string.settings_subscribe_key).isVisible());
    }

    @Test
    public void chosenPaperSizeShowsInItsRowAndIsKept() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        row(settings, R.string.settings_paper_size_key).performClick();
        ShadowActivity.IntentForResult open = nextForResult(settings);
        // The paper size screen is started for a result with request code 16.
        assertEquals(16, open.requestCode);

        PaperSizeChangeActivity chooser = Robolectric.buildActivity(PaperSizeChangeActivity.class, open.intent).setup().get();
        RecyclerView list = chooser.findViewById(R.id.recyclerView_paper_size);
        // The list position of each size equals its PaperSize ordinal.
        list.findViewHolderForAdapterPosition(PaperSetting.PaperSize.a4.ordinal()).itemView.performClick();
        assertTrue(chooser.isFinishing());
        // Only the result code is handed back, with null data, so the choice has to be stored by
        // the chooser itself.
        shadowOf(settings).receiveResult(open.intent, shadowOf(chooser).getResultCode(), null);

        RightTextViewPreference paperRow = (RightTextViewPreference) row(settings, R.string.settings_paper_size_key);
        assertEquals("A4", paperRow.summaryView.getText().toString());
        // Re-reading the settings shows that A4 was stored and not only displayed.
        app().initSettings();
        assertEquals(PaperSetting.PaperSize.a4, app().settings.paperSetting.getPaperSize());
    }

    @Test
    public void appLockNeedsPremiumThenItsPassword() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        CheckBoxPreference lock = (CheckBoxPreference) row(settings, R.string.settings_lock_key);

        // unpaid: ticking the lock shows the promo instead
        lock.performClick();
        PremiumPromoFragment promo = settings.purchaseDialog;
        settle(promo);
        assertFalse(lock.isChecked());
        assertTrue(promo.isAdded());
        // No password screen was started for a result while the promo was showing.
        assertNull(nextForResult(settings));

        // a subscription the test owns, restored through the promo's link
        BillingProcessor.setOwnedSubscriptionForTest("com.adstocash.scanner.year");
        TextView info = promo.getView().findViewById(R.id.textView_additional_info);
        // The first link span in the promo's additional info text is the restore link.
        URLSpan link = ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class)[0];
        assertTrue(promo.onRestoreLinkClicked(info, link.getURL()));
        settle(promo);
        assertTrue(app().settings.isPremium());
        assertFalse(promo.isAdded());

        // set a password: the lock is on
        lock.performClick();
        ShadowActivity.IntentForResult setIt = nextForResult(settings);
        // The two starts from the lock row differ only in EXTRA_KEY_EVENT, which is 1 when ticking
        // and -1 when un-ticking.
        assertEquals(1, setIt.intent.getIntExtra(Intent.EXTRA_KEY_EVENT, 0));
        ActivityController<AppLockActivity> setter = Robolectric.buildActivity(AppLockActivity.class, setIt.intent).setup();
        submit(setter.get(), "1234");
        shadowOf(settings).receiveResult(setIt.intent, shadowOf(setter.get()).getResultCode(), null);
        assertTrue(lock.isChecked());
        // The setter is torn down so it does not stay alive through the background check below.
        setter.pause().stop().destroy();

        // back from the background, the screen asks to unlock
        controller.pause().stop();
        // Stopping the screen marks the app as needing an unlock.
        assertTrue(app().lockRequired);
        controller.restart().resume();
        Intent relock = shadowOf(settings).getNextStartedActivity();
        // The queue is cleared, so later nextForResult calls see only new starts.
        shadowOf(settings).clearNextStartedActivities();
        assertEquals(AppLockActivity.class.getName(), relock.getComponent().getClassName());
        // The unlock screen is started with EXTRA_INITIAL_INTENTS set to 1.
        assertEquals(1, relock.getIntExtra(Intent.EXTRA_INITIAL_INTENTS, 0));
        AppLockActivity unlock = Robolectric.buildActivity(AppLockActivity.class, relock).setup().get();
        submit(unlock, "4321");
        assertEquals(unlock.getString(R.string.lock_wrong_password), ShadowToast.getTextOfLatestToast());
        assertNotEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        // A wrong password leaves the lock required and sets no OK result.
        assertTrue(app().lockRequired);
        submit(unlock, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(app().lockRequired);

        // un-ticking asks for the password before the lock goes off
        lock.performClick();
        ShadowActivity.IntentForResult turnOff = nextForResult(settings);
        assertEquals(-1, turnOff.intent.getIntExtra(Intent.EXTRA_KEY_EVENT, 0));
        // The box stays ticked until the password screen's result comes back.
        assertTrue(lock.isChecked());
        AppLockActivity off = Robolectric.buildActivity(AppLockActivity.class, turnOff.intent).setup().get();
        submit(off, "1234");
        shadowOf(settings).receiveResult(turnOff.intent, shadowOf(off).getResultCode(), null);
        assertFalse(lock.isChecked());
        app().initSettings();
        // After re-reading, the lock is stored as off.
        assertFalse(app().settings.isAppLock());
    }

    @Test
    public void settingsAndThePromoComeBackWhenTheScreenIsRecreated() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        row(controller.get(), R.string.settings_lock_key).performClick();
        settle(controller.get().purchaseDialog);

        // recreate gives a new activity instance, so the promo is looked up again by its tag.
        controller.recreate();
        SettingsActivity settings = controller.get();
        PremiumPromoFragment promo = (PremiumPromoFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(PremiumPromoFragment.class.getName());
        settle(promo);
        // After recreation, the promo's continue button is enabled again once settle has run.
        assertTrue(promo.getView().findViewById(R.id.layout_continue).isEnabled());
        row(settings, R.string.settings_share_key).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void supportChecksItsFormThenSendsAnEmail() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        row(settings, R.string.settings_support_key).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, open).setup().get();
        EditText email = support.findViewById(R.id.editText_email);
        ((EditText) support.findViewById(R.id.editText_name)).setText("Ann");

        // An address with nothing after the @ is rejected before the message is checked.
        email.setText("ann@");
        support.findViewById(R.id.btn_send).performClick();
        assertEquals(support.getString(R.string.support_error_incorrect_email), ShadowToast.getTextOfLatestToast());
        email.setText("ann@example.com");
        support.findViewById(R.id.btn_send).performClick();
        assertEquals(support.getString(R.string.support_error_no_message), ShadowToast.getTextOfLatestToast());
        // A rejected form starts no activity.
        assertNull(shadowOf(support).getNextStartedActivity());

        ((EditText) support.findViewById(R.id.editText_message)).setText("Hello");
        support.findViewById(R.id.btn_send).performClick();
        // The mail intent arrives wrapped in a chooser's EXTRA_INTENT.
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The body is built as name, then the email in parentheses, a colon and the message, all
        // URL-encoded after a fixed subject.
        assertEquals("mailto:" + Uri.encode("contact@vendor.example") + "?subject=Question&body="
                + Uri.encode("Ann (ann@example.com): Hello"), mail.getDataString());
        assertTrue(support.isFinishing());
    }

    @Test
    public void shareAppSendsTheAppsText() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        row(settings, R.string.settings_share_key).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent also arrives inside a chooser.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(settings.getString(R.string.settings_share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    static ScanApp app() {
        return (ScanApp) RuntimeEnvironment.getApplication();
    }

    static Preference row(SettingsActivity settings, int key) {
        // The key is a string resource, and findPreference returns null for a key the fragment
        // does not have.
        return settings.settingsFragment.findPreference(settings.getString(key));
    }

    static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        // This returns null when nothing was started for a result. The rest of the queue is then
        // cleared.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).clearNextStartedActivities();
        return started;
    }

    /** Lets the billing connection and the worker thread of the promo finish. */
    static void settle(PremiumPromoFragment promo) throws InterruptedException {
        // The first idle runs the posted billing callbacks and the join waits for the worker. The
        // second idle runs what the worker posted back.
        shadowOf(Looper.getMainLooper()).idle();
        if (promo.workerThread != null) promo.workerThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the password and confirms; an accepted one closes the screen shortly after. */
    static void submit(AppLockActivity lock, String password) throws InterruptedException {
        lock.passwordField.setText(password);
        lock.findViewById(R.id.btn_lock_done).performClick();
        // This waits at most 50 rounds of 20 ms, and only while a timer is set. A rejected
        // password leaves the timer null, so the loop ends at once.
        for (int i = 0; i < 50 && lock.timer != null && !lock.isFinishing(); i++) Thread.sleep(20);
        // A set timer must come with a finishing screen, and a null timer with an open one.
        assertEquals(lock.timer != null, lock.isFinishing());
    }
}
