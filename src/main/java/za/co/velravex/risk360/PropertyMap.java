/*
 * HashMap from string keys to arbitrary object values, with no added behavior.
 */
package za.co.velravex.risk360;

import java.util.HashMap;

class PropertyMap extends HashMap<String, Object> {
}
