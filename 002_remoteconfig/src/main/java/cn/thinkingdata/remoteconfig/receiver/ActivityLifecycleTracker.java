package cn.thinkingdata.remoteconfig.receiver;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;

import cn.thinkingdata.remoteconfig.task.RemoteTimerTask;

import java.util.ArrayList;

/**
 * Tracks started activities by class name so a refresh fires when the app moves from no started
 * activity to one, and back.
 */
public final class ActivityLifecycleTracker
    implements ActivityLifecycleCallbacks {

  public final ArrayList activityNames = new ArrayList();

  public final void onActivityCreated(Activity activity, Bundle bundle) {
  }

  public final void onActivityStarted(Activity activity) {
    if(activity != null) {
      // Checked before adding, so only the first started activity triggers the update.
      if(this.activityNames.size() == 0) {
        RemoteTimerTask.getInstance().handlePageCycleUpdate();
      }

      String activityName = activity.getClass().getName();
      // One entry per started instance, so stopping one of two instances of a class leaves the
      // other's entry.
      this.activityNames.add(activityName);
    }

  }

  public final void onActivityResumed(Activity activity) {
  }

  public final void onActivityPaused(Activity activity) {
  }

  public final void onActivityStopped(Activity activity) {
    if(activity != null) {
      this.activityNames.remove(activity.getClass().getName());
      // After removal an empty list means no activity remains started, and the update fires again.
      if(this.activityNames.size() == 0) {
        RemoteTimerTask.getInstance().handlePageCycleUpdate();
      }
    }

  }

  public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
  }

  public final void onActivityDestroyed(Activity activity) {
  }
}
