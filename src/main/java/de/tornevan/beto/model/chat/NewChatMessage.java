/*
 * Carries the text and language of a message to be sent to a chat, with no id, sender or time of
 * its own.
 */
package de.tornevan.beto.model.chat;

import de.tornevan.beto.model.Language;

public class NewChatMessage {
    /**
     * chatId is read together with eventMessage, as Chats.getChatById does, because an aid request
     * chat and an event chat can share the same id number.
     */
    private int chatId;
    boolean eventMessage;
    private String content;
    private Language language;

    public NewChatMessage(int chatId, boolean eventMessage, String content, Language language) {
        this.chatId = chatId;
        this.eventMessage = eventMessage;
        this.content = content;
        this.language = language;
    }

    public boolean isEventMessage() {
        return eventMessage;
    }

    public void setEventMessage(boolean eventMessage) {
        this.eventMessage = eventMessage;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public int getChatId() {
        return chatId;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
