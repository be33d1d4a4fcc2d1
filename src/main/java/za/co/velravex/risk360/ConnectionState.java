/*
 * Lists connection states, covering connecting, authorization, stored keypress read and write,
 * panic handling, custom vibration and battery reading.
 */
package za.co.velravex.risk360;

enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    AUTHORIZING,
    AUTHORIZING_READ,
    UNPAIRING,
    CONNECTED,
    READING_STORED_KEYPRESS,
    WRITING_STORED_KEYPRESS,
    PANIC,
    PANIC_CONFIRMED,
    PANIC_NOTIFYING,
    PANIC_NOTIFYING_READ,
    AUTH_FAILED,
    CUSTOM_VIBRATE,
    BATTERY_READ
}
