/*
 * One callback that hands back a message string and an exception together.
 */
package ca.solredor.staffapp.LongRunning;

public interface LongRunningActionCallback {
    void onLongRunningActionFinished(String message, Exception exception);
}
