/*
 * Plain holder for a server reply: status code, message, timestamp and JSON data.
 */
package cn.thinkingdata.remoteconfig.model;

import org.json.JSONObject;

public class TDNetModel {
    public int code;
    public String msg;
    public long timeStamp;
    public JSONObject data;
}
