/*
 * Tests the events tab against the live backend: an organisation posts an event for tomorrow over
 * REST, the app opens tab 3, and rows are matched by event id before one is tapped to open its
 * info overlay. The tests cover joining and leaving an event, with the pushes this sends to the
 * organisation. They also check that an event the user has joined appears once, and that near
 * events are reused until the saved date is over a day old or the refresh button is pressed. The
 * last test shows that a full event first fails to join and, after a reload, hides its button.
 */
package de.tornevan.beto;

import android.app.ProgressDialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.event.EventInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 21: events for refugees and volunteers; the day-long cache and full events.
 */
public class EventsTest extends BetoTest {

    /** An event of this organisation tomorrow, posted as its device would. */
    static JsonObject postEvent(JsonObject org, String name, int maxParticipants) {
        // Sends newEvent's JSON with the organisation's authKey as the query key and parses the
        // reply, whose "id" callers read through id().
        return GSON.fromJson(call("POST", "db/rest/event?key=" + org.get("authKey").getAsString(),
                newEvent(name, maxParticipants)), JsonObject.class);
    }

    static JsonObject newEvent(String name, int maxParticipants) {
        JsonObject location = new JsonObject();
        location.addProperty("latitude", 52.53);
        location.addProperty("longitude", 13.41);
        location.addProperty("textForm", "Park");
        JsonObject event = new JsonObject();
        event.addProperty("name", name);
        event.addProperty("description", "Tea and talk");
        // 86,400,000 ms is 24 hours, so the event starts one day after now; the pattern writes
        // milliseconds and a numeric zone such as +0100.
        event.addProperty("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                .format(new Date(System.currentTimeMillis() + 86400000L)));
        event.addProperty("durationInMinutes", 90);
        event.add("location", location);
        // Sent exactly as given; the tests pass 5, 1 or -1.
        event.addProperty("maxParticipants", maxParticipants);
        return event;
    }

    static int id(JsonObject json) {
        return json.get("id").getAsInt();
    }

    /**
     * Tab index 3 holds the event list; the view is looked up after the tab switch and the waitFor
     * pass.
     */
    static ListView eventsTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        waitFor(() -> true);
        return (ListView) main.findViewById(R.id.main_event_list);
    }

    /** Rows of the list showing this event. */
    static int count(ListView list, int eventId) {
        int count = 0;
        // The adapter is checked on every pass, so a list that is not filled yet counts 0 instead
        // of throwing, and the callers' waitFor keeps polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            count += ((EventInfo) list.getAdapter().getItem(i)).getEvent().getId() == eventId ? 1 : 0;
        }
        return count;
    }

    /** The first row of the list showing this event. */
    static int position(ListView list, int eventId) {
        int i = 0;
        // The loop has no end check, so the event must already be in the adapter; tap makes sure
        // of this by waiting for count above 0 first.
        while (((EventInfo) list.getAdapter().getItem(i)).getEvent().getId() != eventId) {
            i++;
        }
        return i;
    }

    static void tap(ListView list, int eventId) {
        waitFor(() -> count(list, eventId) > 0);
        int i = position(list, eventId);
        // getView builds the row for position i, and performItemClick passes i as both the
        // position and the row id, as a real tap would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        waitFor(() -> true);
    }

    static boolean hasPush(List<Map<String, String>> pushes, String type) {
        // Calling equals on the wanted type, not on the map value, means a push with no
        // messageType is skipped rather than throwing.
        return pushes.stream().anyMatch(p -> type.equals(p.get("messageType")));
    }

    @Test
    public void participateInANearEventAndUnregister() {
        String orgToken = unique("org");
        JsonObject org = createUser("ORGANISATION", orgToken, 52.52, 13.40, "de");
        String name = unique("Fest");
        // A limit of 5 leaves room, so the volunteer is offered "Participate".
        int eventId = id(postEvent(org, name, 5));
        MainActivity main = logInNew("VOLUNTEER");
        tap(eventsTab(main), eventId);

        // The info overlay shows the event name in upper case, so the test compares it with
        // name.toUpperCase().
        assertEquals(name.toUpperCase(), ((TextView) main.findViewById(R.id.event_info_name)).getText().toString());
        Button action = (Button) main.findViewById(R.id.event_info_button);
        assertEquals("Participate", action.getText().toString());
        // Pushes already queued for the organisation are taken here, so the hasPush checks below
        // see only those caused by the clicks.
        takePushes(orgToken);
        action.performClick();
        // Joining runs in the background; the event counts as the user's own only once the server
        // reply has been stored.
        waitFor(() -> StorageHelper.isOwnEvent(main, eventId));
        // The user was just created, so its only event chat is the one for this event, with the
        // organisation as the contact.
        Chat chat = StorageHelper.getEventChats(main).get(0);
        assertEquals(eventId, chat.getEventChat().getEventId());
        assertEquals(org.get("userName").getAsString(), chat.getChatHistory().getContactName());
        assertTrue(hasPush(takePushes(orgToken), "EVENT_CHAT"));
        assertEquals("Unregister", action.getText().toString());

        action.performClick();
        // Unregistering removes the event from the user's own events, drops its chat and sends
        // DELETE_EVENT_CHAT to the organisation.
        waitFor(() -> !StorageHelper.isOwnEvent(main, eventId));
        assertTrue(StorageHelper.getEventChats(main).isEmpty());
        assertTrue(hasPush(takePushes(orgToken), "DELETE_EVENT_CHAT"));
    }

    @Test
    public void ownEventsAreListedOnceAmongNearEvents() {
        JsonObject org = createUser("ORGANISATION", unique("org"), 52.52, 13.40, "de");
        // The participation is posted with the volunteer's JSON as the body before login, so the
        // login loads the event as one of the user's own events.
        int eventId = id(postEvent(org, unique("Once"), -1));
        JsonObject volunteer = createUser("VOLUNTEER", appToken(), 52.52, 13.40, "de");
        call("POST", "db/rest/event/" + eventId + "/participation", volunteer);
        ListView list = eventsTab(logIn(volunteer));
        waitFor(() -> count(list, eventId) > 0);
        // The event is both near and one of the user's own events, but the list must show exactly
        // one row for it.
        assertEquals(1, count(list, eventId));
    }

    @Test
    public void nearEventsAreKeptForADayUnlessRefreshed() {
        JsonObject org = createUser("ORGANISATION", unique("org"), 52.52, 13.40, "de");
        int first = id(postEvent(org, unique("A"), -1));
        MainActivity main = logInNew("REFUGEE");
        ListView list = eventsTab(main);
        waitFor(() -> count(list, first) > 0);

        int second = id(postEvent(org, unique("B"), -1));
        // The current adapter is kept so the next assertion can tell that refreshEvents set a new
        // one.
        Object loaded = list.getAdapter();
        main.getMainPagerAdapter().refreshEvents();
        assertNotSame(loaded, list.getAdapter());
        // Less than a day has passed since the events were saved, so the new adapter is built from
        // the stored events and lacks the second event.
        assertEquals(0, count(list, second));

        // 25 × 3,600,000 ms is 25 hours ago, more than a day, so the next refreshEvents loads from
        // the server and finds the second event.
        StorageHelper.setDateEventsSaved(main, new Date(System.currentTimeMillis() - 25 * 3600000L));
        main.getMainPagerAdapter().refreshEvents();
        waitFor(() -> count(list, second) > 0);

        String name = unique("C");
        int third = id(postEvent(org, name, -1));
        // The refresh button loads from the server whatever the saved date, so the third event
        // appears at once.
        main.findViewById(R.id.main_event_refresh_button).performClick();
        waitFor(() -> count(list, third) > 0);

        // With the backend stopped, a refresh shows the no-connection toast; the backend is
        // started again before tapping so later steps can reach it.
        RetryTest.backend("stop");
        main.findViewById(R.id.main_event_refresh_button).performClick();
        waitFor(() -> main.getString(R.string.message_no_server_connection).equals(ShadowToast.getTextOfLatestToast()));
        RetryTest.backend("start");
        // The failed refresh left the earlier list in place, so the third event can still be
        // opened.
        tap(list, third);
        assertEquals(name.toUpperCase(), ((TextView) main.findViewById(R.id.event_info_name)).getText().toString());
    }

    @Test
    public void aFullEventOffersNoParticipation() {
        JsonObject org = createUser("ORGANISATION", unique("org"), 52.52, 13.40, "de");
        // Capacity 1: a single participant fills the event.
        int eventId = id(postEvent(org, unique("Small"), 1));
        MainActivity main = logInNew("VOLUNTEER");
        ListView list = eventsTab(main);
        waitFor(() -> count(list, eventId) > 0);
        // A refugee takes the only place after the volunteer's list has loaded, so the loaded copy
        // still offers participation.
        call("POST", "db/rest/event/" + eventId + "/participation", createUser("REFUGEE", unique("ref"), 52.52, 13.40, "ar"));

        tap(list, eventId);
        main.findViewById(R.id.event_info_button).performClick();
        // The ProgressDialog shown while the request runs is skipped; the test waits for the real
        // message dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(main.getString(R.string.event_info_dialog_action_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(StorageHelper.isOwnEvent(main, eventId));

        // The overlay is closed so the event list is shown again before its adapter is recorded.
        main.getMainPagerAdapter().hideInfoOverlay();
        Object loaded = eventsTab(main).getAdapter();
        main.findViewById(R.id.main_event_refresh_button).performClick();
        // The refresh button reloads from the server and sets a new adapter; the test waits for
        // that before tapping.
        waitFor(() -> list.getAdapter() != loaded);
        tap(list, eventId);
        // After the reload the server reports the event as full, so the action button is gone
        // rather than only disabled.
        assertEquals(View.GONE, main.findViewById(R.id.event_info_button).getVisibility());
    }
}
