/*
 * Stand-in for the Flutter engine's BinaryMessenger: the Flutter engine and its Dart UI are a host
 * that no registry here serves. There is no codec: plain Java objects pass between the channels
 * and the host that plays the Dart side, which drives them through call, listen and dart.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    /** The Dart side's handler of the calls that native code makes with invokeMethod. */
    public MethodChannel.MethodCallHandler dart;

    /** Dart calls a method on the named channel; its reply comes to result. */
    public void call(String channel, MethodCall call, MethodChannel.Result result) {
        methodCallHandlers.get(channel).onMethodCall(call, result);
    }

    /** Dart subscribes to the named event channel; its events come to events. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }
}
