/*
 * Generates a key pair and client certificate off the main thread through CommSecurity, stores the
 * encoded certificate with PreferenceUtil and returns the bytes as the task result.
 */
package com.sytevel.mpayment.qr.androidapp.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.security.CommSecurity;

import java.security.cert.X509Certificate;

public class ClientCertificateAsyncTask extends AsyncTask<Void, Integer, byte[]> {

    private static final Logger logger = Logger.getLogger(ClientCertificateAsyncTask.class);
    private Context ctx = null;
    private String errorMessage;

    public ClientCertificateAsyncTask(Context context) {
        ctx = context;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        // Stays null if generation or encoding throws, so the task result is null and errorMessage
        // holds the reason.
        byte[] certificateByteArray = null;
        try {
            X509Certificate x509Certificate = CommSecurity.generateKeyPair(ctx);
            certificateByteArray = x509Certificate.getEncoded();
            // If only this store throws, the encoded bytes are still returned while errorMessage
            // is also set.
            PreferenceUtil.setClientCertificate(certificateByteArray);

        } catch (Exception e) {
            errorMessage = e.getLocalizedMessage();
            logger.error("Error creating client certificate.", e);
        }
        return certificateByteArray;
    }

    /**
     * Null unless doInBackground caught an exception, so read it once the task has finished.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
