/*
 * Hosts a LocationFragment for choosing the user's location and forwards to it the callbacks that
 * arrive at the activity: permission results for request code 1 and activity results for request
 * code 2. The fragment receives a reference to this activity. ready() sends the stored location to
 * the server when both user and location exist, then closes the screen with RESULT_OK.
 */
package de.tornevan.beto.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;
import de.tornevan.beto.gui.settings.LocationFragment;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.user.User;

public class LocationSettingsActivity extends BetoBaseActivityImpl {

    /**
     * Request code whose activity results are handed to the fragment in onActivityResult.
     */
    public static final int REQUEST_ID_START_SELECT_LOCATION = 2;
    /**
     * Request code whose permission results are handed to the fragment after the superclass has
     * seen them.
     */
    public final static int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private TextView locationFragmentInfo;
    private Button noLocationButton;
    private LocationFragment locationFragment;
    private UserService userService;

    private void setFields() {
        locationFragmentInfo = (TextView) findViewById(R.id.location_fragment_info);
        noLocationButton = (Button) findViewById(R.id.button_no_location);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_settings);

        userService = new UserServiceImpl(new ConnectivityRetryManager(this));

        setFields();

        locationFragment = (LocationFragment) getSupportFragmentManager().findFragmentById(R.id.location_fragment);
        locationFragment.setLocationSettingsActivity(this);
        locationFragmentInfo.setText(R.string.settings_location_info);
        // The no-location button in this layout is hidden on this screen.
        noLocationButton.setVisibility(View.GONE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request code reaches the fragment; other codes are handled by the
        // superclass alone.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            locationFragment.requestPermissionResult();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored here.
        if (requestCode == REQUEST_ID_START_SELECT_LOCATION) {
            locationFragment.activityResult(resultCode, data);
        }
    }

    /**
     * saves current location to server, returns to settings activity
     */
    public void ready() {
        // Both values are read from local storage. If either is null, nothing is sent to the
        // server, but the activity still finishes with RESULT_OK.
        User user = StorageHelper.getUser(this);
        B2GLocation newLocation = StorageHelper.getLocation(this);
        if (user != null && newLocation != null) {
            userService.updateLocation(newLocation, user);
        }
        setResult(RESULT_OK);
        finish();
    }
}
