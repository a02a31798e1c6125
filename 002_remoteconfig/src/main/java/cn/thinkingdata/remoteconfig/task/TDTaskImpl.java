/*
 * Implements TDTask by keeping listeners in copy-on-write lists. When a result is reported, each
 * non-null listener is either posted to the main looper or called directly on the reporting
 * thread, following the callbackThread mode at that moment. Nothing records the outcome, so
 * listeners added after a report are not called for it. The mode starts as MAIN.
 */
package cn.thinkingdata.remoteconfig.task;

import android.os.Handler;
import android.os.Looper;

import cn.thinkingdata.remoteconfig.listener.OnFailureListener;
import cn.thinkingdata.remoteconfig.listener.OnSuccessListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TA的任务实现类
 */
public class TDTaskImpl extends TDTask {

    private final List<OnSuccessListener> successListeners;
    private final List<OnFailureListener> failListeners;

    private CallbackThread callbackThread;
    private final Handler mainHandler;

    public TDTaskImpl() {
        this.successListeners = new CopyOnWriteArrayList<>();
        this.failListeners = new CopyOnWriteArrayList<>();
        this.callbackThread = CallbackThread.MAIN;

        // Bound to the main looper explicitly, so the task can be built on any thread and still
        // post to the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void invokeSuccess(final OnSuccessListener listener) {
        // The mode is read at dispatch time, so calling main() or io() after adding listeners
        // still affects later reports.
        if (callbackThread == CallbackThread.MAIN) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        } else {
            // IO means the thread that reported the result, not a separate pool.
            listener.onSuccess();
        }
    }

    private void invokeFailure(final int code, final String msg, final OnFailureListener listener) {
        if (callbackThread == CallbackThread.MAIN) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(code, msg);
                }
            });
        } else {
            listener.onFailure(code, msg);
        }
    }

    @Override
    public void onResultSuccess() {
        // Iterates over a snapshot, so a listener added during dispatch causes no error and is not
        // called this time.
        for (OnSuccessListener listener : successListeners) {
            if (listener != null) {
                invokeSuccess(listener);
            }
        }
    }

    @Override
    public void onResultError(final int code, final String msg) {
        for (OnFailureListener listener : failListeners) {
            if (listener != null) {
                invokeFailure(code, msg, listener);
            }
        }
    }

    @Override
    public TDTask addOnSuccessListener(OnSuccessListener listener) {
        // Null listeners are accepted here and skipped at dispatch.
        successListeners.add(listener);
        return this;
    }

    @Override
    public TDTask addOnFailureListener(OnFailureListener listener) {
        failListeners.add(listener);
        return this;
    }

    @Override
    public TDTask main() {
        callbackThread = CallbackThread.MAIN;
        return this;
    }

    @Override
    public TDTask io() {
        callbackThread = CallbackThread.IO;
        return this;
    }
}
