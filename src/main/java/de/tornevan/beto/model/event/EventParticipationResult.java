/*
 * Bundles an event's info with an event chat. Both are serializable types, so the whole result can
 * be serialized as long as the Event inside EventInfo is serializable.
 */
package de.tornevan.beto.model.event;

import java.io.Serializable;

public class EventParticipationResult implements Serializable {

    private EventInfo event;
    private EventChat eventChat;

    /**
     * Leaves both fields null until the setters are called.
     */
    public EventParticipationResult() {

    }

    public EventParticipationResult(EventInfo event, EventChat eventChat) {
        this.event = event;
        this.eventChat = eventChat;
    }

    public EventInfo getEvent() {
        return event;
    }

    public void setEvent(EventInfo event) {
        this.event = event;
    }

    public EventChat getEventChat() {
        return eventChat;
    }

    public void setEventChat(EventChat eventChat) {
        this.eventChat = eventChat;
    }
}
