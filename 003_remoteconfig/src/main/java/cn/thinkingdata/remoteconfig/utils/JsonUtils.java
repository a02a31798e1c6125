/*
 * JSON helpers for copying config objects and carrying Date values through them. mergeJson and
 * copyJsonObject deep-copy nested objects and arrays through the mutually recursive copy methods,
 * so a copy shares no containers with its source. serializeDates and restoreDates are inverse
 * steps: the first turns each Date into a "yyyy-MM-dd HH:mm:ss" string and marks its key
 * "datetime" in a separate type object. The second parses the keys marked that way back into Date
 * objects.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {
    /**
     * Merges only at the top level: a source key replaces the whole value in result. Example:
     * result {"a":{"x":1}} merged with source {"a":{"y":2}} gives "a" = {"y":2}.
     */
    public static void mergeJson(JSONObject source, JSONObject result) throws JSONException {
        if (source == null) {
            return;
        }

        Iterator<String> it = source.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = source.get(key);
            if (value instanceof JSONArray) {
                result.put(key, copyJsonArray((JSONArray) value));
            } else if (value instanceof JSONObject) {
                result.put(key, copyJsonObject((JSONObject) value));
            } else {
                result.put(key, value);
            }
        }
    }

    public static JSONArray copyJsonArray(JSONArray array) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            // Null entries are dropped, so later items shift down: [1, null, 2] copies as [1, 2].
            if (value == null) {
                continue;
            }

            if (value instanceof JSONArray) {
                result.put(copyJsonArray((JSONArray) value));
            } else if (value instanceof JSONObject) {
                result.put(copyJsonObject((JSONObject) value));
            } else {
                result.put(value);
            }
        }
        return result;
    }

    public static JSONObject copyJsonObject(JSONObject json) {
        JSONObject result = new JSONObject();
        // A null input gives an empty object rather than null.
        if (json == null) {
            return result;
        }
        Iterator<String> it = json.keys();

        while (it.hasNext()) {
            String key = it.next();
            try {
                Object value = json.get(key);
                if (value instanceof JSONArray) {
                    result.put(key, copyJsonArray((JSONArray) value));
                } else if (value instanceof JSONObject) {
                    result.put(key, copyJsonObject((JSONObject) value));
                } else {
                    result.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        return result;
    }

    public static void restoreDates(JSONObject result, JSONObject typeObject) {
        // Either argument being null makes this do nothing.
        if (null == typeObject || null == result) {

            return;
        }

        Iterator<String> it = typeObject.keys();
        while (it.hasNext()) {
            String key = it.next();
            String typeValue = typeObject.optString(key);
            // Only keys the type object marks "datetime" are converted; all other values in result
            // stay as they are.
            if (TextUtils.equals(typeValue, "datetime")) {
                // A missing key gives an empty string, which fails to parse, so the key stays
                // absent instead of being set.
                String dateString = result.optString(key);
                // The pattern must match serializeDates' pattern for the two steps to round-trip.
                // A new formatter is made on each pass because SimpleDateFormat is not
                // thread-safe.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                try {
                    Date date = format.parse(dateString);
                    result.put(key, date);
                } catch (ParseException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static JSONObject serializeDates(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        if (null == jsonObject) {
            return result;
        }
        try {
            // The output has the shape {"config": ..., "type": ...}. Example: {"start": <Date>,
            // "n": 5} gives config {"start": "<formatted>", "n": 5} and type {"start":
            // "datetime"}.
            JSONObject config = new JSONObject();
            JSONObject type = new JSONObject();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.opt(key);
                if (value instanceof Date) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    config.put(key, format.format(value));
                    type.put(key, "datetime");
                } else {
                    config.put(key, value);
                }
            }

            result.put("config", config);
            result.put("type", type);
        } catch (Exception e) {
            // config and type are put only after the loop, so a failure inside the loop returns an
            // empty object.
            return result;
        }
        return result;
    }
}
