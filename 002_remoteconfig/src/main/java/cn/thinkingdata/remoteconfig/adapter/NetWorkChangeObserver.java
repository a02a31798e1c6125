/*
 * Turns network callbacks into one signal: capability changes and the generic change event both
 * call onNetWorkChanged, while availability and loss do nothing.
 */
package cn.thinkingdata.remoteconfig.adapter;

import android.net.Network;
import android.net.NetworkCapabilities;

import cn.thinkingdata.core.receiver.TDNetWorkObserver;

public abstract class NetWorkChangeObserver implements TDNetWorkObserver {
    /**
     * These methods are final, so subclasses can only respond through onNetWorkChanged.
     */
    @Override
    final public void onAvailable(Network network) {

    }

    @Override
    final public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        onNetWorkChanged();
    }

    @Override
    final public void onLost(Network network) {

    }

    @Override
    final public void onChange() {
        onNetWorkChanged();
    }

    public abstract void onNetWorkChanged();
}
