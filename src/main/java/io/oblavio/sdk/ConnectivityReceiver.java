/*
 * Tracks connectivity from system broadcasts and forwards each update to registered listeners.
 * Each onReceive updates the shared connected flag and then calls every listener, while a listener
 * added later immediately gets the current state if one is known.
 */
package io.oblavio.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

class ConnectivityReceiver extends BroadcastReceiver {
    protected List<ConnectivityListener> listeners = new ArrayList<>();
    /**
     * Null until the first usable broadcast, and while it is null no listener is called.
     */
    protected Boolean connected = null;

    public ConnectivityReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getExtras() == null)
            return;

        // If the device is neither online nor flagged as having no connectivity, connected keeps
        // its previous value and listeners are told that value again.
        if (Network.isOnline(context))
            connected = true;
        else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
            connected = false;

        notifyListeners();
    }

    private void notifyListeners() {
        for (ConnectivityListener l : listeners)
            notifyListener(l);
    }

    private void notifyListener(ConnectivityListener l) {
        if (connected == null || l == null)
            return;

        if (connected)
            l.onConnected();
        else
            l.onDisconnected();
    }

    public void addListener(ConnectivityListener l) {
        listeners.add(l);
        notifyListener(l);
    }

    interface ConnectivityListener {
        void onConnected();
        void onDisconnected();
    }
}
