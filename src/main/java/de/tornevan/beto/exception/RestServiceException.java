/*
 * Unchecked exception that carries only an integer response code, which is read back through
 * getResponseCode.
 */
package de.tornevan.beto.exception;

public class RestServiceException extends RuntimeException {

    private int responseCode;

    public RestServiceException(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

}
