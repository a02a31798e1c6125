package cn.thinkingdata.remoteconfig.model;

import org.json.JSONObject;

/**
 * Server reply. data is set only for code 0 with a valid sign; timestamp is the server time in ms.
 */
public final class FetchResponse {
    public int code;
    public String message;
    public long timestamp;
    public JSONObject data;
}
