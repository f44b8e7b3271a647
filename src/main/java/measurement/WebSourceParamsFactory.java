/*
 * Creates a WebSourceParams.Builder by passing the given Uri straight to the builder constructor;
 * the caller sets the remaining fields and calls build on the result.
 */
package measurement;

import android.adservices.measurement.WebSourceParams;
import android.net.Uri;

/** Factory class for creating WebSourceParams.Builder instances. */
public abstract class WebSourceParamsFactory {

  /**
   * Creates a new WebSourceParams.Builder.
   *
   * @param webSourceParamsBuilder The Uri passed to the builder.
   * @return A Builder for WebSourceParams.
   */
  public static WebSourceParams.Builder create(Uri webSourceParamsBuilder) {
    return new WebSourceParams.Builder(webSourceParamsBuilder);
  }
}
