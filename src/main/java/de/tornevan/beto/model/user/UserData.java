package de.tornevan.beto.model.user;

import de.tornevan.beto.model.Language;
import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.chat.ReceivedChatMessage;
import de.tornevan.beto.model.event.EventChatInfo;
import de.tornevan.beto.model.event.EventInfo;

import java.util.List;

/**
 * Everything the server holds for a user, sent on login; location is null when none was set.
 */
public class UserData {

    private User user;
    private UserLocation location;
    /**
     * No initializer, so a list absent from the parsed data stays null rather than empty.
     */
    private List<Language> languages;
    private List<EventInfo> events;
    /**
     * Ids of the subcategories the user offers help in.
     */
    private List<Integer> subCategories;
    private List<AidRequestInfo> aidRequestInfos;
    private List<EventChatInfo> eventChats;
    private List<ReceivedChatMessage> chatMessages;

    public User getUser() {
        return user;
    }

    public UserLocation getLocation() {
        return location;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public List<EventInfo> getEvents() {
        return events;
    }

    /**
     * Plain ids, not objects; compare them with subcategory ids.
     */
    public List<Integer> getSubCategories() {
        return subCategories;
    }

    public List<AidRequestInfo> getAidRequestInfos() {
        return aidRequestInfos;
    }

    public List<EventChatInfo> getEventChats() {
        return eventChats;
    }

    public List<ReceivedChatMessage> getChatMessages() {
        return chatMessages;
    }

    /**
     * The user's location and whether the user is active there.
     */
    public static class UserLocation {

        private double latitude;
        private double longitude;
        private boolean active;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public boolean isActive() {
            return active;
        }
    }
}
