/*
 * Identifies a registered config by app id and template code. Equality compares only those two
 * fields, so the debug flag never affects list removal.
 */
package cn.thinkingdata.remoteconfig.task;

import android.text.TextUtils;

public final class ConfigKey {
    public String appId;
    public String templateCode;
    public boolean debug;

    public ConfigKey(String appId, String templateCode) {
        this.appId = appId;
        this.templateCode = templateCode;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ConfigKey) {
            ConfigKey other = (ConfigKey) obj;
            // TextUtils.equals counts two nulls as equal, so two keys with null ids match.
            return TextUtils.equals(this.appId, other.appId)
                    && TextUtils.equals(this.templateCode, other.templateCode);
        }
        return false;
    }
}
