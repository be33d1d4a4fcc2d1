/*
 * Stand-in for the Flutter engine's FlutterEngine: the Flutter engine and its Dart UI are a host
 * that no registry here serves.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
