/*
 * Exercises MainActivity's Chats tab in two cases: a refugee's request chats, and an
 * organisation's event chats. In both, the other party acts through raw backend calls. The helper
 * list selects tab index 2 and idles so the chat fragment's view exists before a list is looked up
 * in it. row builds a fresh row view from the adapter, and icon tells which drawable resource an
 * image was created from. Each test follows taps, long presses or a broadcast through to the local
 * store and to the pushes queued for the other device.
 */
package de.tornevan.beto;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.model.chat.ChatMessage;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.activities.MainActivity;

import static de.tornevan.beto.ChatTest.acceptedRequest;
import static de.tornevan.beto.ChatTest.pushOf;
import static de.tornevan.beto.ChatTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 19: the Chats tab, for a refugee and for an organisation.
 */
public class ChatsTabTest extends BetoTest {

    /**
     * Selecting the tab and idling lets the pager lay out the chat fragment before getView is
     * read. The id picks either the request list or the event list.
     */
    static ListView list(MainActivity main, int id) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) main.getMainPagerAdapter().getChatFragment().getView().findViewById(id);
    }

    static View row(ListView list, int position) {
        // Passing a null convertView makes the adapter build a new view, so the row reflects the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void newsTapAndLongPress() {
        JsonObject refugee = createUser("REFUGEE", appToken(), 52.52, 13.40, "ar", "de");
        String partnerDevice = unique("device");
        JsonObject volunteer = createUser("VOLUNTEER", partnerDevice, 52.5, 13.4, "de");
        int id = acceptedRequest(refugee, volunteer);
        logIn(refugee);
        // A separate MainActivity is built and recreated, as after turning the screen. The rest of
        // the test uses this recreated instance, not the one logIn returned.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get(); // the screen turned
        // Drops the pushes queued up to now, so only the volunteer's message below is delivered.
        takePushes(appToken());
        write(volunteer, id, "Hallo");
        deliverPushes(appToken());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        assertEquals(R.drawable.ic_tab_chats_newm, shadowOf(tabs.getTabAt(2).getIcon()).getCreatedFromResId());
        ListView chats = list(main, R.id.main_request_list);
        assertEquals(1, chats.getAdapter().getCount());
        View row = row(chats, 0);
        // The row shows the contact name in upper case, and the filled chat icon is expected while
        // the message is unread.
        assertEquals(volunteer.get("userName").getAsString().toUpperCase(),
                ((TextView) row.findViewById(R.id.chat_contact)).getText().toString());
        assertEquals(R.drawable.ic_chat_filled, icon((ImageView) row.findViewById(R.id.chat_request_messages)));

        // Tapping the row must start ChatActivity for this chat id. By then the stored new-message
        // count must already be 0.
        chats.performItemClick(row, 0, 0);
        ChatActivity chat = next(ChatActivity.class);
        assertEquals(id, chat.getChatId());
        assertEquals(0, StorageHelper.getSpecificChat(main, id, false).getChatHistory().getNewMessages());

        // The long-click listener is called directly, then the confirmation is accepted. The list
        // must end up empty with the grey logo shown, and the partner must get DELETE_AID_REQUEST.
        chats.getOnItemLongClickListener().onItemLongClick(chats, row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, chats.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.getMainPagerAdapter().getChatFragment().getView()
                .findViewById(R.id.main_chat_grey_logo).getVisibility());
        waitFor(() -> call("GET", "standin/pushes?token=" + partnerDevice, null).contains("DELETE_AID_REQUEST"));
    }

    @Test
    public void organisationBroadcast() {
        // This device is the organisation. The event, with room for 10 participants, is posted raw
        // with the organisation's key, and a refugee on another device joins it before the
        // organisation logs in.
        JsonObject organisation = createUser("ORGANISATION", appToken(), 52.52, 13.40, "de", "en");
        JsonObject event = new JsonObject();
        String eventName = unique("Sprachcafe");
        event.addProperty("name", eventName);
        event.addProperty("description", "Deutsch lernen");
        event.addProperty("date", "2031-05-01T18:00:00.000+0200");
        event.addProperty("durationInMinutes", 90);
        JsonObject location = new JsonObject();
        location.addProperty("latitude", 52.52);
        location.addProperty("longitude", 13.40);
        event.add("location", location);
        event.addProperty("maxParticipants", 10);
        int eventId = GSON.fromJson(call("POST", "db/rest/event?key=" + organisation.get("authKey").getAsString(), event),
                JsonObject.class).get("id").getAsInt();
        String participantDevice = unique("device");
        JsonObject participant = createUser("REFUGEE", participantDevice, 52.5, 13.4, "de");
        // The participant's whole user object, including its credentials, is posted as the body of
        // the join call.
        call("POST", "db/rest/event/" + eventId + "/participation", participant);
        MainActivity main = logIn(organisation);

        // The single event row is tapped; the test then expects the request list to show the
        // participant's chat, with the name in upper case.
        ListView events = list(main, R.id.main_event_chat_list);
        assertEquals(1, events.getAdapter().getCount());
        events.performItemClick(row(events, 0), 0, 0);
        ListView chats = (ListView) main.getMainPagerAdapter().getChatFragment().getView().findViewById(R.id.main_request_list);
        assertEquals(participant.get("userName").getAsString().toUpperCase(),
                ((TextView) row(chats, 0).findViewById(R.id.chat_contact)).getText().toString());
        View messageAll = main.getMainPagerAdapter().getChatFragment().getView().findViewById(R.id.main_chat_message_all);
        // Both queues are drained, so the broadcast's pushes are the only ones checked afterwards.
        takePushes(participantDevice);
        takePushes(appToken());
        messageAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "Message all" opens an AlertDialog whose custom view is an EditText; the text is typed
        // into it and confirmed.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("Heute faellt aus");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits for the success toast, then expects a CHAT_MESSAGE push carrying the text
        // on the participant's device.
        waitFor(() -> main.getString(R.string.event_info_broadcast_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pushOf(participantDevice, "CHAT_MESSAGE").get("dataJson").contains("Heute faellt aus"));
        // the organisation's own copy comes back into the event chat
        deliverPushes(appToken());
        // The delivered echo must be stored as the first message of the first current chat, marked
        // as from me and with the broadcast text.
        ChatMessage own = StorageHelper.getCurrentChats(main).get(0).getChatHistory().getChatMessages().get(0);
        assertTrue(own.isFromMe() && own.getContent().equals("Heute faellt aus"));
    }
}
