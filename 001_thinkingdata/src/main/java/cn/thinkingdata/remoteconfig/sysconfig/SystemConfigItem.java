/*
 * One parsed switch: app id, config name, a disabled flag and optional disabled versions, which
 * are null if none were given.
 */
package cn.thinkingdata.remoteconfig.sysconfig;

import java.util.ArrayList;

public final class SystemConfigItem {
    public String appId;
    public String configName;
    public boolean disabled;
    public ArrayList disabledVersions;
}
