/*
 * Callback interface that native code uses to answer Dart calls, push stream events and invoke
 * Dart methods.
 */
package za.co.velravex.risk360.bridge;

import io.flutter.plugin.common.MethodChannel;

public interface ChannelBridge {
    void replySuccess(MethodChannel.Result result, Object value);

    void sendEvent(Object event);

    void invokeMethod(String method, Object arguments);
}
