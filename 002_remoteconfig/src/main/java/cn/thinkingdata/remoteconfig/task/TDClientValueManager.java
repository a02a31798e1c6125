/*
 * Keeps one process-wide JSON map of client values, loaded lazily from preferences and written
 * back after each change. Add, remove and accumulate are queued on the single RemoteTaskManager
 * thread, so they apply in call order. get and getAllClientParams read at once on the caller's
 * thread. Both sides hold mClientValueObj while loading and touching the map, and a read made
 * right after a write call may not see that write yet.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.utils.JsonUtil;
import cn.thinkingdata.remoteconfig.utils.SpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TDClientValueManager {
    private static TDClientValueManager instance;

    public static TDClientValueManager getInstance() {
        if (instance == null) {
            synchronized (TDClientValueManager.class) {
                if (instance == null) {
                    instance = new TDClientValueManager();
                }
            }
        }
        return instance;
    }

    private TDClientValueManager() {

    }

    private JSONObject mClientValueParams;
    private final Object mClientValueObj = new Object();

    /**
     * Loads at most once per process, while the map is null. It tries the saved td_client_value
     * text first, then the old strategy value if that text fails to parse (an empty string
     * included), and finally falls back to an empty object. Callers hold mClientValueObj.
     */
    private void loadLocalClientParams() {
        if (mClientValueParams == null) {
            // 加载ClientParams
            try {
                mClientValueParams = new JSONObject(SpUtils.getInstance().getString("td_client_value", ""));
            } catch (Exception e) {
                try {
                    mClientValueParams = new JSONObject(SpUtils.getInstance().getOldStrategyValue());
                } catch (Exception ignored) {
                    mClientValueParams = new JSONObject();
                }
            }
        }
    }

    /**
     * 添加参数
     * @param params Key-Value参数
     */
    public void addClientParams(final JSONObject params) {
        if (params == null) return;

        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                synchronized (mClientValueObj) {
                    loadLocalClientParams();

                    try {
                        // Merges the given params with the stored map through JsonUtil and saves
                        // the whole map; a merge error is logged and nothing is saved.
                        JsonUtil.mergeJSONObject(params, mClientValueParams);
                        SpUtils.getInstance().putString("td_client_value", mClientValueParams.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 移除参数
     * @param key key
     */
    public void removeClientParam(final String key) {
        if (key == null) return;

        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                synchronized (mClientValueObj) {
                    loadLocalClientParams();

                    mClientValueParams.remove(key);
                    SpUtils.getInstance().putString("td_client_value", mClientValueParams.toString());
                }
            }
        });
    }


    public void accumulateNum(final String key, final double otherNum) {
        // A null key or a zero amount returns at once, since adding zero would change nothing.
        if (key == null || otherNum == 0) return;

        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                synchronized (mClientValueObj) {
                    loadLocalClientParams();

                    try {
                        Object oldValue = mClientValueParams.opt(key);
                        // Only a stored number is updated; a missing key or a non-numeric value is
                        // left as is, so this never creates a key. Example: stored 3 plus 2.5
                        // saves 5.5, and the value is a Double from then on.
                        if (oldValue instanceof Integer || oldValue instanceof Double || oldValue instanceof Float || oldValue instanceof Long) {
                            mClientValueParams.put(key, otherNum + Double.parseDouble(oldValue.toString()));
                            SpUtils.getInstance().putString("td_client_value", mClientValueParams.toString());
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * 获取key对应的值
     * @param key key
     */
    public Object get(String key) {
        if (key == null) return null;

        synchronized (mClientValueObj) {
            loadLocalClientParams();

            // Returns the stored object itself, or null if the key is absent.
            return mClientValueParams.opt(key);
        }
    }

    public JSONObject getAllClientParams() {
        synchronized (mClientValueObj) {
            loadLocalClientParams();
            // Filled from the map into a new object, so the caller does not receive the stored map
            // itself.
            JSONObject jsonObject = new JSONObject();
            try {
                JsonUtil.mergeJSONObject(mClientValueParams, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }
}
