package cn.thinkingdata.remoteconfig.sysconfig;

import java.util.ArrayList;

/**
 * SDK system-level configuration model
 */
public final class SystemConfig {
    /**
     * Application ID this configuration applies to
     */
    public String appId;
    
    /**
     * Name this configuration applies to
     * Examples: 
     * - rcc_client - Remote configuration client
     * - strategy_client - Strategy client
     */
    public String configName;
    
    /**
     * Whether it is disabled for all versions
     */
    public boolean disabled;
    
    /**
     * List of versions for which it is disabled
     */
    public ArrayList disabledVersions;
}
