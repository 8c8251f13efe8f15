package com.pelmezo.pdfscanner.activity.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

import app.dialog.PremiumPromoFragment;

import d.c.a.a.a.c_2;

public class SettingsActivity extends AppCompatActivity {

    public static class SettingsFragment extends PreferenceFragmentCompat {
        public SettingsActivity activity;

        public SettingsFragment(SettingsActivity activity) {
            this.activity = activity;
        }

        public boolean toggleAppLock(CheckBoxPreference preference, ScanApp app, Preference changedPreference) {
            if (!preference.O) {
                preference.l0(true);
                FragmentActivity activity = i();
                
                if(activity == null) {
                    return false;
                }
                Intent intent = new Intent(activity, AppLockActivity.class);
                intent.putExtra("android.intent.extra.KEY_EVENT", -1);
                activity.startActivityForResult(intent, 21);
            }
            else {
                preference.l0(false);
                if(!app.settings.isSubscribed() && i() != null) {
                    FragmentActivity activity = i();
                    if(activity == null) {
                        return false;
                    }
                    ((SettingsActivity) activity).purchaseDialog = new PremiumPromoFragment(app);
                    ((SettingsActivity) activity).purchaseDialog.E0(i().getSupportFragmentManager(), ((SettingsActivity) activity).purchaseDialog.getClass().getName());
                }
                else {
                    FragmentActivity activity = i();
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
            Intent intent = new Intent(i(), PremiumActivity.class);
            startActivity(intent);
            return false;
        }

        public boolean openPaperSize(Preference preference) {
            FragmentActivity activity = i();
            if(activity == null) {
                return false;
            }
            Intent intent = new Intent(activity, PaperSizeChangeActivity.class);
            activity.startActivityForResult(intent, 16);
            return false;
        }

        public boolean openSupport(Preference preference) {
            Intent intent = new Intent(i(), SupportActivity.class);
            activity.firstStart = true;
            startActivity(intent);
            return false;
        }

        public boolean shareApp(Preference preference) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, A(R.string.settings_share_app_text));
            activity.firstStart = true;
            startActivity(Intent.createChooser(shareIntent, A(R.string.general_share_via)));
            return false;
        }

        public boolean clickSkipNextStart(Preference preference) {
            activity.firstStart = true;
            return false;
        }
    }

    public PremiumPromoFragment purchaseDialog;
    public SettingsFragment settingsFragment;

    // Set before leaving for a screen of our own so that coming back does not show the lock screen
    public boolean firstStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ScanApp app = (ScanApp)getApplication();

        if(app.settings == null) {
            app.initSettings();
        }

        settingsFragment = new SettingsActivity.SettingsFragment(this);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = new BackStackRecord(manager);
        transaction.e(R.id.fragment_settings, settingsFragment);

        transaction.c();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onResume() {
        super.onResume();

        Preference subscribe = settingsFragment.W.a(getString(R.string.settings_subscribe_key));
        Preference subscribeCate = (PreferenceCategory) settingsFragment.W.a(getString(R.string.settings_category_subscribe_key));

        if(subscribe != null && subscribeCate != null) {
            boolean isVisible = !((ScanApp) getApplication()).settings.isSubscribed();

            subscribe.h0(isVisible);
            subscribeCate.h0(isVisible);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(purchaseDialog != null) {
            c_2 billingClient = purchaseDialog.billingClient;
            if (billingClient != null) {
                if (!billingClient.k(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
            }
        }
        ScanApp app = (ScanApp)getApplication();

        if(requestCode == 16 && resultCode == RESULT_OK) {
            app.settings.load(getApplicationContext());
            
            Preference paperSize = settingsFragment.W.a(getString(R.string.settings_paper_size_key));

            if(paperSize == null) {
                return;
            }
            paperSize.e0(app.settings.paperSettings.getPaperSize().getNameResId());
        }

        if(requestCode == 21 && resultCode == RESULT_OK) {
            app.settings.load(getApplicationContext());
            
            CheckBoxPreference locker = (CheckBoxPreference) settingsFragment.W.a(getString(R.string.settings_lock_key));

            if(locker == null) {
                return;
            }
            locker.l0(app.settings.isLockEnabled());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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

        if (firstStart) {
            firstStart = false;
            return;
        }

        ScanApp app = (ScanApp) getApplication();

        if (app.isLockSet() && app.lockPending) {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra("android.intent.extra.KEY_EVENT", 0)
                .putExtra("android.intent.extra.INITIAL_INTENTS", 1);
            startActivity(intent);
        }
    }
}
