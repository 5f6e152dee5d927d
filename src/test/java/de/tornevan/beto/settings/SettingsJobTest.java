package de.tornevan.beto.settings;

import android.app.ProgressDialog;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.tornevan.beto.BetoTest;
import de.tornevan.beto.R;
import de.tornevan.beto.gui.activities.LocationSettingsActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.activities.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the settings job tests (jobs 7 to 11): opens the settings from the main menu, taps their rows,
 * opens and closes the screens they start as the system would, reads the user as the backend holds it.
 */
@Config(shadows = SettingsJobTest.PlacesGeocoder.class)
public abstract class SettingsJobTest extends BetoTest {

    /**
     * Static because each Geocoder gets its own shadow instance; the list is cleared before every
     * test.
     */
    private static final List<Address> PLACES = new ArrayList<>();

    /** Geocoder finding PLACES by a part of their line or by position (ShadowGeocoder's answers are per instance). */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            for (Address a : PLACES) if (a.getAddressLine(0).contains(name) && found.size() < max) found.add(a);
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            List<Address> found = new ArrayList<>();
            // Matches within 0.01 degrees as the sum of both differences. 52.521, 13.401 against
            // 52.52, 13.40 gives 0.002 and is found. The max argument is not applied here.
            for (Address a : PLACES) if (Math.abs(a.getLatitude() - lat) + Math.abs(a.getLongitude() - lon) < 0.01) found.add(a);
            return found;
        }
    }

    protected static void place(String line, double lat, double lon) {
        Address a = new Address(Locale.GERMANY);
        a.setAddressLine(0, line);
        a.setLatitude(lat);
        a.setLongitude(lon);
        PLACES.add(a);
    }

    @Before
    public void forgetPlaces() {
        // Without this, places of an earlier test would still be found.
        PLACES.clear();
    }

    /** Main menu, settings. */
    protected static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        return started(SettingsActivity.class);
    }

    protected static <T extends Activity> ActivityController<T> started(Class<T> type) {
        // Takes the next activity started in the app and checks its class, so a wrong navigation
        // fails here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from that intent so that its extras arrive; setup runs create, start and resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A tap on the settings row with this key; the screen it opens, if any, shown in front. */
    protected static <T extends Activity> ActivityController<T> tap(ActivityController<SettingsActivity> settings, String key, Class<T> opens) {
        ListView list = settings.get().getListView();
        int position = position(settings.get(), key);
        // The row's position is used as its child index and id, so the row must be among the
        // list's children.
        list.performItemClick(list.getChildAt(position), position, position);
        waitFor(() -> true);
        // Null for rows that open no screen.
        return opens == null ? null : forward(settings, opens);
    }

    /** The screen below goes to the back, the one it started comes to front. */
    protected static <T extends Activity> ActivityController<T> forward(ActivityController<? extends Activity> below, Class<T> opens) {
        // The screen below is paused before the new one is created, in the system's order.
        below.pause();
        return started(opens);
    }

    /** On the location screen: the device location, found by GPS at this position. */
    protected static void useDevice(ActivityController<LocationSettingsActivity> screen, double lat, double lon) {
        // The permission is granted and GPS turned on so that the tap takes the GPS path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.get().findViewById(R.id.button_device_location).performClick();
        // Lets the screen ask for updates before the fix is simulated.
        waitFor(() -> true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf(manager).simulateLocation(fix);
        // The screen finishes once it has the fix.
        waitFor(() -> screen.get().isFinishing());
    }

    /** The finished screen goes, its result reaches the one below, which comes back to front. */
    protected static void back(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> below) {
        Activity done = screen.get();
        screen.pause();
        // The result reaches the screen below before its resume, as the system delivers it.
        shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        below.resume();
        // The finished screen is destroyed only after the one below is in front.
        screen.stop().destroy();
        waitFor(() -> true);
    }

    protected static View row(SettingsActivity settings, String key) {
        waitFor(() -> true);
        return settings.getListView().getChildAt(position(settings, key));
    }

    protected static String summary(SettingsActivity settings, String key) {
        return ((TextView) row(settings, key).findViewById(android.R.id.summary)).getText().toString();
    }

    private static int position(SettingsActivity settings, String key) {
        ListAdapter adapter = settings.getListView().getAdapter();
        int i = 0;
        while (!key.equals(((Preference) adapter.getItem(i)).getKey())) i++;
        return i;
    }

    /** The button of the latest dialog (after its message is checked). */
    protected static void answer(String message, int button) {
        // Progress dialogs are also AlertDialogs and may be the latest while loading, so they are
        // skipped.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must match exactly.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        waitFor(() -> true);
    }

    /** An event of this organisation tomorrow at this place, made on the backend; its id. */
    protected static int event(JsonObject organisation, String name, double lat, double lon) {
        Map<String, Object> event = Map.of("name", name, "durationInMinutes", 60, "maxParticipants", 10,
                "location", Map.of("latitude", lat, "longitude", lon), "date",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(System.currentTimeMillis() + 86400000)));
        String answer = call("POST", "db/rest/event?key=" + organisation.get("authKey").getAsString(), event);
        return GSON.fromJson(answer, JsonObject.class).get("id").getAsInt();
    }

    /** The user as the backend holds it (its login answer). */
    protected static JsonObject server(JsonObject user) {
        // Logs in with the stored email and password, so the user object must carry both.
        JsonObject login = new JsonObject();
        login.add("email", user.get("email"));
        login.add("password", user.get("password"));
        return GSON.fromJson(call("PUT", "db/rest/user/login", login), JsonObject.class);
    }
}
