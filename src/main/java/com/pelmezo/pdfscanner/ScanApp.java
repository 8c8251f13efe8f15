package com.pelmezo.pdfscanner;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.ads.AdRequest;

import org.opencv.android.OpenCVLoader;

import java.io.File;

import app.database.ScanDatabaseHelper;
import app.folder.FileTreeNode;
import app.folder.Folder;
import app.settings.AppSettings;
import app.settings.PaperSetting;
import app.util.BitFlags;

/**
 * The application: database, settings, folder tree and the app lock state shared by all screens.
 */
public class ScanApp extends Application {

    public ScanDatabaseHelper databaseHelper;
    public AppSettings settings;
    public FileTreeNode rootNode;

    /** set when the app goes to the background while the lock is on; cleared by AppLockActivity */
    public boolean lockRequired;

    /** the ad request settings, made at launch (no ad is ever shown) */
    public AdRequest adConfig;
    /** exports since the last interstitial ad */
    public int adCounter;
    /** when the last interstitial ad was shown */
    public long adTimestamp;
    /** activities started and not stopped: none left means the app went to the background */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // The scans directory is made before anything stores pages in it. When it already exists,
        // mkdirs does nothing.
        new File(getFilesDir(), "scans").mkdirs();
        // OpenCV's native code must be loaded before any Mat is made, for example by
        // DocumentDetector.
        OpenCVLoader.initDebug();
        initDatabase();
        initSettings();
        loadRootNode();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Android starts the next activity before it stops the previous one. So the count
            // reaches 0 only when no screen of the app is visible, not when moving between
            // screens.
            @Override public void onActivityStarted(Activity activity) { startedActivities++; }
            @Override public void onActivityStopped(Activity activity) {
                // The lock is checked at the moment of going to the background. Turning it on
                // later does not set lockRequired until the next time.
                if (--startedActivities == 0 && isAppLockEnabled()) lockRequired = true;
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public void initDatabase() {
        databaseHelper = new ScanDatabaseHelper(this);
    }

    /** Reads the settings that AppSettings.saveTo writes. */
    public void initSettings() {
        SharedPreferences prefs = getSharedPreferences("scn_prefs", MODE_PRIVATE);
        // Bit layout: 0 premium, 1 app lock, 2 first launch, 3 rated. It must match what
        // AppSettings.saveTo writes.
        BitFlags flags = new BitFlags((byte) 0);
        flags.setBit(0, prefs.getBoolean("app_premium", false));
        flags.setBit(1, prefs.getBoolean("app_lock", false));
        // A fresh install has no key, so it counts as a first launch.
        flags.setBit(2, prefs.getBoolean("first_launch", true));
        flags.setBit(3, prefs.getBoolean("rated_app", false));
        // A missing paper size falls back to the default paper code, narrowed to a byte. Missing
        // subscription entries stay null.
        settings = new AppSettings(flags.bits,
                new PaperSetting((byte) prefs.getInt("paper_size", PaperSetting.defaultPaper.code)),
                Base64.decode(prefs.getString("cipher_data", ""), Base64.DEFAULT), Base64.decode(prefs.getString("key_salt", ""), Base64.DEFAULT),
                prefs.getString("sub_type", null), prefs.getString("sub_data", null));
    }

    public void loadRootNode() {
        rootNode = new FileTreeNode(Folder.loadRoot(this));
        // The children of the root are read now; the return value is not kept here.
        rootNode.getChildren(this);
    }

    public void initAdConfig() {
        adConfig = new AdRequest.Builder().build();
    }

    /** An interstitial ad is due after an export, unless the app is paid for. */
    public boolean isInterstitialDue() {
        // No ad is due until an export has been counted, nor while settings are unread or premium
        // is set.
        return adCounter > 0 && settings != null && !settings.isPremium();
    }

    public boolean isAppLockEnabled() {
        // False until the settings are read.
        return settings != null && settings.isAppLock();
    }
}
