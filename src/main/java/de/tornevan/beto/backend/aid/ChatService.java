package de.tornevan.beto.backend.aid;

import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.chat.NewChatMessage;
import de.tornevan.beto.model.chat.ReceivedChatMessage;
import de.tornevan.beto.model.user.User;

/**
 * Chat calls that report their outcome to the given callback together with requestIdToSend, so one
 * callback can tell results of several requests apart. deleteEventChat takes no callback and
 * reports nothing.
 */
public interface ChatService {

    /**
     * Sends a chat message to a user at the server.
     *
     * @param chatMessage     message to send
     * @param user            user who sends
     * @param callback        will be notified about result
     * @param requestIdToSend request id to send with [optional]
     */
    void sendChatMessage(NewChatMessage chatMessage, User user, RestRequestCallback<ReceivedChatMessage> callback, String requestIdToSend);

    /**
     * Deletes an event chat at the server.
     *
     * @param chatId id of chat to delete
     * @param user   user who deletes
     */
    void deleteEventChat(int chatId, User user);

    /**
     * Sends my own position
     * @param myLocation to send to server
     * @param chatId id of chat to send location within
     * @param user who send
     * @param callback will be notified
     * @param requestIdToSend request id to send with [optional]
     */
    void sendLocation(B2GLocation myLocation, int chatId, User user, RestRequestCallback<Void> callback, String requestIdToSend);
}
