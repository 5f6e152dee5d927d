/*
 * Stores the app's local state as JSON strings in the default SharedPreferences, using Gson. That
 * state covers the user, two locations, languages, chats, aid requests, own and near events,
 * partner locations and a few plain flags. Every read and write goes through getPreferences. List
 * data is handled read-modify-write: a method loads and decodes the whole list, changes that copy,
 * and serializes the whole list back under the same key. Chats are identified by id together with
 * their event flag, and deleting a non-event chat also removes the partner location stored under
 * the same id. Some writers call commit, which writes synchronously, and others call apply, which
 * updates memory at once and writes to disk in the background.
 */
package de.tornevan.beto.backend.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.tornevan.beto.gui.application.Beto;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.ChatLocation;
import de.tornevan.beto.model.Language;
import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.category.SubCategory;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.chat.ChatMessage;
import de.tornevan.beto.model.chat.Chats;
import de.tornevan.beto.model.chat.MessageStatus;
import de.tornevan.beto.model.event.EventInfo;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//TODO saveXXX immer commit oder apply?
//TODO gibt apply das was man gespeichert hat?
//FIXME @NonNull sinnvoll?
public class StorageHelper {

    /**
     * A null context is replaced by the application context from Beto, so callers without an
     * Activity still reach the same default preferences file as everyone else.
     */
    private static SharedPreferences getPreferences(Context context) {
        context = context==null?Beto.getAppContext():context;
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return get location of the user from shared preferences
     */
    public static B2GLocation getLocation(Context context) {
        // Returns null when nothing was ever saved, not an empty object; the stored text is the
        // Gson JSON written by saveLocation, so B2GLocation fields must stay readable from that
        // JSON.
        SharedPreferences pref = getPreferences(context);

        String locationString = pref.getString(StorageConstants.LOCATION, null);
        if (locationString != null) {
            Gson gson = new Gson();
            B2GLocation location = gson.fromJson(locationString, B2GLocation.class);
            return location;
        } else {
            return null;
        }
    }

    /**
     * Stores the location of the user in shared preferences
     */
    public static void saveLocation(Context context, B2GLocation location) {
        // commit blocks until the write reaches disk. A null location is written by Gson as the
        // JSON text null, which getLocation decodes back to null.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(location);
        editor.putString(StorageConstants.LOCATION, json);
        editor.commit();
    }

    /**
     * Same pattern as getLocation but under EVENT_LOCATION, a separate key, so saving one location
     * never overwrites the other.
     */
    public static B2GLocation getEventLocation(Context context) {
        SharedPreferences pref = getPreferences(context);

        String locationString = pref.getString(StorageConstants.EVENT_LOCATION, null);
        if (locationString != null) {
            Gson gson = new Gson();
            B2GLocation location = gson.fromJson(locationString, B2GLocation.class);
            return location;
        } else {
            return null;
        }
    }

    public static void saveEventLocation(Context context, B2GLocation location) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(location);
        editor.putString(StorageConstants.EVENT_LOCATION, json);
        editor.commit();
    }

    public static List<Language> getLanguages(Context context) {
        SharedPreferences pref = getPreferences(context);

        String languageString = pref.getString(StorageConstants.LANGUAGES, null);
        if (languageString != null) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass captures List<Language> at runtime; with a plain
            // List class Gson would lose the element type and not build Language objects.
            Type type = new TypeToken<List<Language>>() {
            }.getType();
            List<Language> languageList = gson.fromJson(languageString, type);
            return languageList;
        } else {
            // A missing key yields a new empty ArrayList, so callers can iterate or add without a
            // null check.
            return new ArrayList<>();
        }
    }

    public static void saveLanguages(Context context, List<Language> languages) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(languages);
        editor.putString(StorageConstants.LANGUAGES, json);
        // apply makes the new list visible to the next read at once, even before the disk write
        // finishes.
        editor.apply();
    }

    public static User getUser(Context context) {
        SharedPreferences pref = getPreferences(context);

        // The user is decoded fresh from JSON on each call, so changes to the returned object are
        // not stored until saveUser is called.
        String userString = pref.getString(StorageConstants.USER, null);
        if (userString != null) {
            Gson gson = new Gson();
            User user = gson.fromJson(userString, User.class);
            return user;
        } else {
            // Throws IllegalStateException instead of returning null, so this may only be called
            // after saveUser has run at least once.
            throw new IllegalStateException();
        }
    }

    public static UserType getUserType(Context context) {
        SharedPreferences pref = getPreferences(context);

        String userString = pref.getString(StorageConstants.USER, null);
        if (userString != null) {
            Gson gson = new Gson();
            // Decodes the whole stored User just to read its type; it has the same precondition as
            // getUser.
            User user = gson.fromJson(userString, User.class);
            return user.getUserType();
        } else {
            throw new IllegalStateException();
        }
    }

    public static void saveUser(Context context, User user) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(user);
        editor.putString(StorageConstants.USER, json);
        editor.commit();
    }

    public static List<Chat> getCurrentChats(Context context) {
        SharedPreferences pref = getPreferences(context);

        String chatString = pref.getString(StorageConstants.CHAT_LIST, null);
        List<Chat> chatList;
        if (chatString != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Chat>>() {
            }.getType();
            chatList = gson.fromJson(chatString, type);
            // Covers a stored JSON null, for example after saving a null list, so both this case
            // and a missing key give an empty list and the chat methods below never see null.
            if (chatList == null) {
                chatList = new ArrayList();
            }
        } else {
            chatList = new ArrayList();
        }
        return chatList;
    }

    public static Chat getSpecificChat(Context context, int chatId, boolean isEventChat) {
        List<Chat> currentChats = getCurrentChats(context);
        // Matches on id and event flag together, because an aid chat and an event chat may share
        // an id.
        Chat chat = Chats.getChatById(currentChats, chatId, isEventChat);
        if (chat == null) {
            // Throws with both values in the message instead of returning null, so callers can
            // rely on a non-null result.
            throw new IllegalArgumentException("Chat with id " + chatId + " and eventChat " + isEventChat + " does not exist");
        } else {
            return chat;
        }
    }


    public static void saveCurrentChats(Context context, List<Chat> chatList) {
        // Uses apply, while most other chat mutators below commit the same editor synchronously.
        SharedPreferences.Editor editor = getChatEditor(context, chatList);
        editor.apply();
    }

    public static List<SubCategory> getSelectedSubCategories(Context context) {
        SharedPreferences pref = getPreferences(context);

        String subCategoryString = pref.getString(StorageConstants.SELECTED_SUB_CATEGORIES, null);
        if (subCategoryString != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<SubCategory>>() {
            }.getType();
            // Returns whatever Gson decodes, in the stored order.
            List<SubCategory> subCategorys = gson.fromJson(subCategoryString, type);
            return subCategorys;
        } else {
            return new ArrayList<>();
        }
    }

    public static void saveSelectedSubCategories(Context context, List<SubCategory> subCategories) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(subCategories);
        editor.putString(StorageConstants.SELECTED_SUB_CATEGORIES, json);
        editor.apply();
    }

    public static boolean hasPendingAidRequest(Context context, int categoryId) {
        List<AidRequestInfo> aidRequestInfos = getAidRequestInfos(context);

        for(AidRequestInfo i: aidRequestInfos){
            // A request counts as pending when its volunteer id is 0. Example: stored requests
            // (sub 5, volunteer 0) and (sub 7, volunteer 12) give true for 5 and false for 7.
            if(i.getSubCategoryId()==categoryId && i.getVolunteerId()==0){
                return true;
            }
        }
        return false;
    }

    public static boolean hasPendingAidRequest(Context context) {
        List<AidRequestInfo> aidRequestInfos = getAidRequestInfos(context);

        for(AidRequestInfo i: aidRequestInfos){
            // Same pending test as above, but across all subcategories; true as soon as any
            // request has volunteer id 0.
            if(i.getVolunteerId()==0){
                return true;
            }
        }
        return false;
    }

    public static boolean hasAidRequest(Context context, int categoryId) {
        List<AidRequestInfo> aidRequestInfos = getAidRequestInfos(context);

        for(AidRequestInfo i: aidRequestInfos){
            // Ignores the volunteer, so with the example above hasAidRequest for 7 is true while
            // hasPendingAidRequest for 7 is false.
            if(i.getSubCategoryId()==categoryId){
                return true;
            }
        }
        return false;
    }

    public static AidRequestInfo getPendingAidRequest(Context context, int categoryId) {
        List<AidRequestInfo> aidRequestInfos = getAidRequestInfos(context);

        for(AidRequestInfo i: aidRequestInfos){
            // Returns the first pending match in stored order, or null if there is none.
            if(i.getSubCategoryId()==categoryId && i.getVolunteerId()==0){
                return i;
            }
        }
        return null;
    }

    /**
     * Each helper above calls this and so re-reads and re-decodes the JSON on every call; the
     * returned list is a fresh copy.
     */
    public static List<AidRequestInfo> getAidRequestInfos(Context context) {
        SharedPreferences pref = getPreferences(context);

        String aidRequestString = pref.getString(StorageConstants.AID_REQUESTS, null);
        if (aidRequestString != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<AidRequestInfo>>() {
            }.getType();
            List<AidRequestInfo> aidRequests = gson.fromJson(aidRequestString, type);
            return aidRequests;
        } else {
            return new ArrayList<>();
        }
    }

    public static void saveAidRequestInfos(Context context, List<AidRequestInfo> aidRequests) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(aidRequests);
        editor.putString(StorageConstants.AID_REQUESTS, json);
        // commit makes add, update and delete of aid requests durable before they return.
        editor.commit();
    }

    public static void addAidRequestInfo(Context context, AidRequestInfo aidRequestInfo) {
        List<AidRequestInfo> currentInfos = getAidRequestInfos(context);
        // Appends without checking for an existing request id; updateAidRequestInfo is the variant
        // that merges into a matching entry.
        currentInfos.add(aidRequestInfo);
        saveAidRequestInfos(context, currentInfos);
    }

    public static void updateAidRequestInfo(Context context, AidRequestInfo aidRequestInfo) {
        List<AidRequestInfo> currentInfos = getAidRequestInfos(context);
        for (AidRequestInfo i : currentInfos) {
            // Upsert keyed on request id: the first stored entry with that id is merged via its
            // update method and saved. If none matches, the new info is appended.
            if (aidRequestInfo.getRequestId() == i.getRequestId()) {
                i.update(aidRequestInfo);
                saveAidRequestInfos(context, currentInfos);
                return;
            }
        }
        currentInfos.add(aidRequestInfo);
        saveAidRequestInfos(context, currentInfos);
    }

    public static void deleteAidRequestInfo(Context context, int requestId) {
        List<AidRequestInfo> currentInfos = getAidRequestInfos(context);
        List<AidRequestInfo> newInfos = new ArrayList<>();
        for (AidRequestInfo i : currentInfos) {
            // Keeps every entry whose id differs, so all entries with requestId are dropped. If
            // none match, the unchanged list is still written back.
            if (requestId!=i.getRequestId()) {
                newInfos.add(i);
            }
        }
        saveAidRequestInfos(context, newInfos);
    }

    public static void addNewChat(Context context, Chat chat) {
        List<Chat> currentChats = getCurrentChats(context);
        // Appends without a duplicate check and commits at once, so getSpecificChat can find the
        // new chat right away.
        currentChats.add(chat);
        SharedPreferences.Editor editor = getChatEditor(context, currentChats);
        editor.commit();
    }

    public static void deleteChat(Context context, int id, boolean isEventChat) {
        List<Chat> currentChats = getCurrentChats(context);
        List<Chat> newChats = new ArrayList<>();
        for (Chat c : currentChats) {
            // A chat is dropped only when both id and event flag match. Example: with chats (3,
            // aid) and (3, event), deleteChat(3, false) keeps (3, event).
            if (!(id == c.getId() && isEventChat == c.isEventChat())) {
                newChats.add(c);
            }
        }
        SharedPreferences.Editor editor = getChatEditor(context, newChats);
        editor.commit();
        // Partner locations are keyed by chat id and exist only for aid chats here, so they are
        // cleaned up only when an aid chat is deleted.
        if(isEventChat==false){
            deletePartnerLocation(context, id);
        }
    }

    @NonNull
    private static SharedPreferences.Editor getChatEditor(Context context, List<Chat> currentChats) {
        // Returns an editor holding the serialized list but does not save it; the caller must call
        // commit or apply, or the change is discarded.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(currentChats);
        editor.putString(StorageConstants.CHAT_LIST, json);
        return editor;
    }

    public static void deleteChatsOfEvent(Context context, int eventId) {
        List<Chat> currentChats = getCurrentChats(context);
        List<Chat> newChats = new ArrayList<>();
        for (Chat c : currentChats) {
            // The isEventChat test runs first, so getEventChat is consulted only for event chats
            // thanks to short-circuit evaluation.
            if (!(c.isEventChat() && eventId == c.getEventChat().getEventId())) {
                newChats.add(c);
            }
        }
        SharedPreferences.Editor editor = getChatEditor(context, newChats);
        editor.commit();
    }

    public static Chat addChatMessage(Context context, int chatId, ChatMessage chatMessage) {
        List<Chat> currentChats = getCurrentChats(context);
        for (Chat c : currentChats) {
            // Matches by id alone, so the first chat in list order with that id gets the message,
            // whichever its event flag.
            if (chatId == c.getId()) {
                c.getChatHistory().addChatMessage(chatMessage);
                // The message was added to an element of currentChats, so serializing that list
                // persists it. Throws IllegalArgumentException when no chat has the id.
                SharedPreferences.Editor editor = getChatEditor(context, currentChats);
                editor.commit();
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public static Chat setChatMessageStatus(Context context, int chatId, boolean isEventChat, String localMessageId, long serverMessageId, MessageStatus newStatus) {
        List<Chat> currentChats = getCurrentChats(context);
        for (Chat c : currentChats) {
            if (chatId == c.getId() && isEventChat == c.isEventChat()) {
                List<ChatMessage> chatMessages = c.getChatHistory().getChatMessages();
                //Check from the end
                for (int i = chatMessages.size() - 1; i >= 0; i--) {
                    ChatMessage chatMessage = chatMessages.get(i);
                    if (localMessageId.equals(chatMessage.getLocalMessageId())) {
                        chatMessage.setServerMessageId(serverMessageId);
                        chatMessage.setStatus(newStatus);
                        SharedPreferences.Editor editor = getChatEditor(context, currentChats);
                        editor.commit();
                        return c;
                    }
                }

            }
        }
        // Reached when no chat matches the id and flag, or when the matching chat holds no message
        // with that local id.
        throw new IllegalArgumentException();
    }

    public static Chat resetNewChatMessages(Context context, int chatId) {
        List<Chat> currentChats = getCurrentChats(context);
        for (Chat c : currentChats) {
            if (chatId == c.getId()) {
                // Matches by id only, like addChatMessage; the reset itself is done by the chat
                // history object.
                c.getChatHistory().resetNewMessages();
                SharedPreferences.Editor editor = getChatEditor(context, currentChats);
                editor.commit();
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public static int getMapDisplayed(Context context) {
        SharedPreferences pref = getPreferences(context);
        // Defaults to 1 when no index was ever saved.
        return pref.getInt(StorageConstants.MAP_DISPLAYED, 1);
    }

    public static void saveMapDisplayed(Context context, int index) {
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(StorageConstants.MAP_DISPLAYED, index);
        editor.apply();
    }

    public static boolean isUserActive(Context context) {
        SharedPreferences pref = getPreferences(context);
        // Defaults to false until saveUserActive has been called.
        return pref.getBoolean(StorageConstants.USER_ACTIVE, false);
    }

    public static void saveUserActive(Context context, boolean val) {
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(StorageConstants.USER_ACTIVE, val);
        editor.apply();
    }

    public static void updateChat(Context context, AidRequestInfo aidRequestInfo) {
        List<Chat> currentChats = getCurrentChats(context);
        for (Chat c : currentChats) {
            // A chat is matched when its id equals the request id; the event flag is not checked.
            if (aidRequestInfo.getRequestId() == c.getId()) {
                c.setAidRequest(aidRequestInfo);
                SharedPreferences.Editor editor = getChatEditor(context, currentChats);
                editor.commit();
                return;
            }
        }
        // Throws when no chat carries that id, so a chat must exist before its request info can be
        // attached.
        throw new IllegalArgumentException();
    }


    public static void setChatDeletedFlag(Context context, int chatId, boolean isEventChat) {
        List<Chat> currentChats = getCurrentChats(context);
        for (Chat c : currentChats) {
            if (chatId == c.getId() && isEventChat == c.isEventChat()) {
                // Marks the chat instead of removing it, so it stays in the list and in the
                // getters; persisted with apply via saveCurrentChats.
                c.setDeleted(true);
                saveCurrentChats(context, currentChats);
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    public static EventInfo getEvent(Context context, int eventId) {
        List<EventInfo> allEvents = getOwnEvents(context);
        // getOwnEvents returns a fresh list, so adding near events to it changes nothing stored.
        // Own events come first, so an id present in both lists returns the own copy.
        allEvents.addAll(getNearEvents(context));
        for(EventInfo e: allEvents){
            if(e.getEvent().getId()==eventId){
                return e;
            }
        }
        return null;
    }

    public static List<EventInfo> getOwnEvents(Context context) {
        SharedPreferences pref = getPreferences(context);

        String eventInfoString = pref.getString(StorageConstants.OWN_EVENTS, null);
        if (eventInfoString != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<EventInfo>>() {
            }.getType();
            List<EventInfo> eventInfos = gson.fromJson(eventInfoString, type);
            return eventInfos;
        } else {
            return new ArrayList<>();
        }
    }

    public static EventInfo getOwnEvent(Context context, int eventId) {
        // Returns the first own event with that id, or null.
        List<EventInfo> ownEvents = getOwnEvents(context);
        for (EventInfo e : ownEvents) {
            if (e.getEvent().getId() == eventId) {
                return e;
            }
        }
        return null;
    }

    public static void saveOwnEvents(Context context, List<EventInfo> events) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(events);
        editor.putString(StorageConstants.OWN_EVENTS, json);
        // commit makes own-event changes durable before return.
        editor.commit();
    }

    public static void addOwnEvent(Context context, EventInfo event) {
        List<EventInfo> currentEvents = getOwnEvents(context);
        // Appends without checking for an event with the same id.
        currentEvents.add(event);
        saveOwnEvents(context, currentEvents);
    }

    public static void updateOwnEvent(Context context, EventInfo e) {
        List<EventInfo> currentEvents = getOwnEvents(context);
        for (EventInfo i : currentEvents) {
            if (i.getEvent().getId() == e.getEvent().getId()) {
                // Only the nested event is merged via its update method; other fields of the
                // stored EventInfo keep their stored values. If no match is found, the whole entry
                // is appended.
                i.getEvent().update(e.getEvent());
                saveOwnEvents(context, currentEvents);
                return;
            }
        }
        currentEvents.add(e);
        saveOwnEvents(context, currentEvents);
    }

    /**
     * @return true if event with <code>eventId</code> is an event created by the user
     */
    public static boolean isOwnEvent(Context context, int eventId) {
        // Decodes the full own-events list on each call; true on the first id match.
        List<EventInfo> currentEvents = getOwnEvents(context);
        for (EventInfo e : currentEvents) {
            if (e.getEvent().getId() == eventId) {
                return true;
            }
        }
        return false;
    }

    public static void deleteOwnEvent(Context context, int eventId) {
        List<EventInfo> currentEvents = getOwnEvents(context);
        List<EventInfo> newEvents = new ArrayList<>();
        for (EventInfo e : currentEvents) {
            // Removes every own event with that id and writes back the rest, even if nothing
            // changed.
            if (!(eventId == e.getEvent().getId())) {
                newEvents.add(e);
            }
        }
        saveOwnEvents(context, newEvents);
    }

    public static Date getDateEventsSaved(Context context) {
        SharedPreferences pref = getPreferences(context);

        String dateString = pref.getString(StorageConstants.DATE_EVENTS_SAVED, null);
        if (dateString != null) {
            Gson gson = new Gson();
            // The date is stored in Gson's JSON form for Date, so it must be read back with Gson
            // as well; returns null if never set.
            Date date = gson.fromJson(dateString, Date.class);
            return date;
        } else {
            return null;
        }
    }

    public static void setDateEventsSaved(Context context, Date date){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(date);
        editor.putString(StorageConstants.DATE_EVENTS_SAVED, json);
        // Written with apply, unlike the event lists themselves, which commit.
        editor.apply();
    }

    public static void deleteNearEvent(Context context, int eventId) {
        List<EventInfo> currentEvents = getNearEvents(context);
        List<EventInfo> newEvents = new ArrayList<>();
        for (EventInfo e : currentEvents) {
            // Same filter as deleteOwnEvent, applied to the near-events key.
            if (!(eventId == e.getEvent().getId())) {
                newEvents.add(e);
            }
        }
        saveNearEvents(context, newEvents);
    }

    public static List<EventInfo> getNearEvents(Context context) {
        SharedPreferences pref = getPreferences(context);

        String eventInfoString = pref.getString(StorageConstants.NEAR_EVENTS, null);
        if (eventInfoString != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<EventInfo>>() {
            }.getType();
            // A separate key from own events, so the two lists are stored and replaced
            // independently.
            List<EventInfo> eventInfos = gson.fromJson(eventInfoString, type);
            return eventInfos;
        } else {
            return new ArrayList<>();
        }
    }

    public static EventInfo getNearEvent(Context context, int eventId) {
        List<EventInfo> nearEvents = getNearEvents(context);
        for (EventInfo e : nearEvents) {
            // Returns the first near event with that id, or null.
            if (e.getEvent().getId() == eventId) {
                return e;
            }
        }
        return null;
    }

    public static void saveNearEvents(Context context, List<EventInfo> events) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(events);
        editor.putString(StorageConstants.NEAR_EVENTS, json);
        // Replaces the whole stored near-events list with the given one.
        editor.commit();
    }

    public static void updateNearEvent(Context context, EventInfo e) {
        List<EventInfo> currentEvents = getNearEvents(context);
        for (EventInfo i : currentEvents) {
            if (i.getEvent().getId() == e.getEvent().getId()) {
                // Same upsert as updateOwnEvent: merge the nested event of the first match, or
                // append when no id matches.
                i.getEvent().update(e.getEvent());
                saveNearEvents(context, currentEvents);
                return;
            }
        }
        currentEvents.add(e);
        saveNearEvents(context, currentEvents);
    }

    public static List<Chat> getAidChats(Context context) {
        List<Chat> chats = getCurrentChats(context);
        List<Chat> aidChats = new ArrayList<>();
        for(Chat c: chats){
            // Aid chats are all non-event chats; stored order is kept.
            if(!c.isEventChat()){
                aidChats.add(c);
            }
        }
        return aidChats;
    }

    public static List<Chat> getEventChats(Context context) {
        List<Chat> chats = getCurrentChats(context);
        List<Chat> eventChats = new ArrayList<>();
        for(Chat c: chats){
            // Keeps only event chats, in stored order.
            if(c.isEventChat()){
                eventChats.add(c);
            }
        }
        return eventChats;
    }

    public static List<Chat> getSpecificEventChats(Context context, int eventId) {
        List<Chat> chats = getCurrentChats(context);
        List<Chat> eventChats = new ArrayList<>();
        for(Chat c: chats){
            // Short-circuit means getEventChat is called only for event chats; the event id must
            // match as well.
            if(c.isEventChat() && c.getEventChat().getEventId()==eventId){
                eventChats.add(c);
            }
        }
        return eventChats;
    }

    public static List<ChatLocation> getPartnerLocations(Context context) {
        SharedPreferences pref = getPreferences(context);

        String locationString = pref.getString(StorageConstants.PARTNER_LOCATIONS, null);
        if (locationString != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<ChatLocation>>() {
            }.getType();
            // Returns whatever Gson decodes for the partner-locations key, or an empty list if
            // unset.
            List<ChatLocation> partnerLocations = gson.fromJson(locationString, type);
            return partnerLocations;
        } else {
            return new ArrayList<>();
        }
    }

    public static void savePartnerLocations(Context context, List<ChatLocation> partnerLocations) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(partnerLocations);
        editor.putString(StorageConstants.PARTNER_LOCATIONS, json);
        // Written with apply; deletePartnerLocation also goes through here.
        editor.apply();
    }

    public static void addPartnerLocation(Context context, ChatLocation chatLocation) {
        List<ChatLocation> partnerLocations = getPartnerLocations(context);
        // Appends without a duplicate check, so getPartnerLocation returns the earliest entry for
        // a chat id.
        partnerLocations.add(chatLocation);
        savePartnerLocations(context, partnerLocations);
    }

    public static ChatLocation getPartnerLocation(Context context, int chatId) {
        List<ChatLocation> partnerLocations = getPartnerLocations(context);
        for (ChatLocation l : partnerLocations) {
            // First entry whose chat id matches, or null.
            if (l.getChatId() == chatId) {
                return l;
            }
        }
        return null;
    }

    private static void deletePartnerLocation(Context context, int id) {
        List<ChatLocation> partnerLocations = getPartnerLocations(context);
        List<ChatLocation> newLocations = new ArrayList<>();
        for (ChatLocation c : partnerLocations) {
            // Drops every entry for that chat id; called from deleteChat for aid chats.
            if (!(id == c.getChatId())) {
                newLocations.add(c);
            }
        }
        savePartnerLocations(context, newLocations);
    }

    public static String getString(Context context, String storageAddress) {
        SharedPreferences pref = getPreferences(context);
        // Raw access by key; null when nothing is stored under storageAddress.
        return pref.getString(storageAddress, null);
    }

    public static void saveString(Context context, String data, String storageAddress){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // The data comes before the key in the arguments, the opposite of putString; it is written
        // with apply.
        editor.putString(storageAddress,data);
        editor.apply();
    }

    public static void saveFlag(Context context, boolean flag, String storageAddress){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Stores a plain boolean under the caller's key, written with apply.
        editor.putBoolean(storageAddress,flag);
        editor.apply();
    }

    public static boolean getFlag(Context context, String storageAddress){
        SharedPreferences pref = getPreferences(context);
        // Defaults to false for keys that were never set.
        return pref.getBoolean(storageAddress,false);
    }
}
