package com.lanravo.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;

/**
 * Measures round trips to the SDK's server. The latest and average figures are static so the debug
 * menu can read them after the module that measured them is gone.
 */
public class NetworkConnectivityManager {
    private static final String TAG = "NetworkConnectivityManager";
    private static final int TIMEOUT_MS = 5000;

    /**
     * -1 before the first ping and after any failed one.
     */
    private static double sRecentPing = -1;
    private static double sPingTotal;
    private static int sPingCount;

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;

    @Inject
    public NetworkConnectivityManager(Context context, ConnectivityManager connectivityManager) {
        mContext = context;
        mConnectivityManager = connectivityManager;
    }

    /**
     * Blocks for one request, so callers run it off the main thread.
     * @return the round trip in milliseconds, or -1 when offline, with no server URL, or unreachable
     */
    public double pingServer() {
        NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
        String serverUrl = LanravoPreferences.instance(mContext).getServerUrl();
        // Offline or without a URL counts as a failed ping, so the recent figure goes back to -1.
        if (network == null || !network.isConnected() || serverUrl == null) {
            return record(-1);
        }
        HttpURLConnection connection = null;
        try {
            // nanoTime is monotonic, so clock changes do not skew the figure; it spans opening the
            // connection and the HEAD answer.
            long start = System.nanoTime();
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("HEAD");
            // Connect and read time out separately, so one ping can block for up to about 10 s.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status counts: the server answered, which is all a ping measures.
            connection.getResponseCode();
            // Nanoseconds to milliseconds: 42,000,000 ns gives 42.0.
            return record((System.nanoTime() - start) / 1e6);
        } catch (IOException e) {
            ContraUtils.log(TAG, "e", e, "Ping to the server failed");
            return record(-1);
        } finally {
            // Runs on success and failure alike, so the connection is always released.
            if (connection != null) connection.disconnect();
        }
    }

    // A failed ping resets the recent figure; only answered pings enter the average.
    private static synchronized double record(double ping) {
        sRecentPing = ping;
        if (ping >= 0) {
            sPingTotal += ping;
            sPingCount++;
        }
        return ping;
    }

    public static synchronized double getRecentPing() {
        return sRecentPing;
    }

    public static synchronized double getAveragePing() {
        // -1 until one ping is answered; pings of 40 and 60 ms average 50.
        return sPingCount == 0 ? -1 : sPingTotal / sPingCount;
    }
}
