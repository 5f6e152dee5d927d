/*
 * Checked IOException subtype tagged with an ErrorCode; UserServiceImpl throws it with
 * NO_SERVER_CONNECTION for failed request results and UNKNOWN_ERROR for interrupted or failed
 * waits.
 */
package de.tornevan.beto.exception;

import java.io.IOException;

public class ServerConnectionException extends IOException {

    private ErrorCode errorCode;

    public ServerConnectionException(ErrorCode errorCode, Exception cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public ServerConnectionException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
