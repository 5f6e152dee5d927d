/*
 * Holds an event's data in private fields read through getters. No constructor or setter is shown;
 * update is the only method here that writes the fields, copying every one of the eleven from
 * another Event, so an object already held elsewhere keeps its identity while taking the new data.
 * The two formatted getters render the same date field with fixed German-locale patterns.
 */
package de.tornevan.beto.model.event;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An event as the server stores it; maxParticipants is -1 when there is no limit.
 */
public class Event implements Serializable {

    private int id;
    private String name;
    private String description;
    private Date date;
    private int durationInMinutes;
    private double latitude;
    private double longitude;
    private String locationString;
    /**
     * A value of -1 means the event has no participant limit, so checks for a full event must
     * treat it apart.
     */
    private int maxParticipants;
    private int currentParticipants;
    private String infoLink;

    public int getId() {
        return id;
    }

    public String getEventName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The date as dd.MM.yyyy.
     */
    public String getDateFormatted() {
        // A new SimpleDateFormat is made on each call, since that class keeps state while
        // formatting and is not thread-safe.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(date);
    }

    /**
     * The time as HH:mm.
     */
    public String getTimeFormatted() {
        // HH is the 24-hour clock, so a quarter past two in the afternoon gives 14:15.
        return new SimpleDateFormat("HH:mm", Locale.GERMAN).format(date);
    }

    public int getDurationInMinutes() {
        return durationInMinutes;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLocationString() {
        return locationString;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    public int getCurrentParticipants() {
        return currentParticipants;
    }

    public String getInfoLink() {
        return infoLink;
    }

    /**
     * Takes over every field of the given event.
     */
    public void update(Event event) {
        // The id is taken too, so after update this object stands for the given event even if the
        // ids differed.
        this.id = event.id;
        this.name = event.name;
        this.description = event.description;
        this.date = event.date;
        this.durationInMinutes = event.durationInMinutes;
        this.latitude = event.latitude;
        this.longitude = event.longitude;
        this.locationString = event.locationString;
        this.maxParticipants = event.maxParticipants;
        this.currentParticipants = event.currentParticipants;
        this.infoLink = event.infoLink;
    }
}
