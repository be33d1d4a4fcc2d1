/*
 * Application class extending FlutterApplication without adding any behavior of its own.
 */
package za.co.velravex.risk360;

import io.flutter.app.FlutterApplication;

public class Application extends FlutterApplication {
}
