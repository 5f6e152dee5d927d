/*
 * Collects the data for an event to be created: organisation id, name, description, date,
 * duration, location, participant and volunteer limits, and an info link. All values come in
 * through the constructor, and only infoLink can be changed afterwards.
 */
package de.tornevan.beto.model.event;

import de.tornevan.beto.model.B2GLocation;

import java.util.Date;

public class NewEvent {

    private int organizationId;
    private String name;
    private String description;
    private Date date;
    /**
     * Length of the event in minutes, e.g. 90 for an hour and a half.
     */
    private int durationInMinutes;
    private B2GLocation location;
    private int maxParticipants;
    private int maxVolunteers;
    private String infoLink;

    /**
     * No value is checked: limits and duration may be zero or negative. The Date is stored by
     * reference, so changing that object later changes this event.
     */
    public NewEvent(int organizationId, String name, String description, Date date, int durationInMinutes, B2GLocation location, int maxParticipants, int maxVolunteers, String infoLink) {
        this.organizationId = organizationId;
        this.name = name;
        this.description = description;
        this.date = date;
        this.durationInMinutes = durationInMinutes;
        this.location = location;
        this.maxParticipants = maxParticipants;
        this.maxVolunteers = maxVolunteers;
        this.infoLink = infoLink;
    }

    public int getOrganizationId() {
        return organizationId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    public int getDurationInMinutes() {
        return durationInMinutes;
    }

    public B2GLocation getLocation() {
        return location;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    public int getMaxVolunteers() {
        return maxVolunteers;
    }

    public String getInfoLink() {
        return infoLink;
    }

    public void setInfoLink(String infoLink) {
        this.infoLink = infoLink;
    }
}
