/*
 * Holds one mutable public static int set to a fixed hexadecimal value.
 */
package app.resources;

/** @noinspection ALL */
public abstract class ResourceIdsA {
  public static int resourceId = 0x7f0800ad;
}
