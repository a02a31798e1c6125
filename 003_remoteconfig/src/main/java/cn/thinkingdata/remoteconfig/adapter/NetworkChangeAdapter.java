/*
 * Base for the network observer that queues a PendingFetchTask for its RemoteConfigCore whenever a
 * capability change or generic change event finds the network available. Available and lost events
 * are ignored, and every callback is final, so subclasses cannot change this behaviour.
 */
package cn.thinkingdata.remoteconfig.adapter;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;

import cn.thinkingdata.core.receiver.TDNetWorkObserver;
import cn.thinkingdata.core.utils.NetWorkUtils;
import cn.thinkingdata.remoteconfig.core.NetWorkChangeObserver;
import cn.thinkingdata.remoteconfig.core.PendingFetchTask;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;

public abstract class NetworkChangeAdapter implements TDNetWorkObserver {


    @Override
    public final void onAvailable(Network network) {

    }

    @Override
    public final void onLost(Network network) {

    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // The cast requires every subclass to be a NetWorkChangeObserver; any other subclass
        // throws ClassCastException on the first callback.
        NetWorkChangeObserver defaultObserver = (NetWorkChangeObserver) this;
        Context context = defaultObserver.remoteConfig.context;
        if (NetWorkUtils.isNetWorkAvailable(context)) {
            TaskExecutor.getInstance().execute(new PendingFetchTask(defaultObserver.remoteConfig));
        }
    }

    @Override
    public final void onChange() {
        NetWorkChangeObserver defaultObserver = (NetWorkChangeObserver) this;
        Context context = defaultObserver.remoteConfig.context;
        // onChange repeats the capability-change path, so either event type alone is enough to
        // retry pending fetches.
        if (NetWorkUtils.isNetWorkAvailable(context)) {
            TaskExecutor.getInstance().execute(new PendingFetchTask(defaultObserver.remoteConfig));
        }
    }
}
