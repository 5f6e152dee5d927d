/*
 * Lets the user set a location in one of three ways: reading it from the device through the fused
 * location provider, entering it in LocationInputActivity, or skipping. It then reports completion
 * to whichever host it was set up with. The device path runs from a permission check, through
 * connecting the Google API client and checking that GPS is on, to taking the last known fix or
 * waiting for updates; loading dialogs are shown and dismissed along the way. Results are saved to
 * storage, except an event location, which is only held and handed to the event activity. Outside
 * the start pager one setter must be called, or completion throws.
 */
package de.tornevan.beto.gui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.ServiceHelper;
import de.tornevan.beto.gui.activities.EventLocationActivity;
import de.tornevan.beto.gui.activities.LocationInputActivity;
import de.tornevan.beto.gui.activities.LocationSettingsActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.activities.StartActivity;
import de.tornevan.beto.gui.dialog.CancelableDialogCallback;
import de.tornevan.beto.gui.main.MapFragment;
import de.tornevan.beto.gui.start.AbstractStartFragment;
import de.tornevan.beto.model.B2GLocation;

public class LocationFragment
		extends AbstractStartFragment
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, LocationListener, CancelableDialogCallback {


	/**
	 * Id passed to the cancelable dialog and checked in onPositiveButtonClicked to recognise that
	 * dialog's button.
	 */
	private static final int DIALOG_LOCATION_DISABLED = 1;

	// ----------------------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------------------

	// UI
	private Button useDeviceLocationButton;
	private Button enterLocationButton;
	private Button noLocationButton;
	private ProgressDialog progressDialog;
	private GoogleApiClient googleApiClient;
	private LocationRequest mLocationRequest;
	private MapFragment mapFragment;
	private LocationSettingsActivity locationSettingsActivity;
	private EventLocationActivity eventLocationActivity;
	// state
	private boolean locationActivationRequested;
	// temp
	private Location lastLocation;
	/**
	 * Chosen location held for the event activity instead of being stored.
	 */
	private B2GLocation eventLocation;

	// ----------------------------------------------------------------------------------------
	// Initializers
	// ----------------------------------------------------------------------------------------

	private void setFields(View view) {
		useDeviceLocationButton = (Button)view.findViewById(R.id.button_device_location);
		enterLocationButton = (Button)view.findViewById(R.id.button_enter_location);
		noLocationButton = (Button)view.findViewById(R.id.button_no_location);
	}

	// ----------------------------------------------------------------------------------------
	// Lifecycle
	// ----------------------------------------------------------------------------------------

	public void initLocationFragment() {
		// A new client is built each time the view is created, bound to the current activity.
		buildGoogleApiClient();
		locationActivationRequested = false;
		// High-accuracy updates every 10000 ms, accepted as often as every 1000 ms; these are
		// requested only when no last known fix exists.
		mLocationRequest = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(10000)
				.setFastestInterval(1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initLocationFragment();
		View rootView = inflater.inflate(R.layout.fragment_location, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setFields(view);
		// listener
		useDeviceLocationButton.setOnClickListener(this);
		enterLocationButton.setOnClickListener(this);
		noLocationButton.setOnClickListener(this);
	}

	// ----------------------------------------------------------------------------------------
	// Lifecycle Google API Client
	// ----------------------------------------------------------------------------------------

	protected void buildGoogleApiClient() {
		googleApiClient = new GoogleApiClient.Builder(getCurrentActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back from the system location settings, GPS is checked again before connecting.
		if (locationActivationRequested) {
			locationSettingsResult();
		} else if (progressDialog != null && progressDialog.isShowing()) {
			// Still waiting for a location when paused: onPause stopped the updates, so they are
			// asked for again.
			progressDialog.dismiss();
			connectGoogleApiClient();
		}
	}

	private void locationSettingsResult() {
		// check again if location service is enabled
		if (isLocationServiceEnabled()) {
			connectGoogleApiClient();
			locationActivationRequested = false;
		} else {
			// If GPS is still off the dialog is shown again and the flag stays set, so the next
			// resume checks once more.
			showLocationDisabledNotificationDialog();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Updates and the connection are stopped on every pause; onResume reconnects after a
		// settings visit or while a location is still awaited.
		disconnect();
	}

	public void disconnect() {
		// Updates are removed only while connected, and before disconnecting; a connection still
		// being made is given up too.
		if (googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
		}
		googleApiClient.disconnect();
	}

	// ----------------------------------------------------------------------------------------
	// Callback
	// ----------------------------------------------------------------------------------------

	@Override
	public void onConnected(Bundle arg0) {
		// Closes the loading dialog opened by connectGoogleApiClient; getLocationUpdate may open a
		// new one.
		progressDialog.dismiss();
		if (isLocationServiceEnabled()) {
			getLocationUpdate();
		} else {
			showLocationDisabledNotificationDialog();
		}
	}

	// ----------------------------------------------------------------------------------------
	// Location Permission Methods
	// ----------------------------------------------------------------------------------------

	private void requestPermission() {
		// The request code follows the host type; any host other than LocationSettingsActivity
		// gets MainActivity's code.
		int requestCode = getCurrentActivity() instanceof LocationSettingsActivity ? LocationSettingsActivity.LOCATION_PERMISSION_REQUEST_CODE : MainActivity.LOCATION_PERMISSION_REQUEST_CODE;
		if (!hasLocationPermission()) {
			ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
		}
	}

	private boolean hasLocationPermission() {
		return (ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

    // ----------------------------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------------------------

    private FragmentActivity getCurrentActivity() {
        // Inside a map fragment that fragment's activity is used, otherwise this fragment's own
        // activity.
        return mapFragment == null ? getActivity() : mapFragment.getActivity();
    }
	@Override
	public void onConnectionSuspended(int arg0) {
		// Do nothing
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		// The loading dialog was shown in connectGoogleApiClient.
		progressDialog.dismiss();
		GuiHelper.showMessageDialog(getCurrentActivity(), getCurrentActivity().getString(R.string.unknown_error));
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id.
		if (v.getId() ==  useDeviceLocationButton.getId()) {
			useDeviceLocation();
		} else if (v.getId() == enterLocationButton.getId()) {
			openLocationInputActivity();
		} else if (v.getId() == noLocationButton.getId()) {
			// Skipping stores no new location and goes straight to completion, still refreshing
			// the summary from any location already stored.
			ready();
		}
	}

	public void useDeviceLocation() {
		// Without permission a request is made instead; requestPermissionResult reads its outcome
		// and connects only if it was granted.
		if (hasLocationPermission()) {
			connectGoogleApiClient();
		} else {
			requestPermission();
		}
	}

	private void openLocationInputActivity() {
		StorageHelper.getLocation(getContext());
		Intent intent = new Intent(getCurrentActivity(), LocationInputActivity.class);
		int requestCode;
		// The request code is chosen by host type: StartActivity first, then
		// LocationSettingsActivity, with MainActivity's code for any other host; activityResult
		// reads the returned point.
		if (getCurrentActivity() instanceof StartActivity){
			requestCode = StartActivity.REQUEST_ID_START_SELECT_LOCATION;
		}else if (getCurrentActivity() instanceof LocationSettingsActivity){
			requestCode = LocationSettingsActivity.REQUEST_ID_START_SELECT_LOCATION;
		}else{
			requestCode = MainActivity.REQUEST_ID_MAIN_SELECT_LOCATION;
		}
		getCurrentActivity().startActivityForResult(intent, requestCode);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Dismisses the dialog getLocationUpdate opened while waiting; updates stop when ready
		// disconnects.
		progressDialog.dismiss();
		this.lastLocation = location;
		saveLastLocation();
	}

	public void requestPermissionResult() {
		if (hasLocationPermission()) {
			connectGoogleApiClient();
		} else {
			showNoLocationPermissionErrorDialog();
		}
	}

	private void connectGoogleApiClient() {
		// Connects only when not already connected; the loading dialog stays until onConnected or
		// onConnectionFailed dismisses it.
		if (!googleApiClient.isConnected()) {
			googleApiClient.connect();
			progressDialog = GuiHelper.showLoadingDialog(getCurrentActivity());
		}
	}

	private boolean isLocationServiceEnabled() {
		FragmentActivity currentActivity = getCurrentActivity();
		// With no activity to query, the service is taken as enabled.
		if (currentActivity == null) {
			return true;
		}
		LocationManager locationManager = (LocationManager) currentActivity.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		try {
			// Only the GPS provider counts; any exception while asking leaves the result false.
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex) {}
		return gps_enabled;
	}

	// ----------------------------------------------------------------------------------------
	// Dialogs
	// ----------------------------------------------------------------------------------------

	private void showNoLocationPermissionErrorDialog(){
		GuiHelper.showMessageDialog(getCurrentActivity(),
				getCurrentActivity().getString(R.string.location_permission_not_granted));
	}

	private void showLocationDisabledNotificationDialog() {
		GuiHelper.showCancelableDialog(getCurrentActivity(),
				getCurrentActivity().getString(R.string.location_deactivated),
				R.string.location_open_settings, this, DIALOG_LOCATION_DISABLED);
	}

	@Override
	public void onPositiveButtonClicked(int dialogId) {
		if (dialogId == DIALOG_LOCATION_DISABLED) {
			// The flag is set before leaving so that onResume rechecks GPS on return.
			locationActivationRequested = true;
			Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
			getCurrentActivity().startActivity(myIntent);
		}
	}

	private void getLocationUpdate() {
		// Fine or coarse permission is enough; with neither, nothing further happens.
		if (getCurrentActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || getCurrentActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
			lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			// With no cached fix, updates are requested and a loading dialog stays open until
			// onLocationChanged delivers one; with a cached fix, that fix is used at once.
			if (lastLocation == null) {
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
				progressDialog = GuiHelper.showLoadingDialog(getCurrentActivity());
			} else {
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
				saveLastLocation();
			}
		}
	}

	public void activityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The entered point is read from the userLocationResult extra; a null point is ignored
			// by saveEnteredLocation.
			LatLng latLng = data.getParcelableExtra("userLocationResult");
			saveEnteredLocation(latLng);
		}
	}

	private void saveLocationSummary() {
		// Reads the stored location, so in event mode, where nothing new is stored, the summary
		// reflects the earlier stored location, if any.
		B2GLocation location = StorageHelper.getLocation(getCurrentActivity());
		if (location != null) {
			String locationString = ServiceHelper.getLocationString(getCurrentActivity(), location.getLatitude(), location.getLongitude());
			StorageHelper.saveString(getCurrentActivity(), locationString, StorageConstants.LOCATION_SUMMARY);
		}
	}

	private void saveLastLocation() {
		if (lastLocation != null) {
			B2GLocation location = new B2GLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
			// In event mode the location is only kept for eventLocationActivity.ready; otherwise
			// it is stored and a toast confirms it.
			if (eventLocationActivity == null) {
				GuiHelper.toast(getCurrentActivity(), getCurrentActivity().getString(R.string.toast_location_received));
				StorageHelper.saveLocation(getCurrentActivity(), location);
			} else {
				this.eventLocation = location;
			}
			ready();
		}
	}

	private void saveEnteredLocation(LatLng llPoint) {
		if (llPoint != null) {
			B2GLocation location = new B2GLocation(llPoint.latitude, llPoint.longitude);
			if (eventLocationActivity == null) {
				GuiHelper.toast(getCurrentActivity(), getCurrentActivity().getString(R.string.toast_location_stored));
				StorageHelper.saveLocation(getCurrentActivity(), location);
			} else {
				this.eventLocation = location;
			}
			ready();
		}
	}

	private void ready() {
		// Updates and the connection end here, so the device path stops after the first fix it
		// saves.
		saveLocationSummary();
		disconnect();
		// runOnUiThread runs readyAction at once when already on the UI thread, or posts it there
		// from another thread.
		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				readyAction();
			}
		});
	}

	private void readyAction() {
		// The first host that is set wins, checked in order: start pager, settings activity, map
		// fragment, event activity. With none set, an IllegalStateException is thrown.
		if (getStartPagerAdapter() != null) {
			getStartPagerAdapter().navigateForth();
		} else if (locationSettingsActivity != null) {
			locationSettingsActivity.ready();
		} else if (mapFragment != null) {
			readyOnMapFragment();
		} else if (eventLocationActivity != null) {
			eventLocationActivity.ready(this.eventLocation);
		} else {
			throw new IllegalStateException();
		}
	}

	private void readyOnMapFragment() {
		// The server update runs on the calling thread; afterwards the map position and markers
		// are refreshed on the UI thread.
		mapFragment.sendLocationToServer();
		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mapFragment.updateMapPositionIfNecessary();
				mapFragment.updateMarkers();
			}
		});
	}

	public void setLocationSettingsActivity(LocationSettingsActivity locationSettingsActivity) {
		this.locationSettingsActivity = locationSettingsActivity;
	}

	public void setEventLocationActivity(EventLocationActivity eventLocationActivity) {
		this.eventLocationActivity = eventLocationActivity;
	}

	public void setMapFragment(MapFragment mapFragment) {
		this.mapFragment = mapFragment;
	}


}
