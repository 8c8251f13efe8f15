/*
 * Runs the app from its launcher activity through AppHost, which builds every screen each activity
 * starts and prints it. The first test checks that a fresh start passes through the splash screen
 * to an empty root folder. The second sets an app lock through the lock screen, then starts the
 * splash screen again. That start must open the lock screen first, and only reach the main screen
 * once the right password's result is handed back.
 */
package com.pelmezo.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelmezo.pdfscanner.activity.SplashActivity;
import com.pelmezo.pdfscanner.activity.fm.MainActivity;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launch job, and the start of the app: run with -Dtest=AppStartTest -Dquiet=false to see
 * each screen the app reaches from its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshStartGoesFromSplashToTheEmptyRootFolder() {
        System.out.println("-- a fresh start");
        AppHost host = new AppHost();
        Activity splash = host.launch(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        // With no lock set, the splash screen finishes itself once it has started the main screen.
        assertTrue(splash.isFinishing());
        MainActivity main = host.find(MainActivity.class);
        assertNotNull(main);
        assertEquals(main.getString(R.string.root_folder_name), main.getSupportActionBar().getTitle());
        // The empty hint shows because no folders or documents exist yet.
        assertTrue(main.findViewById(R.id.textView_empty_hint).isShown());
    }

    @Test
    public void withTheAppLockSetSplashAsksForThePasswordFirst() {
        // the lock is set as Settings sets it: the lock screen in its "set a password" mode
        AppLockActivity setLock = Robolectric.buildActivity(AppLockActivity.class,
                new Intent().putExtra(Intent.EXTRA_KEY_EVENT, 1)).setup().get();
        // Entering the password here stores the lock. initSettings then reloads it, so the next
        // splash screen sees it.
        enterPassword(setLock, "2468");
        ((ScanApp) RuntimeEnvironment.getApplication()).initSettings();

        System.out.println("-- a start with the app lock set");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.print(splash);
        Intent lockIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lockIntent.getComponent().getClassName());
        // The splash screen stays open while it waits for the lock screen's result.
        assertFalse(splash.isFinishing());

        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, lockIntent).setup().get();
        AppHost.print(lock);
        enterPassword(lock, "2468");
        // Robolectric does not route results between activities, so the lock screen's result code
        // and intent are handed to the splash screen by hand.
        shadowOf(splash).receiveResult(lockIntent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());

        AppHost host = new AppHost();
        // follow picks up the main screen that the splash screen starts after it gets the result.
        host.follow(splash);
        MainActivity main = host.find(MainActivity.class);
        assertNotNull(main);
        assertTrue(main.findViewById(R.id.textView_empty_hint).isShown());
        assertTrue(main.newScanButton.isEnabled()); // the OpenCV loader reached SUCCESS
    }

    private static void enterPassword(AppLockActivity lock, String password) {
        ((EditText) lock.findViewById(R.id.editText_password)).setText(password);
        // Clicking done submits whatever the password field holds. The same step both sets a lock
        // and unlocks it, depending on how the screen was started.
        lock.findViewById(R.id.btn_lock_done).performClick();
    }
}
