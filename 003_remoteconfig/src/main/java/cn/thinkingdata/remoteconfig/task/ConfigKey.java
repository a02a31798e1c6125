package cn.thinkingdata.remoteconfig.task;

import android.text.TextUtils;

/**
 * Configuration key class used to uniquely identify a configuration item
 * <p>
 * Uses appId and templateCode combination to uniquely identify configurations.
 * Also tracks whether the configuration needs to be refreshed.
 */
public final class ConfigKey {
    public final String appId;
    public final String templateCode;
    /**
     * Not part of equals, so keys that differ only in this flag are equal.
     */
    public boolean needsRefresh;

    /**
     * Constructor
     * 
     * @param appId Application ID
     * @param templateCode Template code
     */
    public ConfigKey(String appId, String templateCode) {
        this.appId = appId;
        this.templateCode = templateCode;
    }

    /**
     * Determines if two ConfigKey objects are equal
     * <p>
     * Compares the appId and templateCode fields for equality.
     * 
     * @param obj The object to compare with
     * @return true if objects are equal, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        // hashCode is not overridden to match, so ConfigKey does not behave as a key in hash-based
        // collections.
        if (obj instanceof ConfigKey) {
            ConfigKey other = (ConfigKey) obj;
            // TextUtils.equals treats two nulls as equal.
            return TextUtils.equals(this.appId, other.appId) && TextUtils.equals(this.templateCode, other.templateCode);
        }

        return false;
    }
}
