/*
 * Plain holder for one server reply: status, message, timestamp and data payload.
 */
package cn.thinkingdata.remoteconfig.model;

import org.json.JSONObject;

public final class ConfigResponse {
    public int status;
    public String message;
    public long timestamp;
    public JSONObject data;
}
