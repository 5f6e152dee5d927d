/*
 * List adapter that shows each event's name and its date and time, joined by the
 * date_time_connector string format.
 */
package de.tornevan.beto.gui.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.model.event.Event;

import java.util.List;

public class EventChatSummaryAdapter extends ArrayAdapter<Event> {

    private final List<Event> events;

    public EventChatSummaryAdapter(Context context, List<Event> events) {
        super(context, R.layout.list_item_event_chat, R.id.event_chat_name, events);
        this.events = events;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // super.getView inflates or recycles the row and fills the name view with the event's
        // toString text. The next lines replace it with the event name.
        View itemView = super.getView(position, convertView, parent);

        final Event event = events.get(position);

        TextView eventChatName = (TextView) itemView.findViewById(R.id.event_chat_name);
        eventChatName.setText(event.getEventName());

        TextView eventChatDate = (TextView) itemView.findViewById(R.id.event_chat_date);
        eventChatDate.setText(getContext().getString(R.string.date_time_connector, event.getDateFormatted(), event.getTimeFormatted()));

        return itemView;
    }
}
