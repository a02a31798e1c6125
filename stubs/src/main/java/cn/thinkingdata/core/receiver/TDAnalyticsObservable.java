/*
 * Stand-in for the core library's TDAnalyticsObservable: hands each event of the analytics SDK to
 * every registered TDObserver.
 */
package cn.thinkingdata.core.receiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TDAnalyticsObservable {
    private static final TDAnalyticsObservable INSTANCE = new TDAnalyticsObservable();
    private final List<TDObserver> observers = new CopyOnWriteArrayList<>();

    public static TDAnalyticsObservable getInstance() {
        return INSTANCE;
    }

    public void registerObserver(TDObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void onLogin(String loginId, String distinctId, String appId) {
        for (TDObserver observer : observers) {
            observer.onLoginReceived(loginId, distinctId, appId);
        }
    }

    public void onDistinctId(String loginId, String distinctId, String appId) {
        for (TDObserver observer : observers) {
            observer.onDistinctIdReceived(loginId, distinctId, appId);
        }
    }

    public void onLogout(String distinctId, String appId) {
        for (TDObserver observer : observers) {
            observer.onLogoutReceived(distinctId, appId);
        }
    }
}
