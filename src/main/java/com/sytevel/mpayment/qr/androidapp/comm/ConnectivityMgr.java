/*
 * Checks whether the payment server can be reached and reports the result as one of six state
 * codes. The constructor binds a Handler to the calling thread and starts a thread that runs
 * run(). Every 200 ms that thread checks the pause, enable and host gates under lock; at most once
 * every 5 s it opens TCP connections to the server, with timeouts that depend on the network type.
 * updateState stores a changed state and posts it through the Handler, so observers are called on
 * the Handler's thread, not on the polling thread. getInstance returns null until initialize has
 * been called.
 */
package com.sytevel.mpayment.qr.androidapp.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

public class ConnectivityMgr  implements Runnable
{
    private static final Logger logger = Logger.getLogger(ConnectivityMgr.class);
    public static final int CONNECTIVITY_UNKNOWN = 0;
    public static final int CONNECTIVITY_NO_NETWORK = 1;
    public static final int CONNECTIVITY_WIFI_WALLEDGARDEN = 2;
    public static final int CONNECTIVITY_WIFI_DISCONNECTED = 3;
    public static final int CONNECTIVITY_DISCONNECTED = 4;
    public static final int CONNECTIVITY_CONNECTED = 5;

    /**
     * Carries the new state inside the Message that the polling thread posts to the Handler.
     */
    class ResultHolder
    {
        int newState;
    }

    public interface ConnectivityObserver
    {
        void onConnectivityChanged(int connectivityState);
    }

    /**
     * This field, the flags and the timestamp below are read and written under lock, because both
     * the polling thread and outside callers touch them.
     */
    private int connectivityState = CONNECTIVITY_UNKNOWN;
    private Set<ConnectivityObserver> observers = new HashSet<>();
    private static ConnectivityMgr instance = null;
    private boolean running = true;
    private boolean paused = false;
    private boolean enabled = true;
    private Object lock = new Object();
    private Context context;
    private Handler messageHandler;
    /**
     * 0 means no probe has run. The loop resets it to 0 while gated, so the first pass after the
     * gate opens probes straight away.
     */
    private long lastConnectivityCheckMs = 0;

    private ConnectivityMgr(Context context)
    {
        this.context = context;

        // A Handler built without a Looper argument binds to the Looper of the thread running the
        // constructor. When initialize is called from Application.onCreate, observers are
        // therefore called on the main thread.
        messageHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                ResultHolder resultHolder = (ResultHolder) msg.obj;
                // Clears the reference before the Message is returned to the pool.
                msg.obj = null;
                fireConnectivityChanged(resultHolder.newState);
                return true;
            }
        });

        Thread t = new Thread(this);
        t.start();
    }

    public boolean isEnabled()
    {
        synchronized (lock)
        {
            return enabled;
        }
    }

    public void setEnabled(boolean enabled)
    {
        synchronized (lock)
        {
            this.enabled = enabled;
        }
    }

    /**
     * While paused, the loop writes CONNECTIVITY_UNKNOWN directly instead of calling updateState,
     * so observers are not told. After resume, any real state differs from UNKNOWN and is
     * reported.
     */
    public void pause()
    {
        synchronized (lock)
        {
            paused = true;
        }
    }

    public void resume()
    {
        synchronized (lock)
        {
            paused = false;
        }
    }

    public int getConnectivityState()
    {
        synchronized (lock)
        {
            return connectivityState;
        }
    }

    public void setConnectivityState(int connectivityState)
    {
        synchronized (lock)
        {
            this.connectivityState = connectivityState;
        }
    }

    public long getLastConnectivityCheck()
    {
        synchronized (lock)
        {
            return lastConnectivityCheckMs;
        }
    }

    public void setLastConnectivityCheck(long lastConnectivityCheckMs)
    {
        synchronized (lock)
        {
            this.lastConnectivityCheckMs = lastConnectivityCheckMs;
        }
    }

    public static void initialize(Context context)
    {
        instance = new ConnectivityMgr(context);
    }

    public static ConnectivityMgr getInstance()
    {
        return instance;
    }

    /**
     * Observers are kept in a HashSet: adding the same one twice returns false, and it is still
     * notified only once.
     */
    public boolean registerObserver(ConnectivityObserver observer)
    {
        return observers.add(observer);
    }

    public boolean unregisterObserver(ConnectivityObserver observer)
    {
        return observers.remove(observer);
    }

    private void fireConnectivityChanged(int connectivityState)
    {
        for (ConnectivityObserver o : observers)
        {
            o.onConnectivityChanged(connectivityState);
        }
    }

    @Override
    public void run()
    {
        while (true)
        {
            try
            {
                // Sleeping first sets the 200 ms pace for every pass, including gated passes that
                // continue at once.
                Thread.sleep(200);

                synchronized (lock)
                {
                    if (!running)
                        return;

                    String host = PreferenceUtil.getActiveServerFromPreference(context);
                    // Pause, disable or a missing host each reset the state and the timestamp and
                    // skip probing.
                    if (paused || !enabled || host== null || host.length() == 0)
                    {
                        connectivityState = CONNECTIVITY_UNKNOWN;
                        lastConnectivityCheckMs = 0;
                        continue;
                    }
                }

                // With no network, the state is updated on every pass, without waiting for the 5 s
                // throttle.
                if (!AndroidUtils.hasInternetConnection(context))
                {
                    updateState(CONNECTIVITY_NO_NETWORK);
                    continue;
                }

                // Limits probing to one round per 5000 ms. With the last check at 10,000 ms, every
                // pass before 15,000 ms skips.
                if (System.currentTimeMillis() - getLastConnectivityCheck() < 5000)
                    continue;

                // The timestamp is set before probing, so the slow probe itself falls inside the
                // window.
                setLastConnectivityCheck(System.currentTimeMillis());

                // On Wi-Fi, a 3000 ms probe runs first. If it fails, WIFI_DISCONNECTED is reported
                // at once, and a 4000 ms retry can turn it into CONNECTED. On other networks a
                // 4000 ms probe is followed by an 8000 ms probe, and DISCONNECTED is reported only
                // after both fail, which can take up to 12 s in all.
                if (isWifiEnabled(context))
                {
                    if (checkSeqrConnection(3000))
                    {
                        updateState(CONNECTIVITY_CONNECTED);
                    }
                    else
                    {
                        updateState(CONNECTIVITY_WIFI_DISCONNECTED);
                        if (checkSeqrConnection(4000))
                        {
                            updateState(CONNECTIVITY_CONNECTED);
                        }
                        else
                        {
                            updateState(CONNECTIVITY_WIFI_DISCONNECTED);
                        }
                    }
                }
                else
                {
                    if (checkSeqrConnection(4000))
                    {
                        updateState(CONNECTIVITY_CONNECTED);
                    }
                    else
                    {
                        if (checkSeqrConnection(8000))
                        {
                            updateState(CONNECTIVITY_CONNECTED);
                        }
                        else
                        {
                            updateState(CONNECTIVITY_DISCONNECTED);
                        }
                    }
                }
            }
            catch (InterruptedException ie)
            {
                // An interrupt is only logged, and the loop keeps running.
                logger.error("Interrupted", ie);
            }
        }
    }


    /**
     * Posts to observers only when the state changes, so repeated identical results send no
     * messages.
     */
    private void updateState(int newState)
    {
        int oldState = getConnectivityState();
		if (oldState != newState)
        {
            logger.debug("++++ new state=" + newState);
            setConnectivityState(newState);
            ResultHolder resultHolder = new ResultHolder();
            resultHolder.newState = newState;
            Message message = messageHandler.obtainMessage(0, resultHolder);
            messageHandler.sendMessage(message);
        }
    }

    /**
     * A completed TCP connect counts as reachable; no data is sent. Any exception, such as an
     * unresolved host, a refused connection or a timeout, returns false. The socket is closed in
     * every case.
     */
    private boolean checkSeqrConnection(int timeoutMs)
    {
        logger.debug("Ping with timeout: " + timeoutMs);
        Socket socket = null;
        try
        {
            // The host is read again on each probe, so a preference change takes effect on the
            // next attempt.
            String host = PreferenceUtil.getActiveServerFromPreference(context);
            if (host == null || host.length() == 0)
            {
                logger.error("Host name is missing");
                return false;
            }

            SocketAddress sockaddr = new InetSocketAddress(host, 7779);
            socket = new Socket();
            socket.connect(sockaddr, timeoutMs);
            return true;
        }
        catch (Exception e)
        {
            logger.debug("Connect error with timeout: " +timeoutMs);
            return false;
        }
        finally
        {
            if (socket != null)
            {
                try
                {
                    socket.close();
                } catch (IOException e)
                {
                }
                socket = null;
            }
        }
    }

    /**
     * Returns true only when Wi-Fi network info exists, is available and is connected.
     */
    public static boolean isWifiEnabled(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;

        NetworkInfo ni = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ni == null || !ni.isAvailable())
            return false;
        else
            return ni.isConnected();
    }

    /**
     * Of these two states, run itself reports only CONNECTIVITY_WIFI_DISCONNECTED. The
     * walled-garden code can only arrive through setConnectivityState.
     */
    public boolean isBlockedByWifi()
    {
        int state = getConnectivityState();
        return state == CONNECTIVITY_WIFI_DISCONNECTED || state == CONNECTIVITY_WIFI_WALLEDGARDEN;
    }
}
