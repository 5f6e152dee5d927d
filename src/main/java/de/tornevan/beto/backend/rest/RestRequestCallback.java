package de.tornevan.beto.backend.rest;

/**
 * Listener for different states of the <code>RestRequestTask</code>. Contains the request´s <code>requestId</code>
 * to check it´s usefulness and a template <code>data</code> to handle the result data in the callback.
 */
public interface RestRequestCallback<T> {

    /**
     * Called if the request was successful with the result data.
     * @param data A template, containing the result data of the request
     * @param requestId The id of the request which was successful
     */
    void onRequestSuccess(T data, String requestId);

    /**
     * Called if the request failed with a specific exception.
     * @param exception The exception, which occurred during the request
     * @param requestId The id of the request which failed
     */
    void onRequestFail(Exception exception, String requestId);
}
