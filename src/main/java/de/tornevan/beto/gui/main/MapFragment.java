/*
 * Shows a map centered on the stored user location, or on a country-wide fallback view, with
 * markers for the user, chat partners and events read from local storage. onViewCreated sets up
 * services and views and asks for the map asynchronously. onMapReady then keeps the map, centers
 * it and draws the markers, and onResume recenters and redraws because storage may have changed in
 * the meantime. Marker ids are mapped to event or chat ids, so tapping an info window opens either
 * an event overlay or the matching chat. While an info overlay lies over the map, the location
 * button is hidden and map gestures are off.
 */
package de.tornevan.beto.gui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.event.EventService;
import de.tornevan.beto.backend.event.EventServiceImpl;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.gui.InfoOverlay;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.event.EventInfoView;
import de.tornevan.beto.gui.settings.LocationFragment;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.ChatLocation;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.event.Event;
import de.tornevan.beto.model.event.EventInfo;
import de.tornevan.beto.model.user.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFragment extends AbstractMainFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, GoogleMap.OnInfoWindowClickListener {
    /**
     * Fallback camera used by moveMapToCenterLocation when neither centerLocation nor lastLocation
     * is set.
     */
    public static final float GERMANY_ZOOM = 4.5f;
    public static final LatLng GERMANY_CENTER = new LatLng(51.3, 10.7);
    /**
     * Zoom used for every camera move to a concrete location in centerOnLocation.
     */
    public static final float DEFAULT_ZOOM = 13.5f;

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    /**
     * Both maps are filled as markers are added, and onInfoWindowClick reads them to tell event
     * markers from partner markers.
     */
    private Map<String, Integer> eventMarkerMap; //<MarkerId,EventId>
    private Map<String, Integer> partnerMarkerMap; //<MarkerId,ChatId>

    /**
     * Stored user location drawn as the user marker; updateMarkers draws nothing while it is null.
     */
    private B2GLocation lastLocation;
    /**
     * Location to center on; it is remembered by centerOnLocation while the map is not yet ready
     * and applied later by moveMapToCenterLocation.
     */
    private B2GLocation centerLocation;
    /**
     * Event shown in the overlay; updateEventInfo reloads it from storage by its event id.
     */
    private EventInfo eventInfo;

    private UserService userService;
    private EventService eventService;

    private ImageButton updateLocationButton;
    private RelativeLayout parentLayout;
    private LocationFragment locationFragment;

    private InfoOverlay infoOverlay;
    /**
     * Read by onResume to refresh the event overlay, and by onMapReady to keep gestures off if an
     * overlay was added before the map arrived.
     */
    private boolean infoOverlayShown = false;

    private void setFields(View view) {
        this.updateLocationButton = (ImageButton) view.findViewById(R.id.main_map_button_update_location);
        this.parentLayout = (RelativeLayout) view.findViewById(R.id.main_map_parent_layout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_main_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userService = new UserServiceImpl(new ConnectivityRetryManager(getContext()));
        eventService = new EventServiceImpl(new ConnectivityRetryManager(getContext()));

        this.setFields(view);
        eventMarkerMap = new HashMap<>();
        partnerMarkerMap = new HashMap<>();

        // getMapAsync later calls onMapReady on this fragment, so googleMap stays null until then.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.main_map_fragment);
        mapFragment.getMapAsync(this);

        updateLocationButton.setOnClickListener(this);
        // Keeps the button drawn above the map.
        updateLocationButton.bringToFront();

        // This can add an overlay before the map exists, which is why onMapReady checks
        // infoOverlayShown.
        showTextDisclaimer();
    }

    @Override
    public void onResume() {
        // Recenters only if the stored location changed, then redraws every marker from storage.
        updateMapPositionIfNecessary();
        updateMarkers();
        if (infoOverlayShown) {
            updateEventInfo();
        }
        super.onResume();
    }

    public void updateMarkers() {
        // lastLocation is only assigned in onMapReady and updateMapPositionIfNecessary, both after
        // googleMap is set, so a non-null lastLocation means the map is available.
        if (lastLocation != null) {
            LatLng userPosition = getLatLng(lastLocation);

            // Removing every marker first keeps repeated redraws from stacking duplicate markers.
            googleMap.clear();
            addPartnerMarkers(googleMap);
            addEventMarkers(googleMap);
            googleMap.addMarker(createUserMarker().position(userPosition));

            googleMap.setOnMarkerClickListener(this);
            googleMap.setOnInfoWindowClickListener(this);
        }
    }

    /**
     * Nothing is sent if either the user or the location is missing from storage.
     */
    public void sendLocationToServer() {
        User user = StorageHelper.getUser(getContext());
        B2GLocation location = StorageHelper.getLocation(getContext());
        if (user != null && location != null) {
            userService.updateLocation(location, user);
        }
    }

    public void updateMapPositionIfNecessary() {
        if(googleMap != null) {
            B2GLocation newLocation = StorageHelper.getLocation(getContext());
            // Moves whenever a stored location differs from the shown one, also for the first
            // one stored after onMapReady found none.
            if (newLocation != null && !newLocation.equals(lastLocation)) {
                lastLocation = newLocation;
                centerLocation = newLocation;
                moveMapToCenterLocation();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // May be null if no location has been stored yet; moveMapToCenterLocation then falls back
        // to the country view.
        lastLocation = StorageHelper.getLocation(getContext());

        moveMapToCenterLocation();
        updateMarkers();

        // A chat id passed in the activity intent moves the camera to that partner's location
        // instead; -1 means no id was passed.
        int chatId = getActivity().getIntent().getIntExtra(MainActivity.EXTRA_CHAT_LOCATION, -1);
        if (chatId != -1) {
            centerMarkerOfChat(chatId);
        }

        googleMap.getUiSettings().setAllGesturesEnabled(!infoOverlayShown);
    }

    private void addPartnerMarkers(GoogleMap googleMap) {
        List<ChatLocation> partnerLocations = StorageHelper.getPartnerLocations(getContext());
        for (ChatLocation partnerLocation : partnerLocations) {
            addSingleMarker(googleMap, partnerLocation);
        }
    }

    /**
     * If building or adding the marker throws IllegalArgumentException, the partner is skipped and
     * nothing is put into partnerMarkerMap.
     */
    private void addSingleMarker(GoogleMap googleMap, ChatLocation partnerLocation) {
        try {
            MarkerOptions markerOptions = createPartnerMarker(partnerLocation);
            Marker marker = googleMap.addMarker(markerOptions);
            partnerMarkerMap.put(marker.getId(), partnerLocation.getChatId());
        } catch (IllegalArgumentException e) {
            // partner locations that cannot be shown are skipped
        }
    }

    /**
     * Does nothing if no partner location is stored for the chat id.
     */
    public void centerMarkerOfChat(int chatId) {
        ChatLocation partnerLocation = StorageHelper.getPartnerLocation(getContext(), chatId);
        if (partnerLocation != null) {
            centerOnLocation(partnerLocation.getLocation());
        }
    }

    /**
     * Null locations are ignored. Before the map is ready, the location is only remembered, and
     * moveMapToCenterLocation applies it in onMapReady.
     */
    public void centerOnLocation(B2GLocation location) {
        if (location != null) {
            if (googleMap != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getLatLng(location), DEFAULT_ZOOM));
            }
            else {
                centerLocation = location;
            }
        }
    }

    /**
     * Prefers centerLocation, then lastLocation, then the country view. Both callers run it only
     * once googleMap is set.
     */
    private void moveMapToCenterLocation() {
        if (centerLocation == null) {
            centerLocation = lastLocation;
        }

        if(centerLocation != null) {
            centerOnLocation(centerLocation);
        }
        else{
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(GERMANY_CENTER, GERMANY_ZOOM));
        }
    }

    private void addEventMarkers(GoogleMap googleMap) {
        // 0 shows near and own events merged, 1 shows only own events, and any other value shows
        // no event markers.
        int mapDisplayed = StorageHelper.getMapDisplayed(getContext());
        List<EventInfo> events;

        switch (mapDisplayed) {
            case 0:
                events = getAllEvents();
                break;
            case 1:
                events = StorageHelper.getOwnEvents(getContext());
                break;
            default:
                return;
        }

        for (EventInfo eventInfo : events) {
            Marker marker = googleMap.addMarker(createEventMarker(eventInfo));
            eventMarkerMap.put(marker.getId(), eventInfo.getEvent().getId());
        }
    }

    /**
     * Own events that are also near events are not added again, so each gets one marker. For
     * example, near ids 1 and 2 with own ids 2 and 3 give 1, 2 and 3.
     */
    private List<EventInfo> getAllEvents() {
        List<EventInfo> allEvents = StorageHelper.getNearEvents(getContext());
        List<EventInfo> ownEvents = StorageHelper.getOwnEvents(getContext());

        for (EventInfo ownEvent: ownEvents) {
            if (StorageHelper.getNearEvent(getContext(), ownEvent.getEvent().getId()) == null) {
                allEvents.add(ownEvent);
            }
        }

        return allEvents;
    }

    @NonNull
    private MarkerOptions createPartnerMarker(ChatLocation partnerLocation) {
        // The marker title is the contact name from the stored chat for the partner's chat id.
        Chat chat = StorageHelper.getSpecificChat(getContext(), partnerLocation.getChatId(), false);
        return new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_user))
                .anchor(0.5f, 0.5f)
                .infoWindowAnchor(0.5f, 0.35f)
                .position(getLatLng(partnerLocation.getLocation()))
                .title(chat.getChatHistory().getContactName());
    }

    @NonNull
    private MarkerOptions createEventMarker(EventInfo eventInfo) {
        return new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_event))
                .anchor(0.5f, 0.5f)
                .infoWindowAnchor(0.5f, 0.35f)
                .position(getLatLng(getLocation(eventInfo.getEvent())))
                .title(eventInfo.getEvent().getEventName());
    }

    @NonNull
    private MarkerOptions createUserMarker() {
        // Has no position or title here; updateMarkers sets the position.
        return new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_own))
                .anchor(0.5f, 0.5f);
    }

    @NonNull
    private LatLng getLatLng(B2GLocation location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the map skips its default handling and only this
        // info window is opened.
        marker.showInfoWindow();
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Event markers are checked first; a marker found in neither map, such as the user marker,
        // is ignored.
        if (eventMarkerMap.get(marker.getId()) != null) {
            EventInfo evInfo = StorageHelper.getEvent(getContext(), eventMarkerMap.get(marker.getId()));
            showEventInfo(evInfo);
        } else if (partnerMarkerMap.get(marker.getId()) != null) {
            openChat(StorageHelper.getSpecificChat(getContext(), partnerMarkerMap.get(marker.getId()), false));
        }
    }

    public void openChat(Chat chat) {
        Intent myIntent = new Intent(getActivity(), ChatActivity.class);
        myIntent.putExtra(ChatActivity.EXTRA_CHAT_ID, chat.getId());
        myIntent.putExtra(ChatActivity.EXTRA_EVENT_CHAT, chat.isEventChat());
        startActivity(myIntent);
    }

    @Override
    public void onClick(View v) {
        // Each tap creates a new LocationFragment, kept for getLocationFragment, and hands it this
        // fragment before it fetches the device location.
        if (v.getId() == updateLocationButton.getId()) {
            locationFragment = new LocationFragment();
            locationFragment.setMapFragment(this);
            locationFragment.initLocationFragment();
            locationFragment.useDeviceLocation();
        }
    }

    public LocationFragment getLocationFragment() {
        return locationFragment;
    }

    public void showEventInfo(EventInfo eventInfo) {
        // Each call builds a new overlay, attaches it, fills it, then centers the map on the
        // event.
        infoOverlay = new EventInfoView(getContext());
        showInfoOverlay();
        this.eventInfo = eventInfo;
        ((EventInfoView) infoOverlay).setEventInfo(this.eventInfo, eventService);
        centerOnLocation(getLocation(eventInfo.getEvent()));
    }

    private void showInfoOverlay() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // The same margin on all four sides keeps the full-size overlay inset from the edges.
        int margin = (int) getResources().getDimension(R.dimen.default_big_margin);
        params.setMargins(margin, margin, margin, margin);
        infoOverlay.setLayoutParams(params);
        infoOverlay.requestLayout();
        infoOverlayShown = true;
        parentLayout.addView(infoOverlay);
        updateLocationButton.setVisibility(View.GONE);
        // If the map is not ready yet, onMapReady turns gestures off later by reading
        // infoOverlayShown.
        if(googleMap!=null) {
            googleMap.getUiSettings().setAllGesturesEnabled(false);
        }
    }

    private B2GLocation getLocation(Event event) {
        return new B2GLocation(event.getLatitude(), event.getLongitude());
    }

    /**
     * Reloads the event by id, so changes made while the fragment was paused are shown; text
     * overlays are left unchanged.
     */
    public void updateEventInfo() {
        if (infoOverlay instanceof EventInfoView) {
            eventInfo = StorageHelper.getEvent(getContext(), eventInfo.getEvent().getId());
            ((EventInfoView) infoOverlay).setEventInfo(eventInfo, eventService);
        }
    }

    /**
     * Undoes showInfoOverlay: removes the overlay, shows the button again and turns gestures back
     * on.
     */
    public void hideInfoOverlay() {
        infoOverlay.setVisibility(View.GONE);
        parentLayout.removeView(infoOverlay);
        infoOverlayShown = false;
        updateLocationButton.setVisibility(View.VISIBLE);
        if(googleMap!=null) {
            googleMap.getUiSettings().setAllGesturesEnabled(true);
        }
    }

    /**
     * On first use the disclaimer is shown and DISCLAIMER_SHOWN is saved. After that, a pending
     * info message is shown once and then its flag is cleared.
     */
    private void showTextDisclaimer() {
        if (StorageHelper.getFlag(getContext(), StorageConstants.DISCLAIMER_SHOWN)) {
            if (StorageHelper.getFlag(getContext(), StorageConstants.INFO_MESSAGE_FLAG)) {
                showText(StorageHelper.getString(getContext(), StorageConstants.INFO_MESSAGE_CONTENT));
                StorageHelper.saveFlag(getContext(), false, StorageConstants.INFO_MESSAGE_FLAG);
            }
        } else {
            showText(getString(R.string.main_disclaimer));
            StorageHelper.saveFlag(getContext(), true, StorageConstants.DISCLAIMER_SHOWN);
        }
    }

    public void showText(String string) {
        infoOverlay = new TextInfoView(getContext(), string);
        showInfoOverlay();
    }
}
