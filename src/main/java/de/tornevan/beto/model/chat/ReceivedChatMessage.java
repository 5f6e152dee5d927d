/*
 * Holds a chat message as received, filled in through setters since it has no explicit
 * constructor. ChatMessage's first constructor reads its id, content or translation, language and
 * send time. chatId together with eventMessage names the target chat.
 */
package de.tornevan.beto.model.chat;

import de.tornevan.beto.model.Language;

import java.util.Date;

public class ReceivedChatMessage {
    private int chatId;
    private boolean eventMessage;
    private long messageId;
    private String content;
    /**
     * Not copied into ChatMessage, which keeps only a fromMe flag supplied by the caller.
     */
    private int senderId;
    private String languageCode;
    private String translatedContent;
    private Date sendTime;

    public boolean isEventMessage() {
        return eventMessage;
    }

    public void setEventMessage(boolean eventMessage) {
        this.eventMessage = eventMessage;
    }

    /**
     * Only null means no translation; an empty string still counts as a translation and would
     * replace the content in ChatMessage.
     */
    public boolean hasTranslatedContent() {
        return translatedContent != null;
    }

    public String getTranslatedContent() {
        return translatedContent;
    }

    public void setTranslatedContent(String translatedContent) {
        this.translatedContent = translatedContent;
    }

    /**
     * Builds a new Language from the stored code on each call instead of keeping one, so the
     * result follows the latest setLanguageCode.
     */
    public Language getLanguage() {
        return new Language(languageCode);
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getChatId() {
        return chatId;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
}
