/*
 * Schedules periodic config refreshes on a low-priority handler thread and hands the real work to
 * the single RemoteTaskManager worker. Each config is registered as a TimerTaskInfo in either the
 * normal or the debug list. A self-repeating message per list fires every 30 or 5 seconds, and the
 * worker walks a snapshot of that list, sending an expiry notice and fetching each template that
 * expired or is in debug mode. One-shot delayed messages carry a single item for a fetch after 60
 * seconds, and page-cycle updates refetch normal templates whose fetch window has expired.
 */
package cn.thinkingdata.remoteconfig.task;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.core.TDRemoteInstance;
import cn.thinkingdata.remoteconfig.core.TDTemplateSetting;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.receiver.ActivityLifecycleTracker;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtil;
import cn.thinkingdata.remoteconfig.utils.TDRemoteConfigConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteTimerTask {

    private static RemoteTimerTask instance = null;

    /**
     * The whole method is synchronized, so the first call from any thread builds the instance once
     * and every later call returns it.
     */
    public static synchronized RemoteTimerTask getInstance() {

        if (instance == null) {
            instance = new RemoteTimerTask();
        }

        return instance;
    }

    /**
     * Thread-safe lists used from several threads; readers iterate over copies made by
     * copyNewTimerTasks.
     */
    public final List<TimerTaskInfo> normalTasks;
    public final List<TimerTaskInfo> debugTasks;

    private static final String THREAD_TIMER_WORKER = "remote.sdk.timerWorker";
    private final Handler mHandler;
    private boolean hasRegisterActivityLifeCycle = false;

    private final OnTimerTaskListener mTimerTaskListener;

    /**
     * Starts a dedicated handler thread at construction, so each instance owns one looper thread
     * for its timer messages.
     */
    public RemoteTimerTask() {
        mTimerTaskListener = new TaskTimerListener();
        normalTasks = new CopyOnWriteArrayList<>();
        debugTasks = new CopyOnWriteArrayList<>();
        HandlerThread handlerThread = new HandlerThread(THREAD_TIMER_WORKER, Thread.MIN_PRIORITY);
        handlerThread.start();
        mHandler = new TimerHandler(handlerThread.getLooper());
    }

    /**
     * Runs on the worker thread rather than the handler thread, so a slow fetch cannot delay the
     * next tick. The type picks which list to copy; any value other than the normal code reads the
     * debug list.
     */
    private void handleTimerTasks(final int type) {
        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                List<TimerTaskInfo> taskInfoList;
                if (type == MSG_TIMER_TASK_NORMAL) {
                    //普通任务
                    taskInfoList = RemoteConfigUtil.copyNewTimerTasks(normalTasks);
                }else{
                    //debug任务
                    taskInfoList = RemoteConfigUtil.copyNewTimerTasks(debugTasks);
                }
                // Tasks whose app instance or template setting cannot be found are skipped for
                // this tick but stay in the list, so they are tried again on the next one.
                for (final TimerTaskInfo info : taskInfoList) {
                    TDRemoteInstance tdRemoteInstance = TDRemoteInstance.getInstance(info.appId);
                    if(tdRemoteInstance == null){
                        continue;
                    }
                    TDTemplateSetting templateSetting = tdRemoteInstance.getTemplateSetting(info.tempCode);
                    if(templateSetting == null){
                        continue;
                    }
                    //配置过期了
                    boolean isConfigExpired = templateSetting.isExpired();
                    if (isConfigExpired) {
                        //配置过期通知
                        TDRemoteConfigObservable.getInstance().notifyOnConfigExpired(info.appId, info.tempCode,templateSetting.getClientUserId());
                    }
                    //配置过期或debug任务时拉取配置
                    if (isConfigExpired || info.isDebug) {
                        tdRemoteInstance.fetchWithTempCode(info.tempCode, 1, false);
                    }
                }
            }
        });
    }

    /**
     * 定时任务
     */
    private static final int MSG_TIMER_TASK_NORMAL = 1;
    private static final int MSG_TIMER_TASK_DEBUG = 2;
    /**
     * 频控延迟任务
     */
    private static final int MSG_FETCH_CONTROL_DELAY = 3;
    /**
     * 间隔
     */
    private static final int TASK_INTERVAL_NORMAL = 30 * 1000;
    private static final int TASK_INTERVAL_DEBUG = 5 * 1000;
    /**
     * 频控延迟间隔
     */
    private static final int FETCH_DELAY_INTERVAL = 60 * 1000;

    /**
     * Registers the lifecycle tracker on the application only on the first call; later calls do
     * nothing, whatever context is passed.
     */
    public void registerActivityLifeCycle(Context context){
        if (!hasRegisterActivityLifeCycle) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
            hasRegisterActivityLifeCycle = true;
        }
    }

    /**
     * 新增配置
     *
     * @param config 配置
     */
    public void addNewConfigs(TDRemoteConfigSettings config) {
        // The task is keyed by app id and template code; the settings mode decides both the list
        // it joins and which timer is started.
        TimerTaskInfo timerTaskItem = new TimerTaskInfo(config.appId, config.templateCode);

        if (config.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            //Debug加入Debug集合，并开启Debug模式定时器
            timerTaskItem.isDebug = true;
            debugTasks.add(timerTaskItem);
            startDebugTimerTask();
        }else {
            timerTaskItem.isDebug = false;
            //普通模式加入普通集合
            normalTasks.add(timerTaskItem);
            //开启定时任务
            startNormalTimerTask();
        }
    }

    public void startNormalTimerTask() {
        // Only one pending message per kind is kept, so repeated calls while a tick is queued
        // neither reset its delay nor add a second timer.
        if (!mHandler.hasMessages(MSG_TIMER_TASK_NORMAL)) {
            mHandler.sendEmptyMessageDelayed(MSG_TIMER_TASK_NORMAL, TASK_INTERVAL_NORMAL);
        }
    }

    public void startDebugTimerTask() {
        if (!mHandler.hasMessages(MSG_TIMER_TASK_DEBUG)) {
            mHandler.sendEmptyMessageDelayed(MSG_TIMER_TASK_DEBUG, TASK_INTERVAL_DEBUG);
        }
    }


    /**
     * Each call queues its own one-shot message holding the item; calls are not merged, so two
     * calls within a minute lead to two delayed fetches.
     */
    public void sendFetchControlDelayTask(TimerTaskInfo item) {
        Message msg = Message.obtain();
        msg.what = MSG_FETCH_CONTROL_DELAY;
        msg.obj = item;
        mHandler.sendMessageDelayed(msg, FETCH_DELAY_INTERVAL);
    }

    /**
     * 移除频控延迟任务
     */
    public void removeDelayTemplateMessage(){
        // Drops every pending delayed-fetch message at once, whatever item it carries.
        mHandler.removeMessages(MSG_FETCH_CONTROL_DELAY);
    }

    /**
     * 移除异常的定时任务
     */
    public void removeSystemErrorTask(String appID, String tempCode){
        // Works because equals compares only appId and tempCode; List.remove removes only the
        // first match. An empty code is the "default" template the timer lists hold.
        TimerTaskInfo itemError = new TimerTaskInfo(appID, TextUtils.isEmpty(tempCode) ? TDRemoteConfigConstants.TEMPLATE_DEFAULT : tempCode);
        normalTasks.remove(itemError);
        debugTasks.remove(itemError);
    }

    /**
     * Moves a task from the debug list to the normal list; when no debug tasks remain, the pending
     * debug tick is removed, which ends the 5-second repeat until another debug config is added.
     */
    public void debugTaskToNormal(TimerTaskInfo item){
        debugTasks.remove(item);
        if (debugTasks.size() == 0 ) {
            mHandler.removeMessages(MSG_TIMER_TASK_DEBUG);
        }
        // contains compares by app id and template code, so a task already in the normal list is
        // not added twice.
        if (!normalTasks.contains(item)) {
            item.isDebug = false;
            //普通模式重新加入
            normalTasks.add(item);
            //开启定时任务
            startNormalTimerTask();
        }
    }

    /**
     * 普通任务中频控已过期的配置重新拉取
     */
    public void handlePageCycleUpdate() {
        // Unlike the timer ticks, this checks the fetch window rather than config expiry and walks
        // only normal tasks; debug tasks already refresh every 5 seconds.
        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                List<TimerTaskInfo> copyNormalTaskInfo = RemoteConfigUtil.copyNewTimerTasks(normalTasks);
                for (TimerTaskInfo taskInfo : copyNormalTaskInfo) {
                    TDRemoteInstance tdRemoteInstance = TDRemoteInstance.getInstance(taskInfo.appId);
                    if (tdRemoteInstance == null) {
                        continue;
                    }
                    TDTemplateSetting templateSetting = tdRemoteInstance.getTemplateSetting(taskInfo.tempCode);
                    if (templateSetting == null) {
                        continue;
                    }
                    if (templateSetting.isFetchExpired()) {
                        tdRemoteInstance.fetchWithTempCode(taskInfo.tempCode, 1, true);
                    }
                }
            }
        });
    }

    /**
     * Handles messages on the timer thread; the normal and debug ticks reschedule themselves after
     * each run, while the delayed-fetch message runs once.
     */
    public class TimerHandler extends Handler {
        public TimerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMER_TASK_NORMAL: {
                    if (mTimerTaskListener != null) {
                        mTimerTaskListener.onTimerTaskNormal();
                    }
                    // The message that just fired is no longer queued, so hasMessages is false
                    // here and the next tick is always sent, which keeps the timer repeating.
                    startNormalTimerTask();
                    break;
                }
                case MSG_TIMER_TASK_DEBUG: {
                    if (mTimerTaskListener != null) {
                        mTimerTaskListener.onTimerTaskDebug();
                    }
                    startDebugTimerTask();
                    break;
                }
                case MSG_FETCH_CONTROL_DELAY: {
                    // The item placed in msg.obj by sendFetchControlDelayTask.
                    TimerTaskInfo item = (TimerTaskInfo) msg.obj;
                    if (mTimerTaskListener != null) {
                        mTimerTaskListener.onControlDelay(item);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Each method only queues work on the shared worker, so the handler thread returns quickly.
     */
    public class TaskTimerListener implements OnTimerTaskListener {
        @Override
        public void onTimerTaskNormal() {
            handleTimerTasks(MSG_TIMER_TASK_NORMAL);
        }

        @Override
        public void onTimerTaskDebug() {
            handleTimerTasks(MSG_TIMER_TASK_DEBUG);
        }

        @Override
        public void onControlDelay(final TimerTaskInfo info) {
            RemoteTaskManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    //执行延迟拉取策略
                    if (info == null) {
                        return;
                    }
                    TDRemoteInstance tdRemoteInstance = TDRemoteInstance.getInstance(info.appId);
                    if (tdRemoteInstance == null) {
                        return;
                    }
                    // Fetches without checking expiry or the fetch window; the minute's delay is
                    // the only condition.
                    tdRemoteInstance.fetchWithTempCode(info.tempCode, 1, true);
                }
            });
        }
    }

    /**
     * Callbacks the timer handler invokes: one per tick of each list and one per delayed-fetch
     * message.
     */
    public interface OnTimerTaskListener {
        void onTimerTaskNormal();

        void onTimerTaskDebug();

        void onControlDelay(TimerTaskInfo info);
    }
}
