package com.dralatec.traceback.adevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkStateReceiver extends BroadcastReceiver {
    private static long key = -6262678247595812539L;
    private static char[] encoded = {};
    private static int index = 0;
    private static int step = 1;
    private static String TAG = decode('\0', 388, 27).intern();
    private static boolean connected = false;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        switch ((!intent.getAction().equals(decode('\0', 0, 36).intern())) ? 77 : 70) {
        case 77:
            return;

        case 70:
            LogUtils.LogDebug(TAG, decode('\ueb90', 36, 27).intern());

            boolean noConnectivity = intent.getBooleanExtra(decode('\0', 63, 14).intern(), false);

            if (noConnectivity) {
                LogUtils.LogDebug(TAG, decode('\0', 77, 31).intern());

                LocalBroadcaster.getInstance(context.getApplicationContext())
                        .sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED));

                setConnected(false);
            } else {
                new Thread() {
                    @Override
                    public final void run() {
                        if (checkConnection()) {
                            LocalBroadcaster.getInstance(context.getApplicationContext())
                                    .sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_CONNECTED));

                            setConnected(true);
                        } else {
                            LocalBroadcaster.getInstance(context.getApplicationContext())
                                    .sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED));

                            setConnected(false);
                        }
                    }
                }.start();
            }
            return;

        }
    }

    public synchronized static boolean isConnected() {
        return connected;
    }

    private synchronized static void setConnected(boolean c) {
        connected = c;
    }

    public static boolean checkConnection() {
        String serviceName = decode('\0', 376, 12).intern();

        ConnectivityManager cm = (ConnectivityManager) TaskDispatcher.getInstance()
                .getContext().getSystemService(serviceName);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        boolean reachable = false;

        if (networkInfo == null) {
            return false;
        }

        int storedIrregularityInt = step + 99;
        index = storedIrregularityInt % 128;

        if (storedIrregularityInt % 2 != 0) {
        }

        if (networkInfo.isConnected()) {
            LogUtils.LogDebug(TAG, decode('\0', 108, 8).intern() + networkInfo.getTypeName()
                    + decode('\u59c5', 116, 50).intern());

            reachable = pingServer();
        }

        return reachable;
    }

    // Decodes a string stored in the encoded table, starting at offset.
    private static String decode(char mask, int offset, int length) {
        int i;
        char[] returnString = new char[length];

        for (i = 0; i < length; i++) {
            int storedIrregularityInt = index + 5;
            step = storedIrregularityInt % 128;

            if (storedIrregularityInt % 2 == 0) {
            }

            returnString[i] = (char) (encoded[offset + i] ^ i * key ^ mask);
        }

        return new String(returnString);
    }

    private static boolean pingServer() {
        HttpURLConnection urlc = null;

        String serverUrl = null;

        try {
            serverUrl = ConfigHolder.getInstance().getPrefix();

            serverUrl += decode('\ude1e', 262, 5).intern();

            urlc = (HttpURLConnection) new URL(serverUrl).openConnection();

            String headerName = decode('\0', 166, 10).intern();

            String headerValue = decode('\0', 176, 4).intern();

            urlc.setRequestProperty(headerName, headerValue);

            String otherHeaderName = decode('\ua4a7', 180, 10).intern();
            String otherHeaderValue = decode('\0', 190, 5).intern();

            urlc.setRequestProperty(otherHeaderName, otherHeaderValue);
            urlc.setConnectTimeout(1500);

            urlc.connect();

            LogUtils.LogDebug(TAG, decode('\0', 195, 43).intern());

            boolean responseOk = urlc.getResponseCode() == HttpURLConnection.HTTP_OK;

            if (responseOk) {
                LogUtils.LogDebug(TAG, decode('\0', 238, 22).intern() + serverUrl + decode('\u1259', 260, 2).intern());
            }

            if (!responseOk) {
                LogUtils.LogError(TAG, decode('\u2498', 267, 66).intern());
                return false;
            }
        } catch (IOException ex) {
            // Failure
            LogUtils.LogError(TAG, decode('\0', 333, 43).intern() + ex.getMessage());
            return false;
        }

        int storedIrregularityInt = index + 13;
        step = storedIrregularityInt % 128;

        if (storedIrregularityInt % 2 == 0) {
        }

        return true;
    }
}
