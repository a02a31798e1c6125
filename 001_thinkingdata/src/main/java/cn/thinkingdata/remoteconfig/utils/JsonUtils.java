/*
 * Deep-copies org.json objects and arrays, and turns top-level Date values into "yyyy-MM-dd
 * HH:mm:ss" strings and back. copyInto and deepCopyObject recurse through deepCopyArray and
 * deepCopyObject, so every nested container in the result is a new instance, while leaf values are
 * put as they are. encodeDates returns a wrapper holding the converted config plus a "type" map
 * that marks each converted key as "datetime". restoreDates reads such a type map and parses the
 * marked keys back into Date objects in place. Both use Locale.CHINA and the default time zone, so
 * they match only when the pattern and zone agree.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 工具类
 */
public final class JsonUtils {
    /**
     * 将 src 的所有字段深拷贝复制到 dst 中。
     */
    public static void copyInto(@Nullable JSONObject src, @NonNull JSONObject dst) throws JSONException {
        // A null source does nothing. Keys already in dst that also appear in src are overwritten,
        // and keys found only in dst stay.
        if (src == null) return;
        Iterator<String> iterator = src.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Unlike deepCopyObject, a JSONException here or from put propagates to the caller and
            // can leave dst partly filled.
            Object value = src.get(key);
            if (value instanceof JSONArray) {
                dst.put(key, deepCopyArray((JSONArray) value));
            } else if (value instanceof JSONObject) {
                dst.put(key, deepCopyObject((JSONObject) value));
            } else {
                // Strings, numbers, booleans and JSONObject.NULL are immutable, so sharing them
                // keeps the copy independent of src.
                dst.put(key, value);
            }
        }
    }

    /**
     * 深拷贝 JSONArray
     */
    public static JSONArray deepCopyArray(JSONArray src) {
        JSONArray dst = new JSONArray();
        for (int i = 0; i < src.length(); ++i) {
            Object value = src.opt(i);
            // Java null entries are dropped rather than copied, so the copy can be shorter. For
            // example, an array holding 1, a Java null and 2 copies as [1, 2], and later indexes
            // shift down. JSONObject.NULL is not null, so it is kept.
            if (value == null) continue;
            if (value instanceof JSONArray) {
                dst.put(deepCopyArray((JSONArray) value));
            } else if (value instanceof JSONObject) {
                dst.put(deepCopyObject((JSONObject) value));
            } else {
                dst.put(value);
            }
        }
        return dst;
    }

    /**
     * 深拷贝 JSONObject
     */
    public static JSONObject deepCopyObject(JSONObject src) {
        JSONObject dst = new JSONObject();
        // A null source yields an empty object rather than null.
        if (src == null) return dst;
        Iterator<String> iterator = src.keys();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            try {
                Object value = src.get(key);
                if (value instanceof JSONArray) {
                    dst.put(key, deepCopyArray((JSONArray) value));
                } else if (value instanceof JSONObject) {
                    dst.put(key, deepCopyObject((JSONObject) value));
                } else {
                    dst.put(key, value);
                }
            } catch (JSONException e) {
                // A key whose copy fails is logged and left out, and the remaining keys are still
                // copied.
                e.printStackTrace();
            }
        }
        return dst;
    }

    /**
     * 复原被 encodeDates 方法转换为字符串的 Date 类型字段。
     */
    public static void restoreDates(@NonNull JSONObject config, @Nullable JSONObject typedDates) {
        if (typedDates == null || config == null) return;
        Iterator<String> iterator = typedDates.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Only keys marked exactly "datetime" are touched. Other markers are ignored, and
            // config keys with no marker are left alone.
            if (!TextUtils.equals(typedDates.optString(key), "datetime")) {
                continue;
            }
            // optString gives "" for a missing key. Parsing "" throws ParseException, which is
            // caught, so that key stays unchanged.
            String dateString = config.optString(key);
            // The pattern and locale must match encodeDates exactly, or the parse fails and the
            // string value remains.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            try {
                Date date = dateFormat.parse(dateString);
                // The Date object replaces the string under the same key in config itself.
                config.put(key, date);
            } catch (ParseException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将 Date 类型字段转换为字符串，并记录其类型。
     * 返回类型：{"config": {"key1": "value1"}, "type": {"key1": "datetime", "key2": "datetime"}}
     */
    public static JSONObject encodeDates(@Nullable JSONObject config) {
        JSONObject target = new JSONObject();
        if (config == null) {
            // With a null config the result has neither "config" nor "type".
            return target;
        }
        try {
            JSONObject newConfig = new JSONObject();
            JSONObject newType = new JSONObject();
            Iterator<String> iterator = config.keys();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                Object object = config.opt(key);
                // Only top-level values are checked, so a Date inside a nested object or array is
                // not converted.
                if (object instanceof Date) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    newConfig.put(key, dateFormat.format((Date) object));
                    newType.put(key, "datetime");
                } else {
                    // Other values are placed by reference, not deep-copied.
                    newConfig.put(key, object);
                }
            }
            // Both keys are added only after the loop. An exception inside the loop is swallowed
            // before either is added, and an empty object is returned.
            target.put("config", newConfig);
            target.put("type", newType);
        } catch (Exception ignore) {
        }
        return target;
    }

}
