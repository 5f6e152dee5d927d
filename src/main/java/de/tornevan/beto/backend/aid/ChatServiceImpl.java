/*
 * Sends chat messages and locations, and deletes event chats, through RestRequestTask on URIs
 * under /db/rest/chat that carry key and userId query parameters. The methods differ in whether
 * they wait. sendChatMessage and deleteEventChat start their task and return at once. sendLocation
 * waits with get() and reports a failed wait to the caller's callback, using the given request id.
 */
package de.tornevan.beto.backend.aid;

import android.support.annotation.NonNull;

import de.tornevan.beto.backend.AbstractService;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.rest.RestRequestTask;
import de.tornevan.beto.backend.rest.RestRequestType;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.chat.NewChatMessage;
import de.tornevan.beto.model.chat.ReceivedChatMessage;
import de.tornevan.beto.model.user.User;

import java.util.concurrent.ExecutionException;

public class ChatServiceImpl extends AbstractService implements ChatService {

    @NonNull
    private ConnectivityRetryManager retryManager;

    public ChatServiceImpl(@NonNull ConnectivityRetryManager retryManager) {
        this.retryManager = retryManager;
    }

    @Override
    public void sendChatMessage(NewChatMessage chatMessage, User user, RestRequestCallback<ReceivedChatMessage> callback, String requestIdToSend) {
        // The callback and the optional request id are handed to the task; this method neither
        // waits nor reports anything itself.
        RestRequestTask<ReceivedChatMessage> sendChatMessageTask = new RestRequestTask<>(RestRequestType.POST, getSendChatMessagePath(user.getId(), user.getAuthKey()), true, retryManager, callback, requestIdToSend, ReceivedChatMessage.class);
        sendChatMessageTask.execute(chatMessage);
    }

    private String getSendChatMessagePath(int userId, String userKey) {
        return getUriBuilder()
                .appendPath("chat")
                .appendQueryParameter("key", userKey)
                .appendQueryParameter("userId", "" + userId)
                .toString();
    }

    @Override
    public void deleteEventChat(int chatId, User user) {
        // No callback is given, so the caller learns nothing about the outcome; for chat 5 and
        // user 3 the URI ends /chat/eventChat/5?key=...&userId=3.
        new RestRequestTask<>(RestRequestType.DELETE, getDeleteEventChatPath(chatId, user.getId(), user.getAuthKey()), true, retryManager, Void.class).execute();
    }

    private String getDeleteEventChatPath(int chatId, int userId, String userKey) {
        return getUriBuilder()
                .appendPath("chat")
                .appendPath("eventChat")
                .appendPath(chatId + "")
                .appendQueryParameter("key", userKey)
                .appendQueryParameter("userId", "" + userId)
                .toString();
    }

    @Override
    public void sendLocation(B2GLocation myLocation, int chatId, User user, RestRequestCallback<Void> callback, String requestIdToSend) {
        try {
            RestRequestTask<Void> sendLocationTask = new RestRequestTask<>(RestRequestType.POST, getSendLocationPath(chatId, user.getId(), user.getAuthKey()), false, retryManager, callback, requestIdToSend, Void.class);
            // get() waits for the task; only an interrupted or failed wait is reported below,
            // through the same callback the task holds.
            sendLocationTask.execute(myLocation).get();
        } catch (InterruptedException | ExecutionException e) {
            callback.onRequestFail(e, requestIdToSend);
        }
    }

    private String getSendLocationPath(int chatId, int userId, String userKey) {
        // For chat 5 this yields .../db/rest/chat/5/location, with key and userId appended.
        return getUriBuilder()
                .appendPath("chat")
                .appendPath("" + chatId)
                .appendPath("location")
                .appendQueryParameter("key", userKey)
                .appendQueryParameter("userId", "" + userId)
                .toString();
    }
}
