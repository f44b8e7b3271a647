package app.network;

import action.ActionType;

import org.json.JSONObject;

/**
 * This class presents response of request to server.
 */
public class ApiResponse {

    /**
     * Every field starts as null or false and changes only through its setter. Nothing checks that
     * success, message and json agree with each other.
     */
    private String label;
    private ActionType type;
    private JSONObject json;
    private String message;
    private String tag;
    private boolean success;
    private boolean cached;

    /**
     * Get action label
     *
     * @return:  the label of this request action
     */
    public String getLabel() {
        return label;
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
     * Get message of the response.
     *
     * @return: the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get json object of the response.
     *
     * @return: the json object
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * Get tag of request.
     *
     * @return: the tag of this request
     */
    public String getTag() {
        return tag;
    }

    /**
     * Check this action is sucessfull or not
     *
     * @return: true if success, false otherwise
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * cached is never derived here. It is true only after setCached(true), and false for a fresh
     * instance.
     */
    public boolean isCached() {
        return cached;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
