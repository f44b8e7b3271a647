/*
 * Creates a WebTriggerRegistrationRequest.Builder by passing a list of WebTriggerParams and the
 * top origin Uri unchanged to its constructor. The list can be filled from builders that
 * WebTriggerParamsFactory returns once they are built.
 */
package measurement;

import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.List;

/** Factory class for creating WebTriggerRegistrationRequest.Builder instances. */
public abstract class WebTriggerRegistrationRequestFactory {

  /**
   * Creates a new WebTriggerRegistrationRequest.Builder.
   *
   * @param webTriggerParams List of WebTriggerParams.
   * @param topOriginUri Top origin Uri.
   * @return A Builder for WebTriggerRegistrationRequest.
   */
  public static WebTriggerRegistrationRequest.Builder create(
      List<WebTriggerParams> webTriggerParams, Uri topOriginUri) {
    return new WebTriggerRegistrationRequest.Builder(webTriggerParams, topOriginUri);
  }
}
