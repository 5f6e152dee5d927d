/*
 * Tests the map tab by reading the map fragment's child view. Its first TextView row holds the
 * camera target and each later row a marker or an open info window. The main test sets up an
 * accepted aid request with a shared location and an event the refugee joined. It then checks the
 * disclaimer overlay, the map moving to a simulated GPS fix, the server getting that location, and
 * markers opening the event overlay and the chat. The other tests cover the update button with no
 * stored location, and an info message pushed after the disclaimer and shown once.
 */
package de.tornevan.beto;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import de.tornevan.beto.backend.gcm.MyGcmListenerService;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.main.MapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20: the map; disclaimer and info message, and the display setting's effect on event markers.
 */
public class MapTest extends BetoTest {

    /** The rows of the map stand-in: the camera target, then each marker (and its open info window). */
    private static List<TextView> rows(MainActivity main) {
        // Takes the first child of the map fragment's view; each of its children is cast to
        // TextView, so a child of any other type would throw.
        ViewGroup area = (ViewGroup) ((ViewGroup) main.getMainPagerAdapter().getMapFragment().getChildFragmentManager()
                .findFragmentById(R.id.main_map_fragment).getView()).getChildAt(0);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) {
            rows.add((TextView) area.getChildAt(i));
        }
        return rows;
    }

    private static List<String> titles(MainActivity main) {
        return rows(main).stream().map(row -> row.getText().toString()).collect(Collectors.toList());
    }

    /** Taps the marker with this title, then its info window. */
    private static void openInfoWindow(MainActivity main, String title) {
        // If the title is missing, indexOf returns -1 and get throws, so the test fails at this
        // point.
        int index = titles(main).indexOf(title);
        rows(main).get(index).performClick();
        // The rows are read again because the marker click adds the info window row right after
        // the marker.
        rows(main).get(index + 1).performClick();
        waitFor(() -> true);
    }

    private static String overlayText(MainActivity main) {
        TextView text = (TextView) main.findViewById(R.id.text_info_content);
        // Null when no overlay text view is present, as after the overlay is closed.
        return text == null ? null : text.getText().toString();
    }

    /** The device's GPS, allowed and on, finds this position. */
    private static void deviceAt(MainActivity main, double latitude, double longitude) {
        // Grants the permission, enables the GPS provider and then simulates the fix, so the app
        // may read a location and the provider reports one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(latitude);
        device.setLongitude(longitude);
        shadowOf(locationManager).simulateLocation(device);
    }

    private static void mapTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        waitFor(() -> true);
    }

    @Test
    public void mapShowsMarkersFollowsTheDeviceAndOpensEventsAndChats() {
        JsonObject refugee = createUser("REFUGEE", appToken(), 52.52, 13.40, "de", "ar");
        JsonObject volunteer = createUser("VOLUNTEER", unique("vol"), 52.52, 13.40, "de");
        JsonObject place = new JsonObject();
        // Used as the aid request body and again as the location the volunteer sends in the chat.
        place.addProperty("subcategoryId", 11);
        place.addProperty("latitude", 52.51);
        place.addProperty("longitude", 13.39);
        int aidId = GSON.fromJson(call("POST", "db/rest/aid?key=" + refugee.get("authKey").getAsString(), place),
                JsonObject.class).get("requestId").getAsInt();
        // The volunteer acts with its authKey and user id in the query.
        String asVolunteer = "?key=" + volunteer.get("authKey").getAsString() + "&userId=" + volunteer.get("id").getAsString();
        call("PUT", "db/rest/aid/" + aidId + asVolunteer, "\"ACCEPTED\"");
        // The refugee was created with appToken(), so the pushes queued so far for it are taken
        // here and not handed to the app by deliverPushes below.
        takePushes(appToken());
        call("POST", "db/rest/chat/" + aidId + "/location" + asVolunteer, place);
        String event = unique("Fest");
        int eventId = EventsTest.id(EventsTest.postEvent(createUser("ORGANISATION", unique("org"), 52.52, 13.40, "de"), event, 5));
        call("POST", "db/rest/event/" + eventId + "/participation", refugee);
        MainActivity main = logIn(refugee);
        deliverPushes(appToken());

        assertEquals(main.getString(R.string.main_disclaimer), overlayText(main));
        main.findViewById(R.id.info_overlay_close_button).performClick();
        assertNull(overlayText(main));

        deviceAt(main, 52.4, 13.1);
        mapTab(main);
        main.findViewById(R.id.main_map_button_update_location).performClick();
        // The camera row starts with the device position to five decimals, so 52.4, 13.1 reads
        // "52.40000, 13.10000".
        waitFor(() -> titles(main).get(0).startsWith("52.40000, 13.10000"));
        // Logging in through REST again returns the stored user, showing that the new location
        // reached the server.
        JsonObject userData = GSON.fromJson(call("PUT", "db/rest/user/login", refugee), JsonObject.class);
        assertEquals(52.4, userData.getAsJsonObject("location").get("latitude").getAsDouble(), 0.0001);
        String partner = volunteer.get("userName").getAsString();
        // Markers are titled with the partner's name, the event name and the device position.
        assertTrue(titles(main).containsAll(List.of(partner, event, "52.40000, 13.10000")));

        openInfoWindow(main, event);
        assertEquals(event.toUpperCase(), ((TextView) main.findViewById(R.id.event_info_name)).getText().toString());
        main.findViewById(R.id.info_overlay_close_button).performClick();

        openInfoWindow(main, partner);
        // The chat marker's info window starts ChatActivity with the aid request's id as
        // extraChatId.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(aidId, chat.getIntExtra("extraChatId", -1));
    }

    @Test
    public void withNoLocationStoredTheUpdateButtonMovesTheMapToTheDevice() {
        // Clears the stored location of a newly logged-in volunteer, then builds a new
        // MainActivity with that state.
        StorageHelper.saveLocation(logInNew("VOLUNTEER"), null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        deviceAt(main, 52.4, 13.1);
        mapTab(main);
        main.findViewById(R.id.main_map_button_update_location).performClick();
        waitFor(() -> titles(main).get(0).startsWith("52.40000, 13.10000"));
    }

    @Test
    public void disclaimerFirstThenAStoredInfoMessageOnce() {
        MainActivity first = logInNew("VOLUNTEER");
        assertEquals(first.getString(R.string.main_disclaimer), overlayText(first));
        // An INFO_MESSAGE push for this user reaches the GCM listener, with the text sent as a
        // JSON string in dataJson.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage(Map.of("messageType",
                "INFO_MESSAGE", "receiverId", "" + StorageHelper.getUser(first).getId(), "dataJson", "\"Closed on Monday\"")));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        // The next start shows the stored message instead of the disclaimer.
        assertEquals("Closed on Monday", overlayText(second));
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        // The start after that shows no overlay, so the message is shown only once.
        assertNull(overlayText(third));
    }
}
