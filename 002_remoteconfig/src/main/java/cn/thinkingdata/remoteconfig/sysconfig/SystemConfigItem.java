/*
 * Mutable data holder of four public fields, without any behavior of its own.
 */
package cn.thinkingdata.remoteconfig.sysconfig;

import java.util.List;

public final class SystemConfigItem {
    public String appId;
    public String name;
    public boolean disabled;
    public List<String> disabledVersionList;
}
