/*
 * Wraps one JSON value from a (fetched config, defaults) pair and walks into it with chained get
 * calls. Each get changes this object in place and returns it, and records the key or index in
 * keyList. When the fetched config has no value at path depth one or two, the same path is looked
 * up in the defaults, and after that the caller's defaultValue is used. The typed accessors
 * convert the current value, returning null when the type does not fit.
 */
package cn.thinkingdata.remoteconfig.core;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TDObject {

    /**
     * The current position in the fetched config; it is replaced at each get, so an instance
     * cannot go back up to a parent once a get has run.
     */
    private Object configValues;
    private JSONObject defaultValues;
    /**
     * The path walked so far, replayed from the defaults root by getDefaultValue.
     */
    private final List<Object> keyList = new ArrayList<>();

    /**
     * A null pair leaves both fields null, so every get returns this unchanged.
     */
    public TDObject(Pair<JSONObject, JSONObject> values) {
        if (values != null) {
            configValues = values.first;
            defaultValues = values.second;
        }
    }

    public TDObject(Object values) {
        this.configValues = values;
        defaultValues = null;
    }

    /**
     * Replays the whole path from the defaults root; a string key needs a JSONObject and an int
     * key needs a JSONArray, and any mismatch or missing step gives null.
     */
    private Object getDefaultValue() {
        if (defaultValues == null) return null;
        Object obj = defaultValues;
        for (int i = 0; i < keyList.size(); i++) {
            Object key = keyList.get(i);
            // json对象
            if (key instanceof String) {
                String keyEv = (String) key;
                if (obj instanceof JSONObject) {
                    obj = ((JSONObject) obj).opt(keyEv);
                } else {
                    obj = null;
                }
            }
            // json数组
            else if (key instanceof Integer) {
                int index = (int) key;
                if (obj instanceof JSONArray) {
                    obj = ((JSONArray) obj).opt(index);
                } else {
                    obj = null;
                }
            }
            if (obj == null) break;
        }
        return obj;
    }

    /**
     * 获取字典子项，如果没有对应的索引的子项，即 invalid 。
     *
     * @param keyStr       :配置字典键，例如 123 或者 "123"。
     * @param defaultValue defaultValue.
     */
    public TDObject get(String keyStr, Object defaultValue) {
        // Once the value is null, later gets neither move nor record the key, so the chain stays
        // null unless a defaultValue is supplied.
        if (configValues == null) return this;
        keyList.add(keyStr);
        if (configValues instanceof JSONObject) {
            configValues = ((JSONObject) configValues).opt(keyStr);
        }
        // Defaults are tried only within two path steps; for config {"a":{}} and defaults
        // {"a":{"b":1}}, get("a").get("b") finds 1 at depth 2, but a third-level miss goes
        // straight to defaultValue.
        if (configValues == null && keyList.size() <= 2) {
            configValues = getDefaultValue();
            // Clearing defaults after one lookup means later misses in the chain cannot fall back
            // to them again.
            defaultValues = null;
        }
        if (configValues == null) {
            configValues = defaultValue;
        }
        return this;
    }

    /**
     * 获取字典子项。
     *
     * @param keyStr : 配置字典键，例如 123 或者 "123"。
     */
    public TDObject get(String keyStr) {
        return get(keyStr, null);
    }

    /**
     * 获取数组子项。
     *
     * @param idx          : 配置数组索引，例如 0。
     * @param defaultValue defaultValue.
     */
    public TDObject get(int idx, Object defaultValue) {
        if (configValues == null) return this;
        // Every path step is recorded, so the depth limit for the default lookup holds for
        // indices too.
        keyList.add(idx);
        if (configValues instanceof JSONArray) {
            configValues = ((JSONArray) configValues).opt(idx);
        }
        if (configValues == null && keyList.size() <= 2) {
            configValues = getDefaultValue();
            defaultValues = null;
        }
        if (configValues == null) {
            configValues = defaultValue;
        }
        return this;
    }

    /**
     * 获取数组子项。
     *
     * @param idx : 配置数组索引，例如 0。
     */
    public TDObject get(int idx) {
        return get(idx, null);
    }

    /**
     * 过滤底层的 Json 数组内的所有对象
     *
     * @param filter 过滤器
     */
    public TDObject arrayWithFilter(IFilter filter) {
        // A missing value or null filter leaves the object as it is.
        if (configValues == null) return this;
        if (filter == null) return this;
        if (configValues instanceof JSONArray) {
            JSONArray resultArr = new JSONArray();
            JSONArray rawArr = (JSONArray) configValues;
            for (int i = 0; i < rawArr.length(); i++) {
                Object result = rawArr.opt(i);
                // Each element is wrapped without defaults, so the filter sees only fetched data.
                boolean isValid = filter.filter(new TDObject(result));
                if (isValid) {
                    resultArr.put(result);
                }
            }
            configValues = resultArr;
        } else {
            // A non-array value becomes null, and later accessors then return null.
            configValues = null;
        }
        return this;
    }

    public interface IFilter {
        /**
         * filter
         *
         * @return 是否保留该对象
         */
        boolean filter(TDObject value);
    }

    /**
     * 返回 String ，非字符串时调用 toString() 方法
     */
    public String stringValue() {
        if (configValues == null) return null;
        if (configValues instanceof String) {
            return (String) configValues;
        }
        return configValues.toString();
    }

    /**
     * 返回 Long
     */
    public Long longValue() {
        // Only Integer, Long and numeric strings convert: "12" gives 12, while a Double such as
        // 3.5 or the string "1.5" gives null, because the parse error is caught.
        try {
            if (configValues instanceof Integer) {
                int result = (int) configValues;
                return (long) result;
            }
            if (configValues instanceof Long) {
                return (long) configValues;
            }
            if (configValues instanceof String) {
                String str = (String) configValues;
                return Long.parseLong(str);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 返回 Double
     */
    public Double doubleValue() {
        // Accepts Integer, Long, Double and numeric strings; any other type, or a string that
        // fails to parse, gives null.
        try {
            if (configValues instanceof Integer) {
                int result = (int) configValues;
                return (double) result;
            }
            if (configValues instanceof Long) {
                long result = (long) configValues;
                return (double) result;
            }
            if (configValues instanceof Double) {
                return (double) configValues;
            }
            if (configValues instanceof String) {
                String str = (String) configValues;
                return Double.parseDouble(str);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 返回 boolean
     */
    public Boolean booleanValue() {
        // Strings go through Boolean.parseBoolean, so "TRUE" gives true while "yes" gives false
        // rather than null.
        try {
            if (configValues instanceof Boolean) {
                return (boolean) configValues;
            }
            if (configValues instanceof String) {
                String str = (String) configValues;
                return Boolean.parseBoolean(str);
            }

        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 返回 JSONObject
     */
    public JSONObject objectValue() {
        // A string value is parsed as JSON text; text that is not a JSON object makes the
        // constructor throw, which is caught and gives null.
        try {
            if (configValues instanceof JSONObject) {
                return (JSONObject) configValues;
            }
            if (configValues instanceof String) {
                return new JSONObject(configValues.toString());
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 返回 JSONArray
     */
    public JSONArray arrayValue() {
        // Same as objectValue but for arrays: a JSONArray is returned as is, and a string that is
        // not JSON array text gives null.
        try {
            if (configValues instanceof JSONArray) {
                return (JSONArray) configValues;
            }
            if (configValues instanceof String) {
                return new JSONArray(configValues.toString());
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 不做类型校验直接返回字符串
     */
    public String configValue() {
        // Unlike stringValue, a missing value gives "" instead of null.
        if (configValues == null) {
            return "";
        } else {
            return this.configValues.toString();
        }
    }

}
