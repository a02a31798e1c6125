/*
 * Helpers for copying between JSONObject, JSONArray and Map values, reading JSON text from assets
 * or files, and converting config date fields. The format methods deep-copy nested arrays and
 * objects, and mergeJSONObject builds on them; mergeMapTpJson uses mapToJson and listToJsonArray
 * for nested maps and lists. parseConfigToJson turns Date values into strings plus a type map, and
 * parseJsonConfig or parseMapConfig take such a type map to turn those strings back into Dates.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_TYPE = "datetime";

    /**
     * merge source data into target
     */
    public static void mergeJSONObject(JSONObject source, JSONObject target) throws JSONException {
        // Keys are overwritten, not merged recursively: target {"a":{"x":1}} with source
        // {"a":{"y":2}} ends as {"a":{"y":2}}. Target must be non-null once source has any key.
        if (source == null) {
            return;
        }
        Iterator<String> it = source.keys();
        while (it.hasNext()){
            String key = it.next();
            Object value = source.get(key);
            // Nested values are copied, so later edits to source do not reach target.
            if (value instanceof JSONArray) {
                target.put(key, formatJSONArray((JSONArray) value));
            } else if (value instanceof JSONObject) {
                target.put(key, formatJSONObject((JSONObject) value));
            } else {
                target.put(key, value);
            }
        }
    }

    /**
     * True when there is no old value and false when the new value is null. Otherwise it is true
     * only when both have the exact same runtime class, so Integer 1 against Long 1L gives false.
     */
    private static boolean isNeedApply(Object value, Object oValue) {
        // 设置传入的新值
        if (oValue == null) {
            return true;
        }

        // 新值为null,不set
        if (value == null) {
            return false;
        }

        return TextUtils.equals(value.getClass().getName(), oValue.getClass().getName());
    }

    public static JSONArray formatJSONArray(JSONArray array) {
        JSONArray formatJson = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            // Null elements are dropped and later indexes shift down, so [1, null, 2] copies as
            // [1, 2].
            if (value == null) {
                continue;
            }
            if (value instanceof JSONArray) {
                formatJson.put(formatJSONArray((JSONArray) value));
            } else if (value instanceof JSONObject) {
                formatJson.put(formatJSONObject((JSONObject) value));
            } else {
                formatJson.put(value);
            }
        }
        return formatJson;
    }

    public static JSONObject formatJSONObject(JSONObject object) {
        JSONObject formatObject = new JSONObject();
        // A null input gives an empty object rather than null.
        if (object == null) {
            return formatObject;
        }
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Object value = object.get(key);
                if (value instanceof JSONArray) {
                    formatObject.put(key, formatJSONArray((JSONArray) value));
                } else if (value instanceof JSONObject) {
                    formatObject.put(key, formatJSONObject((JSONObject) value));
                } else {
                    formatObject.put(key, value);
                }
            } catch (JSONException e) {
                // A key whose value cannot be read is skipped, and the remaining keys are still
                // copied.
                e.printStackTrace();
            }
        }
        return formatObject;
    }

    /**
     * 合并map到json中
     */
    public static void mergeMapTpJson(Map<String,Object> map, JSONObject json) throws JSONException {
        // Map values become JSON objects and List values JSON arrays; any other value is put
        // unchanged, overwriting an existing key.
        if (map == null || json == null) {
            return;
        }
        Set<String> set = map.keySet();
        for (String key:set) {
            Object value = map.get(key);
            if (value instanceof Map) {
                json.put(key, mapToJson((Map<String, Object>) value));
            } else if (value instanceof List) {
                json.put(key, listToJsonArray((List<Object>) value));
            } else {
                json.put(key, value);
            }
        }
    }

    /**
     * 合并source中的属性到target
     */
    public static void mergeMap(Map<String,String> source, Map<String,String> target) {
        // Plain overwrite: source entries replace target entries that have the same key.
        if (source == null || target == null) {
            return;
        }
        Set<String> set = source.keySet();
        for (String key:set) {
            String value = source.get(key);
            target.put(key, value);
        }
    }

    /**
     * 合并json中的属性到map
     */
    public static void mergeJsonToMap(JSONObject json, Map<String,String> map) {
        if (json == null || map == null) {
            return;
        }

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Values are stored as their toString text, so a nested object becomes its JSON text
            // and the number 5 becomes "5".
            Object value = json.opt(key);
            if (value != null) {
                map.put(key, value.toString());
            }

        }
    }


    /**
     * 将map转成json对象
     */
    private static JSONObject mapToJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        try {
            for (String key:map.keySet()) {
                Object value = map.get(key);
                if (value instanceof Map) {
                    json.put(key, mapToJson((Map<String,Object>)value));
                } else if (value instanceof List) {
                    json.put(key, listToJsonArray((List<Object>)value));
                } else {
                    json.put(key,value);
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, and the entries converted so far are returned.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 将list转成JsonArray
     */
    private static JSONArray listToJsonArray(List<Object> list) {
        JSONArray array = new JSONArray();
        if (list == null) {
            return array;
        }
        // Elements are added as they are, so a Map inside a list is not turned into a JSON object
        // here.
        try {
            for (Object value:list) {
                array.put(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * 从assets中获取json字符串
     */
    public static String getJsonFromAssets(String path, Context context) {
        //将json数据变成字符串
        StringBuilder stringBuilder = new StringBuilder();
        //获取assets资源管理器
        AssetManager assetManager = context.getAssets();
        //通过管理器打开文件并读取
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                assetManager.open(path)))) {
            String line;
            // Line breaks are dropped while joining lines. This is harmless for JSON but changes
            // multi-line string contents. On IOException the text read so far is returned,
            // possibly empty. The reader is closed either way.
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * 从路径中获取json字符串
     */
    public static String getJsonFromPath(String path) {
        //将json数据变成字符串
        StringBuilder stringBuilder = new StringBuilder();
        //打开文件并读取
        try (BufferedReader bf = new BufferedReader(new FileReader(
                path))) {
            // A missing or unreadable file is caught, so callers get the text read so far, often
            // empty, rather than an exception.
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * For each key that the type object marks "datetime", replaces content's string with a Date
     * parsed as yyyy-MM-dd HH:mm:ss in the default time zone. Keys with other type values are
     * ignored.
     */
    public static void parseJsonConfig(JSONObject content, JSONObject type) {
        if (type == null || content == null) {
            return;
        }
        Iterator<String> keys = type.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String keyType = type.optString(key);
            if (TextUtils.equals(keyType,DATE_TYPE)) {
                // A missing key reads as an empty string, which fails to parse; the error is
                // printed and that key is left unchanged.
                String timeString = content.optString(key);
                SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.CHINA);
                try {
                    content.put(key, format.parse(timeString));
                } catch (ParseException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies the same datetime conversion as parseJsonConfig, changing content in place.
     */
    public static void parseMapConfig(JSONObject content, JSONObject type) {
        if (type == null || content == null) {
            return;
        }
        Iterator<String> keys = type.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String keyType = type.optString(key);
            if (TextUtils.equals(keyType,DATE_TYPE)) {
                String timeString = content.optString(key);
                SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.CHINA);
                try {
                    content.put(key, format.parse(timeString));
                } catch (ParseException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inverse of the datetime parsing: each Date becomes a formatted string under "config" and
     * gets "datetime" under "type", while other values are copied as they are. For example,
     * {"start": a Date, "n": 5} gives {"config": {"start": "<formatted>", "n": 5}, "type":
     * {"start": "datetime"}}.
     */
    public static JSONObject parseConfigToJson(JSONObject content) {
        JSONObject result = new JSONObject();
        if (content == null) {
            return result;
        }
        try {
            JSONObject finalJson = new JSONObject();
            JSONObject typeJson = new JSONObject();

            Iterator<String> it = content.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = content.opt(key);
                if (value instanceof Date) {
                    SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.CHINA);
                    finalJson.put(key,format.format((Date) value));
                    typeJson.put(key, DATE_TYPE);
                } else {
                    finalJson.put(key,value);
                }
            }
            result.put("config", finalJson);
            result.put("type", typeJson);
        } catch (Exception e) {
            // After an error the result may lack "config", "type" or both.
            return result;
        }
        return result;
    }
}
