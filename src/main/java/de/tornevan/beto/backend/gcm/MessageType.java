/*
 * Kinds of push message; MessageHandler's switch has one case for each of these twelve constants.
 */
package de.tornevan.beto.backend.gcm;

public enum MessageType {
    NEW_AID_REQUEST, AID_REQUEST_INFO, DELETE_AID_REQUEST, DELETE_EVENT, EVENT_CHAT, CHAT_MESSAGE, UPDATE_EVENT,
    DELETE_EVENT_CHAT, AID_REQUEST_GONE, CHAT_LOCATION, INFO_MESSAGE, USER_CONFIRMED
}
