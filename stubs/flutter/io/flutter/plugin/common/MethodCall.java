/*
 * Stand-in for the Flutter engine's MethodCall: the Flutter engine and its Dart UI are a host that
 * no registry here serves. Arguments are a plain map.
 */
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
