/*
 * Sets up the app-wide services when the process starts. Locale formatting, theme, analytics and
 * the offer cache come first, then the HTTP response cache, the connectivity monitor and the
 * stored balance-display defaults, and last the image loader. The image loader's memory cache is
 * one eighth of the device's per-app heap, capped at 3 MiB. onCreate then reads the installed
 * version code and may start a background task that clears a legacy images cache folder.
 * initSettings and upgradeRemoveOldImageCache are helpers called only from onCreate.
 */
package com.sytevel.mpayment.qr.androidapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.sytevel.mpayment.qr.androidapp.comm.ConnectivityMgr;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.shared.image.ImageLoader;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.offer.OfferCache;
import com.sytevel.mpayment.qr.androidapp.utils.AnalyticsTracker;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;
import com.sytevel.mpayment.qr.androidapp.utils.LocaleFormatter;

import java.io.File;

public class Application extends android.app.Application
{
    private static final Logger   logger                       = Logger.getLogger(Application.class);
    private static final boolean  IMAGE_MEM_CACHE_ENABLED      = true;
    /**
     * Entry lifetime passed to ImageLoader: 3600 * 1000 = 3,600,000 ms.
     */
    private static final int      IMAGE_MEM_CACHE_EXPIRYTIME_MS  = 3600 * 1000;  // 1 hour
    /**
     * Upper limit on the computed cache size: 3 * 1024 * 1024 = 3,145,728 bytes.
     */
    private static final int      IMAGE_MEM_CACHE_MAXSIZE_BYTES = 3 * 1024 * 1024; // 3 MiB
    
    @Override
    public void onCreate()
    {
        LocaleFormatter.initialize(getApplicationContext());
        ThemeManager.initialize(getApplicationContext());
        AnalyticsTracker.initialize(getApplicationContext());
        OfferCache.initialize(getApplicationContext());

        //install the http response cache
        HttpResponseCache.getInstance().install(getApplicationContext());
        // Creates the connectivity monitor. Its polling thread starts at once, and its Handler
        // binds to this thread, which for Application.onCreate is the main thread.
        ConnectivityMgr.initialize(getApplicationContext());
        initSettings();

        // getMemoryClass gives the per-app heap limit in megabytes, so the size below is one
        // eighth of it in bytes. memClass 16 gives 16 * 1048576 / 8 = 2,097,152 bytes, which is
        // kept as is. memClass 64 gives 8,388,608, which is cut to the 3 MiB cap.
        ActivityManager am = (ActivityManager)
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        int cacheSize = (1048576 * memClass) / 8;
        if (cacheSize > IMAGE_MEM_CACHE_MAXSIZE_BYTES)
        {
            cacheSize = IMAGE_MEM_CACHE_MAXSIZE_BYTES;
        }

        logger.debug("Allocated memory cache size: " + cacheSize);
        ImageLoader.initialize(getApplicationContext(), IMAGE_MEM_CACHE_EXPIRYTIME_MS, cacheSize, IMAGE_MEM_CACHE_ENABLED);

        // Remove the old image cache when upgrading from version 10 or earlier
        try
        {
            final PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            final int versionCode = pi.versionCode;
            if (versionCode <= 10)
            {
                upgradeRemoveOldImageCache();
            }
        } catch (PackageManager.NameNotFoundException nnfex)
        {
            // The failure is only logged: startup goes on and the old image folder is left in
            // place.
            logger.error("Failed to fetch package info", nnfex);
        }
    }

    private void initSettings() {
        // Write the balance display settings back so their defaults are stored.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // getBoolean returns a stored value when there is one, so only keys that are missing end
        // up as true; choices the user already made are written back unchanged.
        boolean isBalanceShownInMainView = sharedPref.getBoolean("balanceMainViewPref", true);
        boolean isBalanceShownInAcountList = sharedPref.getBoolean("balanceAccountListPref", true);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("balanceMainViewPref", isBalanceShownInMainView);
        editor.putBoolean("balanceAccountListPref", isBalanceShownInAcountList);
        // commit writes synchronously, so the values are on disk before onCreate continues.
        editor.commit();
    }

    private void upgradeRemoveOldImageCache()
    {
        // The deletion runs on an AsyncTask background thread so that onCreate does not wait on
        // disk I/O.
        AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void,Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                String cacheDirRoot = AndroidUtils.getCacheDir(getApplicationContext(), false);
                // A null cache root means there is no location to clear, so the task ends.
                if (cacheDirRoot == null) return  null;
                File cacheDir = new File(AndroidUtils.getCacheDir(getApplicationContext(), false), "images");
                if (!cacheDir.exists())
                    return null;

                logger.debug("Upgrade path - clearing old image content");
                // listFiles returns null when the path is not a readable directory; the loop is
                // then skipped.
                File files[] = cacheDir.listFiles();
                if (files != null)
                {
                    for (File f : files)
                    {
                        boolean success = f.delete();
                        logger.debug("Upgrade path delete file: " + f.getName() + ", success=" + success);
                        f.delete();
                    }
                }
                // The folder is removed last, after its entries, because File.delete removes only
                // empty directories.
                cacheDir.delete();
                return null;
            }
        };

        // The three nulls fill the Void varargs, which doInBackground ignores.
        deleteTask.execute(null, null, null);
    }
}
