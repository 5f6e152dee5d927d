/*
 * Lets the user pick a map location and returns it to the caller as an activity result. onCreate
 * loads the layout and requests the map asynchronously. onMapReady stores the map, sets a fixed
 * starting view and registers this activity for map, marker and info-window clicks. A geocoded
 * address or a tapped point becomes the single marker, and tapping that marker's info window sends
 * its position back under USER_LOCATION and closes the activity.
 */
package de.tornevan.beto.gui.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.tornevan.beto.R;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationInputActivity extends BetoBaseActivityImpl implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Intent extra key under which the chosen position is returned as a LatLng.
     */
    public final static String USER_LOCATION = "userLocationResult";
    /**
     * Null until onMapReady runs; the geocoding callback checks it because a search can finish
     * before the map is ready.
     */
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private EditText addressInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_input);
        addressInput = (EditText) findViewById(R.id.location_input_address);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.location_input_map_fragment);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.3, 10.7), 5.5f));
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
    }

    public void searchAddress(View view) {
        final String address = addressInput.getText().toString();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard that was opened for the address field before the lookup starts.
        imm.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);

        GuiHelper.handleLoadingTask(this, new Runnable() {
            @Override
            public void run() {
                getCoordinatesAndMoveCamera(address);
            }
        });
    }

    /**
     * Asks the Geocoder for up to five matches and uses only the first. An empty list leaves the
     * map unchanged, and an IOException is printed and otherwise ignored. Map changes are posted
     * with runOnUiThread, so this works whichever thread runs it.
     */
    private void getCoordinatesAndMoveCamera(String address) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocationName(address, 5);
            if (addresses.size() > 0) {
                double lat = addresses.get(0).getLatitude();
                double lon = addresses.get(0).getLongitude();
                final LatLng enteredLocation = new LatLng(lat, lon);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the map is not ready yet, the geocoded result is dropped.
                        if (googleMap != null) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(enteredLocation, 14));
                            addMarker(enteredLocation);
                        }
                    }
                });

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing first keeps at most one marker on the map, and opening its info window at once
     * shows the user the text to tap.
     */
    private void addMarker(LatLng enteredLocation) {
        googleMap.clear();
        Marker mk = googleMap.addMarker(createNewMarker(enteredLocation));
        mk.showInfoWindow();
    }

    @NonNull
    private MarkerOptions createNewMarker(LatLng enteredLocation) {
        return new MarkerOptions()
                .position(enteredLocation)
                .title(getString(R.string.location_marker_click_here))
                .snippet(getString(R.string.location_marker_pick));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        googleMap.clear();
        addMarker(latLng);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default reaction: the camera centres on the marker and
        // its info window opens.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The position goes into the result intent with RESULT_OK, so the activity that started
        // this one for a result can read it under USER_LOCATION.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(USER_LOCATION, marker.getPosition());
        setResult(RESULT_OK, returnIntent);
        finish();
    }


}
