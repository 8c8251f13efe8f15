/*
 * Launch screen that prepares app-wide state, then goes either through the app lock screen or
 * straight to the main screen. onCreate loads the ad config and settings if they are absent,
 * starts the ads SDK and the PDF library, and removes cached images and PDFs; onActivityResult
 * finishes the lock path.
 */
package com.pelmezo.pdfscanner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.fm.MainActivity;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;
import com.google.android.gms.ads.MobileAds;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;

public class SplashActivity extends AppCompatActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final ScanApp app = (ScanApp) getApplication();
        // Settings must be loaded before isAppLock is read below.
        if (app.adConfig == null) app.initAdConfig();
        if (app.settings == null) app.initSettings();
        // initialize the Mobile Ads SDK
        MobileAds.initialize(this);
        PDFBoxResourceLoader.init(getApplicationContext());
        // remove leftover images and PDFs from the cache
        final File[] cached = getCacheDir().listFiles();
        if (cached != null)
        {
            for (File f : cached)
            {
                // Matches a substring of the full path, so a file named scan.pdf.tmp is deleted
                // too; failed deletes are ignored.
                if (f.getAbsolutePath().contains(".jpg") ||
                    f.getAbsolutePath().contains(".pdf"))
                {
                    f.delete();
                }
            }
        }
        if (app.settings.isAppLock())
        {
            final Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
            startActivityForResult(intent, 16);
        }
        else
        {
            final Intent intent1 = new Intent(this, MainActivity.class);
            // New task plus clear task leaves the main screen as the only activity in its task.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent1.putExtra("app_launch_sub_state", 1);
            startActivity(intent1);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the lock screen finishes the splash. Only RESULT_OK opens the main
        // screen, and that intent carries no app_launch_sub_state extra.
        if (requestCode == 16)
        {
            if (resultCode == RESULT_OK)
            {
                final Intent intent1 = new Intent(this, MainActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent1);
            }
            finish();
        }
    }
}
