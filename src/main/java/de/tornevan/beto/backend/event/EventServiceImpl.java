/*
 * Implements the event calls against the REST backend on URIs under /db/rest/event. Methods that
 * return a value start a RestRequestTask and wait with get(). A failure the task reports becomes a
 * ServerConnectionException with NO_SERVER_CONNECTION, and a failed wait becomes UNKNOWN_ERROR.
 * The callback methods pass the caller's callback and request id into the task and report only a
 * failed wait themselves. sendBroadcastMessage instead turns every failure into false. The Gson
 * built once in the constructor, which reads dates as epoch milliseconds, is used only to parse
 * the nearby-events list.
 */
package de.tornevan.beto.backend.event;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import de.tornevan.beto.backend.AbstractService;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.rest.RestRequestTask;
import de.tornevan.beto.backend.rest.RestRequestType;
import de.tornevan.beto.backend.rest.RestTaskResult;
import de.tornevan.beto.exception.ErrorCode;
import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.model.event.Event;
import de.tornevan.beto.model.event.EventBroadcastMessage;
import de.tornevan.beto.model.event.EventChat;
import de.tornevan.beto.model.event.EventInfo;
import de.tornevan.beto.model.event.EventParticipationResult;
import de.tornevan.beto.model.event.NewEvent;
import de.tornevan.beto.model.user.User;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class EventServiceImpl extends AbstractService implements EventService{

    /**
     * Shared by every task this class creates.
     */
    private ConnectivityRetryManager retryManager;
    /**
     * Set by initGson during construction, so it is ready before any method runs.
     */
    private Gson gson;

    public EventServiceImpl(@NonNull ConnectivityRetryManager retryManager) {
        this.retryManager = retryManager;
        // This must run here because getNearEvents relies on gson being non-null.
        initGson();
    }

    /**
     * Dates are read from JSON as epoch milliseconds.
     */
    private void initGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();

        // The adapter is registered for Date.class exactly, so any Date fields in the parsed
        // events are read through it.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Example: 86400000 becomes one day after the epoch; a numeric string such as
                // "1000" also parses, while a JSON object or array makes getAsJsonPrimitive throw.
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        });

        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        gson = gsonBuilder.create();
    }

    @Override
    public Event createEvent(NewEvent newEvent, User user) throws ServerConnectionException {
        try {
            // Only the auth key goes in the query, and the new event is the POST body; the boolean
            // argument is false for every task in this class.
            RestRequestTask<Event> createEventTask = new RestRequestTask<>(RestRequestType.POST, getCreateEventPath(user.getAuthKey()), false, retryManager, Event.class);
            RestTaskResult<Event> createEventResult = createEventTask.execute(newEvent).get();

            // The task reports its own failures in the result, so this check turns them into the
            // checked exception the interface declares.
            if (createEventResult.isException()) {
                throw new ServerConnectionException(ErrorCode.NO_SERVER_CONNECTION, createEventResult.getException());
            }

            return createEventResult.getResult();
        } catch (InterruptedException | ExecutionException e) {
            throw new ServerConnectionException(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    @NonNull
    private String getCreateEventPath(String authKey) {
        return getUriBuilder()
                .appendPath("event")
                .appendQueryParameter("key", authKey)
                .toString();
    }

    @Override
    public Event updateEvent(int eventId, NewEvent newEvent, User user) throws ServerConnectionException {
        try {
            // This is a PUT on /event/{id} with userId and key; for event 9 and user 3 the URI
            // ends /event/9?userId=3&key=..., the same URI deleteEvent uses.
            RestRequestTask<Event> updateEventTask = new RestRequestTask<>(RestRequestType.PUT, getUpdateEventPath(eventId, user), false, retryManager, Event.class);
            RestTaskResult<Event> updateEventResult = updateEventTask.execute(newEvent).get();

            if (updateEventResult.isException()) {
                throw new ServerConnectionException(ErrorCode.NO_SERVER_CONNECTION, updateEventResult.getException());
            }

            return updateEventResult.getResult();
        } catch (InterruptedException | ExecutionException e) {
            throw new ServerConnectionException(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    @NonNull
    private String getUpdateEventPath(int eventId, User user) {
        return getUriBuilder()
                .appendPath("event")
                .appendPath(eventId + "")
                .appendQueryParameter("userId", user.getId() + "")
                .appendQueryParameter("key", user.getAuthKey())
                .toString();
    }

    @Override
    public List<EventInfo> getNearEvents(double longitude, double latitude, double distanceInKm) throws ServerConnectionException {
        try {
            // No user or key is sent for this lookup; the task is typed String with a null result
            // class, so the raw body can be parsed with the custom Gson below.
            RestRequestTask<String> getNearEventsTask = new RestRequestTask<>(RestRequestType.GET, getNearEventsPath(longitude, latitude, distanceInKm), false, retryManager, null);
            RestTaskResult<String> getNearEventsResult = getNearEventsTask.execute().get();

            if (getNearEventsResult.isException()) {
                throw new ServerConnectionException(ErrorCode.NO_SERVER_CONNECTION, getNearEventsResult.getException());
            }

            // The TypeToken carries the List<EventInfo> element type; an empty array gives an
            // empty list, and the date adapter applies to any Date fields.
            return gson.fromJson(getNearEventsResult.getResult(), new TypeToken<List<EventInfo>>(){}.getType());
        } catch (InterruptedException | ExecutionException e) {
            throw new ServerConnectionException(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    private String getNearEventsPath(double longitude, double latitude, double distanceInKm) {
        // For latitude 52.5, longitude 13.4 and distance 2.0 this gives
        // .../event?latitude=52.5&longitude=13.4&distance=2.0.
        return getUriBuilder()
                .appendPath("event")
                .appendQueryParameter("latitude", latitude + "")
                .appendQueryParameter("longitude", longitude + "")
                .appendQueryParameter("distance", distanceInKm + "")
                .toString();
    }

    @Override
    public void deleteEvent(int eventId, User user, RestRequestCallback<EventInfo> requestCallback, String requestId) {
        try {
            RestRequestTask<EventInfo> deleteEventTask = new RestRequestTask<>(RestRequestType.DELETE, getDeleteEventPath(eventId, user), false, retryManager, requestCallback, requestId, EventInfo.class);
            // This waits for the task but discards the value of get(); the callback and request id
            // are held by the task.
            deleteEventTask.execute().get();
        } catch (InterruptedException | ExecutionException e) {
            // Only a failed wait is reported here, with the caller's request id so the failure can
            // be matched to its call.
            requestCallback.onRequestFail(e, requestId);
        }
    }

    @NonNull
    private String getDeleteEventPath(int eventId, User user) {
        return getUriBuilder()
                .appendPath("event")
                .appendPath(eventId + "")
                .appendQueryParameter("userId", user.getId() + "")
                .appendQueryParameter("key", user.getAuthKey())
                .toString();
    }

    @Override
    public void participateAtEvent(int eventId, User user, RestRequestCallback<EventParticipationResult> requestCallback, String requestId) {
        try {
            RestRequestTask<EventParticipationResult> participateAtEventTask = new RestRequestTask<>(RestRequestType.POST, getEventParticipationPath(eventId), false, retryManager, requestCallback, requestId, EventParticipationResult.class);
            // The user object is the POST body; the participation URI carries neither userId nor
            // key.
            participateAtEventTask.execute(user).get();
        } catch (InterruptedException | ExecutionException e) {
            requestCallback.onRequestFail(e, requestId);
        }
    }

    @Override
    public void unregisterEvent(int eventId, User user, RestRequestCallback<EventInfo> requestCallback, String requestId) {
        try {
            // This uses the same URI as participateAtEvent but with DELETE, again with the user as
            // the body; for event 9 the URI ends /event/9/participation.
            RestRequestTask<EventInfo> unregisterEventTask = new RestRequestTask<>(RestRequestType.DELETE, getEventParticipationPath(eventId), false, retryManager, requestCallback, requestId, EventInfo.class);
            unregisterEventTask.execute(user).get();
        } catch (InterruptedException | ExecutionException e) {
            requestCallback.onRequestFail(e, requestId);
        }
    }

    @NonNull
    private String getEventParticipationPath(int eventId) {
        return getUriBuilder()
                .appendPath("event")
                .appendPath(eventId + "")
                .appendPath("participation")
                .toString();
    }

    @Override
    public EventChat createChat(int eventId, User currentUser) throws ServerConnectionException {
        try {
            RestRequestTask<EventChat> createChatTask = new RestRequestTask<>(RestRequestType.POST, getEventChatCreationPath(eventId), false, retryManager, EventChat.class);
            // The current user is the POST body to /event/{id}/chat, which has no query
            // parameters.
            RestTaskResult<EventChat> createChatResult = createChatTask.execute(currentUser).get();

            if (createChatResult.isException()) {
                throw new ServerConnectionException(ErrorCode.NO_SERVER_CONNECTION, createChatResult.getException());
            }

            return createChatResult.getResult();
        } catch (InterruptedException | ExecutionException e) {
            throw new ServerConnectionException(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    @NonNull
    private String getEventChatCreationPath(int eventId) {
        return getUriBuilder()
                .appendPath("event")
                .appendPath(eventId + "")
                .appendPath("chat")
                .toString();
    }

    @Override
    public boolean sendBroadcastMessage(int eventId, User currentUser, EventBroadcastMessage message) {
        try {
            RestRequestTask<Void> sendBroadcastMessageTask = new RestRequestTask<>(RestRequestType.POST, getSendBroadcastMessagePath(eventId, currentUser), false, retryManager, Void.class);
            RestTaskResult<Void> sendBroadcastResult = sendBroadcastMessageTask.execute(message).get();

            // A result flagged as an exception yields false and any other result yields true; the
            // Void result itself is not read.
            return !sendBroadcastResult.isException();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption and execution failure are also reported only as false, never thrown.
            return false;
        }
    }

    private String getSendBroadcastMessagePath(int eventId, User currentUser) {
        // For event 9 and user 3 the URI ends /event/9/broadcast?userId=3&key=....
        return getUriBuilder()
                .appendPath("event")
                .appendPath(eventId + "")
                .appendPath("broadcast")
                .appendQueryParameter("userId", currentUser.getId() + "")
                .appendQueryParameter("key", currentUser.getAuthKey())
                .toString();
    }
}
