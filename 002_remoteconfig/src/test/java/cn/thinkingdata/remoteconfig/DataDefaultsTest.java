/*
 * Checks how config values are read back and which inputs shape a fetch. It covers typed and
 * nested access through getData and the fallback to defaults given as JSON objects, files, assets
 * and XML. It also covers the standalone TDConfigValuesImpl reader, custom fetch params and bucket
 * ids in the request, client params with their stored copy, and the fetch listener. Tests drive a
 * local config server through the static TDRemoteConfig API, then drain background work or await a
 * value before asserting. restart(appId) followed by a new init shows which settings survive a new
 * start.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.remoteconfig.core.TDObject;
import cn.thinkingdata.remoteconfig.model.TDConfigValuesImpl;
import cn.thinkingdata.remoteconfig.utils.SpUtils;
import cn.thinkingdata.remoteconfig.utils.XmlUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 4-9: reading data, typed values, defaults, fetch params, bucket ids, client params, listener. */
public class DataDefaultsTest extends RccTestBase {

    @Test
    public void getDataReadsTypedNestedFilteredAndFallsBack() throws Exception {
        JSONArray arr = new JSONArray().put(new JSONObject().put("name", "a").put("v", 1))
                .put(new JSONObject().put("name", "b").put("v", 2));
        // Each value type sits under its own key, so every typed accessor below is exercised once.
        JSONObject data = tpl("immediately", 0, "s", "str", "n", 5, "d", 2.5, "b", true,
                "obj", new JSONObject().put("inner", "x").put("list", new JSONArray("[1]")), "arr", arr, "when", "2024-01-02 03:04:05");
        // The type map marks "when" as a datetime, which getData returns as a date string further
        // down.
        data.put("type", new JSONObject().put("when", "datetime"));
        server.setTemplate(appId, "default", data);
        TDRemoteConfig.init(ctx, appId, server.url());
        // The default "obj" carries dflt_inner and a two-element list, to show how far the merge
        // with the remote "obj" reaches.
        TDRemoteConfig.setDefaultValues(new JSONObject().put("only_default", "dv")
                .put("obj", new JSONObject().put("dflt_inner", "di").put("list", new JSONArray("[9,9]"))), appId);
        awaitValue(appId, "s", "str");

        assertEquals(Long.valueOf(5), TDRemoteConfig.getData().get("n").longValue());
        assertEquals(2.5, TDRemoteConfig.getData().get("d").doubleValue(), 0);
        assertTrue(TDRemoteConfig.getData().get("b").booleanValue());
        assertEquals("x", TDRemoteConfig.getData().get("obj").get("inner").stringValue());
        assertEquals("b", TDRemoteConfig.getData().get("arr").get(1).get("name").stringValue());
        // The filter keeps elements whose v is above 1: a (1) is dropped and b (2) kept, so one
        // element remains.
        JSONArray filtered = TDRemoteConfig.getData().get("arr")
                .arrayWithFilter(v -> v.get("v").longValue() > 1).arrayValue();
        assertEquals(1, filtered.length());
        assertEquals("b", filtered.getJSONObject(0).getString("name"));
        // fallback to the defaults (up to two levels), then to the given default
        assertEquals("dv", TDRemoteConfig.getData().get("only_default").stringValue());
        assertEquals("di", TDRemoteConfig.getData().get("obj").get("dflt_inner").stringValue());
        // The remote list [1] has no index 1, and the default [9,9] sits below the merged depth,
        // so the given "fallback" is returned.
        assertEquals("fallback", TDRemoteConfig.getData().get("obj").get("list").get(1, "fallback").stringValue());
        assertEquals("given", TDRemoteConfig.getData().get("missing", "given").stringValue());
        // datetime values come back as dates
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2024-01-02 03:04:05").toString();
        assertEquals(date, TDRemoteConfig.getData().get("when").stringValue());
        // an unknown app id gives an empty object
        TDObject unknown = TDRemoteConfig.getData(newAppId(), "");
        assertNull(unknown.get("s", "x").stringValue());
        // An empty object's configValue is an empty string, not null.
        assertEquals("", unknown.configValue());
    }

    @Test
    public void configValuesReadTypedWithFixedFallbacks() throws Exception {
        TDConfigValuesImpl values = new TDConfigValuesImpl("{\"b\":true,\"d\":1.5,\"l\":12345678901,\"s\":\"t\",\"i\":3}");
        assertTrue(values.getBoolean("b"));
        assertEquals(1.5, values.getDouble("d"), 0);
        assertEquals(Long.valueOf(12345678901L), values.getLong("l"));
        assertEquals("t", values.getString("s"));
        // A wrong type gives a fixed fallback: false for booleans, 0.0 for doubles and "" for
        // strings.
        assertFalse(values.getBoolean("s"));
        // The integer 3 reads as 3.0 through getDouble and 3 through getLong.
        assertEquals(3.0, values.getDouble("i"), 0);
        assertEquals(Long.valueOf(3), values.getLong("i"));
        assertEquals(0.0, values.getDouble("s"), 0);
        assertEquals("", values.getString("b"));
        // getAll returns a copy, so writing to it leaves the stored values as they were.
        values.getAll().put("s", "changed");
        assertEquals("t", values.getString("s"));
        // Text that is not JSON gives an empty object, and a null object gives "" for any string
        // key.
        assertEquals(0, new TDConfigValuesImpl("not json").getAll().length());
        assertEquals("", new TDConfigValuesImpl((JSONObject) null).getString("s"));
    }

    @Test
    public void defaultsFromJsonFileAssetAndXmlAreKeptAndCleared() throws Exception {
        initServed("v");
        // Without an app id, the defaults go to the default app.
        TDRemoteConfig.setDefaultValues(new JSONObject().put("json_key", "j").put("shared", "json"));
        File file = new File(ctx.getFilesDir(), "defaults.json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"file_key\": 3, \"shared\": \"file\"}");
        }
        TDRemoteConfig.setDefaultValues(file.getAbsolutePath());
        TDRemoteConfig.setDefaultValues("rcc_defaults.json", appId);
        drain();
        assertEquals("j", TDRemoteConfig.getData().get("json_key").stringValue());
        assertEquals(Long.valueOf(3), TDRemoteConfig.getData().get("file_key").longValue());
        // "shared" reads "file" because the file's defaults were set after the JSON ones and
        // replace them.
        assertEquals("file", TDRemoteConfig.getData().get("shared").stringValue());
        assertEquals("from asset", TDRemoteConfig.getData().get("asset_key").stringValue());
        assertTrue(TDRemoteConfig.getData().get("asset_nested").get("inner").booleanValue());
        // the remote value wins over a default of the same key
        TDRemoteConfig.setDefaultValues(new JSONObject().put("k", "default"));
        assertEquals("v", TDRemoteConfig.getData().get("k").stringValue());
        // kept across a restart
        restart(appId);
        TDRemoteConfig.init(ctx, appId, server.url());
        drain();
        assertEquals("j", TDRemoteConfig.getData().get("json_key").stringValue());
        // The no-argument clear removes the default app's defaults at once.
        TDRemoteConfig.clearDefaultValues();
        assertNull(TDRemoteConfig.getData().get("json_key").stringValue());
        TDRemoteConfig.setDefaultValues(new JSONObject().put("again", 1), appId);
        TDRemoteConfig.clearDefaultValues(appId);
        restart(appId);
        TDRemoteConfig.init(ctx, appId, server.url());
        drain();
        // Defaults cleared by app id do not come back after a restart either.
        assertNull(TDRemoteConfig.getData().get("again").stringValue());

        // XmlUtil reads typed entries: whole numbers come back as Long, decimals as Double, true
        // and false as Boolean, and other text as String.
        int xml = ctx.getResources().getIdentifier("rcc_defaults", "xml", ctx.getPackageName());
        JSONObject parsed = XmlUtil.parseXml(ctx, xml);
        assertEquals(42L, parsed.get("xml_long"));
        assertEquals(2.5, parsed.get("xml_double"));
        assertEquals(Boolean.TRUE, parsed.get("xml_true"));
        assertEquals(Boolean.FALSE, parsed.get("xml_false"));
        assertEquals("hello", parsed.get("xml_text"));
    }

    @Test
    public void customFetchParamsAndBucketIdsAreSentAndBucketIdsKept() throws Exception {
        initServed("v");
        TDRemoteConfig.setCustomFetchParams(new JSONObject().put("level", 7).put("vip", true));
        // Removed before the fetch, so vip is absent from the request.
        TDRemoteConfig.removeCustomFetchParam("vip");
        TDRemoteConfig.setCustomBucketId(Collections.singletonMap("exp", "b1"));
        // Bucket ids from both calls are merged, so exp and exp2 arrive together.
        TDRemoteConfig.setCustomBucketId(Collections.singletonMap("exp2", "b2"), appId, "");
        TDRemoteConfig.fetch();
        // Waits for the second GET; the first came from init.
        awaitPosts(GET, 2);
        JSONObject sent = params(posts(GET).get(1));
        // The numeric param 7 arrives in the request as the string "7".
        assertEquals("7", sent.get("level"));
        assertFalse(sent.has("vip"));
        assertEquals("{\"exp\":\"b1\",\"exp2\":\"b2\"}", sent.getJSONObject("#custom_bucketid").toString());
        // after a restart the bucket ids are sent again; custom params are not kept
        restart(appId);
        TDRemoteConfig.init(ctx, appId, server.url());
        // The third GET is the fetch made by the new init after the restart.
        awaitPosts(GET, 3);
        sent = params(posts(GET).get(2));
        assertEquals("b1", sent.getJSONObject("#custom_bucketid").getString("exp"));
        assertFalse(sent.has("level"));
    }

    @Test
    public void clientParamsAreAddedAccumulatedRemovedAndPersisted() throws Exception {
        initServed("v");
        String key = "n" + appId;
        TDRemoteConfig.addClientParams(new JSONObject().put(key, 3).put("s" + appId, "x"));
        // 3 plus 2 gives 5, read back as the double 5.0.
        TDRemoteConfig.accumulateNum(key, 2);
        // Accumulating onto an absent key does not create it.
        TDRemoteConfig.accumulateNum("absent" + appId, 2);
        TDRemoteConfig.removeClientParam("s" + appId);
        drain();
        assertEquals(5.0, TDRemoteConfig.getClientParamValueForKey(key));
        JSONObject all = TDRemoteConfig.getClientParams();
        assertFalse(all.has("s" + appId));
        assertFalse(all.has("absent" + appId));
        // getClientParams hands out a copy, so this write does not reach the stored value.
        all.put(key, 0);
        assertEquals(5.0, TDRemoteConfig.getClientParamValueForKey(key));
        // Client params are persisted as JSON under td_client_value, with the removed key gone.
        JSONObject stored = new JSONObject(SpUtils.getInstance().getString("td_client_value", "{}"));
        assertEquals(5.0, stored.getDouble(key), 0);
        assertFalse(stored.has("s" + appId));
    }

    @Test
    public void fetchListenerIsToldAfterImmediateFetch() throws Exception {
        initServed("v");
        JSONObject[] got = new JSONObject[1];
        TDRemoteConfig.addConfigFetchListener(params -> got[0] = params);
        JSONObject map = new JSONObject().put("s1", 1);
        // The template's "#strategy_status_map" reaches the listener as "strategy_status_map",
        // without the leading sign.
        server.setTemplate(appId, "default", tpl("immediately", 0, "k", "w", "#strategy_status_map", map));
        TDRemoteConfig.fetch();
        await(() -> got[0] != null);
        assertEquals(map.toString(), got[0].getJSONObject("strategy_status_map").toString());
        // a "next" fetch does not tell the listener
        got[0] = null;
        server.setTemplate(appId, "default", tpl("next", 0, "k", "x"));
        assertEquals("ok", fetched());
        // Runs pending main-looper work, so a late listener call would be seen before the null
        // check.
        idleMain();
        assertNull(got[0]);
    }
}
