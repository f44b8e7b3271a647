/*
 * Creates a WebTriggerParams.Builder by handing the given Uri directly to its constructor; further
 * configuration and the build call are left to the caller.
 */
package measurement;

import android.adservices.measurement.WebTriggerParams;
import android.net.Uri;

/** Factory class for creating WebTriggerParams.Builder instances. */
public abstract class WebTriggerParamsFactory {

  /**
   * Creates a new WebTriggerParams.Builder.
   *
   * @param webTriggerParamsBuilder The Uri passed to the builder.
   * @return A Builder for WebTriggerParams.
   */
  public static WebTriggerParams.Builder create(Uri webTriggerParamsBuilder) {
    return new WebTriggerParams.Builder(webTriggerParamsBuilder);
  }
}
