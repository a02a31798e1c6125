/*
 * A single registry of TDRemoteStatusObserver instances for the process, which relays
 * account-change, config-expired and config-applied events to each observer in the order they were
 * added. Adding, removing and every notify lock the instance, so the list cannot change during
 * iteration. Callbacks run on the caller's thread while that lock is held.
 */
package cn.thinkingdata.remoteconfig.receiver;

import java.util.ArrayList;
import java.util.List;

public class TDRemoteConfigObservable {
    /**
     * volatile so a thread that skips the lock in getInstance never sees a partly built instance.
     */
    private static volatile TDRemoteConfigObservable instance;
    private final List<TDRemoteStatusObserver> observers;

    private TDRemoteConfigObservable() {
        observers = new ArrayList<>();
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

    public void addObserver(TDRemoteStatusObserver observer) {
        // Nulls are rejected, but duplicates are not: an observer added twice is notified twice.
        if (observer == null) {
            return;
        }

        synchronized (this) {
            observers.add(observer);
        }
    }

    public void removeObserver(TDRemoteStatusObserver observer) {
        synchronized (this) {
            // List.remove drops only the first occurrence, so an observer added twice needs two
            // calls.
            observers.remove(observer);
        }
    }

    public void notifyOnChangeAccount(String ak, String templateCode, String clientUserId) {
        synchronized (this) {
            for (TDRemoteStatusObserver observer : this.observers) {
                if (observer != null) {
                    observer.onChangeAccountSuccess(ak, templateCode, clientUserId);
                }
            }
        }
    }

    public void notifyOnConfigExpired(String ak, String templateCode, String clientUserId) {
        synchronized (this) {
            for (TDRemoteStatusObserver observer: this.observers) {
                if (observer != null) {
                    observer.onConfigExpired(ak, templateCode, clientUserId);
                }
            }
        }
    }

    public void notifyOnConfigApplySuccess(String ak, String templateCode, String clientUserId) {
        synchronized (this) {
            for (TDRemoteStatusObserver observer: this.observers) {
                if (observer != null) {
                    observer.onConfigApplySuccess(ak, templateCode, clientUserId);
                }
            }
        }
    }
}
