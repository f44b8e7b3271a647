/*
 * Holds seven public static int fields set to fixed hexadecimal values; they are not final and can
 * be reassigned at runtime.
 */
package app.resources;

/** @noinspection ALL */
public abstract class ResourceIdsD {
  public static int resourceId1 = 0x7f120088;
  public static int resourceId2 = 0x7f12008a;
  public static int resourceId3 = 0x7f12008b;
  public static int resourceId4 = 0x7f12008e;
  public static int resourceId5 = 0x7f12009b;
  public static int resourceId6 = 0x7f12009c;
  public static int resourceId7 = 0x7f12009d;
}
