/*
 * Binds each EventInfo to a list row showing the upper-cased event name, the date and time, the
 * location, the participant count and a status icon. The icon depends on the viewer. Organisations
 * get an edit icon on every row. Other users get a filled circle for events that StorageHelper
 * counts as their own and an empty circle otherwise.
 */
package de.tornevan.beto.gui.event;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.model.event.Event;
import de.tornevan.beto.model.event.EventInfo;

import java.util.List;

/**
 * List adapter for event lists.
 */
public class EventArrayAdapter extends ArrayAdapter<EventInfo>
{
    /**
     * This is the same list handed to the superclass; getView reads rows from it by position.
     */
    private final List<EventInfo> events;

    private final boolean isOrganisation;

    /**
     * Creates new event adapter.
     * 
     * @param context
     *            context
     * @param events
     *            events for list
     * @param isOrganisation
     *            current user is an organisation
     */
    public EventArrayAdapter(Context context, List<EventInfo> events, boolean isOrganisation)
    {
        // The superclass inflates list_item_event and writes each item's toString into
        // event_item_name, which initInfoTexts then overwrites.
        super(context, R.layout.list_item_event, R.id.event_item_name, events);
        this.events = events;
        this.isOrganisation = isOrganisation;
    }

    /**
     * Returns the list item view and fills the view with the list content.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A reused convertView keeps its old contents, so every text and the icon are set again on
        // each call.
        View view = super.getView(position, convertView, parent);
        Event event = events.get(position).getEvent();

        initInfoTexts(view, event);
        initImage(view, event);

        return view;
    }

    private void initImage(View view, Event event)
    {
        ImageView status = (ImageView) view.findViewById(R.id.event_item_status);

        // Every branch sets an image, so a recycled row never keeps another event's icon.
        if (isOrganisation)
        {
            status.setImageResource(R.drawable.ic_event_edit);
        }
        else if (StorageHelper.isOwnEvent(getContext(), event.getId()))
        {
            status.setImageResource(R.drawable.ic_circle_filled);
        }
        else
        {
            status.setImageResource(R.drawable.ic_circle_empty);
        }
    }

    private void initInfoTexts(View view, Event event)
    {
        TextView name = (TextView) view.findViewById(R.id.event_item_name);
        name.setText(event.getEventName().toUpperCase());

        TextView time = (TextView) view.findViewById(R.id.event_item_date_time);
        time.setText(getTimeString(event));

        TextView location = (TextView) view.findViewById(R.id.event_item_location);
        location.setText(event.getLocationString());

        TextView participants = (TextView) view.findViewById(R.id.event_item_participants);
        participants.setText(getParticipantsString(event));
    }

    private String getTimeString(Event event)
    {
        // Date and time are joined through a localized connector string.
        return getContext().getString(R.string.date_time_connector, event.getDateFormatted(), event.getTimeFormatted());
    }

    private String getParticipantsString(Event event)
    {
        // A negative maximum means there is no limit, so only the current count is shown;
        // otherwise the current and maximum counts are both filled in.
        if (event.getMaxParticipants() < 0)
        {
            return getContext().getString(R.string.event_info_participants_no_max, event.getCurrentParticipants());
        }

        return getContext().getString(R.string.event_info_participants, event.getCurrentParticipants(),
            event.getMaxParticipants());
    }
}
