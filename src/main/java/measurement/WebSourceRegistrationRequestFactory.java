/*
 * Creates a WebSourceRegistrationRequest.Builder by passing a list of WebSourceParams and the top
 * origin Uri unchanged to the builder constructor. The list can hold objects built from builders
 * that WebSourceParamsFactory returns.
 */
package measurement;

import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.net.Uri;

import java.util.List;

/** Factory class for creating WebSourceRegistrationRequest.Builder instances. */
public abstract class WebSourceRegistrationRequestFactory {

  /**
   * Creates a new WebSourceRegistrationRequest.Builder.
   *
   * @param webSourceParams List of WebSourceParams.
   * @param topOriginUri Top origin Uri.
   * @return A Builder for WebSourceRegistrationRequest.
   */
  public static WebSourceRegistrationRequest.Builder create(
      List<WebSourceParams> webSourceParams, Uri topOriginUri) {
    return new WebSourceRegistrationRequest.Builder(webSourceParams, topOriginUri);
  }
}
