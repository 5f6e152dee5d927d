/*
 * Drives the refugee's side of an accepted aid request from start to finish. The helpers post
 * requests, accept them and write chat messages as raw backend calls made by other devices, while
 * the refugee uses the app on this device through logIn, ChatActivity and delivered pushes. Each
 * test makes its own refugee and volunteer with createUser, under fresh unique names. Assertions
 * check both the local chat store, read through StorageHelper, and the pushes queued for the
 * partner's token. Order matters: logInRefugee drains this device's push queue, so deliverPushes
 * later hands over only what the test caused afterwards.
 */
package de.tornevan.beto;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.chat.ChatMessage;
import de.tornevan.beto.model.chat.MessageStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 17 and 18: a volunteer on another device answers the request of the refugee on this device,
 * then both chat.
 */
public class ChatTest extends BetoTest {

    /** The refugee's request in subcategory 5 as the app posts it: its id. */
    static int request(JsonObject refugee) {
        // The body matches the aid request the app posts, with subcategory 5, Berlin coordinates
        // and Arabic as the info language. The tests then use the returned requestId as the chat
        // id in openChat and chat(...).
        JsonObject request = new JsonObject();
        request.addProperty("subcategoryId", 5);
        request.addProperty("refugeeId", refugee.get("id").getAsInt());
        request.addProperty("latitude", 52.52);
        request.addProperty("longitude", 13.40);
        request.addProperty("infoLanguageCode", "ar");
        return GSON.fromJson(call("POST", "db/rest/aid?key=" + refugee.get("authKey").getAsString(), request),
                JsonObject.class).get("requestId").getAsInt();
    }

    /**
     * The status is sent as the JSON string literal "\"ACCEPTED\"" because call passes a String
     * body through unchanged, without serialising it with Gson.
     */
    static int acceptedRequest(JsonObject refugee, JsonObject volunteer) {
        int id = request(refugee);
        call("PUT", "db/rest/aid/" + id + "?" + auth(volunteer), "\"ACCEPTED\"");
        return id;
    }

    /**
     * Builds query-string credentials for acting as this user, without the leading "?". For
     * example, authKey abc and id 7 give "key=abc&userId=7".
     */
    static String auth(JsonObject user) {
        return "key=" + user.get("authKey").getAsString() + "&userId=" + user.get("id").getAsString();
    }

    /** A message in the chat, sent from the writer's device. */
    static void write(JsonObject writer, int chatId, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("chatId", chatId);
        message.addProperty("content", content);
        // The message is sent as the writer, so the backend queues it as pushes. chatWithVolunteer
        // then expects two pushes on this device's token.
        call("POST", "db/rest/chat?" + auth(writer), message);
    }

    /** The first push of this type queued for a device (the queue is emptied). */
    static Map<String, String> pushOf(String token, String type) {
        // takePushes empties the whole queue, so pushes of other types read in the same call are
        // dropped. A later pushOf on the same token only sees pushes queued after this one.
        for (Map<String, String> push : takePushes(token)) {
            if (push.get("messageType").equals(type)) {
                return push;
            }
        }
        throw new AssertionError("no push " + type);
    }

    /** A refugee logged in on this device, with pushes so far dropped. */
    private static MainActivity logInRefugee(JsonObject refugee) {
        // Draining after login drops every push queued so far, including those from a request
        // accepted before login. Later delivery counts then start from zero.
        MainActivity main = logIn(refugee);
        takePushes(appToken());
        return main;
    }

    private static ChatActivity openChat(int id) {
        // Opens the chat screen straight from the chat id extra, bypassing the Chats tab. setup
        // runs it through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_CHAT_ID, id);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static Chat chat(Context context, int id) {
        // Reads the stored chat again on each call, so waitFor polling sees status changes written
        // by background work. The false flag is used for request chats here; EventPushesTest
        // passes true for an event chat.
        return StorageHelper.getSpecificChat(context, id, false);
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.chat_send_image).performClick();
    }

    private static void yes() {
        // The first idle lets the dialog opened by the previous click appear before its positive
        // button is pressed. The second idle runs the work that the confirmation starts.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestAnsweredMakesChat() {
        JsonObject refugee = createUser("REFUGEE", appToken(), 52.52, 13.40, "ar", "de");
        MainActivity main = logInRefugee(refugee);
        // The volunteer gets its own fresh device token, so its pushes queue apart from this
        // device's pushes.
        JsonObject volunteer = createUser("VOLUNTEER", unique("device"), 52.5, 13.4, "de");
        int id = acceptedRequest(refugee, volunteer);
        // Delivers the pushes caused by the acceptance. The test expects them to create a stored
        // chat named after the volunteer, clear the pending request, add one row to the chats list
        // and switch the third tab's icon.
        deliverPushes(appToken());
        assertEquals(volunteer.get("userName").getAsString(), chat(main, id).getChatHistory().getContactName());
        assertFalse(StorageHelper.hasPendingAidRequest(main));
        assertEquals(1, ((ListView) main.getMainPagerAdapter().getChatFragment().getView()
                .findViewById(R.id.main_request_list)).getAdapter().getCount());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // Tab index 2 is the Chats tab. getCreatedFromResId tells which drawable resource the app
        // set as its icon.
        assertEquals(R.drawable.ic_tab_chats_newm, shadowOf(tabs.getTabAt(2).getIcon()).getCreatedFromResId());
    }

    @Test
    public void chatWithVolunteer() {
        JsonObject refugee = createUser("REFUGEE", appToken(), 52.52, 13.40, "ar", "de");
        String partnerDevice = unique("device");
        JsonObject volunteer = createUser("VOLUNTEER", partnerDevice, 52.5, 13.4, "de");
        int id = acceptedRequest(refugee, volunteer);
        logInRefugee(refugee);
        ChatActivity chat = openChat(id);
        assertEquals(volunteer.get("userName").getAsString(),
                ((TextView) chat.findViewById(R.id.chat_contact_name)).getText().toString());

        send(chat, "Marhaba");
        // The message is stored as PENDING at once, before the send finishes on another thread.
        // waitFor then idles the main looper until the status becomes SENT.
        assertEquals(MessageStatus.PENDING, chat(chat, id).getChatHistory().getChatMessages().get(0).getStatus());
        waitFor(() -> chat(chat, id).getChatHistory().getChatMessages().get(0).getStatus() == MessageStatus.SENT);
        assertTrue(pushOf(partnerDevice, "CHAT_MESSAGE").get("dataJson").contains("Marhaba"));

        // the own copy comes back with the partner's answer and is not shown twice
        write(volunteer, id, "Hallo");
        // Two pushes arrive: the echo of the refugee's own message and the volunteer's answer. The
        // store must still hold exactly two messages: the own one first, still SENT, then the
        // answer, not from me. The open chat screen keeps the new-message count at 0.
        assertEquals(2, deliverPushes(appToken()).size());
        List<ChatMessage> messages = chat(chat, id).getChatHistory().getChatMessages();
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).isFromMe() && messages.get(0).getStatus() == MessageStatus.SENT);
        assertEquals("Hallo", messages.get(1).getContent());
        assertFalse(messages.get(1).isFromMe());
        assertEquals(2, ((ListView) chat.findViewById(R.id.chat_list)).getAdapter().getCount());
        assertEquals(0, chat(chat, id).getChatHistory().getNewMessages());

        // Sending the location needs a confirmation. Afterwards the button is disabled and the
        // partner gets a CHAT_LOCATION push carrying the latitude. A freshly opened chat screen
        // must also have the button disabled, so this state outlives the activity instance.
        chat.findViewById(R.id.chat_send_location).performClick();
        yes();
        waitFor(() -> !chat.findViewById(R.id.chat_send_location).isEnabled());
        assertTrue(pushOf(partnerDevice, "CHAT_LOCATION").get("dataJson").contains("52.52"));
        assertFalse(openChat(id).findViewById(R.id.chat_send_location).isEnabled());

        ((Toolbar) chat.findViewById(R.id.chat_toolbar)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // After deleting through the toolbar menu and confirming, the screen finishes and the
        // local chat list is empty. The test then polls the partner's raw push queue until
        // DELETE_AID_REQUEST appears.
        yes();
        assertTrue(chat.isFinishing());
        assertTrue(StorageHelper.getCurrentChats(chat).isEmpty());
        waitFor(() -> call("GET", "standin/pushes?token=" + partnerDevice, null).contains("DELETE_AID_REQUEST"));
    }

    @Test
    public void failedSendAndPartnerDeleted() {
        JsonObject refugee = createUser("REFUGEE", appToken(), 52.52, 13.40, "ar", "de");
        JsonObject volunteer = createUser("VOLUNTEER", unique("device"), 52.5, 13.4, "de");
        int id = acceptedRequest(refugee, volunteer);
        logInRefugee(refugee);
        ChatActivity chat = openChat(id);
        // The active network is saved, then set to null to simulate being offline. Sending then
        // shows the no-internet dialog. The network is restored afterwards so the next send goes
        // out.
        ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send(chat, "offline");
        assertEquals(chat.getString(R.string.dialog_no_internet_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The volunteer deletes the aid request from its side; the body "true" is sent unchanged.
        call("DELETE", "db/rest/aid/" + id + "?" + auth(volunteer), "true");
        send(chat, "Bist du da?");
        // That send fails, and the message ends as FAILED. The store holds exactly one message, so
        // the earlier offline attempt was never stored.
        waitFor(() -> chat(chat, id).getChatHistory().getChatMessages().get(0).getStatus() == MessageStatus.FAILED);
        assertEquals(1, chat(chat, id).getChatHistory().getChatMessages().size());
        NotificationManager manager = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted must carry the send-failed title.
        Notification failed = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(chat.getString(R.string.notification_send_failed_title), shadowOf(failed).getContentTitle());

        // Delivering the deletion push disables the chat input and shows a dialog that names the
        // volunteer.
        deliverPushes(appToken());
        assertFalse(chat.findViewById(R.id.chat_input).isEnabled());
        assertEquals(chat.getString(R.string.chat_dialog_partner_deleted, volunteer.get("userName").getAsString()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
