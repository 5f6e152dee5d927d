package de.tornevan.beto.backend.rest;

/**
 * The outcome of a RestRequestTask: its result, or the exception that ended it.
 */
public class RestTaskResult<T> {

    private T result;
    private Exception exception;

    /**
     * Takes Object, since a task without a result class passes the raw body string.
     */
    @SuppressWarnings("unchecked")
    public RestTaskResult(Object result) {
        // The cast is unchecked, so a result of the wrong type only fails where getResult's value
        // is used.
        this.result = (T) result;
    }

    public RestTaskResult(Exception exception) {
        this.exception = exception;
    }

    public boolean isException() {
        // A null result still counts as success; only a set exception marks failure.
        return exception != null;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
