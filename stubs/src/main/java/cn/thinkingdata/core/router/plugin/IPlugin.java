/*
 * Stand-in for the core library's IPlugin: a plug-in the router starts with method calls.
 */
package cn.thinkingdata.core.router.plugin;

public interface IPlugin {
    void onMethodCall(MethodCall call);
}
