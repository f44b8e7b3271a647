/*
 * Holds two mutable public static int fields with fixed hexadecimal values.
 */
package app.resources;

/** @noinspection ALL */
public abstract class ResourceIdsE {
  public static int resourceId1 = 0x7f130488;
  public static int resourceId2 = 0x7f130489;
}
