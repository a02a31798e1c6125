package cn.thinkingdata.remoteconfig.receiver;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.thinkingdata.remoteconfig.task.RemoteConfigScheduler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;

import java.util.ArrayList;

/**
 * Counts started activities by class name to detect foreground and background transitions.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds one class name per started instance, so stopping one of two instances of an activity
     * class leaves the other's entry.
     */
    public final ArrayList<String> activeActivities = new ArrayList<>();

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {

    }
    @Override
    public final void onActivityStarted(Activity activity) {
        if (activity == null) {
            return;
        }
        // app comes to the foreground: check for expired configs on the task thread
        if(activeActivities.size() == 0){
            // Runs only when no activity was started yet, i.e. on entering the foreground.
            TaskExecutor.getInstance().execute(RemoteConfigScheduler.getInstance()::dealWithExistExpiredConfig);
        }

        String name = activity.getClass().getName();
        activeActivities.add(name);

    }
    @Override
    public final void onActivityResumed(Activity activity) {

    }
    @Override
    public final void onActivityPaused(Activity activity) {

    }
    @Override
    public final void onActivityStopped(Activity activity) {
        if (activity == null) {
            return;
        }

        // Removing first means the size check below sees zero only once the last started activity
        // stops.
        activeActivities.remove(activity.getClass().getName());
        // app goes to the background
        if(activeActivities.size() == 0){
            TaskExecutor.getInstance().execute(RemoteConfigScheduler.getInstance()::dealWithExistExpiredConfig);
        }
    }
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }
    @Override
    public final void onActivityDestroyed(Activity activity) {

    }
}
