/*
 * String map keyed by "name" and "address", filled from a BluetoothDevice.
 */
package za.co.velravex.risk360;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

class ScanDevice extends HashMap<String, String> {
    String address;

    ScanDevice() {
        // The map is still empty during construction, so this field starts null, and fromDevice
        // leaves it unchanged.
        this.address = this.get("address");
    }

    void fromDevice(BluetoothDevice device) {
        this.put("name", device.getName());
        this.put("address", device.getAddress());
    }
}
