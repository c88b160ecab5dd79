/*
 * Receives the outcome of a closed login web view: a payload on success or a message on error.
 */
package soldelin.core.loginhub;

public interface CloseCallback {
    void onSuccess(String payload);

    void onError(String message);
}
