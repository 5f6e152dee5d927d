/*
 * Pairs an Event with its organisation's name. Java serialization of an instance fails with
 * NotSerializableException unless the Event it holds is serializable too.
 */
package de.tornevan.beto.model.event;

import java.io.Serializable;

public class EventInfo implements Serializable {

    private Event event;
    private String organisationName;

    public EventInfo(Event event, String organisationName) {
        this.event = event;
        this.organisationName = organisationName;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public String getOrganisationName() {
        return organisationName;
    }

    public void setOrganisationName(String organisationName) {
        this.organisationName = organisationName;
    }
}
