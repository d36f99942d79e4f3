/*
 * Callbacks PostRequest fires: before sending, on true status, false status, or error.
 */
package ca.solredor.staffapp.RequestManager;

public interface PostRequestListener<T> {
    void onResult(T result);
    void onError(T result);
    void onStatusFalse();
    void onPreRequest();
}
