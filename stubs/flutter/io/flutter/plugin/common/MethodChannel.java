/*
 * Stand-in for the Flutter engine's MethodChannel: the Flutter engine and its Dart UI are a host
 * that no registry here serves. Calls from Dart reach the handler set here through
 * BinaryMessenger.call; invokeMethod hands native calls to the messenger's Dart side.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.methodCallHandlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.dart.onMethodCall(new MethodCall(method, arguments), null);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
