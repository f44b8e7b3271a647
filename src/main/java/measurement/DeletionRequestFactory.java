/*
 * Holds a single static call that returns a fresh DeletionRequest.Builder from the Android
 * measurement API, so callers never instantiate this abstract class.
 */
package measurement;

import android.adservices.measurement.DeletionRequest;

/** Factory class for creating DeletionRequest.Builder instances. */
public abstract class DeletionRequestFactory {

  /**
   * Creates a new DeletionRequest.Builder.
   *
   * @return A Builder for DeletionRequest.
   */
  public static DeletionRequest.Builder create() {
    return new DeletionRequest.Builder();
  }
}
