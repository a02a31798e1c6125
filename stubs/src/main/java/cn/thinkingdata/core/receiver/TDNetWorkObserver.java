/*
 * Stand-in for the core library's TDNetWorkObserver: connectivity changes.
 */
package cn.thinkingdata.core.receiver;

import android.net.Network;
import android.net.NetworkCapabilities;

public interface TDNetWorkObserver {
    void onAvailable(Network network);

    void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities);

    void onLost(Network network);

    void onChange();
}
