/*
 * Shows one stored chat, either an aid-request chat or an event chat, and lets the user send
 * messages, share their location once per aid chat, and delete the chat. The chat is loaded from
 * storage by the id and type passed in the intent, and the activity finishes at once if it cannot
 * be found. Each outgoing message is first stored as pending, then sent through the chat service.
 * ChatMessageCallback marks it sent or failed by its local id and redraws the list. After every
 * change the chat field is replaced by the copy that storage returns. Dialog confirmations and
 * location-request results are routed back here by integer dialog ids and the location request id.
 */
package de.tornevan.beto.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.aid.AidService;
import de.tornevan.beto.backend.aid.AidServiceImpl;
import de.tornevan.beto.backend.aid.ChatService;
import de.tornevan.beto.backend.aid.ChatServiceImpl;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.NotificationHelper;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;
import de.tornevan.beto.gui.chat.ChatMessageAdapter;
import de.tornevan.beto.gui.dialog.CancelableDialogCallback;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.Language;
import de.tornevan.beto.model.Languages;
import de.tornevan.beto.model.category.Categories;
import de.tornevan.beto.model.category.Category;
import de.tornevan.beto.model.category.SubCategory;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.chat.ChatMessage;
import de.tornevan.beto.model.chat.MessageStatus;
import de.tornevan.beto.model.chat.NewChatMessage;
import de.tornevan.beto.model.chat.ReceivedChatMessage;
import de.tornevan.beto.model.event.EventInfo;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserType;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ChatActivity
    extends BetoBaseActivityImpl
    implements CancelableDialogCallback, RestRequestCallback<Void> {

  /**
   * Passed with the location request and compared in onRequestSuccess and onRequestFail, so only
   * location responses trigger the location toast, flag and dialogs.
   */
  private static final String REQUEST_ID_LOCATION = "location";
  /**
   * The three dialog ids must stay distinct, because onPositiveButtonClicked tells the
   * confirmations apart only by this number.
   */
  private static final int DELETE_EVENT_CHAT_DIALOG_ID = 2;
  private static final int DELETE_AID_CHAT_DIALOG_ID = 3;
  private static final int ASK_SEND_LOCATION_ID = 1;
  /**
   * Intent extra keys read by loadChat; a missing chat id falls back to -1 and a missing event
   * flag to false, meaning an aid chat.
   */
  public static final String EXTRA_CHAT_ID = "extraChatId";
  public static final String EXTRA_EVENT_CHAT = "extraEventChat";

  /**
   * Replaced by the chat that StorageHelper returns after each add, reset or status change, so
   * code reads the latest stored state from here instead of keeping older copies.
   */
  private Chat chat;
  private User user;

  private ChatService chatService;
  private AidService aidService;

  private EditText chatInputEditText;
  private TextView chatAidCategory;
  private ImageButton sendLocationButton;
  private TextView contactNameTextView;

  /**
   * Must run after setContentView, since findViewById only finds views in the inflated layout.
   */
  private void setFields() {
    chatInputEditText = (EditText) findViewById(R.id.chat_input);
    chatAidCategory = (TextView) findViewById(R.id.chat_aid_category);
    contactNameTextView = (TextView) findViewById(R.id.chat_contact_name);
    sendLocationButton = (ImageButton) findViewById(R.id.chat_send_location);

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chat);

    // Each service gets its own ConnectivityRetryManager built on this activity.
    chatService = new ChatServiceImpl(new ConnectivityRetryManager(this));
    aidService = new AidServiceImpl(new ConnectivityRetryManager(this));

    setFields();

    // The user is loaded before any UI setup, because the language and ownership checks compare
    // the user id against the chat's ids.
    user = StorageHelper.getUser(this);
    chat = loadChat(getIntent());

    // finish() does not end onCreate, so the else branch is what keeps the UI setup from touching
    // a null chat.
    if (chat == null) {
      finish();
    } else {
      initChatUI();
      initLanguageDisclaimers();
      initToolbar();

      // A chat the partner deleted is still shown read-only; initDeletedUI disables input and
      // explains why.
      if (chat.isDeleted()) {
        initDeletedUI();
      }

    }
  }

  private Chat loadChat(Intent intent) {

    int chatId = intent.getIntExtra(EXTRA_CHAT_ID, -1);
    boolean isEventChat = intent.getBooleanExtra(EXTRA_EVENT_CHAT, false);

    Chat chat;
    // An IllegalArgumentException from storage is turned into null, which onCreate treats as "chat
    // not found".
    try {
      chat = StorageHelper.getSpecificChat(this, chatId, isEventChat);
    } catch (IllegalArgumentException e) {
      chat = null;
    }

    return chat;
  }

  private void initToolbar() {
    Toolbar mainToolbar = (Toolbar) findViewById(R.id.chat_toolbar);
    setSupportActionBar(mainToolbar);

    // getSupportActionBar returns the toolbar just installed by setSupportActionBar, so the calls
    // here act on that toolbar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
  }

  /**
   * Turns off typing and the send-image button, then shows a dialog naming the contact. The
   * location button is left untouched here.
   */
  public void initDeletedUI() {
    chatInputEditText.setEnabled(false);
    // Setting TYPE_NULL as well as disabling the field makes it behave as non-editable text rather
    // than a text input.
    chatInputEditText.setInputType(InputType.TYPE_NULL);
    findViewById(R.id.chat_send_image).setEnabled(false);
    GuiHelper.showMessageDialog(this,
        String.format(getString(R.string.chat_dialog_partner_deleted),
            chat.getChatHistory().getContactName()));
  }

  private void initChatUI() {
    // Runs first so that chat is refreshed from storage and its new-message state is reset before
    // the type-specific setup reads it.
    updateChatHistory();

    if (chat.isEventChat()) {
      initEventChatUI();
    } else {
      initRequestChatUI();
    }

    contactNameTextView.setText(chat.getChatHistory().getContactName());
  }

  private void initRequestChatUI() {
    // The flag key includes the chat id, so each aid chat remembers separately whether a location
    // was sent; onRequestSuccess saves the same key.
    if (StorageHelper
        .getFlag(this, String.format(StorageConstants.CHAT_LOCATION_SENT, chat.getId()))) {
      disableSendLocationButton();
    }
    // The label is built in two lookups: the request's subcategory id finds the subcategory, and
    // that subcategory's category id finds the parent, giving "category + subcategory".
    SubCategory subCategory =
        Categories
            .getMatchingSubCategory(this, chat.getAidRequest().getSubCategoryId());
    Category category =
        Categories.getMatchingCategory(this, subCategory.getCategoryId());
    chatAidCategory.setText(getString(R.string.two_string_connector, category.getName(),
        subCategory.getName()));
  }

  /**
   * Event chats never offer location sharing. Organisations see only the padded contact name,
   * while other users see the event name and its formatted date.
   */
  private void initEventChatUI() {
    sendLocationButton.setVisibility(View.GONE);
    if (user.getUserType() == UserType.ORGANISATION) {
      chatAidCategory.setVisibility(View.GONE);
      int padding = getResources().getDimensionPixelSize(R.dimen.default_margin);
      contactNameTextView.setPadding(padding, padding, padding, padding);
    } else {
      EventInfo eventInfo =
          StorageHelper.getEvent(this, chat.getEventChat().getEventId());
      chatAidCategory.setText(getString(R.string.two_string_connector,
          eventInfo.getEvent().getEventName(), eventInfo.getEvent().getDateFormatted()));
    }

  }

  /**
   * The label names the user's own language, worded as a common language or as the user's own, and
   * the differing-languages disclaimer stays visible only when the partners' languages differ.
   */
  private void initLanguageDisclaimers() {

    TextView languageText = (TextView) findViewById(R.id.chat_language);
    String languageString =
        Languages.getLanguageValueMap(this).get(getMyLanguage());
    if (partnersHaveSharedLanguage()) {
      languageText.setText(getString(R.string.chat_common_language, languageString));
    } else {
      languageText.setText(getString(R.string.chat_own_language, languageString));
    }

    if (partnersHaveSharedLanguage()) {
      findViewById(R.id.chat_diff_languages_disclaimer)
          .setVisibility(View.GONE);
    }
  }

  private boolean partnersHaveSharedLanguage() {
    // Event chats compare the two language codes; aid chats compare the volunteer's and refugee's
    // Language values with equals.
    return chat.isEventChat() ?
        chat.getEventChat().getOrganisationLanguageCode()
            .equals(chat.getEventChat().getUserLanguageCode()) :
        chat.getAidRequest().getVolunteerLanguage()
            .equals(chat.getAidRequest().getRefugeeLanguage());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The chat_menu is inflated only for aid chats, so event chats get no menu items from this
    // activity.
    if (!chat.isEventChat()) {
      getMenuInflater().inflate(R.menu.chat_menu, menu);
    }

    return super.onCreateOptionsMenu(menu);
  }

  private Language getMyLanguage() {
    return chat.isEventChat() ? getMyEventLanguage() : getMyAidRequestLanguage();
  }

  @NonNull
  private Language getMyEventLanguage() {
    String languageCode;
    // If this user's id equals the event chat's user id, the user is the participant and gets the
    // user language code. Any other id gets the organisation's code.
    if (user.getId() == chat.getEventChat().getUserId()) {
      languageCode = chat.getEventChat().getUserLanguageCode();
    } else {
      languageCode = chat.getEventChat().getOrganisationLanguageCode();
    }
    return new Language(languageCode);
  }

  private Language getMyAidRequestLanguage() {
    // Only the refugee id is checked; any other user is treated as the volunteer, so their
    // language comes from the volunteer side.
    return user.getId() == chat.getAidRequest().getRefugeeId() ?
        chat.getAidRequest().getRefugeeLanguage() :
        chat.getAidRequest().getVolunteerLanguage();
  }

  public void send(View view) {
    String message = chatInputEditText.getText().toString();

    // Empty input does nothing. With no connection a dialog is shown and the typed text is kept
    // for a retry.
    if (!message.isEmpty()) {
      if (!GuiHelper.isInternetAvailable(this)) {
        GuiHelper.showMessageDialog(this, getString(R.string.dialog_no_internet_connection));
      } else {
        // This random local id is later passed back to ChatMessageCallback as requestId, and is
        // how the pending message is found again to update its status.
        String localMessageId = UUID.randomUUID().toString();
        ChatMessage chatMessage = new ChatMessage(true, message, getMyLanguage(), new Date(),
            localMessageId, MessageStatus.PENDING);

        try {
          // The message is stored as PENDING before the network call, so it shows at once, and the
          // returned chat already contains it.
          chat = StorageHelper.addChatMessage(this, chat.getId(), chatMessage);
          chatService.sendChatMessage(
              new NewChatMessage(chat.getId(), chat.isEventChat(), message, getMyLanguage()),
              user, new ChatMessageCallback(), localMessageId);
        } catch (IllegalArgumentException e) {
        }
        // This runs after the try/catch whether or not the store or send step threw, then clears
        // the input.
        updateChatHistory();
        chatInputEditText.setText("");
      }
    }
  }

  public void updateChatHistory() {
    // Besides refreshing chat, this resets the chat's new-message state in storage each time the
    // list is redrawn.
    chat = StorageHelper.resetNewChatMessages(this, chat.getId());
    ListView messageList = (ListView) findViewById(R.id.chat_list);

    List<ChatMessage> messages = chat.getChatHistory().getChatMessages();
    // A new adapter is created on every call rather than updating the old one, and selecting the
    // last index scrolls to the newest message.
    ChatMessageAdapter adapter = new ChatMessageAdapter(this, messages);

    messageList.setAdapter(adapter);
    messageList.setSelection(messages.size() - 1);
  }

  public int getChatId() {
    return chat.getId();
  }

  /**
   * The local request info and chat are removed before asking the server to delete the request,
   * and no callback is passed, so the activity closes without waiting for the result.
   */
  private void deleteAidRequest() {
    StorageHelper.deleteAidRequestInfo(this, getChatId());
    StorageHelper.deleteChat(this, getChatId(), chat.isEventChat());
    aidService.deleteAidRequest(getChatId(), user);

    finish();
  }

  /**
   * Event chats get a plain confirmation dialog; aid chats get a dialog whose wording depends on
   * whether the partner already deleted the chat.
   */
  public void deleteChat(MenuItem item) {
    if (chat.isEventChat()) {
      GuiHelper.showCancelableDialog(this, getString(R.string.chat_delete_dialog_message),
          R.string.button_yes, this, DELETE_EVENT_CHAT_DIALOG_ID);
    } else {
      showDeleteAidChatDialog();
    }
  }

  private void showDeleteAidChatDialog() {
    // The chat is read from storage again here, not from the field, so a deletion by the partner
    // that arrived after the screen opened is noticed. Example: if isDeleted is now true, the
    // plain message is shown instead of the one naming the contact.
    if (StorageHelper.getSpecificChat(this, chat.getId(), chat.isEventChat()).isDeleted()) {
      GuiHelper.showCancelableDialog(this, getString(R.string.chat_delete_dialog_message),
          R.string.button_yes, this, DELETE_AID_CHAT_DIALOG_ID);
    } else {
      GuiHelper
          .showCancelableDialog(this, getString(R.string.chat_delete_dialog_message_first,
              chat.getChatHistory().getContactName()), R.string.button_yes, this,
              DELETE_AID_CHAT_DIALOG_ID);
    }
  }

  /**
   * Routes confirmations by dialog id. For the location dialog the location is read again at
   * confirm time, not reused from the click.
   */
  @Override
  public void onPositiveButtonClicked(int dialogId) {
    if (dialogId == DELETE_AID_CHAT_DIALOG_ID) {
      deleteAidRequest();
    } else if (dialogId == DELETE_EVENT_CHAT_DIALOG_ID) {
      StorageHelper.deleteChat(this, getChatId(), chat.isEventChat());
      chatService.deleteEventChat(getChatId(), user);
      finish();
    } else if (dialogId == ASK_SEND_LOCATION_ID) {
      sendLocationInBackground(StorageHelper.getLocation(this));
    }
  }

  public void onSendLocationClicked(View view) {
    // Checks run in order: a missing stored location, then connectivity, and only then the
    // confirmation dialog.
    B2GLocation location = StorageHelper.getLocation(this);
    if (location == null) {
      GuiHelper.showMessageDialog(this, getString(R.string.chat_send_location_missing));
    } else if (GuiHelper.isInternetAvailable(this)) {
      showAskSendLocationDialog();
    } else {
      GuiHelper.showMessageDialog(this, getString(R.string.dialog_no_internet_connection));
    }
  }

  private void showAskSendLocationDialog() {
    GuiHelper
        .showCancelableDialog(this,
            getString(R.string.chat_dialog_send_location, chat.getChatHistory().getContactName()),
            R.string.button_yes, this, ASK_SEND_LOCATION_ID);
  }

  private void sendLocationInBackground(final B2GLocation location) {
    // The request runs through GuiHelper's loading-task helper, and its result comes back to this
    // activity's onRequestSuccess or onRequestFail tagged with REQUEST_ID_LOCATION.
    GuiHelper.handleLoadingTask(this, new Runnable() {
      public void run() {
        chatService
            .sendLocation(location, getChatId(), user, ChatActivity.this, REQUEST_ID_LOCATION);
      }
    });
  }

  @Override
  public void onRequestSuccess(Void result, String requestId) {
    if (requestId.equals(REQUEST_ID_LOCATION)) {
      GuiHelper.toast(this, getString(R.string.chat_send_location_success));
      // The saved flag makes initRequestChatUI disable the button again the next time this chat is
      // opened.
      StorageHelper
          .saveFlag(this, true, String.format(StorageConstants.CHAT_LOCATION_SENT, chat.getId()));
      disableSendLocationButton();
    }
  }

  private void disableSendLocationButton() {
    sendLocationButton.setEnabled(false);
    sendLocationButton.setBackgroundResource(R.drawable.ic_send_location_check);
  }

  @Override
  public void onRequestFail(Exception exception, String requestId) {
    if (requestId.equals(REQUEST_ID_LOCATION)) {
      GuiHelper.showMessageDialog(this, getString(R.string.chat_send_location_fail));
    }
  }

  public boolean isEventChat() {
    return chat.isEventChat();
  }

  /**
   * Receives the localMessageId from send as requestId and uses it to find the stored message.
   * Success records the server's message id and SENT. Failure records -1 as the id, sets FAILED
   * and posts a failure notification for this chat.
   */
  private class ChatMessageCallback implements RestRequestCallback<ReceivedChatMessage> {

    @Override
    public void onRequestSuccess(ReceivedChatMessage result, String requestId) {
      chat = StorageHelper.setChatMessageStatus(ChatActivity.this,
          chat.getId(), chat.isEventChat(), requestId, result.getMessageId(), MessageStatus.SENT);
      updateChatHistory();
    }

    @Override
    public void onRequestFail(Exception exception, String requestId) {
      chat = StorageHelper
          .setChatMessageStatus(ChatActivity.this, chat.getId(), chat.isEventChat(), requestId,
              -1L,
              MessageStatus.FAILED);
      updateChatHistory();
      NotificationHelper.showChatMessageFailed(ChatActivity.this, chat.getChatHistory().getContactName(),
          chat.getId(), chat.isEventChat());
    }
  }
}
