package cn.thinkingdata.remoteconfig.core;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 读取 JSON 配置值的工具类
 *
 * <p><b>使用方式</b>
 * <pre>
 * String value = TDRemoteConfig.getData().get("key").stringValue();
 *
 * boolean value = TDRemoteConfig.getData().get("abc").get("cc").booleanValue();
 * double dv = TDRemoteConfig.getData().get("obj").get(0).get("name").doubleValue();
 *
 * // 显式传入默认值
 * boolean value = TDRemoteConfig.getData().get("abc", false).booleanValue();
 * double dv = TDRemoteConfig.getData().get("obj", 10.5).get(0, 10.5).doubleValue();
 * </pre>
 *
 * <p><b>取值顺序</b>
 * <ol>
 *   <li>优先取配置值。</li>
 *   <li>配置值缺失且路径不超过两级时，取默认值中同一路径的值。</li>
 *   <li>仍缺失时，使用 {@code get("key", default)} 传入的默认值。</li>
 * </ol>
 *
 */
public class TDObject {

    /**
     * 过滤器接口，用于从 JSON 数组中筛选有效项
     */
    public interface IFilter {
        /**
         * 判断某个 JSON 值是否应保留
         *
         * @param value 待判断的 {@link TDObject} 实例
         * @return 若返回 {@code true}，该项被加入结果数组；否则丢弃
         */
        boolean filter(TDObject value);
    }


    /**
     * 通过预构建的配置值和默认值初始化 TDObject
     *
     * @param configValue 包含两项：第一项为远程配置值，第二项为默认值
     */
    public TDObject(Pair<JSONObject, JSONObject> configValue) {
        // A null pair leaves both fields null, so every get returns itself and every value
        // accessor returns null.
        if (configValue != null) {
            // The pair's first item becomes the node being read and the second the root of the
            // defaults; either may be null.
            this.configValues = configValue.first;
            this.defaultValues = configValue.second;
        }
    }

    /**
     * 通过任意对象初始化（通常用于链式入参）
     *
     * @param configValues 当前节点对应的配置值，可以是对象、数组等
     */
    public TDObject(Object configValues) {
        // Nodes built this way have no defaults, so the fallback lookup never applies to them, for
        // example inside arrayWithFilter.
        this.configValues = configValues;
        this.defaultValues = null;
    }

    /**
     * 根据当前累积的 keyList 在 defaultValues 中逐级查找对应的默认值
     * <p>
     *
     * @return 匹配到的最终 JSON 值，若路径不存在则返回 null
     */
    private Object getDefaultValue() {
        Object value = defaultValues;
        if (value == null) {
            return null;
        }
        int i = 0;

        // Walks the recorded path, for example ["abc", 0] gives defaults.abc[0]. A key whose type
        // does not match the container yields null.
        for (; i < keyList.size(); i++) {
            Object key = keyList.get(i);
            // Only the get overloads add to keyList, and they add only String or Integer, so no
            // other key type reaches this loop.
            if (key instanceof String) {
                if (value instanceof JSONObject) {
                    value = ((JSONObject) value).opt((String) key);
                } else {
                    value = null;
                }
            } else if (key instanceof Integer) {
                if (value instanceof JSONArray) {
                    value = ((JSONArray) value).opt((Integer) key);
                } else {
                    value = null;
                }
            }
            // 路径不存在
            if (value == null) {
                // Stops at the first missing step, so a partial match returns null and never an
                // intermediate container.
                break;
            }
        }

        return value;
    }


    /**
     * Each get overwrites this field, so one instance walks one path. Reading it again after a get
     * continues from the new node, not from the root.
     */
    private Object configValues;
    /**
     * Set to null after the first defaults lookup, so a later get in the same chain never looks at
     * the defaults again.
     */
    private JSONObject defaultValues;

    /**
     * Unlike stringValue, a missing value gives "" here, not null.
     */
    public String configValue() {
        if (configValues == null) {
            return "";
        }
        return configValues.toString();
    }

    /**
     * 当前链中已遍历的 key（String）或 index（Integer）列表
     */
    private final List<Object> keyList = new ArrayList<>();


    /**
     * {@link Boolean} 包装类实例
     *
     * @return 包装类实例
     */
    public Boolean booleanValue() {
        try {
            if (configValues instanceof Boolean) {
                return (Boolean) configValues;
            } else if (configValues instanceof String) {
                // Any string other than "true", ignoring case, gives false rather than null.
                return Boolean.parseBoolean(configValues.toString());
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * {@link Double} 包装类实例
     *
     * @return 包装类实例
     */
    public Double doubleValue() {
        try {
            // Only Integer, Long, Double and String are converted; any other Number type gives
            // null.
            if (configValues instanceof Integer) {
                return Double.valueOf((Integer) configValues);
            } else if (configValues instanceof Long) {
                // Longs above 2^53 lose precision. For example, 9007199254740993 becomes
                // 9007199254740992.0.
                return Double.valueOf((Long) configValues);
            } else if (configValues instanceof Double) {
                return (Double) configValues;
            } else if (configValues instanceof String) {
                // A non-numeric string throws, and the exception is turned into a null result.
                return Double.valueOf(configValues.toString());
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * {@link Long} 包装类实例
     *
     * @return 包装类实例
     */
    public Long longValue() {
        try {
            if (configValues instanceof Integer) {
                return Long.valueOf((Integer) configValues);
            } else if (configValues instanceof Long) {
                return (Long) configValues;
            } else if (configValues instanceof String) {
                // Decimal strings such as "1.5" fail to parse and give null; Double values are not
                // converted.
                return Long.valueOf(configValues.toString());
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取字符串值
     *
     * @return 字符串
     */
    public String stringValue() {
        if (configValues == null) {
            return null;
        }

        if (configValues instanceof String) {
            return (String) configValues;
        } else {
            // Non-strings go through toString, so 5 gives "5" and a JSONObject gives its JSON
            // text.
            return configValues.toString();
        }
    }


    /**
     * {@link JSONObject} 实例
     *
     * @return JSONObject 实例
     */
    public JSONObject objectValue() {
        try {
            if (configValues instanceof JSONObject) {
                return (JSONObject) configValues;
            } else if (configValues instanceof String) {
                // A string is parsed as JSON text; invalid text throws and gives null.
                return new JSONObject(configValues.toString());
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * {@link JSONArray} 实例
     *
     * @return JSONArray 实例
     */
    public JSONArray arrayValue() {
        try {
            JSONArray result = null;
            if (configValues instanceof JSONArray) {
                result = (JSONArray) configValues;
            } else if (configValues instanceof String) {
                result = new JSONArray(configValues.toString());
            }
            // Any other type, including a JSONObject, leaves result null.
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取当前 key 对应的值，若无值则使用默认值
     *
     * @param key          键名
     * @param defaultValue 配置值和默认值都未找到时的兜底值
     * @return 当前实例（可链式调用）
     */
    public TDObject get(String key, Object defaultValue) {
        // Once a lookup has failed with no fallback, later gets do nothing, so chains never throw.
        if (configValues == null) {
            return this;
        }

        // The key is recorded before the lookup, so the defaults are searched along the same path
        // at the same depth.
        keyList.add(key);
        if (configValues instanceof JSONObject) {
            // If the current node is not an object, the key is ignored and the value stays
            // unchanged.
            configValues = ((JSONObject) configValues).opt(key);
        }

        // The defaults are consulted only for paths of two levels or fewer. They are then dropped,
        // so deeper keys navigate inside the default value itself.
        if (configValues == null && keyList.size() <= 2) {
            configValues = getDefaultValue();
            defaultValues = null;
        }

        // An explicit JSON null is held as JSONObject.NULL, not null, so it counts as present and
        // skips both fallbacks.
        if (configValues == null) {
            configValues = defaultValue;
        }

        return this;
    }

    /**
     * 获取当前 key 对应的值
     *
     * @param key 键名
     * @return 当前实例（可链式调用）
     */
    public TDObject get(String key) {
        return this.get(key, null);
    }

    /**
     * 获取当前数组中 index 对应的值，若无值则使用默认值
     *
     * @param index        下标
     * @param defaultValue 默认值
     * @return 当前实例（可链式调用）
     */
    public TDObject get(int index, Object defaultValue) {
        if (configValues == null) {
            return this;
        }
        // Every index is recorded, so one past the second level skips the defaults, which are
        // never consulted past two levels.
        keyList.add(index);
        // If the current node is not an array, the index is ignored and the value stays unchanged.
        if (configValues instanceof JSONArray) {
            configValues = ((JSONArray) configValues).opt(index);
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
     * 获取当前数组中 index 对应的值
     *
     * @param index 下标
     * @return 当前实例（可链式调用）
     */
    public TDObject get(int index) {
        return get(index, null);
    }

    /**
     * 过滤 JSON 数组
     *
     * @param filter 过滤条件
     * @return 重新过滤后的值
     */
    public TDObject arrayWithFilter(IFilter filter) {
        if (configValues == null || filter == null) {
            return this;
        }

        if (configValues instanceof JSONArray) {
            JSONArray res = new JSONArray();
            JSONArray oldArray = (JSONArray) configValues;
            for (int i = 0; i < oldArray.length(); i++) {
                Object node = oldArray.opt(i);
                // Each element is wrapped without defaults, so the filter sees only the raw config
                // value.
                if (filter.filter(new TDObject(node))) {
                    // The raw element is kept, not its TDObject wrapper.
                    res.put(node);
                }
            }
            // A new array replaces the node; the original JSONArray is left as it was.
            configValues = res;
        } else {
            // A value that is not an array becomes null, and later chained calls then do nothing.
            configValues = null;
        }
        return this;
    }
}
