/*
 * Tests fetches the SDK makes without being asked: by the expiry timer, when connectivity returns,
 * and when the app comes back to the foreground. Connectivity is driven through
 * ShadowConnectivityManager, either by sending the CONNECTIVITY_ACTION broadcast or by calling the
 * registered NetworkCallbacks directly. The timer is driven by tickUntil's clock steps, and the
 * foreground by building and stopping Activities while AnalyticsStandIn's clock is moved on.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.thinkingdata.remoteconfig.task.RefreshScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.AnalyticsStandIn;

/** Refresh by itself: the expiry timer, the network's return, the foreground switch. */
public class RefreshTest extends RcTestBase {

    @Test
    public void expiredConfigIsRefetchedByTheTimerAndObserversAreTold() throws Exception {
        serve("default", template("immediately", 1, "k", "v"));
        init();
        awaitValue("", "k", "v");
        // Sleep past the one-second expiry, then step the clock until the timer refetches and
        // observers have heard an "expired" event for this app.
        sleep(1100);
        tickUntil("timer refetch", 30, () -> fetches().size() == 2);
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("expired:" + appId + ":default:")));
    }

    @Test
    public void templateInitedOfflineIsFetchedOnceWhenTheNetworkReturns() throws Exception {
        // The online NetworkInfo is kept so it can be restored after init has run with no active
        // network.
        NetworkInfo online = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        connectivity.setActiveNetworkInfo(null);
        serve("default", template("immediately", 600, "k", "v"));
        init();
        drain();
        // Init while offline sends no fetch.
        assertTrue(fetches().isEmpty());
        connectivity.setActiveNetworkInfo(online);
        // The broadcast is delivered only once the main looper runs, after which the pending
        // template is fetched.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        awaitValue("", "k", "v");
        // the pending list is cleared: a later change fetches nothing more
        capabilitiesChanged(connectivity);
        drain();
        assertEquals(1, fetches().size());
    }

    @Test
    public void networkCapabilityChangeAlsoFetchesPendingTemplates() throws Exception {
        NetworkInfo online = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        connectivity.setActiveNetworkInfo(null);
        init();
        drain();
        capabilitiesChanged(connectivity);
        drain();
        // A capability change while still offline fetches nothing.
        assertTrue(fetches().isEmpty());
        connectivity.setActiveNetworkInfo(online);
        capabilitiesChanged(connectivity);
        awaitFetch(1);
    }

    /**
     * Calls onCapabilitiesChanged on every registered callback with a new network and empty
     * capabilities.
     */
    private static void capabilitiesChanged(ShadowConnectivityManager connectivity) {
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), ShadowNetworkCapabilities.newInstance());
        }
    }

    @Test
    public void foregroundSwitchRefetchesConfigOlderThanSixHours() throws Exception {
        AnalyticsStandIn analytics = AnalyticsStandIn.install();
        // the SDK registers its activity listener once per process, here on an earlier test's
        // Application: let this test's start register it on the current one
        RefreshScheduler.getInstance().lifecycleRegistered = false;
        serve("default", template("immediately", 600, "k", "v"));
        init();
        awaitValue("", "k", "v");
        // Stopping the activity puts the app in the background; coming back with a fresh config
        // must not refetch, as the count of one shows.
        Robolectric.buildActivity(Activity.class).setup().stop();
        drain();
        assertEquals(1, fetches().size());
        // Moving the AnalyticsStandIn clock six hours and a minute on makes the config old enough
        // that the next activity start refetches.
        analytics.advanceClock(6 * 3600_000L + 60_000L);
        Robolectric.buildActivity(Activity.class).setup();
        awaitFetch(2);
    }
}
