package de.tornevan.beto.model.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one chat, the partner's name and how many messages from the partner are unread.
 */
public class ChatHistory {

    private String contactName;
    private List<ChatMessage> chatMessages = new ArrayList<>();
    private int newMessages;

    public ChatHistory(String contactName) {
        this.contactName = contactName;
    }

    public String getContactName() {
        return contactName;
    }

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    /**
     * Messages not from me count as new until resetNewMessages is called.
     */
    public void addChatMessage(ChatMessage chatMessage) {
        chatMessages.add(chatMessage);
        if (!chatMessage.isFromMe()) {
            newMessages++;
        }
    }

    public int getNewMessages() {
        return newMessages;
    }

    public void resetNewMessages() {
        newMessages = 0;
    }
}
