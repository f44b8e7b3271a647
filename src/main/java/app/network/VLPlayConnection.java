/*
 * Sends API requests on a background thread and reports results on the main thread.
 * dispatchRequest packs the arguments into an ApiResponse. A RequestTask may show a loading
 * dialog, then calls the inherited request method on the worker thread. Back on the main thread,
 * handleResponse turns the body and connection state into onSuccess or onError on the callback. It
 * then polls the inherited queue and runs the next entry. The executor and handler are static, so
 * all instances share one worker thread, and their network calls run one at a time in submission
 * order.
 */
package app.network;

import action.ActionType;
import action.ConnectionErrorType;
import api.ApiCallback;
import app.dialog.LoadingDialog;
import app.sdk.SdkUtils;
import app.util.ErrorMessages;
import app.util.JsonUtil;
import app.util.ResultCodes;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Main connection handler for API requests.
 *
 * Handles:
 * - Request queuing
 * - Loading dialog (auto show/hide)
 * - Error handling and callbacks
 * - Background thread execution with main thread callbacks
 */
public class VLPlayConnection extends ApiConnection {

    /**
     * Holds at most one dialog per connection: showDialog dismisses any earlier one first.
     */
    private LoadingDialog progressDialog;
    /**
     * Shared by every instance, so requests from different connections never run in parallel.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VLPlayConnection(Context context, ApiCallback callback) {
        super(context, callback);
    }

    /**
     * Notify callback of error
     */
    private void notifyListener(final ActionType actionType, final ConnectionErrorType errorType, final int code, final String message, final String response) {
        // Called only from handleResponse, which runs on the main thread, so onError is delivered
        // there too.
        if (getCallback() != null) {
            getCallback().onError(actionType, code, message, response);
        }
    }

    /**
     * Dismiss loading dialog
     */
    private void dismissDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            SdkUtils.logDebug("VLPlayConnection: " + ex.getMessage());
        } finally {
            // Cleared in finally, so even if dismiss throws, the next showDialog builds a new
            // dialog.
            progressDialog = null;
        }
    }

    /**
     * Show loading dialog
     */
    private void showDialog() {
        if (getContext() != null) {
            dismissDialog();
            // Assumes the context is an Activity; any other context fails this cast. No dialog is
            // shown while the activity is finishing.
            if (!((Activity) getContext()).isFinishing()) {
                progressDialog = new LoadingDialog(getContext());
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    //region Request Task

    /**
     * Internal request task that runs network call in background
     */
    private class RequestTask {
        private final ApiResponse requestData;

        public RequestTask(ApiResponse data) {
            this.requestData = data;
        }

        private String fetchResponse() {
            // With no network, the state becomes NO_INTERNET and "" is returned. handleResponse
            // then takes the last branch and reports code 100.
            if (SdkUtils.isNetworkAvailable(getContext())) {
                if (hasRequestData()) {
                    return request(
                        requestData.getPath(),
                        String.valueOf(requestData.getBody()),
                        requestData.getMethod(),
                        requestData.getAuthorization(),
                        requestData.getType(),
                        requestData.isSkipApiKeyHeader()
                    );
                }
                // Null request data yields an empty body, which handleResponse treats like a
                // failed connection.
                return "";
            } else {
                setConnectionState(ConnectionErrorType.TYPE_CONNECTION_NO_INTERNET);
                return "";
            }
        }

        private boolean hasRequestData() {
            return requestData != null;
        }

        private void handleResponse(String response) {
            SdkUtils.logDebug("String Response:-----: " + response);
            // requestData must be non-null here, because it is read without a check.
            if (requestData.isShowDialog()) {
                dismissDialog();
            }
            // Example: body {"statusCode":0} with state TYPE_CONNECTION calls onSuccess.
            // statusCode 5 goes to onError with text from ErrorMessages. A non-empty body under
            // any other state also goes to onError, even when statusCode is 0.
            if (getCallback() != null && !response.isEmpty()) {
                int statusCode = JsonUtil.getStatusCode(response);
                String statusMessage = JsonUtil.getMessage(response);
                if (getConnectionState() == ConnectionErrorType.TYPE_CONNECTION) {
                    if (statusCode == 0) {
                        getCallback().onSuccess(requestData.getType(), response);
                    } else {
                        String message = ErrorMessages.getErrorMessage(getContext(), statusCode, statusMessage);
                        notifyListener(requestData.getType(), getConnectionState(), statusCode, message, response);
                    }
                } else {
                    String message = ErrorMessages.getErrorMessage(getContext(), statusCode, statusMessage);
                    notifyListener(requestData.getType(), getConnectionState(), statusCode, message, response);
                }
            } else if (getConnectionState().equals(ConnectionErrorType.TYPE_CONNECTION_ERROR_401)) {
                String sessionExpiredMessage = "Phiên đăng nhập đã hết. Bạn vui lòng đăng nhập lại";
                notifyListener(requestData.getType(), getConnectionState(), ResultCodes.CODE_SESSION_EXPIRED, sessionExpiredMessage, response);
            } else {
                String message = "Không thể kết nối đến server. Vui lòng thử lại sau";
                // Any other empty-body case uses the fixed code 100.
                notifyListener(requestData.getType(), getConnectionState(), 100, message, response);
            }
            // Continue with the next queued request, if any
            if (getQueueSize() > 0) {
                // The next request starts only after the current one is handled, so queued
                // requests run strictly in order.
                String elem = VLPlayConnection.this.pollMessage();
                ApiResponse entry = VLPlayConnection.this.getEntry(elem);
                executeRequest(entry);
            }
        }

        private void showProgressIfNeeded() {
            if (hasRequestData() && requestData.isShowDialog()) {
                showDialog();
            }
        }

        public void execute() {
            // The dialog is shown on the calling thread before the background work starts, so
            // callers that show a dialog must be on the main thread.
            showProgressIfNeeded();
            // Execute network request in background thread
            executor.execute(() -> {
                final String response = fetchResponse();
                // Post result to Main thread
                mainHandler.post(() -> {
                    handleResponse(response);
                });
            });
        }
    }

    /**
     * Execute request (network call runs in background thread)
     */
    private void executeRequest(ApiResponse request) {
        RequestTask task = new RequestTask(request);
        task.execute();
    }

    //endregion

    //region Public API

    /**
     * Send API request
     */
    public void sendRequest(ActionType type, JSONObject body, String path, String method) {
        // Always shows the loading dialog and sends an empty Authorization value.
        boolean isShowDialog = true;
        // An empty Authorization value is passed through unchanged to request.
        String authorization = "";
        sendRequestWithOptions(type, path, body, method, isShowDialog, authorization);
    }

    /**
     * Send API request
     */
    public void sendRequestWithExtra(ActionType type, JSONObject body, String path, String method, String authorization) {
        boolean isShowDialog = true;
        sendRequestWithOptions(type, path, body, method, isShowDialog, authorization);
    }

    /**
     * Send API request with all options
     */
    public void sendRequestWithOptions(ActionType type, String path, JSONObject body, String method, boolean showDialog, String authorization) {
        // The public send methods never skip the api key header. Only a direct dispatchRequest call
        // can set skipApiKeyHeader to true.
        boolean skipApiKeyHeader = false;
        dispatchRequest(type, path, body, method, showDialog, authorization, skipApiKeyHeader);
    }

    /**
     * Build the request data and execute it
     */
    public void dispatchRequest(ActionType type, String path, JSONObject body, String method, boolean showDialog, String authorization, boolean skipApiKeyHeader) {
        // ApiResponse is used here as the holder for the outgoing request's settings.
        ApiResponse request = new ApiResponse();
        request.setType(type);
        request.setPath(path);
        request.setBody(body);
        request.setMethod(method);
        request.setShowDialog(showDialog);
        request.setAuthorization(authorization);
        request.setSkipApiKeyHeader(skipApiKeyHeader);
        // Starts the task right away; dispatchRequest does not add to the queue that
        // handleResponse drains.
        executeRequest(request);
    }

    //endregion
}
