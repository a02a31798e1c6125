/*
 * Stand-in for the core library's TDSettings: the per-instance settings that the analytics SDK
 * hands to its plug-ins at init. Only the fields the remote-config plug-in reads.
 */
package cn.thinkingdata.core;

import org.json.JSONObject;

public class TDSettings {
    public enum TDMode { NORMAL, DEBUG, DEBUG_ONLY }

    public String appId;
    public String serverUrl;
    public TDMode mode = TDMode.NORMAL;
    public boolean enableLog;
    public JSONObject rccFetchParams;
}
