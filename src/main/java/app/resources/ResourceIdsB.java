/*
 * Holds six public static int fields with fixed hexadecimal values; none is final, so any code may
 * reassign them.
 */
package app.resources;

/** @noinspection ALL */
public abstract class ResourceIdsB {
  public static int resourceId1 = 0x7f09008f;
  public static int resourceId2 = 0x7f0900a8;
  public static int resourceId3 = 0x7f0900a9;
  public static int resourceId4 = 0x7f0900aa;
  public static int resourceId5 = 0x7f0900b3;
  public static int resourceId6 = 0x7f0901fb;
}
