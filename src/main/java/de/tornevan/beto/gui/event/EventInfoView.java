/*
 * Shows one event's details in an overlay and lets the current user act on the event. setEventInfo
 * must be called before any button is clicked, because it sets the user, event and service that
 * every action reads, and it is called again after each successful request to redraw from the
 * stored copy of the event. The action button runs participate or unregister through eventService
 * inside GuiHelper.handleLoadingTask. A successful request updates local storage through
 * StorageHelper, refreshes the map markers and redraws the view. The message button either opens
 * the event chat or, for organisations, sends a broadcast typed into an input dialog.
 */
package de.tornevan.beto.gui.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.event.EventService;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.InfoOverlay;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.dialog.InputDialogCallback;
import de.tornevan.beto.model.Language;
import de.tornevan.beto.model.Languages;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.chat.ChatHistory;
import de.tornevan.beto.model.event.Event;
import de.tornevan.beto.model.event.EventBroadcastMessage;
import de.tornevan.beto.model.event.EventBroadcastType;
import de.tornevan.beto.model.event.EventInfo;
import de.tornevan.beto.model.event.EventParticipationResult;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserType;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The view is its own click listener, the callback for unregister requests (which return an
 * EventInfo) and the callback for the broadcast input dialog.
 */
public class EventInfoView extends InfoOverlay implements View.OnClickListener, RestRequestCallback<EventInfo>, InputDialogCallback {

    /**
     * Each request carries one of these ids and gets it back in its callback; onRequestSuccess and
     * onRequestFail act only on the unregister id.
     */
    private static final String REQUEST_ID_PARTICIPATE = "participate";
    private static final String REQUEST_ID_UNREGISTER = "unregister";
    /**
     * Passed to the input dialog; onTextSubmit does not check it.
     */
    private static final int DIALOG_ID_MESSAGE = 0;

    /**
     * Two-digit day and month and a four-digit year, separated by dots, with a German locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
    private final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.GERMAN);

    /**
     * Minutes per hour, used to split a duration into hours and leftover minutes.
     */
    private static final int ONE_HOUR = 60;

    private User user;
    private EventInfo eventInfo;
    /**
     * True when local storage lists the event as one the user takes part in; this decides between
     * the unregister and participate actions.
     */
    private boolean ownEvent;
    private EventService eventService;

    private TextView textName;
    private TextView textDescription;
    private TextView textDateTime;
    private TextView textDuration;
    private TextView textOrganization;
    private TextView textLocation;
    private TextView textParticipants;
    private TextView infoLinkText;
    private Button actionButton;
    private Button messageButton;

    /**
     * initFields must run before setActionListeners, because the listeners are attached to the
     * buttons it looks up.
     */
    public EventInfoView(Context context) {
        super(context, R.layout.view_event_info);
        initFields();
        setActionListeners();
    }

    private void setActionListeners() {
        actionButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
    }

    private void initFields() {
        textName = (TextView) findViewById(R.id.event_info_name);
        textDescription = (TextView) findViewById(R.id.event_info_description);
        textOrganization = (TextView) findViewById(R.id.event_info_organization);
        textDateTime = (TextView) findViewById(R.id.event_info_date_time);
        textDuration = (TextView) findViewById(R.id.event_info_duration);
        textLocation = (TextView) findViewById(R.id.event_info_location);
        textParticipants = (TextView) findViewById(R.id.event_info_participants);
        infoLinkText = (TextView) findViewById(R.id.event_info_link);
        actionButton = (Button) findViewById(R.id.event_info_button);
        messageButton = (Button) findViewById(R.id.event_info_message_button);
    }

    /**
     * The fields must be assigned before initButtonText and checkSendButtonVisibility run, because
     * both read user, eventInfo and ownEvent.
     */
    public void setEventInfo(EventInfo eventInfo, EventService eventService) {
        this.eventService = eventService;
        user = StorageHelper.getUser(getContext());
        this.eventInfo = eventInfo;
        ownEvent = StorageHelper.isOwnEvent(getContext(), eventInfo.getEvent().getId());
        setInfoTexts(eventInfo, eventInfo.getEvent());
        initButtonText();
        checkSendButtonVisibility();
    }

    private void checkSendButtonVisibility() {
        // The storage key is built by formatting the event id into a constant template, so each
        // event has its own chat-creation-failed flag.
        boolean creationFailed = StorageHelper.getFlag(getContext(), String.format(StorageConstants.EVENT_CHAT_CREATION_FAILED, eventInfo.getEvent().getId()));
        if (creationFailed && ownEvent) {
            messageButton.setVisibility(View.VISIBLE);
        } else {
            messageButton.setVisibility(View.GONE);
        }
    }

    private void setInfoTexts(EventInfo eventInfo, Event event) {
        textName.setText(event.getEventName().toUpperCase());
        textDescription.setText(event.getDescription());
        textOrganization.setText(getContext().getString(R.string.event_info_organisation, eventInfo.getOrganisationName()));
        textDateTime.setText(getTimeString(event));
        initDurationText(event.getDurationInMinutes());
        textParticipants.setText(getParticipantsString(event));
        // A loading placeholder is written first, and updateLocationString then replaces it with
        // the event's location string.
        textLocation.setText(getContext().getString(R.string.event_info_location, getContext().getString(R.string.event_info_location_loading)));
        updateLocationString(event);

        // A null or empty link hides the link line.
        if (event.getInfoLink() != null && !event.getInfoLink().isEmpty()) {
            infoLinkText.setVisibility(View.VISIBLE);
            infoLinkText.setText(getContext().getString(R.string.event_info_link, event.getInfoLink()));
        } else {
            infoLinkText.setVisibility(View.GONE);
        }
    }

    private String getParticipantsString(Event event) {
        // A negative maximum means there is no limit. For example, 3 current participants with a
        // maximum of -1 use the no-max text with only 3, and with a maximum of 10 they use the
        // text that shows both 3 and 10.
        return event.getMaxParticipants() < 0
                ? getContext().getString(R.string.event_info_participants_no_max, event.getCurrentParticipants())
                : getContext().getString(R.string.event_info_participants, event.getCurrentParticipants(), event.getMaxParticipants());
    }

    private void updateLocationString(Event event) {
        textLocation.setText(getContext().getString(R.string.event_info_location, event.getLocationString()));
    }

    private void initButtonText() {
        // The checks run in order: organisations never get the action button, registered users get
        // unregister, others get participate unless the event is full.
        if (isOrganisation()) {
            actionButton.setVisibility(View.GONE);
        } else if (ownEvent) {
            actionButton.setText(R.string.event_info_unregister);
        } else if (!eventFull()) {
            actionButton.setText(R.string.event_info_participate);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    private boolean eventFull() {
        // The event is full when the current count reaches the maximum and the maximum is not
        // negative. A maximum of -1 is never full, and a maximum of 0 is full even with no
        // participants.
        return eventInfo.getEvent().getCurrentParticipants() >= eventInfo.getEvent().getMaxParticipants()
                && eventInfo.getEvent().getMaxParticipants() >= 0;
    }

    private boolean isOrganisation() {
        return user.getUserType() == UserType.ORGANISATION;
    }

    private void initDurationText(int minutes) {
        // For example, 45 minutes uses the minutes text, 135 minutes gives 2 hours and 15 minutes,
        // and 60 gives 1 and 0.
        if (minutes < ONE_HOUR) {
            textDuration.setText(getContext().getString(R.string.event_info_duration_minutes, minutes));
        } else {
            textDuration.setText(getContext().getString(R.string.event_info_duration_hours,
                    minutes / ONE_HOUR, minutes % ONE_HOUR));
        }
    }

    private String getTimeString(Event event) {
        return getContext().getString(R.string.date_time_connector, DATE_FORMAT.format(event.getDate()), TIME_FORMAT.format(event.getDate()));
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by view id, so the two buttons need different ids in the layout.
        if (v.getId() == actionButton.getId()) {
            doButtonAction();
        } else if (v.getId() == messageButton.getId()) {
            sendMessage();
        }
    }

    /**
     * Throws unless the hosting context is MainActivity, which is needed to reach the map
     * fragment.
     */
    private MainActivity getMainActivity() {
        if (!(getContext() instanceof MainActivity)) {
            throw new IllegalStateException("Need Main Activity but it's not here!");
        }
        return (MainActivity) getContext();
    }

    public void sendMessage() {
        // Organisations send a broadcast, and every other user opens the stored event chat.
        if (isOrganisation()) {
            showMessageDialog();
        } else {
            openChatActivity();
        }
    }

    private void openChatActivity() {
        try {
           // If the lookup throws IllegalArgumentException, a generic error dialog is shown
           // instead of opening the chat.
           Chat chat = StorageHelper.getSpecificChat(getContext(), eventInfo.getEvent().getId(), true);
            openChat(chat);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            GuiHelper.showMessageDialog(getMainActivity(), getContext().getString(R.string.unknown_error));
        }
    }

    private void openChat(Chat chat) {
        Intent myIntent = new Intent(getContext(), ChatActivity.class);
        // These extras tell ChatActivity which chat to open and that it belongs to an event.
        myIntent.putExtra(ChatActivity.EXTRA_CHAT_ID, chat.getId());
        myIntent.putExtra(ChatActivity.EXTRA_EVENT_CHAT, true);
        getActivity().startActivity(myIntent);
    }

    private void doButtonAction() {
        // The internet check comes first. Organisation users get no action here, because their
        // button is hidden anyway.
        if (!GuiHelper.isInternetAvailable(getContext())) {
            GuiHelper.showMessageDialog(getActivity(), getContext().getString(R.string.dialog_no_internet_connection));
        } else if (!isOrganisation()) {
            GuiHelper.handleLoadingTask(getActivity(), getAction());
        }
    }

    private Runnable getAction() {
        return new Runnable() {
            @Override
            public void run() {
                // The branch is chosen when the runnable runs. Unregister returns an EventInfo, so
                // this view is its callback. Participate returns an EventParticipationResult, so
                // it needs its own anonymous callback.
                if (ownEvent) {
                    eventService.unregisterEvent(eventInfo.getEvent().getId(), user, EventInfoView.this, REQUEST_ID_UNREGISTER);
                } else {
                    eventService.participateAtEvent(eventInfo.getEvent().getId(), user, new RestRequestCallback<EventParticipationResult>() {
                        @Override
                        public void onRequestSuccess(EventParticipationResult result, String requestId) {
                            onParticipateSuccess(result);
                        }

                        @Override
                        public void onRequestFail(Exception exception, String requestId) {
                            GuiHelper.showMessageDialog(getActivity(), getContext().getString(R.string.event_info_dialog_action_failed));
                        }
                    }, REQUEST_ID_PARTICIPATE);
                }
            }
        };
    }

    /**
     * Like getMainActivity, but any Activity is accepted.
     */
    private Activity getActivity() {
        if (!(getContext() instanceof Activity)) {
            throw new IllegalStateException("No activity for EventInfoView!");
        }
        return (Activity) getContext();
    }

    @Override
    public void onRequestSuccess(EventInfo result, String requestId) {
        // Only an unregister result changes storage here; the markers are refreshed and the view
        // is redrawn for any request id.
        if (REQUEST_ID_UNREGISTER.equals(requestId)) {
            onUnregisterSuccess(result);
        }

        getMainActivity().getMainPagerAdapter().getMapFragment().updateMarkers();
        // The event is read back from storage, so this must follow onUnregisterSuccess. After
        // deleteOwnEvent, the redraw sees ownEvent as false and the button switches to
        // participate.
        setEventInfo(StorageHelper.getEvent(getContext(), eventInfo.getEvent().getId()), eventService);
    }

    private void onUnregisterSuccess(EventInfo result) {
        StorageHelper.deleteOwnEvent(getContext(), eventInfo.getEvent().getId());
        StorageHelper.deleteChatsOfEvent(getContext(), eventInfo.getEvent().getId());
        // The near-event cache gets the server's updated event, so the participant count shown
        // after the redraw matches the server.
        StorageHelper.updateNearEvent(getContext(), result);
        GuiHelper.toast(getActivity(), getContext().getString(R.string.event_info_toast_unregister));
    }

    private void onParticipateSuccess(EventParticipationResult result) {
        // Mirrors onUnregisterSuccess: the event is marked as the user's own, the cached copy is
        // updated, and a chat is stored with the organisation's name as the partner.
        StorageHelper.addOwnEvent(getContext(), result.getEvent());
        StorageHelper.updateNearEvent(getContext(), result.getEvent());
        GuiHelper.toast(getActivity(), getContext().getString(R.string.event_info_toast_participate));

        Chat chat = new Chat(result.getEventChat(), new ChatHistory(eventInfo.getOrganisationName()));
        StorageHelper.addNewChat(getContext(), chat);

        getMainActivity().getMainPagerAdapter().getMapFragment().updateMarkers();
        // Because addOwnEvent ran first, the redraw sees ownEvent as true and shows unregister.
        setEventInfo(StorageHelper.getEvent(getContext(), eventInfo.getEvent().getId()), eventService);
    }

    @Override
    public void onRequestFail(Exception exception, String requestId) {
        // Participate failures are reported by their own anonymous callback, so only unregister
        // failures are handled here.
        if (REQUEST_ID_UNREGISTER.equals(requestId)) {
            GuiHelper.showMessageDialog(getActivity(), getContext().getString(R.string.event_info_dialog_action_failed));
        }
    }

    private void showMessageDialog() {
        // The prompt names the language that the broadcast will be sent in; the submitted text
        // comes back through onTextSubmit.
        GuiHelper.showInputDialog(getActivity(),
                getContext().getString(R.string.dialog_event_message, Languages.getStringOfLanguage(getContext(), getBroadcastLanguage())),
                this, DIALOG_ID_MESSAGE);
    }

    private Language getBroadcastLanguage() {
        // The same choice is used for the prompt and for the message, so the language shown
        // matches the language sent.
        List<Language> languages = StorageHelper.getLanguages(getContext());
        return Languages.getEnglishGermanOrFirst(languages);
    }

    @Override
    public void onTextSubmit(int dialogId, final String content) {
        // content is final so that the runnable can capture it; the send runs inside the loading
        // task.
        GuiHelper.handleLoadingTask(getActivity(), new Runnable() {
            @Override
            public void run() {
                sendBroadcastMessage(content);
            }
        });
    }

    private void sendBroadcastMessage(String content) {
        EventBroadcastMessage message = new EventBroadcastMessage(content, EventBroadcastType.TO_ALL, getBroadcastLanguage());
        // This call returns success directly instead of using a callback, so the result is handled
        // right here.
        boolean success = eventService.sendBroadcastMessage(eventInfo.getEvent().getId(), user, message);
        if (success) {
            GuiHelper.toast(getActivity(), getContext().getString(R.string.event_info_broadcast_success));
        } else {
            GuiHelper.showMessageDialog(getActivity(), getContext().getString(R.string.event_info_broadcast_failed));
        }
    }

}
