/*
 * Returns a map with one route that ties the plugin path to a descriptor string naming the plugin
 * class, cache flag and type.
 */
package cn.thinkingdata.module.routes;

import java.util.HashMap;
import java.util.Map;

/**
 * module route info
 */
public class RemoteConfigModuleRouter {

    public static Map<String, String> getRouterMap() {
        Map<String, String> maps = new HashMap<>();
        maps.put("/thingkingdata/plugin/rcc", "{name=cn.thinkingdata.remoteconfig.plugin.RemoteConfigPlugin, needCache=true, type=1}");
        return maps;
    }

}
