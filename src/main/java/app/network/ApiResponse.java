package app.network;

import action.ActionType;

import org.json.JSONObject;

/**
 * This class presents response of request to server.
 */
public class ApiResponse {

    /**
     * Every field starts as null or false and changes only through its setter.
     */
    private String path;
    private ActionType type;
    private JSONObject body;
    private String authorization;
    private String method;
    private boolean showDialog;
    private boolean skipApiKeyHeader;

    /**
     * Get the request path
     *
     * @return:  the path of this request action
     */
    public String getPath() {
        return path;
    }

    /**
     * Get action type
     *
     * @return: type of this action (is {ActionType})
     */
    public ActionType getType() {
        return type;
    }

    /**
     * Get the Authorization header value.
     *
     * @return: the Authorization value
     */
    public String getAuthorization() {
        return authorization;
    }

    /**
     * Get the JSON body of the request.
     *
     * @return: the json object
     */
    public JSONObject getBody() {
        return body;
    }

    /**
     * Get the HTTP method of the request.
     *
     * @return: the method of this request
     */
    public String getMethod() {
        return method;
    }

    /**
     * Check whether the loading dialog shows for this request
     *
     * @return: true if shown, false otherwise
     */
    public boolean isShowDialog() {
        return showDialog;
    }

    /**
     * skipApiKeyHeader is never derived here. It is true only after setSkipApiKeyHeader(true), and
     * false for a fresh instance.
     */
    public boolean isSkipApiKeyHeader() {
        return skipApiKeyHeader;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public void setSkipApiKeyHeader(boolean skipApiKeyHeader) {
        this.skipApiKeyHeader = skipApiKeyHeader;
    }
}
