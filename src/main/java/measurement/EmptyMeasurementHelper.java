/*
 * Offers one static method whose body does nothing when called.
 */
package measurement;

/** Holds an intentionally empty method. */
public abstract class EmptyMeasurementHelper {
  public static void placeholder() {}
}
