/*
 * Stand-in for the core library's TDNetWorkObservable: listens to ConnectivityManager (default
 * network callback, and the connectivity broadcast as a generic change) and tells every observer.
 */
package cn.thinkingdata.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TDNetWorkObservable {
    private static final Map<Context, TDNetWorkObservable> INSTANCES = new HashMap<>();
    private final List<TDNetWorkObserver> observers = new CopyOnWriteArrayList<>();

    private TDNetWorkObservable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                for (TDNetWorkObserver observer : observers) {
                    observer.onAvailable(network);
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                for (TDNetWorkObserver observer : observers) {
                    observer.onCapabilitiesChanged(network, capabilities);
                }
            }

            @Override
            public void onLost(Network network) {
                for (TDNetWorkObserver observer : observers) {
                    observer.onLost(network);
                }
            }
        });
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                for (TDNetWorkObserver observer : observers) {
                    observer.onChange();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
    }

    public static synchronized TDNetWorkObservable getInstance(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        TDNetWorkObservable observable = INSTANCES.get(app);
        if (observable == null) {
            observable = new TDNetWorkObservable(app);
            INSTANCES.put(app, observable);
        }
        return observable;
    }

    public void addNetWorkObserver(TDNetWorkObserver observer) {
        observers.add(observer);
    }
}
