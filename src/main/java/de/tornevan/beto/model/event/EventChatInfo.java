package de.tornevan.beto.model.event;

/**
 * An event chat with the names of both parties, so each side can name its partner.
 */
public class EventChatInfo {

    /**
     * No constructor or setter exists; the fields are filled only through reflection.
     */
    private EventChat eventChat;
    private String userName;
    private String organisationName;

    public EventChat getEventChat() {
        return eventChat;
    }

    public String getUserName() {
        return userName;
    }

    public String getOrganisationName() {
        return organisationName;
    }
}
