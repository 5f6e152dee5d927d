/*
 * Event tab that shows a list of events and adapts to the stored user type. Organisations see only
 * their own stored events and an add button, and tapping a row opens that event for editing. Other
 * users see nearby events from a one-day local cache, merged with their own events, plus a refresh
 * button. A stale or missing cache starts a load through GuiHelper.handleLoadingTask from the
 * event service around the stored location. A load saves its results and their time through
 * StorageHelper, and a failed silent load moves that time so the next attempt comes ten minutes
 * later.
 */
package de.tornevan.beto.gui.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.event.EventService;
import de.tornevan.beto.backend.event.EventServiceImpl;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.exception.ErrorCode;
import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.OpenSettingsCallback;
import de.tornevan.beto.gui.ServiceHelper;
import de.tornevan.beto.gui.activities.AddEventActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.main.AbstractMainFragment;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.event.Event;
import de.tornevan.beto.model.event.EventInfo;
import de.tornevan.beto.model.user.UserType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Event tab.
 * 
 * Shows the event list and given functionality depending on the user type.
 */
public class EventFragment extends AbstractMainFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Search radius passed to the event service on every near-events load.
     */
    private static final double DEFAULT_DISTANCE_IN_KM = 20;

    /**
     * Created in onViewCreated, so a load can only start once the view exists.
     */
    private EventService eventService;

    private ImageButton addEventButton;

    private ListView eventList;

    private ImageView greyLogoView;

    /**
     * The events of the last load; onItemClick takes the tapped event from the adapter shown, which
     * a failed load leaves in place.
     */
    private List<EventInfo> events;

    private ImageButton refreshButton;

    private void setFields(View view)
    {
        addEventButton = (ImageButton) view.findViewById(R.id.main_event_add_button);
        eventList = (ListView) view.findViewById(R.id.main_event_list);
        refreshButton = (ImageButton) view.findViewById(R.id.main_event_refresh_button);
        greyLogoView = (ImageView) view.findViewById(R.id.main_event_grey_logo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_main_event, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setFields(view);

        // The service is rebuilt with each new view, using a retry manager tied to this fragment's
        // context.
        eventService = new EventServiceImpl(new ConnectivityRetryManager(getContext()));
        addEventButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        eventList.setOnItemClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so a changed user type or a stale cache takes effect when the tab
        // comes back.
        updateButtonVisibility();
        updateEventList();
    }

    /**
     * Updates the visible event list.
     */
    public void updateEventList()
    {
        // Organisations never reach the server here; they only see their stored own events.
        if (isOrganisation())
        {
            events = StorageHelper.getOwnEvents(getContext());
            setEventList(events, true);
        }
        else
        {
            // Within a day of the last save the cached near events are reused; otherwise a silent
            // load starts, and its failures show no toast.
            if (eventsRecentlyUpdated())
            {
                events = StorageHelper.getNearEvents(getContext());
                events = addOwnEvents(events);
                setEventList(events, false);
            }
            else
            {
                updateEventList(false);
            }
        }
    }

    private void setEventList(List<EventInfo> events, boolean isOrganisation)
    {
        EventArrayAdapter adapter = new EventArrayAdapter(getContext(), events, isOrganisation);
        eventList.setAdapter(adapter);

        // An empty list hides the ListView and shows the grey logo in its place.
        if (events.isEmpty())
        {
            greyLogoView.setVisibility(View.VISIBLE);
            eventList.setVisibility(View.GONE);
        }
        else
        {
            greyLogoView.setVisibility(View.GONE);
            eventList.setVisibility(View.VISIBLE);
        }
    }

    private boolean isOrganisation()
    {
        return StorageHelper.getUserType(getContext()) == UserType.ORGANISATION;
    }

    private boolean eventsRecentlyUpdated()
    {
        Date lastUpdate = StorageHelper.getDateEventsSaved(getContext());

        boolean isRecent;
        if (lastUpdate == null)
        {
            // Events were never saved, so a load is due.
            isRecent = false;
        }
        else
        {
            Calendar calendar = Calendar.getInstance();
            // The cutoff is one day before now: a save made 23 hours ago counts as recent, and one
            // made 25 hours ago does not.
            calendar.add(Calendar.DATE, -1);

            isRecent = lastUpdate.after(calendar.getTime());
        }

        return isRecent;
    }

    private void updateEventList(final boolean activeLoad)
    {
        // Cleared before loading; the list shown keeps its own adapter until a load succeeds.
        events = new ArrayList<>();

        // The network request runs inside this runnable; the list view itself is only updated
        // through runOnUiThread in handleSuccessfulEventsLoad.
        Runnable loadEventsRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    List<EventInfo> nearEvents = getNearEvents();
                    // The screen may have been left during the load, taking its context along.
                    if (getActivity() == null)
                    {
                        return;
                    }
                    // Near events are stored before own events are merged in, so the cache holds
                    // only server results.
                    StorageHelper.saveNearEvents(getContext(), nearEvents);
                    events = addOwnEvents(nearEvents);
                    handleSuccessfulEventsLoad(nearEvents);
                }
                catch (ServerConnectionException e)
                {
                    // Errors are dropped once the fragment is no longer attached to an activity.
                    if (getActivity() != null)
                    {
                        handleFailedEventsLoad(e, activeLoad);
                    }
                }
            }
        };

        GuiHelper.handleLoadingTask(getActivity(), loadEventsRunnable);
    }

    /**
     * Copies the near list and appends each own event whose id is not among the stored near
     * events, so an own event that is also nearby appears once. The check reads the stored near
     * events rather than the list passed in; both callers pass that same stored list.
     */
    private List<EventInfo> addOwnEvents(List<EventInfo> nearEvents)
    {
        List<EventInfo> ownEvents = StorageHelper.getOwnEvents(getContext());
        List<EventInfo> allEvents = new ArrayList<>(nearEvents);
        for (EventInfo ownEvent : ownEvents)
        {
            if (StorageHelper.getNearEvent(getActivity(), ownEvent.getEvent().getId()) == null)
            {
                allEvents.add(ownEvent);
            }
        }
        return allEvents;
    }

    private void handleFailedEventsLoad(ServerConnectionException e, boolean activeLoad)
    {
        // Only a load the user started shows a toast, and other error codes show nothing.
        if (activeLoad)
        {
            if (e.getErrorCode() == ErrorCode.NO_SERVER_CONNECTION)
            {
                GuiHelper.toast(getActivity(), getString(R.string.message_no_server_connection));
            }
            else if (e.getErrorCode() == ErrorCode.UNKNOWN_ERROR)
            {
                GuiHelper.toast(getActivity(), getString(R.string.error_load_events_unknown));
            }
        }
        else
        {
            // Dates the cache as one day minus ten minutes old, so eventsRecentlyUpdated turns
            // false ten minutes later: at 12:00 the saved time becomes 12:10 on the previous day.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            // try again in 10 minutes
            calendar.add(Calendar.MINUTE, 10);

            StorageHelper.setDateEventsSaved(getContext(), calendar.getTime());
        }
    }

    private void handleSuccessfulEventsLoad(List<EventInfo> nearEvents)
    {
        // The save date is updated right after the events were saved (before own events were
        // merged in) so the one-day cache check sees fresh data.
        StorageHelper.setDateEventsSaved(getContext(), new Date());

        // The adapter is set on the UI thread using the merged events field rather than the
        // nearEvents parameter.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setEventList(events, isOrganisation());
            }
        });
    }

    private List<EventInfo> getNearEvents() throws ServerConnectionException
    {
        B2GLocation location = StorageHelper.getLocation(getContext());
        // With no stored location, nothing is requested and an empty list comes back, which the
        // caller then saves as a successful load.
        if (location == null)
        {
            return new ArrayList<>();
        }

        // Longitude is passed before latitude in this call.
        return eventService.getNearEvents(location.getLongitude(), location.getLatitude(), DEFAULT_DISTANCE_IN_KM);
    }

    private void updateButtonVisibility()
    {
        if (isOrganisation())
        {
            addEventButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
        }
        else
        {
            addEventButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    private void openAddEventActivity(boolean create, Event event)
    {
        // Without a location or language, a dialog offering to open the settings appears instead;
        // -1 is the request code passed with it.
        if (ServiceHelper.isLocationOrLanguageMissing(getContext()))
        {
            GuiHelper.showCancelableDialog(getActivity(),
                getString(R.string.dialog_location_language_missing),
                R.string.button_yes,
                new OpenSettingsCallback(getContext()),
                -1);
        }
        else
        {
            Intent intent = new Intent(getContext(), AddEventActivity.class);
            intent.putExtra(AddEventActivity.EXTRA_CREATE_EVENT, create);
            // For a new event, create is true and the event extra is null.
            intent.putExtra(AddEventActivity.EXTRA_EVENT, event);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view)
    {
        // The two buttons are told apart by their view ids.
        if (view.getId() == addEventButton.getId())
        {
            openAddEventActivity(true, null);
        }
        else if (view.getId() == refreshButton.getId())
        {
            updateEventListIfLocationSet();
        }
    }

    private void updateEventListIfLocationSet()
    {
        // Same check as opening the add screen; a manual refresh is an active load, so its
        // failures are toasted.
        if (ServiceHelper.isLocationOrLanguageMissing(getContext()))
        {
            GuiHelper.showCancelableDialog(getActivity(),
                getString(R.string.dialog_location_language_missing),
                R.string.button_yes,
                new OpenSettingsCallback(getContext()),
                -1);
        }
        else
        {
            updateEventList(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (ServiceHelper.isLocationOrLanguageMissing(getContext()))
        {
            GuiHelper.showCancelableDialog(getActivity(),
                getString(R.string.dialog_location_language_missing),
                R.string.button_yes,
                new OpenSettingsCallback(getContext()),
                -1);
        }
        else
        {
            if (isOrganisation())
            {
                // Organisations edit the tapped event in the add-event screen with create set to
                // false.
                openAddEventActivity(false, ((EventInfo) parent.getItemAtPosition(position)).getEvent());
            }
            else
            {
                EventInfo eventInfo = (EventInfo) parent.getItemAtPosition(position);
                MainActivity mainActivity = getMainActivity();
                // Other users see the event's details through the main activity's pager adapter.
                mainActivity.getMainPagerAdapter().showEventInfo(eventInfo);
            }
        }
    }

    private MainActivity getMainActivity()
    {
        // Returns null when the fragment is hosted by any other activity.
        return (getActivity() instanceof MainActivity) ? (MainActivity) getActivity() : null;
    }
}
