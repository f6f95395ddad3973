package com.sytevel.mpayment.qr.androidapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.LoadURLResultCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AndroidUtils {

    private static final Logger logger = Logger.getLogger(AndroidUtils.class);

    /**
     * Null when the package manager does not know this package.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Package not found: " + context.getPackageName(), e);
            return null;
        }
    }

    /**
     * Path of the cache directory, the external one when preferExternal is set and it is
     * available, else the internal one. Null when neither is available.
     */
    public static String getCacheDir(Context context, boolean preferExternal) {
        File dir = null;
        if (preferExternal) {
            // getExternalCacheDir returns null when external storage is not mounted, so the code
            // falls back to the internal directory.
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir != null ? dir.getPath() : null;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;

        NetworkInfo ni = connMgr.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * True when a Wi-Fi or mobile network is connected.
     */
    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;

        // Only these two types count: a connected network of any other type returns false here,
        // while hasInternetConnection may return true.
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
    }

    /**
     * True while the fragment is added to a live activity and is not being removed.
     */
    public static boolean isFragmentActive(Fragment fragment) {
        // getActivity() is checked first, so a detached fragment answers false before any other
        // state is read.
        return fragment != null && fragment.getActivity() != null && fragment.isAdded() && !fragment.isRemoving();
    }

    /**
     * True while the fragment is added to its activity and is not being removed, so its activity
     * and views may be used. A fragment that is detached, replaced or gone answers false.
     */
    public static boolean isSherlockFragmentInUse(SherlockFragment fragment) {
        return fragment != null && fragment.getSherlockActivity() != null && fragment.isAdded() && !fragment.isRemoving();
    }

    /**
     * Loads the url with a GET on the calling thread and hands the status, body and url to the
     * callback. A failed load is reported with status -1 and a null body.
     */
    public static void loadURL(String url, LoadURLResultCallBack callback, boolean useCaches) {
        // Kept at -1 if openConnection or getResponseCode throws before a status is read.
        int status = -1;
        String body = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setUseCaches(useCaches);
            conn.setDoInput(true);
            status = conn.getResponseCode();
            // Below 400 the body comes from the input stream, from 400 up from the error stream.
            // The error stream may be null, in which case the status is real and the body stays
            // null.
            InputStream is = status < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            if (is != null) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    // Decoded as UTF-8, whatever charset the response declares.
                    body = out.toString("UTF-8");
                } finally {
                    is.close();
                }
            }
        } catch (IOException e) {
            logger.error("Failed to load url", e);
            // Also discards a status already received when reading the body fails.
            status = -1;
            body = null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        // Runs on the calling thread after the connection is closed, on failure too. A malformed
        // url throws MalformedURLException, an IOException, so it also ends as status -1.
        callback.onResultReceived(status, body, url);
    }
}
