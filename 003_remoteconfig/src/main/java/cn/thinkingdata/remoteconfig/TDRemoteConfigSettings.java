package cn.thinkingdata.remoteconfig;

import cn.thinkingdata.remoteconfig.core.ConfigSettings;

import org.json.JSONObject;

public class TDRemoteConfigSettings extends ConfigSettings {
    /**
     * 运行模式
     */
    public enum TDRemoteConfigMode {
        NORMAL, DEBUG
    }

    /**
     * 自定义拉取参数
     */
    private JSONObject customFetchParams = new JSONObject();

    /**
     * 设置自定义拉取参数的值
     *
     * @param customFetchParams json类型
     */
    public void setCustomFetchParams(JSONObject customFetchParams) {
        // Null is accepted here; the readers check for null before they copy these values.
        this.customFetchParams = customFetchParams;
    }

    /**
     * 配置参数
     */
    public JSONObject getCustomFetchParams() {
        // Returns the stored object itself, not a copy. This is null if null was set.
        return customFetchParams;
    }
}
