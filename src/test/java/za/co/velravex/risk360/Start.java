/*
 * The start: runs the app under Robolectric (the Android host) from its manifest and plays the
 * other hosts' part from a command file, one command a line:
 *   listen | call METHOD [key=value ...] | grant | deny | button ADDRESS NAME BATTERY |
 *   tag ADDRESS NAME | press ADDRESS [CODE] | drop ADDRESS | off ADDRESS | restart | wait SECONDS
 * The Dart side talks to the app through the Flutter stand-in (stubs/flutter), the panic buttons
 * are stubs/button. Every reply, event, native-to-Dart call and button-side action is printed.
 * Run: mvn -q test -Dtest=Start -Dcommands=FILE
 */
package za.co.velravex.risk360;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import panicbutton.PanicButton;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Every line printed, for the tests to read. */
    final List<String> out = new ArrayList<>();
    final Map<String, PanicButton> buttons = new HashMap<>();
    ActivityController<MainActivity> app;
    BinaryMessenger messenger;

    @Test
    public void start() throws Exception {
        open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                print("> " + line.trim());
                run(line);
            }
        }
    }

    void open() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = app.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.dart = (call, result) -> print("dart <- " + call.method + " " + call.arguments);
    }

    void run(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "listen":
                messenger.listen("shadow/stream", null, event -> print("event " + event));
                break;
            case "call":
                Map<String, Object> arguments = new HashMap<>();
                for (int i = 2; i < words.length; i++)
                    arguments.put(words[i].split("=", 2)[0], words[i].split("=", 2)[1]);
                messenger.call("shadow/channel", new MethodCall(words[1], arguments), reply(words[1]));
                break;
            case "grant":
                shadowOf(app.get().getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
                answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
                break;
            case "deny":
                answerPermissionRequest(PackageManager.PERMISSION_DENIED);
                break;
            case "button":
                new PanicButton(buttons, words[1], words[2], Integer.parseInt(words[3]), this::print);
                break;
            case "tag":
                new PanicButton(buttons, words[1], words[2], 0, this::print).asTag();
                break;
            case "press":
                buttons.get(words[1]).press(words.length > 2 ? Integer.parseInt(words[2]) : 1);
                break;
            case "drop":
                buttons.get(words[1]).drop();
                break;
            case "off":
                buttons.get(words[1]).off();
                break;
            case "restart":
                // The old process is gone: its scans and links end with it; saved preferences stay.
                app.pause().stop().destroy();
                BluetoothLeScanner scanner = app.get().getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans()))
                    scanner.stopScan(scan.scanCallback());
                buttons.values().forEach(PanicButton::forget);
                open();
                break;
            case "wait":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                }
                break;
            default:
                print("unknown command: " + words[0]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The system's permission dialog answers the request that is open, if any, as on a phone. */
    private void answerPermissionRequest(int outcome) {
        ShadowActivity.IntentForResult open = shadowOf(app.get()).getNextStartedActivityForResult();
        if (open == null)
            return;
        Intent request = open.intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] outcomes = new int[names.length];
        Arrays.fill(outcomes, outcome);
        shadowOf(app.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, outcomes));
    }

    MethodChannel.Result reply(String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                print("reply " + method + ": " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                print("reply " + method + ": error " + errorCode + ": " + errorMessage);
            }
        };
    }

    /** For the tests: lines starting with these texts were printed in this order. */
    void expect(String... starts) {
        int at = 0;
        for (String start : starts) {
            while (at < out.size() && !out.get(at).startsWith(start))
                at++;
            assertTrue("no \"" + start + "\" in order in:\n" + String.join("\n", out), at++ < out.size());
        }
    }

    void print(String line) {
        System.out.println(line);
        out.add(line);
    }
}
