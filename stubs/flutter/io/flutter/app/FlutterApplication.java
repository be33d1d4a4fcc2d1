/*
 * Stand-in for the Flutter engine's FlutterApplication: the Flutter engine and its Dart UI are a
 * host that no registry here serves. It is a plain Android Application.
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
