/*
 * Turns login results into local state. storeData writes a server's UserData through
 * StorageHelper, including chats it rebuilds from aid requests, event chats and received messages.
 * getFacebookLoginData builds the credentials sent for a Facebook login.
 */
package de.tornevan.beto.gui.login;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;

import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.category.Categories;
import de.tornevan.beto.model.category.SubCategory;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.chat.ChatHistory;
import de.tornevan.beto.model.chat.ChatMessage;
import de.tornevan.beto.model.chat.Chats;
import de.tornevan.beto.model.chat.ReceivedChatMessage;
import de.tornevan.beto.model.event.EventChatInfo;
import de.tornevan.beto.model.user.FacebookLoginData;
import de.tornevan.beto.model.user.UserData;
import de.tornevan.beto.model.user.UserType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class LoginHelper {

    /**
     * Stores the user's data locally via StorageHelper
     * @param context
     * @param userData
     */
    public static void storeData(Context context, UserData userData) {
        StorageHelper.saveUser(context, userData.getUser());
        // The flag is only set here and never cleared, so an unconfirmed user leaves any earlier
        // value in place.
        if (userData.getUser().isConfirmed()) {
            StorageHelper.saveFlag(context, true, StorageConstants.EMAIL_CONFIRMED_FLAG);
        }
        // The location is optional; without it, neither the location nor the active state is
        // saved.
        if (userData.getLocation() != null) {
            StorageHelper.saveLocation(context, new B2GLocation(userData.getLocation().getLatitude(), userData.getLocation().getLongitude()));
            StorageHelper.saveUserActive(context, userData.getLocation().isActive());
        }
        StorageHelper.saveLanguages(context, userData.getLanguages());
        StorageHelper.saveOwnEvents(context, userData.getEvents());
        StorageHelper.saveSelectedSubCategories(context, getSubcategories(context, userData.getSubCategories()));
        StorageHelper.saveAidRequestInfos(context, userData.getAidRequestInfos());
        // This must follow saveUser, because addMessageToHistory reads the stored user to tell own
        // messages apart.
        StorageHelper.saveCurrentChats(context, getChats(context, userData));
    }

    private static List<SubCategory> getSubcategories(Context context, List<Integer> subCategoryIds) {
        List<SubCategory> subCategories = new ArrayList<SubCategory>();
        for (Integer subCategoryId : subCategoryIds) {
            subCategories.add(Categories.getMatchingSubCategory(context, subCategoryId));
        }
        return subCategories;
    }

    private static List<Chat> getChats(Context context, UserData userData) {
        List<ReceivedChatMessage> chatMessages = userData.getChatMessages();
        List<AidRequestInfo> aidRequestInfos = userData.getAidRequestInfos();
        List<Chat> chats = new ArrayList<Chat>();

        // Add Aid Chats
        for (AidRequestInfo aidRequestInfo : aidRequestInfos) {
            // Only aid requests with a volunteer id above 0 get a chat; the others are skipped.
            if (aidRequestInfo.getVolunteerId() > 0) {
                chats.add(new Chat(aidRequestInfo, new ChatHistory(getAidChatPartnerName(userData.getUser().getUserType(), aidRequestInfo))));
            }
        }

        // Add Event Chats
        for (EventChatInfo eventChat : userData.getEventChats()) {
            chats.add(new Chat(eventChat.getEventChat(), new ChatHistory(getEventPartnerName(userData.getUser().getUserType(), eventChat))));
        }

        // Add Chat Messages
        for (ReceivedChatMessage chatMessage : chatMessages) {
            // Messages are attached only after every chat exists, because each one is found by
            // searching the finished list.
            addChatMessage(context, chats, chatMessage);
        }

        // reset new messages flag
        for (Chat chat : chats) {
            // New-message state is cleared after all messages are added, so the history loaded at
            // login does not count as new.
            chat.getChatHistory().resetNewMessages();
        }
        return chats;
    }

    private static String getAidChatPartnerName(UserType userType, AidRequestInfo aidRequestInfo) {
        // A refugee sees the volunteer's name, and any other user type sees the refugee's name.
        return userType == UserType.REFUGEE ? aidRequestInfo.getVolunteerName() : aidRequestInfo.getRefugeeName();
    }

    private static String getEventPartnerName(UserType userType, EventChatInfo eventChat) {
        // An organisation sees the participant's name, and any other user sees the organisation's
        // name.
        return userType == UserType.ORGANISATION ? eventChat.getUserName() : eventChat.getOrganisationName();
    }

    private static void addChatMessage(Context context, List<Chat> chats, ReceivedChatMessage chatMessage) {
        // A match needs both the chat id and the event-message flag; a message with no matching
        // chat is dropped.
        Chat chat = Chats.getChatById(chats, chatMessage.getChatId(), chatMessage.isEventMessage());
        if (chat != null) {
            addMessageToHistory(context, chatMessage, chat);
        }
    }

    private static void addMessageToHistory(Context context, ReceivedChatMessage chatMessage, Chat chat) {
        // The sender id is compared with the id of the user saved by storeData.
        boolean isOwnMessage = chatMessage.getSenderId() == StorageHelper.getUser(context).getId();
        chat.getChatHistory().addChatMessage(new ChatMessage(chatMessage, isOwnMessage));
    }

    // Login data: the Facebook user id plus an MD5 hash over user id and application id
    public static FacebookLoginData getFacebookLoginData(LoginResult loginResult) throws NoSuchAlgorithmException {
        AccessToken accessToken = loginResult.getAccessToken();
        String userId = accessToken.getUserId();
        String applicationId = accessToken.getApplicationId();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The digest covers the user id bytes followed directly by the application id bytes, with
        // no separator, both encoded in the platform default charset.
        md5.update(userId.getBytes());
        md5.update(applicationId.getBytes());
        return new FacebookLoginData(userId, md5.digest());
    }

}
