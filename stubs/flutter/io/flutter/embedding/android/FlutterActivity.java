/*
 * Stand-in for the Flutter engine's FlutterActivity: the Flutter engine and its Dart UI are a host
 * that no registry here serves. The activity owns one engine, whose messenger the host that plays
 * the Dart side drives.
 */
package io.flutter.embedding.android;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private final FlutterEngine flutterEngine = new FlutterEngine();

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
