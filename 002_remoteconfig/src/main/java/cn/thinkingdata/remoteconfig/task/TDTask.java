/*
 * Declares the result contract for a remote-config task: callers chain success and failure
 * listeners and choose main or io delivery, and the producer reports the outcome through
 * onResultSuccess or onResultError.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.listener.OnFailureListener;
import cn.thinkingdata.remoteconfig.listener.OnSuccessListener;

/**
 * TA的任务抽象类
 */
public abstract class TDTask {

    public enum CallbackThread {
        MAIN,
        IO,
    }

    public abstract void onResultSuccess();
    public abstract void onResultError(int code, String msg);
    public abstract TDTask addOnSuccessListener(OnSuccessListener listener);
    public abstract TDTask addOnFailureListener(OnFailureListener listener);
    public abstract TDTask main();
    public abstract TDTask io();
}
