package de.tornevan.beto;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Job 20: the map; the disclaimer and info message, and the display setting's effect on event markers.
 */
public class MapTest extends BetoTest {

    /** The rows of the map stand-in: the camera target, then each marker (and its open info window). */
    private static List<TextView> rows(MainActivity main) {
        MapFragment map = main.getMainPagerAdapter().getMapFragment();
        ViewGroup area = (ViewGroup) ((ViewGroup) map.getChildFragmentManager()
                .findFragmentById(R.id.main_map_fragment).getView()).getChildAt(0);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) {
            rows.add((TextView) area.getChildAt(i));
        }
        return rows;
    }

    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        rows(main).forEach(row -> titles.add(row.getText().toString()));
        return titles;
    }

    /** Taps the marker with this title, then its info window. */
    private static void openInfoWindow(MainActivity main, String title) {
        int index = titles(main).indexOf(title);
        rows(main).get(index).performClick();
        rows(main).get(index + 1).performClick();
        waitFor(() -> true);
    }

    private static String overlayText(MainActivity main) {
        TextView text = (TextView) main.findViewById(R.id.text_info_content);
        return text == null ? null : text.getText().toString();
    }

    private static MainActivity mapTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        waitFor(() -> true);
        return main;
    }

    @Test
    public void mapShowsMarkersFollowsTheDeviceAndOpensEventsAndChats() {
        JsonObject refugee = createUser("REFUGEE", appToken(), 52.52, 13.40, "de", "ar");
        JsonObject volunteer = createUser("VOLUNTEER", unique("vol"), 52.52, 13.40, "de");
        JsonObject aid = new JsonObject();
        aid.addProperty("subcategoryId", 11);
        aid.addProperty("latitude", 52.52);
        aid.addProperty("longitude", 13.40);
        int aidId = GSON.fromJson(call("POST", "db/rest/aid?key=" + refugee.get("authKey").getAsString(), aid),
                JsonObject.class).get("requestId").getAsInt();
        String asVolunteer = "?key=" + volunteer.get("authKey").getAsString() + "&userId=" + volunteer.get("id").getAsString();
        call("PUT", "db/rest/aid/" + aidId + asVolunteer, "\"ACCEPTED\"");
        takePushes(appToken());
        JsonObject partnerLocation = new JsonObject();
        partnerLocation.addProperty("latitude", 52.51);
        partnerLocation.addProperty("longitude", 13.39);
        call("POST", "db/rest/chat/" + aidId + "/location" + asVolunteer, partnerLocation);
        JsonObject org = createUser("ORGANISATION", unique("org"), 52.52, 13.40, "de");
        String event = unique("Fest");
        int eventId = EventsTest.id(EventsTest.postEvent(org, event, 5));
        call("POST", "db/rest/event/" + eventId + "/participation", refugee);
        MainActivity main = logIn(refugee);
        deliverPushes(appToken());

        assertEquals(main.getString(R.string.main_disclaimer), overlayText(main));
        main.findViewById(R.id.info_overlay_close_button).performClick();
        assertNull(overlayText(main));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(52.4);
        device.setLongitude(13.1);
        shadowOf(locationManager).simulateLocation(device);
        mapTab(main).findViewById(R.id.main_map_button_update_location).performClick();
        waitFor(() -> titles(main).get(0).startsWith("52.40000, 13.10000"));
        assertEquals(52.4, StorageHelper.getLocation(main).getLatitude(), 0.0001);
        JsonObject userData = GSON.fromJson(call("PUT", "db/rest/user/login", refugee), JsonObject.class);
        assertEquals(52.4, userData.getAsJsonObject("location").get("latitude").getAsDouble(), 0.0001);
        String partner = volunteer.get("userName").getAsString();
        assertTrue(titles(main).containsAll(List.of(partner, event, "52.40000, 13.10000")));

        openInfoWindow(main, event);
        assertEquals(event.toUpperCase(), ((TextView) main.findViewById(R.id.event_info_name)).getText().toString());
        main.findViewById(R.id.info_overlay_close_button).performClick();

        openInfoWindow(main, partner);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(aidId, chat.getIntExtra("extraChatId", -1));
    }

    @Test
    public void disclaimerFirstThenAStoredInfoMessageOnce() {
        MainActivity first = logInNew("VOLUNTEER");
        assertEquals(first.getString(R.string.main_disclaimer), overlayText(first));
        Map<String, String> push = new HashMap<>();
        push.put("messageType", "INFO_MESSAGE");
        push.put("receiverId", String.valueOf(StorageHelper.getUser(first).getId()));
        push.put("dataJson", "\"Office closed on Monday\"");
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage(push));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        assertEquals("Office closed on Monday", overlayText(second));
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        assertNull(overlayText(third));
    }

    @Test
    public void displaySettingChoosesTheEventMarkers() {
        JsonObject org = createUser("ORGANISATION", unique("org"), 52.52, 13.40, "de");
        String own = unique("Own");
        String near = unique("Near");
        int ownId = EventsTest.id(EventsTest.postEvent(org, own, -1));
        EventsTest.postEvent(org, near, -1);
        JsonObject volunteer = createUser("VOLUNTEER", appToken(), 52.52, 13.40, "de");
        call("POST", "db/rest/event/" + ownId + "/participation", volunteer);
        MainActivity main = logIn(volunteer);
        android.widget.ListView list = EventsTest.eventsTab(main);
        waitFor(() -> EventsTest.rowOf(list, ownId) >= 0);
        MapFragment map = mapTab(main).getMainPagerAdapter().getMapFragment();

        int[][] expected = {{1, 1}, {1, 0}, {0, 0}};
        for (int setting = 0; setting < 3; setting++) {
            StorageHelper.saveMapDisplayed(main, setting);
            map.updateMarkers();
            assertEquals(expected[setting][0], Collections.frequency(titles(main), own));
            assertEquals(expected[setting][1], Collections.frequency(titles(main), near));
        }
    }
}
