/*
 * Builds one server client on demand and caches it in a static field. On first use, getClient
 * creates the client from the app version name, a hashed device fingerprint, the client private
 * key, the bundled server certificate and the server host from preferences, then returns that same
 * instance on later calls. reset cancels requests still running on the cached client and drops it,
 * so the next getClient reads the server preference again and builds a new client.
 */
package com.sytevel.mpayment.qr.androidapp.comm;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.security.CommSecurity;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

public class ConnectionClientFactory
{
    private static final Logger logger = Logger.getLogger(ConnectionClientFactory.class);

    private static class ServerIp
    {
        private static final String MUSHFIQUE_TEST = "192.168.6.207";
        private static final String MATTIAS_TEST = "192.168.6.98";
        private static final String STEWIE5 = "203.0.113.1";
        private static final String STEWIE1 = "203.0.113.2";
        private static final String STORAGE5 = "203.0.113.3";
        private static final String AXEL = "203.0.113.4";

        private static final String TEST_HOST_PILOT = "test.payments.example";
        private static final String PRODUCTION_HOST_PILOT = "cluster1.payments.example";
        private static final String DEMO1 = "demo1.payments.example";
        private static final String DEMO2 = "demo2.payments.example";
        private static final String STEWIE2 = "192.168.50.92";

    }

    /**
     * Host of the client built most recently. It comes from preferences, or from CommonUtil when
     * the preference is null or empty.
     */
    private static       String ACTIVE_SERVER;
    /**
     * ConnectivityMgr probes this same port with its own literal 7779, so a change here has to be
     * made there as well.
     */
    private static final int SERVER_PORT = 7779;
    private static final boolean USE_SSL = false;
    private static final boolean USE_ENCRYPTION = true;

    /**
     * Null until the first successful getClient, and null again after reset.
     */
    static IServerConnection connectionClient = null;

    private static  PrivateKey privateKey = null;

    /**
     * synchronized so that two threads calling at first use build one client, not two.
     */
    public static synchronized IServerConnection getClient(Context context)
    {
        if (connectionClient == null)
        {
            // Kept when the package lookup fails, which gives the client name ANDROID_UNKNOWN; a
            // versionName of 2.3 gives ANDROID_2.3 instead.
            String appVer = "UNKNOWN";
            try
            {
                appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException nnex)
            {
            }
            final String deviceFingerPrint = CommonUtil.generateHashedUniqueFingerprint(context);
            
            try
            {
                privateKey = CommSecurity.loadPrivateKey(context);
                // A missing certificate asset surfaces as an IOException and is wrapped like the
                // key errors.
                X509Certificate serverCert = CommSecurity.readCertificate(context.getAssets().open("ServerCertificate.cer"));
                //GET ACTIVE SERVER
                ACTIVE_SERVER = PreferenceUtil.getActiveServerFromPreference(context);
                // Both null and an empty string fall through to the default lookup.
                if (ACTIVE_SERVER == null || ACTIVE_SERVER.isEmpty()){
                    logger.debug("loading default active server");
                    ACTIVE_SERVER = CommonUtil.retrieveActiveServer(context);
                }
                
                connectionClient = new SynchronousClientConnection(ACTIVE_SERVER
                        , SERVER_PORT
                        , USE_SSL
                        , "ANDROID_"+appVer
                        , deviceFingerPrint
                        , USE_ENCRYPTION
                        , privateKey
                        , serverCert);
            }
            catch (NoSuchAlgorithmException e)
            {
                // Each checked failure becomes a RuntimeException. connectionClient stays null, so
                // a later call runs the whole setup again.
                throw new RuntimeException("Key exception:", e);
            }
            catch (InvalidKeySpecException e)
            {
                throw new RuntimeException("Key exception:", e);
            }
            catch (IOException e)
            {
                throw new RuntimeException("Key exception:", e);
            }
            catch (CertificateException e)
            {
                throw new RuntimeException("Key exception:", e);
            }
            catch (ExceptionInInitializerError e)
            {
                throw e;
            }
        }
        return connectionClient;
    }

    public static void reset() {
        if (connectionClient != null)
        {
            // Requests still running on the old client are cancelled before the reference is
            // cleared.
            connectionClient.cancelOngoingRequests();
        }
        connectionClient = null;
    }
}
