/*
 * Wraps a JSONObject of config values and answers typed lookups by checking the runtime type of
 * the stored value. A missing key or a value of another type gives false, 0.0, 0 or the empty
 * string instead of throwing. Both constructors leave a non-null object, so no getter needs a null
 * check.
 */
package cn.thinkingdata.remoteconfig.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TDConfigValuesImpl implements TDConfigValues {

    private JSONObject values;

    public TDConfigValuesImpl(final JSONObject jsonObject) {
        if (jsonObject != null) {
            this.values = jsonObject;
        } else {
            this.values = new JSONObject();
        }
    }

    /**
     * Unparsable text, or a null string, is caught and leaves an empty object rather than
     * throwing.
     */
    public TDConfigValuesImpl(final String jsonString) {
        try {
            this.values = new JSONObject(jsonString);
        } catch (Exception e) {
            this.values = new JSONObject();
        }
    }

    @Override
    public Boolean getBoolean(String key) {
        // A string such as "true" is not a Boolean here, so it yields false.
        if (values.opt(key) instanceof Boolean) {
            return values.optBoolean(key);
        }
        return false;
    }

    @Override
    public Double getDouble(String key) {
        // Any number counts, so a stored 3 returns 3.0.
        if (values.opt(key) instanceof Number) {
            return values.optDouble(key);
        }
        return 0.0;
    }

    @Override
    public Long getLong(String key) {
        // Whole numbers parse as Integer, such as 5, or as Long when too large for an int.
        if (values.opt(key) instanceof Long || values.opt(key) instanceof Integer) {
            return values.optLong(key);
        }
        return 0L;
    }

    @Override
    public String getString(String key) {
        if (values.opt(key) instanceof String) {
            return values.optString(key);
        }
        return "";
    }

    @Override
    public JSONObject getAll() {
        // Builds a copy by serializing and reparsing, so callers can change the result without
        // touching the stored values.
        try {
            return new JSONObject(this.values.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Unlike getAll, this returns the live object, so changes made through it show up in later
     * lookups.
     */
    public JSONObject getAllJson() {
        return values;
    }

}
