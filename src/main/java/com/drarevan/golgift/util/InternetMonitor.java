/*
 * Keeps one process-wide instance, created once by init and fetched by get, that reports the
 * connection state as one of three status codes. A connectivity broadcast receiver is registered
 * on the stored context when the first listener is added and unregistered by clearListeners. Each
 * broadcast reads the state again and passes it to every listener. checkNetStatus and isOnline
 * work without any listener.
 */
package com.drarevan.golgift.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors internet, notifies changes to listeners.
 */

public class InternetMonitor {

    public static final int STATUS_ONLINE_WIFI = 1;
    public static final int STATUS_ONLINE_DATA = 2;
    public static final int STATUS_OFFLINE = 3;

    private static InternetMonitor monitor;

    private List<InternetMonitorListener> listeners;

    /**
     * Synchronized so two threads cannot both see null and create two instances; a second call
     * throws instead of returning the existing monitor.
     */
    public static synchronized void init(Context context) {
        if (monitor != null) {
            throw new RuntimeException("There is also an instance of InternetMonitor. Please call get()");
        } else {
            monitor = new InternetMonitor(context);
        }
    }

    public static InternetMonitor get() {
        if (monitor == null) {
            throw new RuntimeException("This monitor is not initialized. Please call init before getting the instance");
        }

        return monitor;
    }

    /**
     * The intent's extras are not read; the status is queried again from ConnectivityManager on
     * every broadcast.
     */
    private BroadcastReceiver netReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            broadcastNetStatusChanged(checkNetStatus());
        }
    };

    private InternetMonitor(Context context) {
        this.context = context;
    }

    private void registerForNetStatusChange() {
        context.registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterForNetStatusChange() {
        context.unregisterReceiver(netReceiver);
    }

    public void clearListeners() {
        listeners.clear();
        unregisterForNetStatusChange();
    }

    Context context;

    public int checkNetStatus() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as connected, and no active network
        // counts as offline.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        int result;
        if (isConnected) {
            // Any connected type other than WiFi, for example mobile or Ethernet, is reported as
            // STATUS_ONLINE_DATA.
            boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            result = isWiFi ? STATUS_ONLINE_WIFI : STATUS_ONLINE_DATA;
        } else {
            result = STATUS_OFFLINE;
        }

        return result;
    }

    public boolean isOnline() {
        return checkNetStatus() != STATUS_OFFLINE;
    }

    public void addListener(@NonNull InternetMonitorListener listener) {
        // The list is created on the first add, so removeListener checks for null before using it.
        if (listeners == null)
            listeners = new ArrayList<>();

        // The receiver is registered only when the list goes from empty to one entry, so adding
        // three listeners registers it once; removing listeners does not unregister it.
        if (listeners.size() == 0) {
            registerForNetStatusChange();
        }

        listeners.add(listener);
    }

    public void removeListener(@NonNull InternetMonitorListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    private void broadcastNetStatusChanged(int status) {
        for (InternetMonitorListener listener : listeners) {
            listener.onNetStatusChanged(status);
        }
    }

    public interface InternetMonitorListener {
        void onNetStatusChanged(int status);
    }
}
