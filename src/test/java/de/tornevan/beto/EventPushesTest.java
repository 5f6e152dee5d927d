/*
 * Checks how event pushes change local state, once with this device as the organisation and once
 * as a participant. Events are posted and edited with EventsTest helpers. Joining, leaving,
 * deleting chats and deleting events are raw calls made as the other side. The resulting pushes
 * reach the app through deliverPushes, or through an intent built from them, and the effects are
 * read from StorageHelper and the lists.
 */
package de.tornevan.beto;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.model.chat.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 23: event pushes, for the organisation and for a participant.
 */
public class EventPushesTest extends BetoTest {

    @Test
    public void organisationGetsAndLosesEventChats() {
        JsonObject org = createUser("ORGANISATION", appToken(), 52.52, 13.40, "de");
        // The event is posted before login, and its pushes are drained so the login sees a clean
        // queue.
        int eventId = EventsTest.id(EventsTest.postEvent(org, unique("Fest"), -1));
        takePushes(appToken());
        MainActivity main = logIn(org);
        JsonObject participant = createUser("VOLUNTEER", unique("vol"), 52.52, 13.40, "de");
        call("POST", "db/rest/event/" + eventId + "/participation", participant);
        // Delivering the join push must create a stored event chat for this event id, named after
        // the participant.
        deliverPushes(appToken());

        Chat chat = StorageHelper.getEventChats(main).get(0);
        assertEquals(eventId, chat.getEventChat().getEventId());
        assertEquals(participant.get("userName").getAsString(), chat.getChatHistory().getContactName());
        // Tapping the event row must fill the request list with that single chat.
        ListView events = ChatsTabTest.list(main, R.id.main_event_chat_list);
        events.performItemClick(ChatsTabTest.row(events, 0), 0, 0);
        ListView chats = ChatsTabTest.list(main, R.id.main_request_list);
        assertEquals(1, chats.getAdapter().getCount());

        // Leaving is a DELETE with the participant as the body. After delivery, the event chat
        // must be gone from both the store and the already shown list.
        call("DELETE", "db/rest/event/" + eventId + "/participation", participant);
        deliverPushes(appToken());
        assertTrue(StorageHelper.getEventChats(main).isEmpty());
        assertEquals(0, chats.getAdapter().getCount());
    }

    @Test
    public void participantSeesChatDeletedEventUpdatedAndCancelled() {
        JsonObject org = createUser("ORGANISATION", unique("org"), 52.52, 13.40, "de");
        // Builds query credentials for the organisation, like ChatTest.auth but with the leading
        // "?".
        String asOrg = "?key=" + org.get("authKey").getAsString() + "&userId=" + org.get("id").getAsString();
        int eventId = EventsTest.id(EventsTest.postEvent(org, unique("Fest"), -1));
        JsonObject participant = createUser("REFUGEE", appToken(), 52.52, 13.40, "ar");
        JsonObject result = GSON.fromJson(call("POST", "db/rest/event/" + eventId + "/participation", participant), JsonObject.class);
        // The join answer carries the participant's event chat, whose id is deleted below.
        int chatId = result.getAsJsonObject("eventChat").get("id").getAsInt();
        takePushes(appToken());
        MainActivity main = logIn(participant);
        ListView events = EventsTest.eventsTab(main);
        // The test waits until the event shows in the events tab, then keeps its row position for
        // the name check after the update.
        waitFor(() -> EventsTest.count(events, eventId) > 0);
        int row = EventsTest.position(events, eventId);

        // The organisation deletes the event chat. The stored chat, looked up with true as an
        // event chat, must stay but be marked deleted.
        call("DELETE", "db/rest/chat/eventChat/" + chatId + asOrg, null);
        deliverPushes(appToken());
        assertTrue(StorageHelper.getSpecificChat(main, chatId, true).isDeleted());

        String newName = unique("Feast");
        // The answer to the update is kept because its date, in epoch milliseconds, goes into the
        // expected dialog text.
        JsonObject change = GSON.fromJson(call("PUT", "db/rest/event/" + eventId + asOrg, EventsTest.newEvent(newName, -1)), JsonObject.class);
        deliverPushes(appToken());
        assertEquals(newName, StorageHelper.getOwnEvent(main, eventId).getEvent().getEventName());
        assertEquals(newName.toUpperCase(), ((TextView) events.getAdapter().getView(row, null, events)
                .findViewById(R.id.event_item_name)).getText().toString());

        call("DELETE", "db/rest/event/" + eventId + asOrg, null);
        // The deletion push is taken, not delivered. Its fields become extras of a MainActivity
        // intent, as if its notification had been tapped. The test then expects the app to start
        // another MainActivity that shows the event-deleted dialog.
        Map<String, String> push = takePushes(appToken()).get(0);
        assertEquals("DELETE_EVENT", push.get("messageType"));
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        push.forEach(notification::putExtra);
        Robolectric.buildActivity(MainActivity.class, notification).setup();
        MainActivity shown = next(MainActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The date is formatted as day.month.year, with two-digit day and month and a four-digit
        // year, to match the dialog text.
        String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date(change.get("date").getAsLong()));
        assertEquals(shown.getString(R.string.dialog_event_deleted, newName, date,
                org.get("userName").getAsString()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The test expects the event and all event chats to be removed from the store.
        assertNull(StorageHelper.getEvent(main, eventId));
        assertTrue(StorageHelper.getEventChats(main).isEmpty());
    }
}
