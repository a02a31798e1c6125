/*
 * Covers init by app id and URL and by settings, the fetch task's success and failure reports and
 * the threads they arrive on, the log switch and the reported SDK version. Requests are read back
 * per endpoint through posts(GET) and posts(DEBUG). Result and held capture a task's outcome as
 * "ok" or as "code message", together with the thread that delivered it. A template is either
 * applied at once ("immediately") or kept for the next start ("next"), and the tests check each
 * case through getData.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import cn.thinkingdata.remoteconfig.task.TDTask;
import cn.thinkingdata.remoteconfig.task.TDTaskImpl;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.ConfigServer.Reply;

/** Jobs 1-3 and 10: logging, init, fetch with its task, version. */
public class InitFetchTest extends RccTestBase {

    @Test
    public void enableLogTurnsLogLinesOnAndOff() throws Exception {
        TDRemoteConfig.enableLog(true);
        initServed("v");
        // Logging on: the first init and fetch write lines under the SDK tag.
        assertFalse(ShadowLog.getLogsForTag("TDRemoteConfigSDK").isEmpty());
        TDRemoteConfig.enableLog(false);
        ShadowLog.clear();
        server.setTemplate(appId, "default", tpl("immediately", 0, "k", "w"));
        assertEquals("ok", fetched());
        // Captured lines were cleared just before, so only output from the fetch with logging off
        // is checked.
        assertTrue(ShadowLog.getLogsForTag("TDRemoteConfigSDK").isEmpty());
    }

    @Test
    public void initWithAppIdAndUrlFetchesAndFirstAppIsDefault() throws Exception {
        initServed("first");
        String other = newAppId();
        server.setTemplate(other, "default", tpl("immediately", 0, "k", "second"));
        TDRemoteConfig.init(ctx, other, server.url());
        awaitValue(other, "k", "second");
        // the first app id stays the default
        assertEquals("first", TDRemoteConfig.getData().get("k").stringValue());
        // The first request carries the app id, an empty template code for the default template,
        // and last_fetch_time "0" because nothing was fetched before.
        JSONObject post = posts(GET).get(0);
        assertEquals(appId, post.getString("appid"));
        assertEquals("", post.getString("template_code"));
        assertEquals("0", post.getString("last_fetch_time"));
        assertEquals("1.3.1", params(post).getJSONObject("sdk_version_detail").getString("tdRemoteConfig"));
        assertEquals("1.3.1", TDRemoteConfig.getSDKVersion());

        // an empty app id or server URL is ignored
        String empty = newAppId();
        TDRemoteConfig.init(ctx, "", server.url());
        TDRemoteConfig.init(ctx, empty, "");
        drain();
        assertNull(TDRemoteConfig.getData(empty, "").get("k", "d").stringValue());
        // Only the two valid inits sent a GET; the rejected ones sent nothing.
        assertEquals(2, server.requests(GET).size());
    }

    @Test
    public void initWithSettingsDebugParamsBucketTaskAndSecondTemplate() throws Exception {
        serve("tpl1", "k", "one");
        serve("tpl2", "k", "two");
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        // Even with an extra path on the server URL, the request still shows up at the debug
        // endpoint.
        settings.serverUrl = server.url() + "/some/path";
        settings.templateCode = "tpl1";
        settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        settings.setCustomFetchParams(new JSONObject().put("level", 5));
        settings.setCustomBucketId(Collections.singletonMap("exp", "b1"));
        TDTask task = new TDTaskImpl();
        // The Result listens on the task before the settings take it, so it sees the outcome of
        // the init fetch.
        Result result = new Result().on(task);
        settings.setFetchTask(task);
        TDRemoteConfig.init(ctx, settings);
        assertEquals("ok", result.await());
        assertEquals("one", TDRemoteConfig.getData(appId, "tpl1").get("k").stringValue());
        JSONObject post = posts(DEBUG).get(0);
        assertEquals("tpl1", post.getString("template_code"));
        assertEquals("5", params(post).getString("level"));
        assertEquals("b1", params(post).getJSONObject("#custom_bucketid").getString("exp"));
        // DEBUG polls every 5 s
        advance(5000);
        awaitPosts(DEBUG, 2);

        // a second template on the same app id
        settings.templateCode = "tpl2";
        // With mode cleared, tpl2 goes to the regular endpoint and is its first GET, while tpl1's
        // requests went to debug.
        settings.mode = null;
        settings.setFetchTask(null);
        TDRemoteConfig.init(ctx, settings);
        await(() -> "two".equals(TDRemoteConfig.getData(appId, "tpl2").get("k").stringValue()));
        assertEquals("tpl2", posts(GET).get(0).getString("template_code"));
    }

    @Test
    public void fetchTaskReportsStoredConfigOrFailure() throws Exception {
        initServed("old");
        // "immediately": applied when the success listener runs, on the main thread by default
        server.setTemplate(appId, "default", tpl("immediately", 0, "k", "new"));
        String[] seen = new String[1];
        // The listener reads the value from inside the callback, so "new" proves the config was
        // applied before listeners ran.
        Result result = held(() -> TDRemoteConfig.fetch(appId, "").addOnSuccessListener(
                () -> seen[0] = TDRemoteConfig.getData(appId, "").get("k").stringValue()));
        assertEquals("ok", result.await());
        assertEquals("new", seen[0]);
        // Without io(), the success callback arrives on the main thread.
        assertSame(Looper.getMainLooper().getThread(), result.thread);

        // "next": stored only, served after a restart
        server.setTemplate(appId, "default", tpl("next", 0, "k", "later"));
        // With io() the result arrives on the task thread, and the "next" value stays unserved
        // until the restart.
        assertEquals("ok", held(() -> TDRemoteConfig.fetch().io()).await());
        assertEquals("new", TDRemoteConfig.getData().get("k").stringValue());
        restart(appId);
        TDRemoteConfig.init(ctx, appId, server.url());
        drain();
        assertEquals("later", TDRemoteConfig.getData().get("k").stringValue());

        // failure: code and message, on the task thread with io()
        server.enqueue(Reply.code(-5, "bad template"));
        result = held(() -> TDRemoteConfig.fetch(appId, "").io());
        // A failure reply reaches the task as its code and message joined by a space.
        assertEquals("-5 bad template", result.await());
        assertEquals("TDRemoteConfig.TaskExecuteThread", result.thread.getName());
    }

    @Test
    public void fetchFailsLocallyForUnknownTemplateAndHttpErrors() throws Exception {
        initServed("v");
        // An unknown template fails at once with -1 and sends no request.
        assertEquals("-1 templateSetting or postParams is null",
                held(() -> TDRemoteConfig.fetch(appId, "nope")).await());
        server.enqueue(Reply.status(418));
        // An HTTP error status becomes the failure code.
        assertTrue(fetched().startsWith("418"));
        server.enqueue(Reply.notJson());
        // A body that is not JSON fails with -10100.
        assertTrue(fetched().startsWith("-10100"));
        List<JSONObject> sent = posts(GET);
        // Three requests in all: the init fetch, the 418 and the non-JSON one; the unknown
        // template sent none.
        assertEquals(3, sent.size());
    }
}
