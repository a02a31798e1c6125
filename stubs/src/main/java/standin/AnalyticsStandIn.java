/*
 * Stand-in for the analytics SDK that hosts the remote-config plug-in. It is the
 * IAnalyticsProvider at "/thinkingdata/provider/analytic" (login and distinct ids, analytics
 * properties, and a clock that can be set, as the real SDK calibrates its own), takes the track
 * calls sent to "/thinkingdata/analytic" and keeps them, inits the router's plug-ins, and raises
 * login, logout and distinct-id events through TDAnalyticsObservable.
 */
package standin;

import android.content.Context;
import android.util.Pair;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsStandIn implements IAnalyticsProvider, TRouter.ActionReceiver {
    public static final String PROVIDER_PATH = "/thinkingdata/provider/analytic";
    public static final String ANALYTIC_PATH = "/thinkingdata/analytic";

    private final Map<String, String> loginIds = new ConcurrentHashMap<>();
    private final Map<String, String> distinctIds = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> tracked = new CopyOnWriteArrayList<>();
    private final long installTime = System.currentTimeMillis();
    private volatile long clockOffset;

    /** Registers a new stand-in with the router as the provider and the track receiver. */
    public static AnalyticsStandIn install() {
        AnalyticsStandIn analytics = new AnalyticsStandIn();
        TRouter.getInstance().register(PROVIDER_PATH, analytics);
        TRouter.getInstance().register(ANALYTIC_PATH, analytics);
        return analytics;
    }

    /** Removes the registered stand-in from the router: the SDK runs without an analytics host. */
    public static void uninstall() {
        TRouter.getInstance().register(PROVIDER_PATH, null);
        TRouter.getInstance().register(ANALYTIC_PATH, null);
    }

    /** Calls "init" on every plug-in of the route maps, as the analytics SDK does at its start. */
    public void initPlugins(Context context, List<TDSettings> settings) {
        for (String path : TRouter.getInstance().routes(1)) {
            TRouter.getInstance().build(path).withAction("init")
                    .withObject("context", context)
                    .withObject("settings", settings)
                    .navigation();
        }
    }

    public void identify(String appId, String distinctId) {
        distinctIds.put(appId, distinctId);
        TDAnalyticsObservable.getInstance().onDistinctId(getLoginId(appId), distinctId, appId);
    }

    public void login(String appId, String loginId) {
        loginIds.put(appId, loginId);
        TDAnalyticsObservable.getInstance().onLogin(loginId, getDistinctId(appId), appId);
    }

    public void logout(String appId) {
        loginIds.remove(appId);
        TDAnalyticsObservable.getInstance().onLogout(getDistinctId(appId), appId);
    }

    /** Moves the calibrated clock by the given milliseconds. */
    public void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** The track calls received with this event name, each as its arguments. */
    public List<Map<String, Object>> tracked(String eventName) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> event : tracked) {
            if (eventName.equals(event.get("eventName"))) {
                events.add(event);
            }
        }
        return events;
    }

    @Override
    public Object onAction(String action, Map<String, Object> arguments) {
        if ("track".equals(action)) {
            tracked.add(new HashMap<>(arguments));
        }
        return null;
    }

    @Override
    public String getLoginId(String appId) {
        String loginId = loginIds.get(appId);
        return loginId == null ? "" : loginId;
    }

    @Override
    public String getDistinctId(String appId) {
        String distinctId = distinctIds.get(appId);
        if (distinctId == null) {
            distinctId = java.util.UUID.randomUUID().toString();
            distinctIds.put(appId, distinctId);
        }
        return distinctId;
    }

    @Override
    public Pair<Long, Boolean> getCurrentTimeStamp() {
        return new Pair<>(System.currentTimeMillis() + clockOffset, clockOffset == 0);
    }

    @Override
    public Map<String, Object> getAnalyticsProperties(String appId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("#zone_offset", java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0);
        properties.put("#install_time", installTime);
        properties.put("#lib", "Android");
        properties.put("#lib_version", "3.0.0");
        return properties;
    }
}
