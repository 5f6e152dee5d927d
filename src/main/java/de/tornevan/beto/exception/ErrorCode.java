/*
 * Error categories that ServerConnectionException carries: no server connection, or an unknown
 * error.
 */
package de.tornevan.beto.exception;

public enum ErrorCode {

    NO_SERVER_CONNECTION, UNKNOWN_ERROR

}
