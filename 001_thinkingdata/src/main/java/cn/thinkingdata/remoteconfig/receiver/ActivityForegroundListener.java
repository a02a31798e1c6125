/*
 * Detects when the app moves between foreground and background by counting started activities. On
 * each such change it runs a StaleConfigTask for the shared RefreshScheduler on the TaskExecutor.
 * onActivityStarted fires the task when the list was empty before adding, and onActivityStopped
 * fires it when removing leaves the list empty. The other lifecycle callbacks do nothing.
 */
package cn.thinkingdata.remoteconfig.receiver;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.thinkingdata.remoteconfig.task.RefreshScheduler;
import cn.thinkingdata.remoteconfig.task.StaleConfigTask;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;

import java.util.ArrayList;

public final class ActivityForegroundListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Holds one class name per started instance, so stopping one of two activities of the same
     * class leaves the other's entry.
     */
    public final ArrayList startedActivityNames = new ArrayList();

    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public final void onActivityStarted(Activity activity) {
        if (activity == null) {
            return;
        }

        // Checked before the add below, so the size reflects the state before this activity;
        // adding first would mean the list is never empty here.
        if (this.startedActivityNames.size() == 0) {
            // 表明从后台切到前台，进行相关配置刷新流程
            RefreshScheduler scheduler = RefreshScheduler.getInstance();
            TaskExecutor.getInstance().execute(new StaleConfigTask(scheduler));
        }

        String activityClazz = activity.getClass().getName();
        this.startedActivityNames.add(activityClazz);
    }

    public final void onActivityResumed(Activity activity) {
    }

    public final void onActivityPaused(Activity activity) {
    }

    public final void onActivityStopped(Activity activity) {
        if (activity == null) {
            return;
        }

        // An activity stopped without a matching start leaves the list unchanged, since remove
        // finds no equal name.
        this.startedActivityNames.remove(activity.getClass().getName());

        if (this.startedActivityNames.size() == 0) {
            // APP处于后台后进行相关配置刷新流程
            RefreshScheduler scheduler = RefreshScheduler.getInstance();
            TaskExecutor.getInstance().execute(new StaleConfigTask(scheduler));
        }
    }

    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public final void onActivityDestroyed(Activity activity) {
    }
}
