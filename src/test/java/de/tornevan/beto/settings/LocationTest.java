/*
 * Tests setting the location from settings in three ways: a device GPS fix, a place searched on
 * the map screen, and GPS after a denied permission and a disabled provider. open creates a
 * refugee in Berlin and registers two geocoder places so addresses resolve in both directions. It
 * must run first because it sets user and settings. After returning to settings, assertHamburg
 * checks that the toast, server latitude, stored longitude and row summary all show the Hamburg
 * place.
 */
package de.tornevan.beto.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.LocationInputActivity;
import de.tornevan.beto.gui.activities.LocationSettingsActivity;
import de.tornevan.beto.gui.activities.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the location in the settings, from the device or entered on the map.
 */
public class LocationTest extends SettingsJobTest {

    private static final String KEY = "pref_screen_location";

    private JsonObject user;
    private ActivityController<SettingsActivity> settings;

    private ActivityController<LocationSettingsActivity> open() {
        user = createUser("REFUGEE", appToken(), 52.52, 13.40, "ar");
        // The shared geocoder matches positions within 0.01 degrees, summed over latitude and
        // longitude. So 52.52, 13.40 resolves to the Alexanderplatz line shown first, and 53.553,
        // 9.993 resolves to the Hamburg line.
        place("Alexanderplatz, 10178 Berlin", 52.52, 13.40);
        place("Jungfernstieg 1, 20354 Hamburg", 53.553, 9.993);
        settings = openSettings(logIn(user));
        assertEquals("Alexanderplatz, 10178 Berlin", summary(settings.get(), KEY));
        return tap(settings, KEY, LocationSettingsActivity.class);
    }

    private void assertHamburg(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The server is polled for the new latitude, while the longitude is read from local
        // storage with a 1e-9 tolerance. Both sides must agree on Hamburg.
        waitFor(() -> server(user).getAsJsonObject("location").get("latitude").getAsDouble() == 53.553);
        assertEquals(9.993, StorageHelper.getLocation(settings.get()).getLongitude(), 1e-9);
        assertEquals("Jungfernstieg 1, 20354 Hamburg", summary(settings.get(), KEY));
    }

    @Test
    public void deviceLocationIsStoredShownAndSent() {
        ActivityController<LocationSettingsActivity> screen = open();
        // These coordinates equal the second registered place, which is why the summary later
        // resolves to its address line.
        useDevice(screen, 53.553, 9.993);
        back(screen, settings);
        assertHamburg("Location found");
    }

    @Test
    public void placeEnteredOnTheMapIsStoredShownAndSent() {
        ActivityController<LocationSettingsActivity> screen = open();
        screen.get().findViewById(R.id.button_enter_location).performClick();
        ActivityController<LocationInputActivity> input = forward(screen, LocationInputActivity.class);
        waitFor(() -> true);
        Fragment map = input.get().getSupportFragmentManager().findFragmentById(R.id.location_input_map_fragment);
        // The map fragment's view is a ScrollView around a LinearLayout of text rows. After a
        // click it holds three: the position text at index 0 and the pick prompt at index 2.
        LinearLayout area = (LinearLayout) ((ScrollView) map.getView()).getChildAt(0);

        area.performClick();
        assertEquals(3, area.getChildCount());
        assertEquals("Click here\nto pick this place", ((TextView) area.getChildAt(2)).getText().toString());
        // "Atlantis" is a substring of no registered line, so its search finds nothing. "Hamburg"
        // matches the second place. Each search shows a loading dialog, and its closing is awaited
        // before the next step.
        for (String address : new String[] {"Atlantis", "Hamburg"}) {
            ((EditText) input.get().findViewById(R.id.location_input_address)).setText(address);
            input.get().findViewById(R.id.location_input_search_button).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            waitFor(() -> !loading.isShowing());
        }
        // The map has moved to the found place, shown with five decimals and zoom 14.0, and the
        // row count stays three.
        assertEquals("53.55300, 9.99300 (zoom 14.0)", ((TextView) area.getChildAt(0)).getText().toString());
        assertEquals(3, area.getChildCount());

        // Tapping the prompt picks the place. The input screen's result reaches the location
        // screen, which then finishes itself.
        area.getChildAt(2).performClick();
        back(input, screen);
        waitFor(() -> screen.get().isFinishing());
        back(screen, settings);
        assertHamburg("Location saved");
    }

    @Test
    public void deniedPermissionAndDisabledGpsAreReported() {
        ActivityController<LocationSettingsActivity> screen = open();
        screen.get().findViewById(R.id.button_device_location).performClick();
        // The permission result is delivered directly as denied, which must produce the alert
        // pointing to the app settings.
        screen.get().onRequestPermissionsResult(LocationSettingsActivity.LOCATION_PERMISSION_REQUEST_CODE,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        answer("Beto may not use your location. Please allow it in the app settings.", DialogInterface.BUTTON_POSITIVE);

        shadowOf(screen.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen.get().findViewById(R.id.button_device_location).performClick();
        answer("Location services are turned off. Turn them on to find your position.", DialogInterface.BUTTON_POSITIVE);
        // Pausing stands for leaving to the system settings that the positive button opened; the
        // next started activity must carry the location source settings action.
        screen.pause();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());

        // GPS is turned back on before resuming, as on return from the system settings. Only after
        // a further pause and resume is the fix delivered.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.resume();
        waitFor(() -> true);
        screen.pause().resume();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.553);
        fix.setLongitude(9.993);
        shadowOf(manager).simulateLocation(fix);
        // The screen finishes once the simulated fix arrives, and only then is it popped back to
        // settings.
        waitFor(() -> screen.get().isFinishing());
        back(screen, settings);
        assertHamburg("Location found");
    }
}
