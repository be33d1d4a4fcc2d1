/*
 * Holds one integer resource identifier as a public compile-time constant.
 */
package app.resources;

public final class ResourceIds {

  // Resource identifier constant
  public static final int resourceId = 2131034263;
}
