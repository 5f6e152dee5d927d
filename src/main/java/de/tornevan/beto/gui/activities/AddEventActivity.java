/*
 * Runs a preference-based form that either creates a new event or edits and deletes an existing
 * one, chosen by a boolean intent extra. The form values live in the default SharedPreferences
 * under the add_event_* keys. In edit mode they are seeded from the passed Event before the
 * preference XML is inflated, and resetPreferences clears them when an event is saved, deleted or
 * abandoned. One summary listener mirrors each value into its summary, and validating listeners
 * for the link, participants, date and location text wrap it. Coordinates come back from a picker
 * activity through onActivityResult, while their text form is resolved on a separate thread.
 * Create and update call the event service directly inside a loading task, and delete reports back
 * through the RestRequestCallback methods.
 */
package de.tornevan.beto.gui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.event.EventService;
import de.tornevan.beto.backend.event.EventServiceImpl;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.ServiceHelper;
import de.tornevan.beto.gui.application.BetoBasePrefActivity;
import de.tornevan.beto.gui.dialog.CancelableDialogCallback;
import de.tornevan.beto.gui.event.DatePreference;
import de.tornevan.beto.gui.event.DurationPreference;
import de.tornevan.beto.gui.event.TimePreference;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.event.Event;
import de.tornevan.beto.model.event.EventInfo;
import de.tornevan.beto.model.event.NewEvent;
import de.tornevan.beto.model.user.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own dialog callback for the delete confirmation and as the REST callback for the
 * asynchronous delete request.
 */
public class AddEventActivity extends BetoBasePrefActivity implements CancelableDialogCallback, RestRequestCallback<EventInfo> {

    /**
     * When the extra is absent it defaults to true, so an intent without it opens the form in
     * create mode.
     */
    public static final String EXTRA_CREATE_EVENT = "extraCreateEvent";
    /**
     * Carries the Serializable Event to edit; it is read only when create mode is off.
     */
    public static final String EXTRA_EVENT = "extraEvent";
    /**
     * Parses the stored date value in filterPastDates; a text such as "24.12.2030" parses to
     * midnight at the start of that day.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Request code for the location picker; onActivityResult uses it to pick out that activity's
     * result.
     */
    private static final int LOCATION_SETTING_RESULT = 1;

    /**
     * findPreference looks up each of these keys in the inflated pref_add_event resource, and
     * resetPreferences removes all of them.
     */
    private static final String PREF_KEY_EVENT_NAME = "add_event_name";
    private static final String PREF_KEY_EVENT_DATE = "add_event_date";
    private static final String PREF_KEY_EVENT_TIME = "add_event_time";
    private static final String PREF_KEY_EVENT_DURATION = "add_event_duration";
    private static final String PREF_KEY_EVENT_LOCATION = "add_event_location";
    private static final String PREF_KEY_EVENT_LOCATION_STRING = "add_event_location_string";
    private static final String PREF_KEY_EVENT_PARTICIPANTS = "add_event_participants";
    private static final String PREF_KEY_EVENT_DESCRIPTION = "add_event_description";
    private static final String PREF_KEY_EVENT_LINK = "add_event_link";

    /**
     * Passed to deleteEvent and compared in both request callbacks, so only a delete result
     * triggers the local cleanup and messages.
     */
    private static final String REQUEST_ID_DELETE = "delete";

    private EventService eventService;
    private User user;
    private boolean createEvent;
    /**
     * Set only in edit mode; its id is the target of the update and the delete.
     */
    private Event oldEvent;

    /**
     * Maps a preference key to the string resource of its hint, shown as the summary while the
     * value is empty; both location keys share one hint.
     */
    private Map<String, Integer> descriptionMap;

    private PreferenceScreen locationPreference;
    private EditTextPreference locationStringPreference;
    private EditTextPreference eventNamePreference, eventLinkPreference, eventDescriptionPreference;
    private DatePreference eventDatePreference;
    private TimePreference eventTimePreference;
    private Preference eventDurationPreference;
    private EditTextPreference eventParticipantsPreference;

    /**
     * Holds the chosen coordinates and is null until one is known; allFieldsSet refuses to submit
     * while it is null.
     */
    private B2GLocation location;
    /**
     * Always returns true, so any value passed straight to it is accepted; the validating
     * listeners call it only after their own checks pass.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            // An empty value changes only the displayed summary to the hint, and the stored value
            // stays empty; for example, an empty name shows the add_event_name_hint text.
            if (stringValue.isEmpty()) {
                Integer resourceId = descriptionMap.get(preference.getKey());
                if (resourceId != null) {
                    stringValue = getString(resourceId);
                }
            }
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // When no entry matches the value, the index is -1 and the summary is cleared.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is created before any listener or button can use it.
        eventService = new EventServiceImpl(new ConnectivityRetryManager(this));
        // The map must exist before initPreferenceScreens runs the summary listener, which reads
        // it for empty values.
        initDescriptionMap();
        setContentView(R.layout.activity_add_event);
        createEvent = getIntent().getBooleanExtra(EXTRA_CREATE_EVENT, true);
        user = StorageHelper.getUser(this);
    }

    private void initDescriptionMap() {
        descriptionMap = new HashMap<>();
        descriptionMap.put(PREF_KEY_EVENT_NAME, R.string.add_event_name_hint);
        descriptionMap.put(PREF_KEY_EVENT_DATE, R.string.add_event_date_hint);
        descriptionMap.put(PREF_KEY_EVENT_TIME, R.string.add_event_time_hint);
        descriptionMap.put(PREF_KEY_EVENT_DURATION, R.string.add_event_duration_hint);
        descriptionMap.put(PREF_KEY_EVENT_LOCATION, R.string.add_event_location_hint);
        descriptionMap.put(PREF_KEY_EVENT_LOCATION_STRING, R.string.add_event_location_hint);
        descriptionMap.put(PREF_KEY_EVENT_DESCRIPTION, R.string.add_event_description_hint);
        descriptionMap.put(PREF_KEY_EVENT_PARTICIPANTS, R.string.add_event_participants_hint);
        descriptionMap.put(PREF_KEY_EVENT_LINK, R.string.add_event_link_hint);
    }

    /**
     * Runs after onCreate, so the mode flag and service are already set.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!createEvent) {
            // In edit mode the stored values are written before the XML is inflated, so each
            // preference and its first summary show the event's values.
            changeTexts();
            oldEvent = (Event) getIntent().getSerializableExtra(EXTRA_EVENT);
            loadPreferences(oldEvent);
            initPreferenceScreens();
            location.setTextForm(oldEvent.getLocationString());
            // updateLocationSummary calls findPreference, so it must follow initPreferenceScreens.
            updateLocationSummary();
        } else {
            // Create mode restores the last location saved by updateLocationSummary, and it may be
            // null.
            location = StorageHelper.getEventLocation(this);
            initPreferenceScreens();
            updateLocationSummary();
        }
    }

    private void changeTexts() {
        ((Button) findViewById(R.id.add_event_create_button)).setText(R.string.event_change_button);
        ((Button) findViewById(R.id.add_event_cancel_button)).setText(R.string.event_delete_button);
        ((TextView) findViewById(R.id.add_event_header_text)).setText(R.string.title_activity_edit_event);
    }

    /**
     * apply updates the in-memory preferences at once, so the preferences inflated right after
     * this call already read these values.
     */
    private void loadPreferences(Event event) {
        // Must come first, because formatLocationCoordinates below reads the location field.
        location = getLocationOfEvent(event);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        edit.putString(PREF_KEY_EVENT_NAME, event.getEventName());
        edit.putString(PREF_KEY_EVENT_DESCRIPTION, event.getDescription());
        edit.putString(PREF_KEY_EVENT_DATE, DatePreference.DATE_FORMAT.format(event.getDate()));
        edit.putString(PREF_KEY_EVENT_TIME, getTimeFormatted(event.getDate()));
        edit.putString(PREF_KEY_EVENT_DURATION, getDurationFormatted(event.getDurationInMinutes()));
        edit.putString(PREF_KEY_EVENT_PARTICIPANTS, getMaxParticipants(event));
        edit.putString(PREF_KEY_EVENT_LOCATION, formatLocationCoordinates());
        edit.putString(PREF_KEY_EVENT_LOCATION_STRING, String.valueOf(event.getLocationString()));
        edit.putString(PREF_KEY_EVENT_LINK, getEventLink(event));
        edit.apply();
    }

    private String getEventLink(Event event) {
        return event != null && event.getInfoLink() != null ? event.getInfoLink() : "";
    }

    /**
     * -1 means no participant limit and is shown as an empty field, the inverse of the no-argument
     * getMaxParticipants.
     */
    @NonNull
    private String getMaxParticipants(Event event) {
        int maxParticipants = event.getMaxParticipants();
        return maxParticipants == -1 ? "" : String.valueOf(maxParticipants);
    }

    private B2GLocation getLocationOfEvent(Event event) {
        B2GLocation location = new B2GLocation(event.getLatitude(), event.getLongitude());
        location.setTextForm(event.getLocationString());
        return location;
    }

    /**
     * Splits minutes into hours and remaining minutes; for example, 135 becomes 2 and 15 before
     * being formatted with TIME_FORMAT.
     */
    private String getDurationFormatted(int duration) {
        return String.format(DurationPreference.TIME_FORMAT, duration / 60, duration % 60);
    }

    /**
     * Takes hour-of-day and minute from the event date in the default time zone, so 18:05 gives 18
     * and 5.
     */
    private String getTimeFormatted(Date date) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        return String.format(DurationPreference.TIME_FORMAT, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Only a successful result from the location picker replaces the location; a cancelled pick
     * keeps the previous one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == LOCATION_SETTING_RESULT) {
            location = (B2GLocation) data.getSerializableExtra(EventLocationActivity.EXTRA_LOCATION);
            updateLocationSummary();
        }
    }

    /**
     * With a location, it starts resolving its text, shows the coordinates and saves them as the
     * last-used location for the next create; without one, the summary shows the hint resource.
     */
    private void updateLocationSummary() {
        PreferenceScreen locationPreference = (PreferenceScreen) findPreference(PREF_KEY_EVENT_LOCATION);
        if (location != null) {
            loadLocationStringInBackground();
            locationPreference.setSummary(formatLocationCoordinates());
            StorageHelper.saveEventLocation(this, location);
        } else {
            locationPreference.setSummary(descriptionMap.get(locationPreference.getKey()));
        }
    }

    /**
     * The lookup runs off the UI thread, and its result is posted back with runOnUiThread because
     * preference views may only be touched on the UI thread.
     */
    private void loadLocationStringInBackground() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the location field when the thread runs, not when it was started.
                final String locationString = getLocationString(location);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initEditTextPreferenceAfterLocationLoad(locationString);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Requires a non-null location.
     */
    private String formatLocationCoordinates() {
        return getString(R.string.format_coordinates, location.getLatitude(), location.getLongitude());
    }

    /**
     * The summary always shows the result, but the pref_location_none text is never stored as the
     * location text.
     */
    private void initEditTextPreferenceAfterLocationLoad(final String locationString) {
        locationStringPreference.setSummary(locationString);
        if (!locationString.equals(getString(R.string.pref_location_none))) {
            locationStringPreference.setText(locationString);
            SharedPreferences.Editor edit = locationStringPreference.getSharedPreferences().edit();
            edit.putString(locationStringPreference.getKey(), locationString);
            // commit writes synchronously, so the stored text is in place before allFieldsSet can
            // check it.
            edit.commit();
        }
    }

    /**
     * Uses the text form when one is set; otherwise it builds the text from the coordinates
     * through ServiceHelper, with lines joined by a newline.
     */
    private String getLocationString(B2GLocation location) {
        String locationString;
        if (location.getTextForm() != null) {
            locationString = location.getTextForm();
        } else {
            locationString = ServiceHelper.getLocationString(this, location.getLatitude(), location.getLongitude(), "\n");
        }
        return locationString;
    }

    /**
     * Each binding runs the summary listener once with the stored value, so every summary is
     * filled in when the screen opens.
     */
    private void initPreferenceScreens() {
        addPreferencesFromResource(R.xml.pref_add_event);
        eventNamePreference = (EditTextPreference) findPreference(PREF_KEY_EVENT_NAME);
        bindPreferenceSummaryToValue(eventNamePreference);
        eventLinkPreference = (EditTextPreference) findPreference(PREF_KEY_EVENT_LINK);
        initEventLinkPreferenceListener();
        eventDescriptionPreference = (EditTextPreference) findPreference(PREF_KEY_EVENT_DESCRIPTION);
        bindPreferenceSummaryToValue(eventDescriptionPreference);
        locationPreference = (PreferenceScreen) findPreference(PREF_KEY_EVENT_LOCATION);
        locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts the intent attached to the preference itself, and the result comes back
                // in onActivityResult.
                startActivityForResult(preference.getIntent(), LOCATION_SETTING_RESULT);
                return true;
            }
        });
        locationStringPreference = (EditTextPreference) findPreference(PREF_KEY_EVENT_LOCATION_STRING);
        initLocationStringPreferenceListener();
        eventDatePreference = (DatePreference) findPreference(PREF_KEY_EVENT_DATE);
        initEventDatePreferenceListener();
        eventTimePreference = (TimePreference) findPreference(PREF_KEY_EVENT_TIME);
        bindPreferenceSummaryToValue(eventTimePreference);
        eventDurationPreference = findPreference(PREF_KEY_EVENT_DURATION);
        bindPreferenceSummaryToValue(eventDurationPreference);
        eventParticipantsPreference = (EditTextPreference) findPreference(PREF_KEY_EVENT_PARTICIPANTS);
        eventParticipantsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return validateInputParticipants(preference, (String) newValue);
            }
        });
        // The first run goes through the summary listener directly, so the stored participant
        // value is not validated at startup.
        executeOnPreferenceChangeListener(eventParticipantsPreference);
    }

    private void initEventLinkPreferenceListener() {
        eventLinkPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return validateInputLink(preference, (String) newValue);
            }
        });
        // As with participants, the stored link is shown without being validated again.
        executeOnPreferenceChangeListener(eventLinkPreference);
    }

    /**
     * Manual text edits are refused until coordinates exist; once they do, an informational dialog
     * is shown with a flag and the change is accepted.
     */
    private void initLocationStringPreferenceListener() {
        locationStringPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result;
                if (location == null) {
                    GuiHelper.showMessageDialog(AddEventActivity.this, getString(R.string.add_event_set_coordinates));
                    result = false;
                } else {
                    GuiHelper.showMessageDialogWithFlag(AddEventActivity.this, getString(R.string.add_event_change_text), StorageConstants.CHANGE_LOCATION_STRING_FLAG);
                    result = sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, newValue);
                }
                return result;
            }
        });
        // The summary is set from the text directly rather than through the listener, so an empty
        // text shows no hint until the background lookup fills it.
        locationStringPreference.setSummary(locationStringPreference.getText());
    }

    /**
     * Returning false makes the preference framework discard the typed value.
     */
    private boolean validateInputLink(Preference preference, String url) {
        boolean allowedChange;
        // The link is optional, so an empty one removes it; else the whole text must match, not just
        // contain a URL.
        if (url.isEmpty() || Patterns.WEB_URL.matcher(url).matches()) {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, url);
            allowedChange = true;
        } else {
            GuiHelper.showMessageDialog(this, getString(R.string.add_event_dialog_message_valid_url));
            allowedChange = false;
        }
        return allowedChange;
    }

    private boolean validateInputParticipants(Preference preference, String participants) {
        // Empty means no limit; any other text must be a number that fits an int.
        try {
            // For example, "12" passes, while "12a" or "3000000000" throws, shows a dialog and is
            // rejected.
            if (!participants.isEmpty()) {
                Integer.parseInt(participants);
            }
        } catch (NumberFormatException e) {
            GuiHelper.showMessageDialog(this, getString(R.string.add_event_dialog_message_valid_participants));
            return false;
        }
        return sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, participants);
    }

    /**
     * A value that cannot be parsed is rejected instead of crashing the listener.
     */
    private void initEventDatePreferenceListener() {
        eventDatePreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean acceptChange;
                        try {
                            acceptChange = filterPastDates(preference, newValue);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            acceptChange = false;
                        }
                        return acceptChange;
                    }
                });
        executeOnPreferenceChangeListener(eventDatePreference);
    }

    /**
     * The cutoff is now minus one day, and the parsed date is midnight of the chosen day; at
     * 15:00, the cutoff is 15:00 yesterday, so today passes and yesterday is rejected.
     */
    private boolean filterPastDates(Preference preference, Object newValue) throws ParseException {
        boolean acceptChange;
        Date changedDate = DATE_FORMAT.parse((String) newValue);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        if (changedDate.before(cal.getTime())) {
            GuiHelper.showMessageDialog(this, getString(R.string.add_event_dialog_message_past_date));
            acceptChange = false;
        } else {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, newValue);
            acceptChange = true;
        }
        return acceptChange;
    }

    private void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        executeOnPreferenceChangeListener(preference);
    }

    /**
     * Reads the value with an empty-string default, so a key that was never set shows its hint.
     */
    private void executeOnPreferenceChangeListener(Preference preference) {
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Takes a View so it can serve as the create button's click handler; the work runs inside
     * GuiHelper's loading task only once the required fields are filled.
     */
    public void createEvent(View view) {
        if (allFieldsSet()) {
            Runnable runnable = getCreateEventRunnable();
            GuiHelper.handleLoadingTask(this, runnable);
        } else {
            GuiHelper.showMessageDialog(this, getString(R.string.add_event_fill_fields));
        }
    }

    @Override
    public void onBackPressed() {
        // Edit mode clears the values so the event does not come back on the next open; in create
        // mode the entered values stay stored.
        if (!createEvent) {
            resetPreferences();
        }
        super.onBackPressed();
    }

    /**
     * In create mode this button discards the form; in edit mode it asks to confirm deletion,
     * which then goes to onPositiveButtonClicked.
     */
    public void cancel(View view) {
        if (createEvent) {
            resetPreferences();
            finish();
        } else {
            GuiHelper.showCancelableDialog(this, getString(R.string.event_info_dialog_delete), R.string.button_yes, this, 0);
        }
    }

    /**
     * The link and participant count are optional and not checked here. Overloads are chosen by
     * declared type, so duration uses the stored-key check and the EditTextPreference fields use
     * the text check.
     */
    private boolean allFieldsSet() {
        return !isNotSet(eventNamePreference)
                && !isNotSet(eventDescriptionPreference)
                && !isNotSet(eventDurationPreference)
                && !isNotSet(eventDatePreference)
                && !isNotSet(eventTimePreference)
                && !isNotSet(locationStringPreference)
                && location != null;
    }

    /**
     * Checks only that the key is present, so a stored empty string counts as set.
     */
    private boolean isNotSet(Preference preference) {
        return !preference.getSharedPreferences().contains(preference.getKey());
    }

    private boolean isNotSet(EditTextPreference preference) {
        return preference.getText() == null || preference.getText().isEmpty();
    }

    @NonNull
    private Runnable getCreateEventRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Built from the current preference values; getLocationAndAddTextForm also copies
                // the typed text into the shared location object.
                NewEvent newEvent = new NewEvent(user.getId(),
                        eventNamePreference.getText(),
                        eventDescriptionPreference.getText(),
                        getDate(),
                        getDuration(),
                        getLocationAndAddTextForm(),
                        getMaxParticipants(),
                        0,
                        getInfoLinkText());
                try {
                    doEventAction(newEvent);
                } catch (ServerConnectionException e) {
                    // After a failure resetPreferences is skipped, so the entered values stay
                    // stored, yet the activity still finishes below.
                    handleEventActionError();
                }
                finish();
            }
        };
    }

    /**
     * Returns null when the link was never entered.
     */
    private String getInfoLinkText() {
        return eventLinkPreference.getText();
    }

    /**
     * The local copy is added or updated only after the service call returns; when the call
     * throws, local storage and the preferences stay unchanged.
     */
    private void doEventAction(NewEvent newEvent) throws ServerConnectionException {
        final String toastMessage;
        if (createEvent) {
            Event event = eventService.createEvent(newEvent, user);
            toastMessage = getString(R.string.add_event_toast_success);
            StorageHelper.addOwnEvent(this, new EventInfo(event, user.getUserName()));
        } else {
            Event event = eventService.updateEvent(oldEvent.getId(), newEvent, user);
            toastMessage = getString(R.string.add_event_toast_update_success);
            StorageHelper.updateOwnEvent(this, new EventInfo(event, user.getUserName()));
        }
        GuiHelper.toast(this, toastMessage);
        resetPreferences();
    }

    private void handleEventActionError() {
        if (createEvent) {
            GuiHelper.toast(AddEventActivity.this, getString(R.string.add_event_toast_failed));
        } else {
            GuiHelper.toast(AddEventActivity.this, getString(R.string.add_event_toast_update_failed));
        }
    }

    /**
     * Changes the location object in place, and that object is also the one passed to the service.
     */
    private B2GLocation getLocationAndAddTextForm() {
        location.setTextForm(locationStringPreference.getText());
        return location;
    }

    /**
     * Any other preference type is a setup error and throws IllegalStateException.
     */
    private int getDuration() {
        int duration;
        if (eventDurationPreference instanceof DurationPreference) {
            duration = ((DurationPreference) eventDurationPreference).getDuration();
        } else if (eventDurationPreference instanceof TimePreference) {
            duration = ((TimePreference) eventDurationPreference).getDuration();
        } else {
            throw new IllegalStateException();
        }
        return duration;
    }

    /**
     * The day comes from the date preference and the hour and minute from the last values chosen
     * in the time preference.
     */
    private Date getDate() {
        Calendar calendar = eventDatePreference.getCalendarDate();
        calendar.set(Calendar.HOUR_OF_DAY, eventTimePreference.getLastHour());
        calendar.set(Calendar.MINUTE, eventTimePreference.getLastMinute());
        return calendar.getTime();
    }

    /**
     * Removes all nine form keys, so the next create starts with hints only.
     */
    private void resetPreferences() {
        SharedPreferences.Editor edit = eventNamePreference.getSharedPreferences().edit();
        edit.remove(PREF_KEY_EVENT_NAME);
        edit.remove(PREF_KEY_EVENT_LINK);
        edit.remove(PREF_KEY_EVENT_DESCRIPTION);
        edit.remove(PREF_KEY_EVENT_DATE);
        edit.remove(PREF_KEY_EVENT_TIME);
        edit.remove(PREF_KEY_EVENT_DURATION);
        edit.remove(PREF_KEY_EVENT_LOCATION);
        edit.remove(PREF_KEY_EVENT_LOCATION_STRING);
        edit.remove(PREF_KEY_EVENT_PARTICIPANTS);
        edit.apply();
    }

    /**
     * Unset or empty text maps to -1, the same no-limit value the Event overload turns back into
     * an empty field.
     */
    private int getMaxParticipants() {
        String input = eventParticipantsPreference.getText();
        // The participants listener lets only empty text or a number that fits an int through.
        return input != null && !input.isEmpty() ? Integer.parseInt(input) : -1;
    }

    /**
     * The dialog id is ignored because this screen shows only the one delete confirmation.
     */
    @Override
    public void onPositiveButtonClicked(int id) {
        GuiHelper.handleLoadingTask(this, new Runnable() {
            @Override
            public void run() {
                eventService.deleteEvent(oldEvent.getId(), user, AddEventActivity.this, REQUEST_ID_DELETE);
                // Runs right after the request is issued, before its result arrives, so the form
                // is cleared even if the delete later fails.
                resetPreferences();
            }
        });
    }

    @Override
    public void onRequestSuccess(EventInfo result, String requestId) {
        // Local chats and the stored own event are removed only after the server confirms the
        // delete.
        if (requestId.equals(REQUEST_ID_DELETE)) {
            StorageHelper.deleteChatsOfEvent(this, oldEvent.getId());
            StorageHelper.deleteOwnEvent(this, oldEvent.getId());
            GuiHelper.toast(this, getString(R.string.event_info_toast_deleted));
        }
        resetPreferences();
        // Finishes after any successful request, not only a delete.
        finish();
    }

    @Override
    public void onRequestFail(Exception exception, String requestId) {
        // The activity stays open after a failed delete, so the user can try again.
        if (requestId.equals(REQUEST_ID_DELETE)) {
            GuiHelper.showMessageDialog(this, getString(R.string.event_info_dialog_deletion_failed));
        }
    }
}
