/* Stand-in for AppsFlyer 6's DeepLinkResult: the outcome of resolving a launch's deep link. */
package com.appsflyer.deeplink;

public class DeepLinkResult {
    public enum Status { FOUND, NOT_FOUND, ERROR }

    public enum Error { TIMEOUT, NETWORK, HTTP_STATUS_CODE, UNEXPECTED, DEVELOPER_ERROR }

    private final Status status;
    private final Error error;
    private final DeepLink deepLink;

    public DeepLinkResult(Status status, Error error, DeepLink deepLink) {
        this.status = status;
        this.error = error;
        this.deepLink = deepLink;
    }

    public Status getStatus() {
        return status;
    }

    public Error getError() {
        return error;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }
}
