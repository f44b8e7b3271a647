/*
 * Receives the outcome of one API request: onSuccess gets the action type and body, and onError
 * also gets a code and message.
 */
package api;

import action.ActionType;

/** Result of one API request, delivered on the main thread by VLPlayConnection. */
public interface ApiCallback {
    void onSuccess(ActionType type, String body);

    void onError(ActionType type, int code, String message, String body);
}
