/*
 * Turns push payloads into local storage changes and screen refreshes. doActionDependingOnType
 * first saves the given context in a static field. It then uses one shared Gson, which reads dates
 * with milliseconds and a zone offset, to parse the JSON into the type each message kind expects,
 * and calls one private handler. Handlers write through StorageHelper. If the foreground activity,
 * taken from the Beto application, is a MainActivity or ChatActivity, they post a refresh to its
 * UI thread. Instances serve only as the aid-request dialog callback, and they read the static
 * context, so a message must have been dispatched first.
 */
package de.tornevan.beto.backend.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.aid.AidService;
import de.tornevan.beto.backend.aid.AidServiceImpl;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.NotificationHelper;
import de.tornevan.beto.gui.ServiceHelper;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.application.Beto;
import de.tornevan.beto.gui.dialog.TwoButtonDialogCallback;
import de.tornevan.beto.model.ChatLocation;
import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.chat.ChatHistory;
import de.tornevan.beto.model.chat.ChatMessage;
import de.tornevan.beto.model.chat.ReceivedChatMessage;
import de.tornevan.beto.model.event.EventChatInfo;
import de.tornevan.beto.model.event.EventInfo;
import de.tornevan.beto.model.user.UserType;

import java.util.List;

public class MessageHandler implements TwoButtonDialogCallback {

    /**
     * Set on every dispatch and read by every helper; it is null until the first message arrives,
     * so getApplicationContext, getCurrentActivity and getAidService all depend on that call
     * having happened.
     */
    private static Context applicationContext;

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    /**
     * Notification ids for location pushes: the post-decrement hands out -1, then -2, -3 and so
     * on, giving each call a fresh negative id.
     */
    private static int countingId = -1;
    /**
     * Created lazily by getAidService and shared by all instances.
     */
    private static AidService aidService;

    /**
     * The three id-only kinds parse dataJson as a bare number, so "42" gives 42. A null payload
     * for them makes unboxing throw NullPointerException. USER_CONFIRMED ignores dataJson
     * entirely.
     */
    public static void doActionDependingOnType(String dataJson, MessageType messageType, Context applicationContext) {
        // Stored before the switch because every handler, and any dialog callback fired later,
        // reads it back through getApplicationContext.
        MessageHandler.applicationContext = applicationContext;
        switch (messageType) {
            case NEW_AID_REQUEST:
                notifyUserNewAidRequest(gson.fromJson(dataJson, AidRequestInfo.class));
                break;
            case AID_REQUEST_INFO:
                updateAidRequestInfo(gson.fromJson(dataJson, AidRequestInfo.class));
                break;
            case DELETE_AID_REQUEST:
                // false marks the id as an aid-request chat; DELETE_EVENT_CHAT below passes true
                // for event chats.
                deleteChat(gson.fromJson(dataJson, int.class), false);
                break;
            case CHAT_MESSAGE:
                notifyUserNewChatMessage(gson.fromJson(dataJson, ReceivedChatMessage.class));
                break;
            case EVENT_CHAT:
                storeChat(gson.fromJson(dataJson, EventChatInfo.class));
                break;
            case UPDATE_EVENT:
                updateEvent(gson.fromJson(dataJson, EventInfo.class));
                break;
            case DELETE_EVENT:
                deleteEvent(gson.fromJson(dataJson, EventInfo.class));
                break;
            case DELETE_EVENT_CHAT:
                deleteChat(gson.fromJson(dataJson, int.class), true);
                break;
            case AID_REQUEST_GONE:
                aidRequestGone(gson.fromJson(dataJson, int.class));
                break;
            case CHAT_LOCATION:
                handleLocation(gson.fromJson(dataJson, ChatLocation.class));
                break;
            case INFO_MESSAGE:
                storeInfoMessage(gson.fromJson(dataJson, String.class));
                break;
            case USER_CONFIRMED:
                userConfirmed();
                break;
        }
    }

    private static void userConfirmed() {
        StorageHelper.saveFlag(getApplicationContext(), true, StorageConstants.EMAIL_CONFIRMED_FLAG);
        // Only a MainActivity in front is told directly; any other screen gets just the stored
        // flag.
        if (getCurrentActivity() instanceof MainActivity) {
            ((MainActivity) getCurrentActivity()).userConfirmed();
        }
    }

    /**
     * Joins new text to earlier text with three newlines, so stored "A" plus "B" becomes
     * "A\n\n\nB". With the flag unset, the earlier content is ignored and overwritten.
     */
    private static void storeInfoMessage(String infoMessage) {
        boolean entryAlreadyExists = StorageHelper.getFlag(getApplicationContext(), StorageConstants.INFO_MESSAGE_FLAG);
        String toStore;
        if (entryAlreadyExists) {
            String currentInfoMessages = StorageHelper.getString(getApplicationContext(), StorageConstants.INFO_MESSAGE_CONTENT);
            toStore = currentInfoMessages + "\n\n\n" + infoMessage;
        } else {
            toStore = infoMessage;
        }
        // The flag is set every time, so the next message takes the append path.
        StorageHelper.saveFlag(getApplicationContext(), true, StorageConstants.INFO_MESSAGE_FLAG);
        StorageHelper.saveString(getApplicationContext(), toStore, StorageConstants.INFO_MESSAGE_CONTENT);
    }

    /**
     * The partner location is stored first, even when no matching chat exists; only the
     * notification depends on the lookup below.
     */
    private static void handleLocation(ChatLocation chatLocation) {
        StorageHelper.addPartnerLocation(getApplicationContext(), chatLocation);
        Chat correspondingChat;
        try {
            // The third argument is the event-chat flag, so this searches aid-request chats. An
            // IllegalArgumentException means no such chat, and the method returns without
            // notifying.
            correspondingChat = StorageHelper.getSpecificChat(getApplicationContext(), chatLocation.getChatId(), false);
        } catch (IllegalArgumentException e) {
            return;
        }
        String title = getApplicationContext().getString(R.string.push_chat_location_title);
        String contactName = correspondingChat.getChatHistory().getContactName();
        String message = getApplicationContext().getString(R.string.push_chat_location_message, contactName);
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        // The chat id travels as an extra for MainActivity; REORDER_TO_FRONT brings a running
        // MainActivity forward instead of stacking a new one.
        resultIntent.putExtra(MainActivity.EXTRA_CHAT_LOCATION, correspondingChat.getId());
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        NotificationHelper.showPushNotification(getApplicationContext(), title, message, resultIntent, null, countingId--);
    }

    /**
     * Removes the stored request and cancels the system notification whose id equals the request
     * id.
     */
    private static void aidRequestGone(int aidRequestId) {
        StorageHelper.deleteAidRequestInfo(getApplicationContext(), aidRequestId);
        hidePushNotification(aidRequestId);
    }

    /**
     * The same info goes to both the own-events and near-events stores, then the event list is
     * refreshed.
     */
    private static void updateEvent(EventInfo eventInfo) {
        StorageHelper.updateOwnEvent(getApplicationContext(), eventInfo);
        StorageHelper.updateNearEvent(getApplicationContext(), eventInfo);
        updateEvents();
    }

    private static void storeChat(EventChatInfo eventChat) {
        // The chat history is named after the other side: an organisation sees the user's name,
        // and any other user type sees the organisation's name.
        if (StorageHelper.getUserType(getApplicationContext()) == UserType.ORGANISATION) {
            StorageHelper.addNewChat(getApplicationContext(), new Chat(eventChat.getEventChat(),
                    new ChatHistory(eventChat.getUserName())));
        } else {
            StorageHelper.addNewChat(getApplicationContext(), new Chat(eventChat.getEventChat(),
                    new ChatHistory(eventChat.getOrganisationName())));
        }
        updateChats();
    }

    /**
     * Removes the event from both lists and every chat attached to it, all keyed by the same event
     * id.
     */
    private static void deleteEvent(EventInfo eventInfo) {
        StorageHelper.deleteOwnEvent(getApplicationContext(), eventInfo.getEvent().getId());
        StorageHelper.deleteNearEvent(getApplicationContext(), eventInfo.getEvent().getId());
        StorageHelper.deleteChatsOfEvent(getApplicationContext(), eventInfo.getEvent().getId());
        updateEvents();
    }

    private static void updateEvents() {
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity instanceof MainActivity) {
            // Push callbacks run off the main thread, so the refresh is posted to the activity's
            // UI thread.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) currentActivity).refreshEvents();
                }
            });
        }
    }

    /**
     * Only an organisation removes an event chat outright. Aid-request chats, and event chats for
     * other user types, are kept but flagged as deleted.
     */
    private static void deleteChat(int deletedChatId, boolean isEventChat) {
        if (StorageHelper.getUserType(getApplicationContext()) == UserType.ORGANISATION && isEventChat) {
            StorageHelper.deleteChat(getApplicationContext(), deletedChatId, true);
            updateChats();
        } else {
            setChatDeletedFlag(deletedChatId, isEventChat);
        }
    }

    private static void setChatDeletedFlag(int deletedChatId, boolean isEventChat) {
        // An IllegalArgumentException from storage skips the UI step and is otherwise ignored.
        try {
            StorageHelper.setChatDeletedFlag(getApplicationContext(), deletedChatId, isEventChat);
            showDialogIfChatIsActive(deletedChatId, isEventChat);

        } catch (IllegalArgumentException e) {
        }
    }

    private static void showDialogIfChatIsActive(int deletedChatId, boolean isEventChat) {
        final Activity currentActivity = getCurrentActivity();
        // Both id and event flag must match the open chat, so an open aid-request chat numbered 5
        // is left alone when event chat 5 is deleted.
        if (currentActivity instanceof ChatActivity
                && ((ChatActivity) currentActivity).getChatId() == deletedChatId
                && ((ChatActivity) currentActivity).isEventChat() == isEventChat) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ChatActivity) currentActivity).initDeletedUI();
                }
            });
        }
    }

    /**
     * Stores the info, then updates the matching chat. If updateChat throws
     * IllegalArgumentException, the chat is treated as new and created. A volunteer's history is
     * named after the refugee, anyone else's after the volunteer. The overview is refreshed only
     * in this creation case.
     */
    private static void updateAidRequestInfo(AidRequestInfo aidRequest) {
        StorageHelper.updateAidRequestInfo(getApplicationContext(), aidRequest);
        try {
            StorageHelper.updateChat(getApplicationContext(), aidRequest);
        } catch (IllegalArgumentException e) {
            if (StorageHelper.getUser(getApplicationContext()).getId() == aidRequest.getVolunteerId()) {
                StorageHelper.addNewChat(getApplicationContext(), new Chat(aidRequest,
                        new ChatHistory(aidRequest.getRefugeeName())));
            } else {
                StorageHelper.addNewChat(getApplicationContext(), new Chat(aidRequest,
                        new ChatHistory(aidRequest.getVolunteerName())));
            }
            updateChats();
        }
    }

    private static void updateChats() {
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity instanceof MainActivity) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) currentActivity).refreshChatOverview();
                }
            });
        }
    }

    /**
     * Drops messages whose chat, looked up by id and event flag, is not stored, and logs the id
     * together with all current chats.
     */
    private static void notifyUserNewChatMessage(ReceivedChatMessage receivedChatMessage) {
        try {
            StorageHelper.getSpecificChat(getApplicationContext(), receivedChatMessage.getChatId(),
                    receivedChatMessage.isEventMessage());
        } catch (IllegalArgumentException e) {
            Log.w("MyGcmListenerService", "Received not assignable chat message with chatId: "
                    + receivedChatMessage.getChatId() + ", isEvent: " + receivedChatMessage.isEventMessage());
            Log.w("MyGcmListenerService", "Current chats: " + gson.toJson(StorageHelper.getCurrentChats(getApplicationContext())));
            return;
        }

        boolean messageSendByCurrentUser;
        // A message echoed back from the current user is stored as their own message.
        if (receivedChatMessage.getSenderId() == StorageHelper.getUser(getApplicationContext()).getId()) {
            messageSendByCurrentUser = true;
        } else {
            messageSendByCurrentUser = false;
        }
        ChatMessage chatMessage = new ChatMessage(receivedChatMessage, messageSendByCurrentUser);
        Chat correspondingChat = StorageHelper.addChatMessage(getApplicationContext(),
                receivedChatMessage.getChatId(), chatMessage);

        if (!messageSendByCurrentUser) {
            determineNotificationMethod(chatMessage, correspondingChat);
        } else {
            // Own messages only reset the chat's new-message state and refresh an open chat
            // screen; the overview is not refreshed.
            StorageHelper.resetNewChatMessages(getApplicationContext(), correspondingChat.getId());
            if (getCurrentActivity() instanceof ChatActivity) {
                updateCurrentChat(correspondingChat, getCurrentActivity());
            }
        }
    }

    /**
     * Picks what to refresh from the foreground activity: an open chat screen, otherwise the main
     * screen's chat overview. With any other activity, or none, the message is only stored.
     */
    private static void determineNotificationMethod(ChatMessage chatMessage, Chat correspondingChat) {
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity instanceof ChatActivity) {
            updateCurrentChat(correspondingChat, currentActivity);
        } else if (currentActivity instanceof MainActivity) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) currentActivity).refreshChatOverview();
                }
            });
        }
    }

    /**
     * Compares only the chat id, so a message for chat 7 while chat 9 is open changes nothing. The
     * return value tells whether a refresh was posted.
     */
    private static boolean updateCurrentChat(Chat receivedFor, final Activity currentActivity) {
        final int chatId = ((ChatActivity) currentActivity).getChatId();
        final boolean updateSuccess;
        if (chatId == receivedFor.getId()) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ChatActivity) currentActivity).updateChatHistory();
                }
            });
            updateSuccess = true;
        } else {
            updateSuccess = false;
        }
        return updateSuccess;
    }

    private static void notifyUserNewAidRequest(AidRequestInfo aidRequest) {
        // The active setting defaults to true when never saved. When it is false, the request is
        // neither stored nor shown.
        boolean userIsActive = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(StorageConstants.USER_ACTIVE, true);
        if (userIsActive) {
            StorageHelper.addAidRequestInfo(getApplicationContext(), aidRequest);
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                // A fresh instance serves as the dialog callback; it carries no state of its own,
                // because every field is static.
                ServiceHelper.showAidRequestDialog(currentActivity, aidRequest, new MessageHandler());
            }
        }
    }

    private static Uri getAidRequestRingtoneUri() {
        return Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.beto_ring);
    }

    private static void hidePushNotification(int aidRequestId) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(aidRequestId);
    }

    /**
     * Built on first use with a ConnectivityRetryManager over the static context, then reused.
     */
    public AidService getAidService() {
        if (aidService == null) {
            aidService = new AidServiceImpl(new ConnectivityRetryManager(getApplicationContext()));
        }
        return aidService;
    }

    @Override
    public void onNegativeButtonClicked(int requestId) {
        // Declines the stored request whose id matches. If none matches, getAidRequestInfo throws,
        // and an error dialog is shown on the current activity instead.
        try {
            AidRequestInfo aidRequestInfo = getAidRequestInfo(requestId);
            ServiceHelper.declineAidRequest(getAidService(), getApplicationContext(), aidRequestInfo.getRequestId());

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            GuiHelper.showMessageDialog(getCurrentActivity(), getApplicationContext().getString(R.string.unknown_error));
        }
    }

    /**
     * Linear search of the stored requests. It throws IllegalArgumentException when no id matches,
     * which both button callbacks catch.
     */
    private static AidRequestInfo getAidRequestInfo(int dialogId) {
        List<AidRequestInfo> aidRequestInfos = StorageHelper.getAidRequestInfos(getApplicationContext());
        for (AidRequestInfo aidRequestInfo : aidRequestInfos) {
            if (dialogId == aidRequestInfo.getRequestId()) {
                return aidRequestInfo;
            }
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void onPositiveButtonClicked(int requestId) {
        // Accepts the matching stored request, with the same not-found handling as the decline
        // path.
        try {
            AidRequestInfo aidRequestInfo = getAidRequestInfo(requestId);
            ServiceHelper.acceptAidRequest(getAidService(), getApplicationContext(), aidRequestInfo.getRequestId());

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            GuiHelper.showMessageDialog(getCurrentActivity(), getApplicationContext().getString(R.string.unknown_error));
        }
    }

    private static Activity getCurrentActivity() {
        // Casts the stored context to Beto, so the context handed to dispatch must be that
        // application object.
        return ((Beto) getApplicationContext()).getCurrentActivity();
    }

    /**
     * Returns whatever the latest dispatch stored.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
