/*
 * Turns the platform's default-network callbacks into systemReachabilityChanged notifications on
 * the main thread, and answers reachability on demand. The shared instance is created on first
 * use. startMonitoring registers its callback once per instance, and the notification carries no
 * userInfo, so observers call isReachable to learn which way the connection changed.
 */
package com.valvodex.generic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the network connection and posts systemReachabilityChanged when it comes or goes
 */
public class GenNetworkManager {
    // singleton
    private static GenNetworkManager sharedManager = null;

    private boolean isMonitoring = false;

    private GenNetworkManager() {
    }

    public static GenNetworkManager getSharedManager() {
        if (sharedManager == null) {
            sharedManager = new GenNetworkManager();
        }
        return sharedManager;
    }

    public void startMonitoring() {
        if (isMonitoring) {
            return;
        }
        // Network callbacks arrive off the main thread, and GenNotificationCenter delivers on the
        // caller's thread, so posting through this handler makes observers run on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        getConnectivityManager().registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handler.post(() -> GenNotificationCenter.getSharedCenter().postNotification("systemReachabilityChanged", GenNetworkManager.this, null));
            }

            @Override
            public void onLost(Network network) {
                handler.post(() -> GenNotificationCenter.getSharedCenter().postNotification("systemReachabilityChanged", GenNetworkManager.this, null));
            }
        });
        isMonitoring = true;
    }

    public boolean isMonitoring() {
        return isMonitoring;
    }

    public boolean isReachable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        // With no active network the info is null, which counts as unreachable.
        return info != null && info.isConnected();
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) GenericApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
