/*
 * Tests client params: values that are kept by app-id-prefixed key in the SDK's prefs and added,
 * accumulated, removed and read through TDRemoteConfig. Writes go through the SDK's task thread,
 * so each test drains before reading. The tests check that values survive a new ValueStore load,
 * that accumulation only touches numbers that already exist, and that reads give copies.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.thinkingdata.remoteconfig.task.ValueStore;

import org.json.JSONObject;
import org.junit.Test;

/** Client params: process-wide values kept in the SDK's prefs. */
public class ClientParamsTest extends RcTestBase {

    private String key(String name) {
        // Keys carry the app id because client params are process-wide and the JVM is shared by
        // every test.
        return appId + "_" + name;
    }

    @Test
    public void clientParamsAreKeptAcrossANewStoreLoad() throws Exception {
        init();
        drain();
        TDRemoteConfig.addClientParams(new JSONObject().put(key("count"), 1).put(key("name"), "x"));
        // Accumulating 2.5 onto 1 gives the Double 3.5 read back below.
        TDRemoteConfig.accumulateNum(key("count"), 2.5);
        TDRemoteConfig.removeClientParam(key("name"));
        drain();
        assertEquals(3.5, (Double) TDRemoteConfig.getClientParamValueForKey(key("count")), 0);
        assertFalse(TDRemoteConfig.getClientParams().has(key("name")));
        // Clearing the store instance makes the next read load it anew, so 3.5 must come back from
        // the prefs.
        ValueStore.instance = null;
        assertEquals(3.5, TDRemoteConfig.getClientParams().getDouble(key("count")), 0);
    }

    @Test
    public void accumulateChangesOnlyExistingNumbersAndReadsAreCopies() throws Exception {
        init();
        drain();
        TDRemoteConfig.addClientParams(new JSONObject().put(key("n"), 2).put(key("s"), "text"));
        // Adding 0 leaves the Integer 2 unchanged, a string is not accumulated, and a missing key
        // is not created.
        TDRemoteConfig.accumulateNum(key("n"), 0);
        TDRemoteConfig.accumulateNum(key("s"), 1);
        TDRemoteConfig.accumulateNum(key("missing"), 1);
        drain();
        assertEquals(2, TDRemoteConfig.getClientParamValueForKey(key("n")));
        assertEquals("text", TDRemoteConfig.getClientParamValueForKey(key("s")));
        assertFalse(TDRemoteConfig.getClientParams().has(key("missing")));
        // Writing into the returned object must not reach the store, so the read after it still
        // gives 2.
        TDRemoteConfig.getClientParams().put(key("n"), 9);
        assertEquals(2, TDRemoteConfig.getClientParamValueForKey(key("n")));
    }
}
