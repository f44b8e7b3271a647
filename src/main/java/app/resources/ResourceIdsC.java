/*
 * Holds four mutable public static int fields, each initialised to a fixed hexadecimal value.
 */
package app.resources;

/** @noinspection ALL */
public abstract class ResourceIdsC {
  public static int resourceId1 = 0x7f0c0025;
  public static int resourceId2 = 0x7f0c0026;
  public static int resourceId3 = 0x7f0c0027;
  public static int resourceId4 = 0x7f0c0028;
}
