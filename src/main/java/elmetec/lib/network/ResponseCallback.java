/*
 * Receives either the body of a successful response or the failure of one request.
 */
package elmetec.lib.network;

/**
 * Receives either the response body or the failure of one request, on the main thread.
 */
public interface ResponseCallback {
    void error(Throwable throwable);

    void setResponse(Object response);
}
