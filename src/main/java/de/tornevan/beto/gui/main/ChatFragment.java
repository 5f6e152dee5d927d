/*
 * Shows the chat overview for the stored user, either the top-level list or the chats of one
 * selected event, and handles opening, deleting and broadcasting from it. The Android lifecycle
 * drives it: onCreateView reads the user, onViewCreated builds the services, binds the views and
 * calls initContent, and onResume calls refreshChatOverview. currentEvent is the shared state that
 * picks the mode, and showEventChats and back switch between modes by setting it and rebuilding
 * through initContent. Deletes and broadcasts come back from GuiHelper dialogs through the
 * callback interfaces and act on chats, the user and currentEvent.
 */
package de.tornevan.beto.gui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.aid.AidService;
import de.tornevan.beto.backend.aid.AidServiceImpl;
import de.tornevan.beto.backend.aid.ChatService;
import de.tornevan.beto.backend.aid.ChatServiceImpl;
import de.tornevan.beto.backend.event.EventService;
import de.tornevan.beto.backend.event.EventServiceImpl;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.chat.ChatArrayAdapter;
import de.tornevan.beto.gui.chat.EventChatSummaryAdapter;
import de.tornevan.beto.gui.dialog.CancelableDialogCallback;
import de.tornevan.beto.gui.dialog.InputDialogCallback;
import de.tornevan.beto.model.Language;
import de.tornevan.beto.model.Languages;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.event.Event;
import de.tornevan.beto.model.event.EventBroadcastMessage;
import de.tornevan.beto.model.event.EventBroadcastType;
import de.tornevan.beto.model.event.EventInfo;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserType;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends AbstractMainFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, CancelableDialogCallback, View.OnClickListener,
        InputDialogCallback {

    /**
     * Dialog id passed with the broadcast input dialog and returned to onTextSubmit, which does
     * not check it.
     */
    private static final int DIALOG_ID_MESSAGE = 0;

    private ListView requestListView;
    private ListView eventChatListView;
    private List<Chat> chats;
    private List<Event> events;
    private AidService aidService;
    private ChatService chatService;
    private ImageView greyLogoView;
    private Button messageAllButton;
    /**
     * Read once in onCreateView and used later to delete aid requests and to send broadcasts.
     */
    private User user;
    /**
     * Null on the top-level overview; non-null while the chats of one organisation event are
     * shown.
     */
    private Event currentEvent;
    private TextView titleView;
    private RelativeLayout eventTitleLayout;
    private TextView eventNameView;
    private TextView eventDateView;
    private ImageButton backButton;
    private EventService eventService;
    private ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Loaded before the layout is inflated, so it is set before any click handler can use it.
        user = StorageHelper.getUser(getContext());
        return inflater.inflate(R.layout.fragment_main_chat, container, false);
    }

    private void setFields(View view) {
        requestListView = (ListView) view.findViewById(R.id.main_request_list);
        eventChatListView = (ListView) view.findViewById(R.id.main_event_chat_list);
        greyLogoView = (ImageView) view.findViewById(R.id.main_chat_grey_logo);
        messageAllButton = (Button) view.findViewById(R.id.main_chat_message_all);
        titleView = (TextView) view.findViewById(R.id.main_event_header_text);
        eventTitleLayout = (RelativeLayout) view.findViewById(R.id.main_chat_specific_event);
        eventNameView = (TextView) view.findViewById(R.id.main_chat_event_name);
        eventDateView = (TextView) view.findViewById(R.id.main_chat_event_date);
        backButton = (ImageButton) view.findViewById(R.id.main_chat_back_button);
        scrollView = (ScrollView) view.findViewById(R.id.main_chat_scrollview);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each service gets its own ConnectivityRetryManager built from the fragment's context.
        aidService = new AidServiceImpl(new ConnectivityRetryManager(getContext()));
        chatService = new ChatServiceImpl(new ConnectivityRetryManager(getContext()));
        eventService = new EventServiceImpl(new ConnectivityRetryManager(getContext()));
        // Must run before initContent and the listener setup, which use the view fields.
        setFields(view);
        initContent();
        backButton.setOnClickListener(this);
        messageAllButton.setOnClickListener(this);
    }

    /**
     * Rebuilds both lists and the header for the current mode, so it runs both on first display
     * and after currentEvent changes.
     */
    private void initContent() {
        initAidRequestList();
        initEventChatSummaryList();
        showLogoIfListsEmpty();

        if (currentEvent == null) {
            hideEventChatThings();
        } else {
            showEventChatThings();
        }
    }

    /**
     * The logo replaces the scroll view when no chats are loaded and the event list would show
     * nothing. For example, an organisation with 0 chats and 2 events sees the lists, but the same
     * organisation inside one event (currentEvent set) sees the logo, because the event list is
     * hidden in that mode.
     */
    private void showLogoIfListsEmpty() {
        if (chats.isEmpty() && (events == null || currentEvent != null || events.isEmpty())) {
            scrollView.setVisibility(View.GONE);
            greyLogoView.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            greyLogoView.setVisibility(View.GONE);
        }
    }

    private void initAidRequestList() {
        loadChats();
        requestListView.setAdapter(new ChatArrayAdapter(getContext(), chats));
        requestListView.setOnItemClickListener(this);
        requestListView.setOnItemLongClickListener(this);
    }

    /**
     * Picks the chat source by priority: the chats of the selected event first, then all aid chats
     * for organisations, otherwise the current chats.
     */
    private void loadChats() {
        if (currentEvent != null) {
            chats = StorageHelper.getSpecificEventChats(getContext(), currentEvent.getId());
        } else if (isOrganisation()) {
            chats = StorageHelper.getAidChats(getContext());
        } else {
            chats = StorageHelper.getCurrentChats(getContext());
        }
    }

    /**
     * The event summary list appears only for organisations on the top-level overview. Inside an
     * event, or for other users, it is hidden and events is not reloaded here.
     */
    private void initEventChatSummaryList() {
        if (isOrganisation() && currentEvent == null) {
            eventChatListView.setVisibility(View.VISIBLE);
            initEvents();
            EventChatSummaryAdapter adapter = new EventChatSummaryAdapter(getContext(), events);
            eventChatListView.setAdapter(adapter);
            eventChatListView.setOnItemClickListener(this);
            eventChatListView.setOnItemLongClickListener(this);
        } else {
            eventChatListView.setVisibility(View.GONE);
        }
    }

    private boolean isOrganisation() {
        return StorageHelper.getUserType(getContext()) == UserType.ORGANISATION;
    }

    /**
     * Unwraps the stored own-event infos into a fresh list, so positions line up with the summary
     * adapter built from it.
     */
    private void initEvents() {
        events = new ArrayList<>();
        List<EventInfo> eventInfos = StorageHelper.getOwnEvents(getContext());
        for (EventInfo eventInfo: eventInfos) {
            events.add(eventInfo.getEvent());
        }
    }

    /**
     * Both lists share this listener, so the clicked list is told apart by its view id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == requestListView.getId()) {
            try {
                openChat(chats.get(position));
            } catch (IllegalArgumentException ignored) {
            }
        } else if (parent.getId() == eventChatListView.getId()) {
            // Switches to that event's chats. The position indexes events, which matches the
            // adapter built from the same list.
            showEventChats(events.get(position));
        }
    }

    /**
     * Returns true, if there was a back button functionality used
     */
    public boolean back() {
        // On the top level there is nothing to go back to, so the caller is told to handle the
        // back press itself.
        if (currentEvent == null) {
            return false;
        } else {
            currentEvent = null;
            initContent();
            return true;
        }
    }

    private void showEventChats(Event event) {
        currentEvent = event;
        initContent();
    }

    /**
     * Replaces the plain title with the event's name and its date and time, and shows the button
     * that broadcasts to the event.
     */
    private void showEventChatThings() {
        titleView.setVisibility(View.GONE);
        eventTitleLayout.setVisibility(View.VISIBLE);
        eventNameView.setText(currentEvent.getEventName());
        eventDateView.setText(getString(R.string.date_time_connector, currentEvent.getDateFormatted(),
                currentEvent.getTimeFormatted()));
        messageAllButton.setVisibility(View.VISIBLE);
    }

    private void hideEventChatThings() {
        titleView.setVisibility(View.VISIBLE);
        eventTitleLayout.setVisibility(View.GONE);
        messageAllButton.setVisibility(View.GONE);
    }

    public void openChat(Chat chat) {
        Intent myIntent = new Intent(getActivity(), ChatActivity.class);
        myIntent.putExtra(ChatActivity.EXTRA_CHAT_ID, chat.getId());
        myIntent.putExtra(ChatActivity.EXTRA_EVENT_CHAT, chat.isEventChat());
        startActivity(myIntent);
    }

    /**
     * Removes the local aid request info and the non-event chat first, then asks the server to
     * delete the request for the stored user.
     */
    private void deleteAidRequest(int chatId) {
        StorageHelper.deleteAidRequestInfo(getContext(), chatId);
        StorageHelper.deleteChat(getContext(), chatId, false);
        aidService.deleteAidRequest(chatId, user);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the request list reacts, and only to non-event chats. Returning true marks the long
        // click as handled in every case, so no normal click follows.
        if (parent.getId() == requestListView.getId()) {
            Chat chat = chats.get(position);
            if (!chat.isEventChat()) {
                showCancelableDeleteDialog(position, chat);
            }
        }

        return true;
    }

    /**
     * The list position is passed as the dialog id, so onPositiveButtonClicked can find the chat
     * again in chats.
     */
    private void showCancelableDeleteDialog(int position, Chat chat) {
        if (chat.isEventChat()) {
            GuiHelper.showCancelableDialog(getActivity(), getString(R.string.chat_delete_dialog_message),
                    R.string.button_yes, this, position);
        } else {
            GuiHelper.showCancelableDialog(getActivity(),
                    getString(R.string.chat_delete_dialog_message_first,
                            chat.getChatHistory().getContactName()),
                    R.string.button_yes, this, position);
        }
    }

    @Override
    public void onPositiveButtonClicked(int dialogId) {
        // The dialog id is the list position, so chats must not have been reloaded in a different
        // order while the dialog was open.
        Chat chat = chats.get(dialogId);
        if (chat.isEventChat()) {
            deleteEventChat(chat.getId());
        } else {
            deleteAidRequest(chat.getId());
        }
        // Reloads the lists from storage so the deleted chat disappears.
        refreshChatOverview();
    }

    private void deleteEventChat(int chatId) {
        // The true flag marks the stored chat as an event chat, unlike the false passed in
        // deleteAidRequest.
        StorageHelper.deleteChat(getContext(), chatId, true);
        chatService.deleteEventChat(chatId, StorageHelper.getUser(getContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the fragment, for example after closing a ChatActivity, so
        // new or deleted chats show up.
        refreshChatOverview();
    }

    /**
     * Swaps in fresh adapters but keeps the listeners and visibility set by initContent.
     * Organisations reload events here even inside an event view, where the list stays hidden.
     */
    public void refreshChatOverview() {
        loadChats();
        requestListView.setAdapter(new ChatArrayAdapter(getContext(), chats));
        if (isOrganisation()) {
            initEvents();
            eventChatListView.setAdapter(new EventChatSummaryAdapter(getContext(), events));
        }

        showLogoIfListsEmpty();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == messageAllButton.getId()) {
            sendMessage();
        } else if (v.getId() == backButton.getId()) {
            back();
        }
    }

    /**
     * Only organisations can open the broadcast dialog. The button is visible only while
     * currentEvent is set.
     */
    public void sendMessage() {
        if (isOrganisation()) {
            showMessageDialog();
        }
    }

    private void showMessageDialog() {
        GuiHelper.showInputDialog(getActivity(),
                getContext().getString(R.string.dialog_event_message,
                        Languages.getStringOfLanguage(getContext(), getBroadcastLanguage())), this, DIALOG_ID_MESSAGE);
    }

    /**
     * The same language choice is shown in the dialog prompt and attached to the message, so the
     * user sees the language that will be sent.
     */
    private Language getBroadcastLanguage() {
        return Languages.getEnglishGermanOrFirst(StorageHelper.getLanguages(getContext()));
    }

    @Override
    public void onTextSubmit(int dialogId, final String content) {
        // The send runs as the task handed to GuiHelper.handleLoadingTask.
        GuiHelper.handleLoadingTask(getActivity(), new Runnable() {
            @Override
            public void run() {
                sendBroadcastMessage(content);
            }
        });
    }

    private void sendBroadcastMessage(String content) {
        EventBroadcastMessage message = new EventBroadcastMessage(content, EventBroadcastType.TO_ALL,
                getBroadcastLanguage());
        // Relies on currentEvent still being set, as it was when the message button was shown. A
        // true result brings a short toast, and false brings a dialog that must be dismissed.
        boolean success = eventService.sendBroadcastMessage(currentEvent.getId(), user, message);
        if (success) {
            GuiHelper.toast(getActivity(), getContext().getString(R.string.event_info_broadcast_success));
        } else {
            GuiHelper.showMessageDialog(getActivity(),
                    getContext().getString(R.string.event_info_broadcast_failed));
        }
    }
}
