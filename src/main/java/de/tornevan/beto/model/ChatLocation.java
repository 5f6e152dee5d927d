/*
 * Pairs a chat id with a B2GLocation as a plain mutable holder; it defines no equals or hashCode,
 * so two instances compare by identity.
 */
package de.tornevan.beto.model;

public class ChatLocation {

    private int chatId;
    private B2GLocation location;

    public ChatLocation() {
    }

    public ChatLocation(int chatId, B2GLocation location) {
        this.chatId = chatId;
        this.location = location;
    }

    public int getChatId() {
        return chatId;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public B2GLocation getLocation() {
        return location;
    }

    public void setLocation(B2GLocation location) {
        this.location = location;
    }
}
