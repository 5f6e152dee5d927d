/*
 * Lets an organisation choose an event location and returns it to the caller as EXTRA_LOCATION
 * with RESULT_OK. The embedded LocationFragment is given a reference to this activity and calls
 * ready() once a location is chosen. Permission results and activity results are forwarded to it
 * by request code. The extra button instead returns the location already stored for the user,
 * which may be null if none was saved.
 */
package de.tornevan.beto.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;
import de.tornevan.beto.gui.settings.LocationFragment;
import de.tornevan.beto.model.B2GLocation;

public class EventLocationActivity extends BetoBaseActivityImpl implements View.OnClickListener {

  private LocationFragment locationFragment;
  private TextView locationFragmentInfo;
  private Button noLocationButton;

  /**
   * Request codes that the fragment's permission and location-selection requests must use for the
   * results to be forwarded back to it.
   */
  public final static int LOCATION_PERMISSION_REQUEST_CODE = 1;
  public final static int REQUEST_ID_START_SELECT_LOCATION = 2;

  public static final String EXTRA_LOCATION = "extraLocation";

  private void setFields() {
    locationFragmentInfo = (TextView) findViewById(R.id.location_fragment_info);
    noLocationButton = (Button) findViewById(R.id.button_no_location);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_location_settings);
    setFields();
    locationFragment = (LocationFragment) getSupportFragmentManager()
        .findFragmentById(R.id.location_fragment);
    locationFragment.setEventLocationActivity(this);
    // The shared location settings layout is reused, with its info text and button relabelled for
    // choosing an event location.
    locationFragmentInfo.setText(R.string.event_location_info);
    noLocationButton.setText(R.string.event_location_use_organisation);
    noLocationButton.setOnClickListener(this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
      locationFragment.requestPermissionResult();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_ID_START_SELECT_LOCATION) {
      // Only results for the location-selection request reach the fragment; other request codes
      // are ignored here.
      locationFragment.activityResult(resultCode, data);
    }
  }

  /**
   * Returns the location to the caller and closes the screen; both the fragment and the button
   * finish this way.
   */
  public void ready(B2GLocation eventLocation) {
    Intent intent = new Intent();
    intent.putExtra(EXTRA_LOCATION, eventLocation);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  @Override
  public void onClick(View v) {
    // Uses the stored location, which is null when none has been saved, so the caller may receive
    // a null extra.
    ready(StorageHelper.getLocation(this));
  }
}
