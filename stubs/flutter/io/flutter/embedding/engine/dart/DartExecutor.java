/*
 * Stand-in for the Flutter engine's DartExecutor: the Flutter engine and its Dart UI are a host
 * that no registry here serves.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
