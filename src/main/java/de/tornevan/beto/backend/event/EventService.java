package de.tornevan.beto.backend.event;

import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.model.event.Event;
import de.tornevan.beto.model.event.EventBroadcastMessage;
import de.tornevan.beto.model.event.EventChat;
import de.tornevan.beto.model.event.EventInfo;
import de.tornevan.beto.model.event.EventParticipationResult;
import de.tornevan.beto.model.event.NewEvent;
import de.tornevan.beto.model.user.User;

import java.util.List;

/**
 * Server calls for events. Methods with a return value answer once the server has replied, and
 * most throw ServerConnectionException. sendBroadcastMessage instead reports failure as false.
 * Methods taking a RestRequestCallback return nothing and report through the callback, keyed by
 * the given request id.
 */
public interface EventService {

    /**
     * @param newEvent event to create
     * @param user user who creates event
     * @return created event
     * @throws ServerConnectionException in case of connect trouble
     */
    Event createEvent(NewEvent newEvent, User user) throws ServerConnectionException;

    /**
     * Sends newEvent as an update of the event with eventId on behalf of user. Returns the event
     * as the server sends it back and throws ServerConnectionException on connection trouble.
     */
    Event updateEvent(int eventId, NewEvent newEvent, User user) throws ServerConnectionException;

    /**
     * Fetches near events from server within given range.
     * @param longitude longitude of reference location
     * @param latitude latitude of reference location
     * @param distanceInKm range of reference location
     * @return found events
     * @throws ServerConnectionException in case of connection trouble
     */
    List<EventInfo> getNearEvents(double longitude, double latitude, double distanceInKm) throws ServerConnectionException;

    /**
     * Deletes a given event by handing a DELETE request to server.
     * @param eventId event to delete
     * @param user user who deletes
     * @param requestCallback request callback to notify about results
     * @param requestId request id for callback
     */
    void deleteEvent(int eventId, User user, RestRequestCallback<EventInfo> requestCallback, String requestId);

    /**
     * Participates the given user at the given event by handing POST request at app server.
     * @param eventId event to participate at
     * @param user user who wants to participate
     * @param requestCallback request callback for async request
     * @param requestId request id to use for async request
     */
    void participateAtEvent(int eventId, User user, RestRequestCallback<EventParticipationResult> requestCallback, String requestId);

    /**
     * Unregisters given user from participating the given event.
     * @param eventId event to participate at
     * @param user user who does not want to participate anymore
     * @param requestCallback request callback for async request
     * @param requestId request id to use for async request
     */
    void unregisterEvent(int eventId, User user, RestRequestCallback<EventInfo> requestCallback, String requestId);

    /**
     * Creates an event chat for the given event at server.
     * @param eventId id of event to create chat for
     * @param currentUser user who requests
     * @return created event chat
     * @throws ServerConnectionException in case of connection trouble
     */
    EventChat createChat(int eventId, User currentUser) throws ServerConnectionException;

    /**
     * Sends a broadcast message to all participants by handing a POST request to the server.
     * @param eventId event to send broadcast within
     * @param currentUser user who requests
     * @param message message to send in broadcast
     * @return information whether sending broadcast message was successful
     */
    boolean sendBroadcastMessage(int eventId, User currentUser, EventBroadcastMessage message);
}
