/*
 * Stand-in for the core library's MethodCall: a method name and its named arguments.
 */
package cn.thinkingdata.core.router.plugin;

import java.util.Map;

public class MethodCall {
    public final String method;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
