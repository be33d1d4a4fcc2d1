/*
 * HashMap from ScanDevice keys to integer values, with no added behavior.
 */
package za.co.velravex.risk360;

import java.util.HashMap;

class DeviceStateMap extends HashMap<ScanDevice, Integer> {

}
