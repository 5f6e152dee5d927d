/*
 * Audience for an event broadcast: everyone, only refugees, or only volunteers.
 */
package de.tornevan.beto.model.event;

public enum EventBroadcastType {
    TO_ALL,
    TO_REFUGEES,
    TO_VOLUNTEERS
}
