/*
 * Names the four HTTP methods RestRequestTask can build requests for.
 */
package de.tornevan.beto.backend.rest;

public enum RestRequestType {
    GET,
    POST,
    PUT,
    DELETE
}
