/*
 * Fills AddEventActivity's preference form row by row, as a user would. It checks what an
 * organisation's event becomes after create, edit and delete, and which input the form refuses.
 * open taps a row and returns its dialog; type and pickDate fill a text or date preference through
 * that dialog and confirm it with ok; picker finds a NumberPicker, TimePicker or DatePicker inside
 * a dialog. Refusals are read from the latest alert dialog's message. Edits and deletion are
 * checked both in the stored own events and in the pushes a participant's device receives.
 */
package de.tornevan.beto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.AddEventActivity;
import de.tornevan.beto.gui.activities.EventLocationActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.model.event.Event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 22: events of organisations; the form's checks.
 */
public class OrganisationEventsTest extends BetoTest {

    /** Taps the form row of this preference; its dialog, if it has one. */
    private static Dialog open(AddEventActivity form, String key) {
        // The preference is matched by identity against the adapter items. It is clicked with a
        // fresh row view from the adapter, since the row may not be on screen.
        ListView list = form.getListView();
        Preference preference = form.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The condition is always true, so this waitFor does not wait for any state of the form.
        waitFor(() -> true);
        // Only a DialogPreference has a dialog; any other row, such as the location row that
        // starts an activity, returns null.
        return preference instanceof DialogPreference ? ((DialogPreference) preference).getDialog() : null;
    }

    private static void type(AddEventActivity form, String key, String text) {
        Dialog dialog = open(form, key);
        ((EditTextPreference) form.findPreference(key)).getEditText().setText(text);
        ok(dialog);
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** The index-th view of this type in the dialog. */
    private static <T extends View> T picker(Dialog dialog, Class<T> type, int index) {
        // Breadth-first walk: the list grows while it is read, with each ViewGroup appending its
        // children. Every view in the window ends up in the list, parents before children.
        List<View> views = new ArrayList<>(List.of(dialog.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
            }
        }
        // index counts matches in that walk order. get() throws NoSuchElementException when the
        // dialog has fewer than index + 1 views of the type.
        return views.stream().filter(type::isInstance).map(type::cast).skip(index).findFirst().get();
    }

    private static void pickDate(AddEventActivity form, int daysAhead) {
        Calendar day = Calendar.getInstance();
        // A negative daysAhead gives a past day. Calendar's MONTH is zero-based, as
        // DatePicker.updateDate expects.
        day.add(Calendar.DATE, daysAhead);
        Dialog dialog = open(form, "add_event_date");
        picker(dialog, DatePicker.class, 0).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ok(dialog);
    }

    private static String latestMessage() {
        // The form reports each refusal in an alert dialog, so the newest alert's message is the
        // latest check that failed.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static AddEventActivity openOwnEvent(MainActivity main, int eventId) {
        // The events list is refreshed first so the saved event has a row to tap. Tapping an own
        // event reopens the form for it.
        main.getMainPagerAdapter().refreshEvents();
        EventsTest.tap((ListView) main.findViewById(R.id.main_event_list), eventId);
        return next(AddEventActivity.class);
    }

    @Test
    public void createEditAndDeleteAnEvent() {
        MainActivity main = logInNew("ORGANISATION");
        EventsTest.eventsTab(main);
        main.findViewById(R.id.main_event_add_button).performClick();
        AddEventActivity form = next(AddEventActivity.class);
        String name = unique("Picnic");
        type(form, "add_event_name", name);
        pickDate(form, 3);
        Dialog dialog = open(form, "add_event_time");
        picker(dialog, TimePicker.class, 0).setHour(15);
        picker(dialog, TimePicker.class, 0).setMinute(30);
        ok(dialog);
        dialog = open(form, "add_event_duration");
        picker(dialog, NumberPicker.class, 0).setValue(2);
        picker(dialog, NumberPicker.class, 1).setValue(15);
        ok(dialog);
        // The location row starts EventLocationActivity for a result instead of showing a dialog.
        // The test builds that activity from the same intent, chooses no location there and hands
        // its result back to the form.
        open(form, "add_event_location");
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        EventLocationActivity where = Robolectric.buildActivity(EventLocationActivity.class, intent).setup().get();
        where.findViewById(R.id.button_no_location).performClick();
        shadowOf(form).receiveResult(intent, Activity.RESULT_OK, shadowOf(where).getResultIntent());
        type(form, "add_event_location_string", "Tiergarten");
        type(form, "add_event_participants", "10");
        type(form, "add_event_description", "Bring food");
        type(form, "add_event_link", "http://example.org/picnic");
        form.findViewById(R.id.add_event_create_button).performClick();
        waitFor(form::isFinishing);

        Event event = StorageHelper.getOwnEvents(main).get(0).getEvent();
        // Expected text: the name, the time set as 15:30, a duration of 2 hours and 15 minutes (2
        // × 60 + 15 = 135), latitude 52.52, the location string and 10 participants.
        assertEquals(name + " 15:30 135 52.52 Tiergarten 10", event.getEventName() + " " + event.getTimeFormatted() + " "
                + event.getDurationInMinutes() + " " + event.getLatitude() + " " + event.getLocationString() + " " + event.getMaxParticipants());
        String participantToken = unique("part");
        // A refugee on its own device token joins the event, so the UPDATE_EVENT and DELETE_EVENT
        // pushes can later be taken from that token.
        call("POST", "db/rest/event/" + event.getId() + "/participation", createUser("REFUGEE", participantToken, 52.52, 13.40, "ar"));

        AddEventActivity edit = openOwnEvent(main, event.getId());
        type(edit, "add_event_name", name + " 2");
        // Typing an empty link clears it; the edited event keeps an empty string.
        type(edit, "add_event_link", "");
        edit.findViewById(R.id.add_event_create_button).performClick();
        waitFor(edit::isFinishing);
        assertEquals(name + " 2", StorageHelper.getOwnEvent(main, event.getId()).getEvent().getEventName());
        assertEquals("", StorageHelper.getOwnEvent(main, event.getId()).getEvent().getInfoLink());
        assertTrue(EventsTest.hasPush(takePushes(participantToken), "UPDATE_EVENT"));

        AddEventActivity delete = openOwnEvent(main, event.getId());
        // The cancel button on an own event asks for confirmation, and the positive button of that
        // alert deletes the event.
        delete.findViewById(R.id.add_event_cancel_button).performClick();
        waitFor(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(delete::isFinishing);
        assertTrue(StorageHelper.getOwnEvents(main).isEmpty());
        assertTrue(EventsTest.hasPush(takePushes(participantToken), "DELETE_EVENT"));
    }

    @Test
    public void formRefusesPastDatesBadLinksAndEmptyFields() {
        MainActivity main = logInNew("ORGANISATION");
        EventsTest.eventsTab(main);
        main.findViewById(R.id.main_event_add_button).performClick();
        AddEventActivity form = next(AddEventActivity.class);

        // A location string typed before coordinates are set makes the form ask for coordinates.
        type(form, "add_event_location_string", "Somewhere");
        assertEquals(form.getString(R.string.add_event_set_coordinates), latestMessage());
        pickDate(form, -2);
        assertEquals(form.getString(R.string.add_event_dialog_message_past_date), latestMessage());
        // The refused past date is not kept; the summary still shows the hint.
        assertEquals(form.getString(R.string.add_event_date_hint), form.findPreference("add_event_date").getSummary());
        type(form, "add_event_link", "not a link");
        assertEquals(form.getString(R.string.add_event_dialog_message_valid_url), latestMessage());
        // A refused value leaves the preference's text null.
        assertNull(((EditTextPreference) form.findPreference("add_event_link")).getText());
        // Eleven digits, more than Integer.MAX_VALUE (2147483647), and the form refuses it as a
        // participant count.
        type(form, "add_event_participants", "99999999999");
        assertEquals(form.getString(R.string.add_event_dialog_message_valid_participants), latestMessage());
        assertNull(((EditTextPreference) form.findPreference("add_event_participants")).getText());

        type(form, "add_event_name", unique("Half"));
        pickDate(form, 1);
        // With only the name and date filled, create shows the fill-fields alert, the form stays
        // open and no event is stored.
        form.findViewById(R.id.add_event_create_button).performClick();
        waitFor(() -> true);
        assertEquals(form.getString(R.string.add_event_fill_fields), latestMessage());
        assertFalse(form.isFinishing());
        assertTrue(StorageHelper.getOwnEvents(main).isEmpty());
    }
}
