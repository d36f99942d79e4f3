/*
 * Callback contract through which RequestManagerPost reports queueing, a response body or an error
 * string.
 */
package ca.solredor.staffapp;

public interface RequestResultListener<T> {
        void onPreExecute();
        void getResult(T object);
        void onError(T object);
    }
