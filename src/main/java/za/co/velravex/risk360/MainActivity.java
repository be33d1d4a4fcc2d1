/*
 * Hosts the Flutter UI and connects it to a ShadowBleManager. A method channel named
 * "shadow/channel" routes Dart calls by method name to the controller, and an event channel named
 * "shadow/stream" carries events back to Dart. The activity also implements ChannelBridge, so
 * replies, stream events and calls into Dart are each posted to the UI thread. A scan call must
 * first pass a fine-location permission check. When the permission is missing, the call's Result
 * is parked in pendingResult and is resumed or failed when the permission outcome arrives.
 */
package za.co.velravex.risk360;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import za.co.velravex.risk360.bridge.ChannelBridge;

public class MainActivity extends FlutterActivity implements ChannelBridge {
    ShadowBleManager bluetoothHandler;
    /**
     * Result of a scan call, held while the location permission request is open;
     * onRequestPermissionsResult reads it.
     */
    private MethodChannel.Result pendingResult;
    /**
     * Every UI-thread post and the permission check go through this field, so it must be set
     * before any channel message is handled.
     */
    private Activity activity;

    /**
     * Returns true when fine location is already granted. Otherwise it starts the system request
     * with code 1452 and returns false, leaving the caller's result unanswered until
     * onRequestPermissionsResult replies.
     */
    boolean ensureLocationPermission(MethodChannel.Result result) {
        int locationPermissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1452);
            pendingResult = result;
            return false;
        }
        return true;
    }

    @Override
    public void replySuccess(final MethodChannel.Result result, final Object value) {
        try {
            // The reply is posted to the UI thread so callers on any thread can use it; exceptions
            // from posting or from result.success are discarded.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        result.success(value);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    private MethodChannel channel;
    /**
     * Set by onListen when Dart subscribes to the stream; sendEvent writes through it.
     */
    EventChannel.EventSink eventSink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bluetoothHandler = new ShadowBleManager(getApplication(), this, this, this);
        // Assigned before the channel handlers are registered below, since those handlers and the
        // bridge methods dereference this field.
        activity = this;
        // Both channels share the engine's binary messenger, and their names must match the names
        // the Dart side opens.
        BinaryMessenger messenger = getFlutterEngine().getDartExecutor().getBinaryMessenger();
        channel = new MethodChannel(messenger, "shadow/channel");
        // Handle all incoming messages from the UI

        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
                // The checks are independent ifs, not a chain. Each name matches at most one
                // branch, and an unrecognised name matches none.
                if (call.method.equals("connect")) {
                    final String address = call.argument("address");
                    bluetoothHandler.connect(result, address);
                }
                // The permission check runs only for scan. When it returns false, the scan starts
                // later from onRequestPermissionsResult with this same result.
                if (call.method.equals("scan") && ensureLocationPermission(result)) {
                    bluetoothHandler.startScan(result, false, false);
                }
                if (call.method.equals("stopScan")) {
                    bluetoothHandler.stopScan(result);
                }
                if (call.method.equals("pair")) {
                    final String address = call.argument("address");
                    bluetoothHandler.pair(result, address);
                }
                if (call.method.equals("unpair")) {
                    bluetoothHandler.unpair(result);
                }

                if (call.method.equals("cancelPair")) {
                    bluetoothHandler.clear(result);
                }
                if (call.method.equals("scanForFirstAvailable")) {
                    bluetoothHandler.scanForFirst(result);
                }
                if (call.method.equals("vibrate")) {
                    // The duration argument is taken as a String, so it must arrive as a string; a
                    // numeric value throws ClassCastException here.
                    bluetoothHandler.vibrate(result, call.argument("duration"));
                }
                if (call.method.equals("reset")) {
                    bluetoothHandler.sendUnpairCommand(result);
                }
                if (call.method.equals("battery")) {
                    bluetoothHandler.getBatteryLevel(result);
                }
            }
        });

        EventChannel eventChannel = new EventChannel(messenger, "shadow/stream");
        eventChannel.setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        // The sink is stored before init is called, so anything the
                        // controller sends from that call reaches the new sink.
                        eventSink = events;
                        bluetoothHandler.init();
                    }

                    // Cancelling leaves eventSink pointing at the old sink.
                    @Override
                    public void onCancel(Object arguments) {
                    }
                });
    }

    @Override
    public void sendEvent(final Object event) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // eventSink must already have been set by onListen.
                eventSink.success(event);
            }
        });
    }

    @Override
    public void invokeMethod(final String method, final Object arguments) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No result callback is passed, so any reply or error from Dart is ignored.
                channel.invokeMethod(method, arguments);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the scan permission request uses this code; results for other codes go straight to
        // the superclass.
        if (requestCode == 1452) {
            // An empty grantResults array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Resumes the deferred scan with the parked result.
                bluetoothHandler.startScan(pendingResult, false, false);
            } else {
                // The parked result receives a no_permissions error and is then cleared.
                pendingResult.error("no_permissions", "flutter_blue plugin requires location permissions for scanning", null);
                pendingResult = null;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
