/*
 * Lists scan states, including scanning for the first device and device found.
 */
package za.co.velravex.risk360;

enum ScanState {
    NONE,
    SCANNING,
    NOT_SCANNING,
    SCAN_FOR_FIRST,
    STOP_SCAN,
    DEVICE_FOUND
}
