/*
 * Shows the settings screen. The activity hosts a preference fragment whose click handlers open
 * other screens: app lock, premium, paper size, support and a share chooser. Results from those
 * screens come back to the activity's onActivityResult, which re-initialises the app settings and
 * refreshes the matching preference. The fragment and activity share the firstStart flag, which
 * onStart consumes to skip the lock check once; otherwise onStart opens AppLockActivity when the
 * lock is enabled and required. Request codes 16 (paper size) and 21 (app lock) tie each launch to
 * its result branch.
 */
package com.pelmezo.pdfscanner.activity.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

import app.dialog.PremiumPromoFragment;

import com.anjlab.android.iab.v3.BillingProcessor;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Keeps a reference to its activity for the handlers. When the system recreates it through the
     * no-argument constructor, activity stays null until onCreatePreferences fills it in.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        public SettingsActivity activity;

        public SettingsFragment(SettingsActivity activity) {
            this.activity = activity;
        }

        // The system recreates the fragment with this constructor
        public SettingsFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must run before any findPreference below, because findPreference returns null until
            // the preferences are inflated.
            setPreferencesFromResource(R.xml.preferences_settings, rootKey);
            // Covers recreation through the empty constructor; openSupport, shareApp and
            // clickSkipNextStart dereference activity, so it has to be set here.
            if (activity == null) {
                activity = (SettingsActivity) requireActivity();
            }
            ScanApp app = (ScanApp) activity.getApplication();
            CheckBoxPreference lockPref = findPreference(getString(R.string.settings_lock_key));
            // Sets only the initial state; later changes arrive through request 21 in
            // SettingsActivity.onActivityResult.
            lockPref.setChecked(app.isAppLockEnabled());
            lockPref.setOnPreferenceClickListener(p -> toggleAppLock(lockPref, app, p));
            findPreference(getString(R.string.settings_subscribe_key)).setOnPreferenceClickListener(this::openPremium);
            findPreference(getString(R.string.settings_paper_size_key)).setOnPreferenceClickListener(this::openPaperSize);
            findPreference(getString(R.string.settings_support_key)).setOnPreferenceClickListener(this::openSupport);
            findPreference(getString(R.string.settings_share_key)).setOnPreferenceClickListener(this::shareApp);
        }

        /**
         * In both branches the checkbox is set to the opposite of what isChecked reports. The
         * shown value then follows the stored setting only when AppLockActivity returns RESULT_OK
         * on request 21 and onActivityResult re-reads it. In the second branch, a user without
         * premium gets the promo dialog instead of the lock screen. The method always returns
         * false.
         */
        public boolean toggleAppLock(CheckBoxPreference preference, ScanApp app, Preference changedPreference) {
            if (!preference.isChecked()) {
                preference.setChecked(true);
                FragmentActivity activity = getActivity();
                
                if(activity == null) {
                    return false;
                }
                Intent intent = new Intent(activity, AppLockActivity.class);
                // The extra values used in this file (-1 and 1 here, 0 in onStart) select what
                // AppLockActivity does; their meaning lives in that class.
                intent.putExtra("android.intent.extra.KEY_EVENT", -1);
                // Started from the activity rather than the fragment, so the result reaches
                // SettingsActivity.onActivityResult under code 21.
                activity.startActivityForResult(intent, 21);
            }
            else {
                preference.setChecked(false);
                // The dialog is stored on the activity so that onActivityResult can pass billing
                // results to its billingClient.
                if(!app.settings.isPremium() && getActivity() != null) {
                    FragmentActivity activity = getActivity();
                    if(activity == null) {
                        return false;
                    }
                    ((SettingsActivity) activity).purchaseDialog = new PremiumPromoFragment(app);
                    ((SettingsActivity) activity).purchaseDialog.show(getActivity().getSupportFragmentManager(), ((SettingsActivity) activity).purchaseDialog.getClass().getName());
                }
                else {
                    FragmentActivity activity = getActivity();
                    if(activity == null) {
                        return false;
                    }
                    Intent intent = new Intent(activity, AppLockActivity.class);
                    intent.putExtra("android.intent.extra.KEY_EVENT", 1);
                    activity.startActivityForResult(intent, 21);
                }
            }
            return false;
        }

        public boolean openPremium(Preference preference) {
            // No result is awaited; on return, SettingsActivity.onResume re-reads premium state
            // and hides the subscribe entries if needed.
            Intent intent = new Intent(getActivity(), PremiumActivity.class);
            startActivity(intent);
            return false;
        }

        public boolean openPaperSize(Preference preference) {
            FragmentActivity activity = getActivity();
            if(activity == null) {
                return false;
            }
            Intent intent = new Intent(activity, PaperSizeChangeActivity.class);
            // Code 16 matches the paper-size branch in onActivityResult, which updates this
            // preference's summary.
            activity.startActivityForResult(intent, 16);
            return false;
        }

        public boolean openSupport(Preference preference) {
            Intent intent = new Intent(getActivity(), SupportActivity.class);
            // Unlike openPremium and openPaperSize, this handler raises the flag before leaving,
            // so the next onStart returns early without the lock check.
            activity.firstStart = true;
            startActivity(intent);
            return false;
        }

        public boolean shareApp(Preference preference) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_share_app_text));
            activity.firstStart = true;
            // Uses a chooser so the user picks the target app; the flag above keeps the lock
            // screen from appearing on return.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.general_share_via)));
            return false;
        }

        public boolean clickSkipNextStart(Preference preference) {
            activity.firstStart = true;
            return false;
        }
    }

    /**
     * Holds the promo dialog that toggleAppLock creates; null until then.
     */
    public PremiumPromoFragment purchaseDialog;
    /**
     * onResume and onActivityResult read preferences through this fragment.
     */
    public SettingsFragment settingsFragment;

    // Set before leaving for a screen of our own so that coming back does not show the lock screen
    public boolean firstStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ScanApp app = (ScanApp)getApplication();

        // Settings are loaded before the fragment is created, because the fragment and onResume
        // read app.settings.
        if(app.settings == null) {
            app.initSettings();
        }

        settingsFragment = new SettingsActivity.SettingsFragment(this);

        // The commit is asynchronous. Preferences may not exist yet when onResume runs, which is
        // why findPreference results are null-checked there.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_settings, settingsFragment).commit();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onResume() {
        super.onResume();

        Preference subscribe = settingsFragment.findPreference(getString(R.string.settings_subscribe_key));
        Preference subscribeCategory = settingsFragment.findPreference(getString(R.string.settings_category_subscribe_key));

        if(subscribe != null && subscribeCategory != null) {
            // For example, isPremium true gives isVisible false, which hides both the subscribe
            // entry and its category.
            boolean isVisible = !((ScanApp) getApplication()).settings.isPremium();

            subscribe.setVisible(isVisible);
            subscribeCategory.setVisible(isVisible);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result goes to the promo dialog's billing processor only when that dialog exists; if
        // the processor does not handle it, super is called. The request-code checks below run in
        // every case.
        if(purchaseDialog != null) {
            BillingProcessor billingClient = purchaseDialog.billingClient;
            if (billingClient != null) {
                if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        ScanApp app = (ScanApp)getApplication();

        if(requestCode == 16 && resultCode == RESULT_OK) {
            // Re-initialised so that the summary reads the paper size chosen on
            // PaperSizeChangeActivity, not the copy loaded earlier.
            app.initSettings();
            
            Preference paperSize = settingsFragment.findPreference(getString(R.string.settings_paper_size_key));

            if(paperSize == null) {
                return;
            }
            paperSize.setSummary(app.settings.paperSetting.getPaperSize().getNameRes());
        }

        if(requestCode == 21 && resultCode == RESULT_OK) {
            app.initSettings();
            
            CheckBoxPreference lockPref = settingsFragment.findPreference(getString(R.string.settings_lock_key));

            if(lockPref == null) {
                return;
            }
            // Replaces the state set in toggleAppLock with the stored lock setting.
            lockPref.setChecked(app.settings.isAppLock());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A shared one-item text menu, relabelled Done here; choosing it acts as Back.
        getMenuInflater().inflate(R.menu.menu_general_text, menu);
        MenuItem backButton = menu.findItem(R.id.menuItem);
        backButton.setTitle(R.string.general_done);

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menuItem) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Skips the lock check on the first start after creation and on the first start after a
        // handler set the flag. For example, after opening Support (flag true), coming back clears
        // the flag with no lock; a later return from the background runs the check.
        if (firstStart) {
            firstStart = false;
            return;
        }

        ScanApp app = (ScanApp) getApplication();

        // The lock screen appears only when both the lock is enabled and the app marks a lock as
        // required.
        if (app.isAppLockEnabled() && app.lockRequired) {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra("android.intent.extra.KEY_EVENT", 0)
                .putExtra("android.intent.extra.INITIAL_INTENTS", 1);
            startActivity(intent);
        }
    }
}
