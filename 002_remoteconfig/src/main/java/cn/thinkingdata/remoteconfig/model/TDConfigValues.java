/*
 * Typed lookups of config values by key, plus a call that returns every value as one JSON object.
 */
package cn.thinkingdata.remoteconfig.model;

import org.json.JSONObject;

public interface TDConfigValues {
    public Boolean getBoolean(String key);
    public Double getDouble(String key);
    public Long getLong(String key);
    public String getString(String key);
    public JSONObject getAll();

}
