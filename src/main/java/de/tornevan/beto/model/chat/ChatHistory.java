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

    /**
     * A new chat counts as news until it is read.
     */
    public ChatHistory(String contactName) {
        this.contactName = contactName;
        this.newMessages = 1;
    }

    public String getContactName() {
        return contactName;
    }

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    /**
     * Messages not from me count as new until resetNewMessages is called. A message the history
     * already holds under its server id (my own, coming back by push) is not added again.
     */
    public void addChatMessage(ChatMessage chatMessage) {
        // Every held message is checked, so adding takes longer as the history grows.
        for (ChatMessage held : chatMessages) {
            // An id of 0 or below means no server id yet, so such messages are never taken as
            // duplicates.
            if (chatMessage.getServerMessageId() > 0 && held.getServerMessageId() == chatMessage.getServerMessageId()) {
                return;
            }
        }
        chatMessages.add(chatMessage);
        if (!chatMessage.isFromMe()) {
            // Counted only once actually added, so a repeated message never raises the count.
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
