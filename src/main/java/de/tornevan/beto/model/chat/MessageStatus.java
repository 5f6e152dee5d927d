/*
 * Delivery state of a ChatMessage; messages built from server data start as SENT.
 */
package de.tornevan.beto.model.chat;

public enum MessageStatus {
    PENDING,
    SENT,
    FAILED
}
