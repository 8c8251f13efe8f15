package com.pelmezo.pdfscanner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import b.b.k.j;

import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.fm.MainActivity;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;
import com.tom_roush.pdfbox.util.PDFBoxResourceLoader;

import d.d.b.a.a.o;
import d.d.b.a.e.o.q;
import d.d.b.a.f.b_2;
import d.d.b.a.i.a.dl2;
import d.d.b.a.i.a.jk2;
import d.d.b.a.i.a.kk2;
import d.d.b.a.i.a.lk2;
import d.d.b.a.i.a.oa;
import d.d.b.a.i.a.s;
import d.d.b.a.i.a.ta;
import d.d.b.a.i.a.yh2;

import java.io.File;

public class SplashActivity extends j
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final ScanApp app = (ScanApp) getApplication();
        if (app.adConfig == null) app.initAdConfig();
        if (app.settings == null) app.initSettings();
        if (app.billing == null) app.initBilling();
        // initialize the Mobile Ads SDK
        kk2 manager = kk2.c();
        synchronized (manager.a)
        {
            if (!manager.c)
            {
                try
                {
                    if (oa.b == null)
                    {
                        oa.b = new oa();
                    }
                    oa.b.b(this, null);
                    manager.b(this);
                    manager.c = true;
                    manager.b.h2(new ta());
                    manager.b.L0();
                    manager.b.B7(null, new b_2<>(new jk2(manager, this)));
                    if (manager.e.a != -1 || manager.e.b != -1)
                    {
                        o config = manager.e;
                        try
                        {
                            manager.b.e7(new dl2(config));
                        }
                        catch (RemoteException remoteException)
                        {
                            q.B4("Unable to set request configuration parcel.", remoteException);
                        }
                    }
                    s.a(this);
                    if (!yh2.j.f.a(s.v2) && !manager.a().endsWith("0"))
                    {
                        q.j5("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                        manager.f = new lk2(manager);
                    }
                }
                catch (RemoteException remoteException)
                {
                    q.L4("MobileAdsSettingManager initialization failed", remoteException);
                }
            }
        }
        PDFBoxResourceLoader.init(getApplicationContext());
        // remove leftover images and PDFs from the cache
        final File[] cached = getCacheDir().listFiles();
        if (cached != null)
        {
            for (File f : cached)
            {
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
