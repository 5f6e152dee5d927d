/*
 * Wraps either an aid request or an event chat, together with its message history and a deleted
 * flag. Each constructor sets one of the two references and nulls the other, and isEventChat and
 * getId branch on which one is present.
 */
package de.tornevan.beto.model.chat;

import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.event.EventChat;

/**
 * Represents a chat that belongs either to an aid request or to an event.
 */

public class Chat {

    private boolean deleted;

    //Only one of these is set at all times
    private AidRequestInfo aidRequest;
    private EventChat eventChat;

    private ChatHistory chatHistory;

    public Chat(AidRequestInfo aidRequest, ChatHistory chatHistory) {
        this.aidRequest = aidRequest;
        this.chatHistory = chatHistory;
        this.eventChat = null;
    }

    public Chat(EventChat eventChat, ChatHistory chatHistory) {
        this.eventChat = eventChat;
        this.chatHistory = chatHistory;
        this.aidRequest = null;
    }

    public boolean isEventChat() {
        return eventChat != null;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Returns the event chat's id or the aid request's request id. Nothing keeps these two sources
     * from yielding the same number, so lookups also compare isEventChat. A NullPointerException
     * follows if the chosen reference was passed in as null.
     */
    public int getId() {
        if(isEventChat()) return eventChat.getId();
        else return aidRequest.getRequestId();
    }

    public AidRequestInfo getAidRequest() {
        return aidRequest;
    }

    public void setAidRequest(AidRequestInfo aidRequest) {
        this.aidRequest = aidRequest;
    }

    public ChatHistory getChatHistory() {
        return chatHistory;
    }

    public void setChatHistory(ChatHistory chatHistory) {
        this.chatHistory = chatHistory;
    }

    public EventChat getEventChat() {
        return eventChat;
    }
}
