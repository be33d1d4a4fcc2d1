/*
 * HashMap from DeviceInfo keys to integer values, with no added behavior.
 */
package za.co.velravex.risk360;

import java.util.HashMap;

class DeviceRssiMap extends HashMap<DeviceInfo, Integer> {

}
