/*
 * Keeps one process-wide list of TDRemoteStatusObserver and fans out account-changed,
 * config-expired and config-applied events to each of them in registration order. Every read or
 * write of the list goes through the instance's monitor, so adding or removing from another thread
 * waits until a running notification has called all observers.
 */
package cn.thinkingdata.remoteconfig.receiver;

import java.util.ArrayList;
import java.util.List;

public class TDRemoteConfigObservable {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile TDRemoteConfigObservable instance;
    private final List<TDRemoteStatusObserver> observers = new ArrayList<>();

    private TDRemoteConfigObservable(){

    }

    public static TDRemoteConfigObservable getInstance() {
        if (instance == null) {
            synchronized (TDRemoteConfigObservable.class) {
                if (instance == null) {
                    instance = new TDRemoteConfigObservable();
                }
            }
        }
        return instance;
    }

    /**
     * Null is rejected, but duplicates are not: an observer added twice is called twice per event,
     * and each removeObserver call drops one occurrence.
     */
    public void addObserver(TDRemoteStatusObserver observer) {
        if (observer == null) {
            return;
        }

        synchronized (this) {
            observers.add(observer);
        }
    }

    public void removeObserver(TDRemoteStatusObserver observer) {
        synchronized (this) {
            observers.remove(observer);
        }
    }

    public void notifyOnChangeAccount(String appId, String templateCode, String clientUserId){
        synchronized (this) {
            // Callbacks run on the notifying thread with the lock held, so an observer must not
            // add or remove observers from inside its callback, since the list is being iterated.
            for(TDRemoteStatusObserver observer: observers){
                if(observer != null){
                   observer.onChangeAccountSuccess(appId, templateCode, clientUserId);
                }
            }
        }
    }

    public void notifyOnConfigExpired(String appId, String templateCode, String clientUserId){
        synchronized (this) {
            for(TDRemoteStatusObserver observer: observers){
                if(observer != null){
                    observer.onConfigExpired(appId, templateCode, clientUserId);
                }
            }
        }
    }

    public void notifyOnConfigApplySuccess(String appId, String templateCode, String clientUserId){
        synchronized (this) {
            for(TDRemoteStatusObserver observer: observers){
                if(observer != null){
                    observer.onConfigApplySuccess(appId, templateCode, clientUserId);
                }
            }
        }
    }
}
