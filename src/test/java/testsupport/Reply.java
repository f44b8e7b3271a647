/*
 * Records one request's outcome from ApiCallback. Both callbacks set done last, and all fields are
 * volatile, so a polling thread that sees done also sees body and code.
 */
package testsupport;

import action.ActionType;
import api.ApiCallback;

/** The one answer of a request. */
public class Reply implements ApiCallback {
    public volatile boolean done;
    public volatile boolean success;
    public volatile int code;
    public volatile String body;

    @Override
    public void onSuccess(ActionType type, String body) {
        this.body = body;
        success = true;
        done = true;
    }

    @Override
    public void onError(ActionType type, int code, String message, String body) {
        this.code = code;
        this.body = body;
        done = true;
    }
}
