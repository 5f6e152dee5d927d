/*
 * Describes the chat between a user and an organisation for one event: its own id, the event id,
 * both party ids and each side's language code. Chat.getId returns the id field for event chats.
 * The class is serializable, as is EventParticipationResult, which holds it.
 */
package de.tornevan.beto.model.event;

import java.io.Serializable;

public class EventChat implements Serializable {

    private int eventId;
    private int id;
    private String organisationLanguageCode;
    private String userLanguageCode;
    private int organisationId;
    private int userId;

    public EventChat() {

    }

    /**
     * eventId is not a parameter here, so it stays 0 until setEventId is called; the no-argument
     * constructor leaves every field at its default.
     */
    public EventChat(int id, String organisationLanguageCode, String userLanguageCode, int organisationId, int userId) {
        this.id = id;
        this.organisationLanguageCode = organisationLanguageCode;
        this.userLanguageCode = userLanguageCode;
        this.organisationId = organisationId;
        this.userId = userId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getId() {
        return id;
    }

    /**
     * The parameter is the chat id; it sets the same field that getId and Chat.getId return.
     */
    public void setId(int chatId) {
        this.id = chatId;
    }

    public String getOrganisationLanguageCode() {
        return organisationLanguageCode;
    }

    public void setOrganisationLanguageCode(String organisationLanguageCode) {
        this.organisationLanguageCode = organisationLanguageCode;
    }

    public String getUserLanguageCode() {
        return userLanguageCode;
    }

    public void setUserLanguageCode(String userLanguageCode) {
        this.userLanguageCode = userLanguageCode;
    }

    public int getOrganisationId() {
        return organisationId;
    }

    public void setOrganisationId(int organisationId) {
        this.organisationId = organisationId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
