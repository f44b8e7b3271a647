/*
 * Enumerates six connection states reported for a request, including timeout and no-internet
 * cases.
 */
package action;

/** State of the last request of an ApiConnection. */
public enum ConnectionErrorType {
    TYPE_CONNECTION,
    TYPE_CONNECTION_ERROR,
    TYPE_CONNECTION_ERROR_401,
    TYPE_CONNECTION_NOT_CONNECT_SERVER,
    TYPE_CONNECTION_TIMEOUT,
    TYPE_CONNECTION_NO_INTERNET
}
