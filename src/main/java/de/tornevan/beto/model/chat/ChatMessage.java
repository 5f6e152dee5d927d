/*
 * Holds one message as the chat view shows it, either built from a server message or composed
 * locally. Messages built from server data get the server id and status SENT. Local messages carry
 * a local id and a status given by the caller, while serverMessageId stays 0 until it is set.
 */
package de.tornevan.beto.model.chat;

import de.tornevan.beto.model.Language;

import java.util.Date;

public class ChatMessage {
    private long serverMessageId; // Id on the server
    private boolean fromMe;
    private String content;
    private Language language;
    private Date sendTime;
    private MessageStatus status;
    /**
     * Set only by the second constructor or the setter; it stays null for messages built from a
     * ReceivedChatMessage.
     */
    private String localMessageId;

    /**
     * Own messages keep their original text even when a translation arrived. In both cases the
     * language comes from the received message's code, and localMessageId stays null.
     */
    public ChatMessage(ReceivedChatMessage recMessage, boolean fromMe){
        this.serverMessageId = recMessage.getMessageId();
        this.fromMe = fromMe;
        // Messages from the other chat party are replaced by their translated version, if there is one
        if(!fromMe && recMessage.hasTranslatedContent()) {
            this.content = recMessage.getTranslatedContent();
        }
        else this.content = recMessage.getContent();
        this.language = recMessage.getLanguage();
        this.sendTime = recMessage.getSendTime();
        this.status = MessageStatus.SENT;
    }

    /**
     * No server id is passed, so serverMessageId keeps its default 0 until setServerMessageId is
     * called. The status is whatever the caller supplies, such as PENDING.
     */
    public ChatMessage(boolean fromMe, String content, Language language, Date sendTime, String localMessageId, MessageStatus status){
        this.fromMe = fromMe;
        this.content = content;
        this.language = language;
        this.sendTime = sendTime;
        this.localMessageId = localMessageId;
        this.status = status;
    }

    public Language getLanguage() {return language;}
    public void setLanguage(Language language) { this.language = language; }
    public boolean isFromMe() {
        return fromMe;
    }
    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public Date getSendTime() { return sendTime; }
    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
    public String getLocalMessageId() {
        return localMessageId;
    }
    public void setLocalMessageId(String localMessageId) { this.localMessageId = localMessageId; }
    public long getServerMessageId() { return serverMessageId; }
    public void setServerMessageId(long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }
    public MessageStatus getStatus() {
        return status;
    }
    public void setStatus(MessageStatus status) {
        this.status = status;
    }
}
