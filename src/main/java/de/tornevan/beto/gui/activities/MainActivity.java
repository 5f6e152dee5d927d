package de.tornevan.beto.gui.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.aid.AidService;
import de.tornevan.beto.backend.aid.AidServiceImpl;
import de.tornevan.beto.backend.gcm.MessageHandler;
import de.tornevan.beto.backend.gcm.MessageType;
import de.tornevan.beto.backend.gcm.NetworkUtils;
import de.tornevan.beto.backend.gcm.RegistrationIntentService;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.exception.RestServiceException;
import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.NotificationHelper;
import de.tornevan.beto.gui.ServiceHelper;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;
import de.tornevan.beto.gui.dialog.InputDialogCallback;
import de.tornevan.beto.gui.dialog.TwoButtonDialogCallback;
import de.tornevan.beto.gui.main.CategoryFragment;
import de.tornevan.beto.gui.main.ChatFragment;
import de.tornevan.beto.gui.main.MainPagerAdapter;
import de.tornevan.beto.gui.main.MapFragment;
import de.tornevan.beto.model.aid.AidRequestInfo;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.chat.ReceivedChatMessage;
import de.tornevan.beto.model.event.EventInfo;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Activity, welche den Kern der Anwendung darstellt. Besteht aus mehreren Teilen, welche in einem PagerView angezeigt werden:
 * <ul>
 * <li> Übersicht aller Helfbar oder anstehenden Hilfegesuche </li>
 * <li> Kartenansicht </li>
 * <li> Chat-Übersicht </li>
 * <li> Übersicht über organisierte Events </li>
 * </ul>
 *
 */
public class MainActivity extends BetoBaseActivityImpl implements TwoButtonDialogCallback, InputDialogCallback {

    // Extras beim Start der Activity
    public static final String EXTRA_NEW_AID_REQUEST = "extraNewAidRequest";
    public static final String EXTRA_DELETE_EVENT_NAME = "extraDeleteEventName";
    public static final String EXTRA_DELETE_EVENT_DATE = "extraDeleteEventDate";
    public static final String EXTRA_DELETE_EVENT_ORGA_NAME = "extraDeleteEventOrgaName";
    public static final String EXTRA_MESSAGE_GROUP_NOTIFICATION = "extraMessageGroupNotification";
    public static final String EXTRA_CHAT_LOCATION = "extraChatLocation";

    // Gson Date Format
    private static final String GSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    // Startpositionen für den ViewPager
    public static final int VIEW_PAGER_START_ITEM = 1;
    public static final int VIEW_PAGER_START_ITEM_ORGANISATION = 3;

    // Request Codes für Berechtigungen und Aktivitydauswahl
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    public static final int REQUEST_ID_MAIN_SELECT_LOCATION = 2;

    // Aufbau Datum für Dialog
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

    // TabLayout und ViewPager für die verschiedenen Fragmente
    private TabLayout tabLayout;
    private ViewPager viewPager;

    // Pager Adapter für das TabLayout
    private MainPagerAdapter mainPagerAdapter;

    // Gson für diverse JSON Transformationen
    private Gson gson;

    // Tab für Chats, um Nachrichteninformationen anzuhängen
    private TabLayout.Tab chatTab;

    // Dialog zur Abfrage des Validierungscodes
    private Dialog alertDialog;

    // Dialog während dem Warten auf Serverantwort
    private ProgressDialog progressDialog;

    // Service für Nutzeraktionen
    private UserService userService;

    // Service für Hilfegesuche
    private AidService aidService;

    // Nutzer, welcher angemeldet ist
    private User user;

    // Hilfegesuch, welches gerade im Dialog behandelt wird
    private AidRequestInfo aidRequest;

    /**
     * Order matters here: gson must exist before checkForNotificationIntent, which parses the
     * notification data with it, and the services and viewPager must exist before initMainActivity
     * uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Neues Gson-Objekt mit Datumsformatierungen
        gson = new GsonBuilder().setDateFormat(GSON_DATE_FORMAT).create();

        // Prüfe, ob Activity von einem Notification Intent gestartet wurde; a recreated activity
        // has handled it already.
        if (savedInstanceState == null) {
            checkForNotificationIntent();
        }

        setContentView(R.layout.activity_main);

        // Verwaltungsklassen für die Anwendungsdaten
        userService = new UserServiceImpl(new ConnectivityRetryManager(this));
        aidService = new AidServiceImpl(new ConnectivityRetryManager(this));

        // Pager für die verschiedenen Inhalte
        viewPager = (ViewPager) findViewById(R.id.main_pager);

        // Prüfe Verbindung zu Google
        checkConnectionWithGoogle();

        // If reading the stored user throws IllegalStateException, no main view is built and the
        // logo activity is opened instead.
        try {
            user = StorageHelper.getUser(this);

            // Wenn nicht bestätigt, zeige Bestätigungsdialog an
            boolean showedBefore = showRegisteredDialog();

            /*
             * Wenn kein Bestätigungsdialog angezeigt wurde,
             * erzeuge Hauptsicht
             */
            if (!showedBefore) {
                initMainActivity();
            }
        } catch (IllegalStateException e) {
            openLogoActivity();
        }
    }

    /**
     * Prüft, ob ein Notification Intent vorliegt, welcher weiter verarbeitet werden muss
     */
    private void checkForNotificationIntent(){
        // Only intents from a notification carry "dataJson"; a normal start skips this whole
        // block.
        final String dataJson = getIntent().getStringExtra("dataJson");
        if (dataJson != null) {

            // Message Type in Enum parsen
            final MessageType type = gson.fromJson(getIntent().getStringExtra("messageType"), MessageType.class);

            // receiverId aus dem Intent importieren
            final int receiverId = Integer.parseInt(getIntent().getStringExtra("receiverId"));

            /*
             * Es muss sichergestellt werden, dass wirklich der angemeldete Nutzer der Empfänger ist
             */
            try {
                if (StorageHelper.getUser(this).getId() == receiverId) {
                    // Führe passende Aktion durch
                    MessageHandler.doActionDependingOnType(dataJson, type, getApplicationContext());
                    // Öffne die passende Activity für diese Nachricht, falls noetig
                    openNotificationActivity(type, dataJson);
                }
            } catch (IllegalStateException e) {
                // No user is stored: onCreate opens the logo activity.
            }
        }
    }

    /**
     * Öffnet eine Activity zu einem Notification Intent
     * @param type Typ der Nachricht
     * @param dataJson Daten mit Nachricht
     */
    private void openNotificationActivity(MessageType type, String dataJson) {
        // Each message type opens a different screen; any type not listed here only gets the
        // action from MessageHandler and no screen.
        if (type == MessageType.CHAT_MESSAGE) {

            // Chat Nachricht erhalten, öffne ChatActivity mit der entsprechenden Chat-Id
            ReceivedChatMessage chatMessage = gson.fromJson(dataJson, ReceivedChatMessage.class);

            // Auf ChatActivity umleiten mit Chat-Infos
            Intent intent = new Intent(this, ChatActivity.class);
            // CLEAR_TOP reuses an existing ChatActivity in the task instead of stacking a new copy
            // for every notification.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(ChatActivity.EXTRA_CHAT_ID, chatMessage.getChatId());
            intent.putExtra(ChatActivity.EXTRA_EVENT_CHAT, chatMessage.isEventMessage());
            startActivity(intent);

        } else if (type == MessageType.AID_REQUEST_INFO) {

            // Es wurde eine Antwort auf das Hilfegesuch geschickt, auf Chat umleiten
            AidRequestInfo aidRequestInfo = gson.fromJson(dataJson, AidRequestInfo.class);

            Intent intent = new Intent(this, ChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // For an aid request answer, the request id is used as the chat id, and the chat is
            // never an event chat.
            intent.putExtra(ChatActivity.EXTRA_CHAT_ID, aidRequestInfo.getRequestId());
            intent.putExtra(ChatActivity.EXTRA_EVENT_CHAT, false);
            startActivity(intent);

        } else if (type == MessageType.NEW_AID_REQUEST) {

            // Neue Hilfeanfrage liegt vor, zeige Dialog an
            AidRequestInfo aidRequestInfo = gson.fromJson(dataJson, AidRequestInfo.class);
            ServiceHelper.showAidRequestDialog(this, aidRequestInfo, new MessageHandler());

        } else if (type == MessageType.DELETE_EVENT) {

            // Ein Event wurde gelöscht, zeige es an
            EventInfo eventInfo = gson.fromJson(dataJson, EventInfo.class);

            // Gehe zum ViewPager zur Eventübersicht und zeige den Status dort an
            Intent intent = new Intent(this, MainActivity.class);
            // The deleted event is shown by restarting this activity with extras, which
            // checkExtras reads after the main view is built.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_DELETE_EVENT_NAME, eventInfo.getEvent().getEventName());
            intent.putExtra(EXTRA_DELETE_EVENT_DATE, eventInfo.getEvent().getDate());
            intent.putExtra(EXTRA_DELETE_EVENT_ORGA_NAME, eventInfo.getOrganisationName());
            startActivity(intent);

        }
    }

    /**
     * Überprüft, ob der Nutzer bereits bestätigt wurde, wenn nicht, wird ein Bestätigungsdialog angezeigt
     *
     * @return True, wenn Bestätigungsdialog angezeigt wurde
     */
    private boolean showRegisteredDialog() {

        // Starts as true and is set to false only when the email is already confirmed.
        boolean alreadyShowed = true;

        boolean registered = StorageHelper.getFlag(this, StorageConstants.EMAIL_CONFIRMED_FLAG);
        if (!registered) {

            // Bestätigungsdialog bauen
            buildConfirmationDialog();

            // Flag setzen, dass zur Zeit der Dialog für die Bestätigung angezeigt wird
            StorageHelper.saveFlag(this, true, StorageConstants.CONFIRM_DIALOG_SHOWING);

            // Dialog zeigen
            alertDialog.show();
        } else {

            // Kein Dialog nötig
            alreadyShowed = false;
        }

        return alreadyShowed;
    }

    /**
     * Baut den Bestätigungsdialog zusammen
     */
    private void buildConfirmationDialog() {

        // Dialog erstellen
        alertDialog = new Dialog(MainActivity.this);


        // Layout ausfüllen
        alertDialog.setContentView(R.layout.confirmation_dialog_layout);
        // The dialog cannot be cancelled, so the user can only leave it by confirming, resending
        // or changing the email.
        alertDialog.setCancelable(false);

        // Reads the email from storage each time, so it also shows a changed address after a
        // successful email change.
        updateDialogEmail();

        // Actions setzen und beim Druck auf Bestätigung validieren beginnen
        setDialogActions((EditText) alertDialog.findViewById(R.id.dialog_confirmation_input));
    }

    /**
     * Ändert die Anzeige der E-Mailadresse im Dialog
     */
    private void updateDialogEmail() {

        String email = StorageHelper.getString(this, StorageConstants.EMAIL);
        TextView contentText = (TextView) alertDialog.findViewById(R.id.dialog_confirmation_content);
        contentText.setText(getString(R.string.main_dialog_confirm_content, email));
    }

    /**
     * Entferne die Eingabe im Dialog
     */
    private void clearDialogInput() {
        ((EditText) alertDialog.findViewById(R.id.dialog_confirmation_input)).setText("");
    }

    /**
     * Setzt die Actions für die Buttons im BestätigungsDialog
     *
     * @param input Inputfeld
     */
    private void setDialogActions(final EditText input) {
        ImageView okButton = (ImageView) alertDialog.findViewById(R.id.dialog_confirmation_button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCode(input);
            }
        });

        Button resendButton = (Button) alertDialog.findViewById(R.id.dialog_confirmation_button_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendEmail();
            }
        });

        Button changeButton = (Button) alertDialog.findViewById(R.id.dialog_confirmation_button_change);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back through onTextSubmit.
                GuiHelper.showInputDialog(MainActivity.this, getString(R.string.main_dialog_enter_email), MainActivity.this, 0, 1, 1);
            }
        });
    }

    @Override
    public void onTextSubmit(int requestCode, final String content) {
        // An address that does not match the email pattern sends no request and only shows a
        // message.
        if (Patterns.EMAIL_ADDRESS.matcher(content).matches()) {
            GuiHelper.handleLoadingTask(this, new Runnable() {
                @Override
                public void run() {
                    sendChangeEmailRequest(content);
                }
            });
        } else {
            GuiHelper.showMessageDialog(this, getString(R.string.email_not_valid));
        }
    }

    /**
     * Runs inside a loading task; a false result means the server refused the address as already
     * in use.
     */
    private void sendChangeEmailRequest(final String content) {
        try {
            boolean success = userService.changeEmail(content, user);
            if (success) {
                successfulEmailChange(content);
            } else {
                GuiHelper.showMessageDialog(MainActivity.this, getString(R.string.email_in_use));
            }
        } catch (ServerConnectionException e) {
            GuiHelper.showMessageDialog(MainActivity.this, getString(R.string.main_dialog_change_email_failed));
        }
    }

    /**
     * The new address is stored only after the server accepted it.
     */
    private void successfulEmailChange(String content) {
        StorageHelper.saveString(this, content, StorageConstants.EMAIL);
        // The dialog text is updated on the UI thread because this is reached from the loading
        // task.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDialogEmail();
            }
        });
    }

    /**
     * Schicke den Bestätigungscode an den Server
     *
     * @param input Eingabefeld des Bestätigungscodes
     */
    private void confirmCode(final EditText input) {

        // Ladedialog starten
        progressDialog = GuiHelper.showLoadingDialog(this);

        // The result arrives in ConfirmEmailCallback, which closes progressDialog on failure or
        // calls userConfirmed on success.
        userService.confirmEmailCode(input.getText().toString(), user, new ConfirmEmailCallback());
    }

    /**
     * Fordert erneut Bestätigungsemail vom Server an
     */
    private void resendEmail() {

        GuiHelper.handleLoadingTask(this, new Runnable() {
            @Override
            public void run() {
                try {
                    userService.resendEmail(user);

                    // Nachricht, dass neuer Code versendet wurde
                    GuiHelper.toast(MainActivity.this, getString(R.string.main_toast_email_sent));
                } catch (ServerConnectionException e) {
                    GuiHelper.toast(MainActivity.this, getString(R.string.main_toast_email_failed));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wird ausgeführt, wenn der Nutzer erfolgreich bestätigt wurde
     */
    public void userConfirmed() {

        // Lade- und Eingabedialog zugemacht (wenn noch offen)
        safeDismiss(progressDialog);
        // Both dialogs may be null or already closed here, for example when called from onResume.
        safeDismiss(alertDialog);

        // Flags setzen
        StorageHelper.saveFlag(this, false, StorageConstants.CONFIRM_DIALOG_SHOWING);
        // Clearing the showing flag first means onResume calls this method only once per
        // confirmation.
        StorageHelper.saveFlag(this, true, StorageConstants.EMAIL_CONFIRMED_FLAG);

        // Aktivity erstellen
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initMainActivity();
            }
        });
    }

    /**
     * Schließt einen Dialog, wenn dieser nicht bereits geschlossen ist
     *
     * @param dialog Zu schließender Dialog
     */
    private void safeDismiss(Dialog dialog) {
        // progressDialog stays null until a code has been sent once, so null must be allowed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Überpüft Extras an der Activity beim Start
     */
    private void checkExtras() {
        // Prüfe, ob Extras vorhanden sind
        AidRequestInfo aidRequestInfo = (AidRequestInfo) getIntent().getSerializableExtra(EXTRA_NEW_AID_REQUEST);
        String eventName = getIntent().getStringExtra(EXTRA_DELETE_EVENT_NAME);
        // -1 means no chat location was passed; any other value is a chat id whose marker is
        // centered.
        int chatId = getIntent().getIntExtra(EXTRA_CHAT_LOCATION, -1);

        if (aidRequestInfo != null) {
            // Neuer Help Request wurde übergeben, zeige Help-Request-Dialog an
            this.aidRequest = ServiceHelper.showAidRequestDialog(this, aidRequestInfo, this);
        }

        if (eventName != null) {
            // Zeige Info, dass ein Event gelöscht wurde
            String eventOrgaName = getIntent().getStringExtra(EXTRA_DELETE_EVENT_ORGA_NAME);
            Date eventDate = (Date) getIntent().getSerializableExtra(EXTRA_DELETE_EVENT_DATE);

            showDeleteEventDialog(eventName, eventOrgaName, eventDate);
        }

        if (chatId != -1) {
            // Positioniere den Marker dieses Chats in der Karte
            viewPager.setCurrentItem(MainPagerAdapter.POS_MAP_FRAGMENT);
            MapFragment mapFragment = mainPagerAdapter.getMapFragment();
            if (mapFragment != null) {
                mapFragment.centerMarkerOfChat(chatId);
            }
        }

        if(getIntent().getBooleanExtra(EXTRA_MESSAGE_GROUP_NOTIFICATION, false)){
            // Über Gruppennachricht geöffnet, also direkt auf Chat Overview
            viewPager.setCurrentItem(MainPagerAdapter.POS_CHAT_FRAGMENT);
            // Gruppennachricht ist damit beantwortet
            NotificationHelper.resetGroupNotification();
        }
    }

    /**
     * Zeigt einen Dialog an, wobei ein Event gelöscht wurde
     *
     * @param eventName Name des Events
     * @param eventOrgaName Name der Organisation
     * @param eventDate Datum des Events
     */
    private void showDeleteEventDialog(String eventName, String eventOrgaName, Date eventDate) {
        // The date is shown as day.month.four-digit year with the German locale.
        GuiHelper.showMessageDialog(this, getString(R.string.dialog_event_deleted, eventName, DATE_FORMAT.format(eventDate), eventOrgaName));
    }

    /**
     * Wenn auf Ablehnen im Hilfe Dialog gedrückt wurde, wird die Anfrage abgelehnt
     */
    @Override
    public void onNegativeButtonClicked(int requestCode) {
        // aidRequest is the request stored by checkExtras when the dialog was opened from this
        // activity.
        ServiceHelper.declineAidRequest(aidService, getApplicationContext(), aidRequest.getRequestId());
    }

    /**
     * Wenn auf Akzeptieren im Hilfe Dialog gedrückt wurde, wird die Anfrage angenommen
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        ServiceHelper.acceptAidRequest(aidService, getApplicationContext(), aidRequest.getRequestId());
    }

    /**
     * Wenn Back gedrückt wird, verarbeitet zunächst das aktuelle Chat- oder Kategorie-Fragment den Event
     */
    @Override
    public void onBackPressed() {
        // The open fragment gets the back event first; only if it did not use it does the activity
        // handle back itself.
        boolean processed = false;
        if (viewPager != null && viewPager.getCurrentItem() == MainPagerAdapter.POS_CHAT_FRAGMENT) {
            processed = chatFragmentBack(processed);
        }

        if (viewPager != null && viewPager.getCurrentItem() == MainPagerAdapter.POS_AID_FRAGMENT) {
            processed = categoryFragmentBack(processed);
        }

        if (!processed) {
            super.onBackPressed();
        }
    }

    /**
     * Back handling für das CategoryFragment
     *
     * @param processed Ob bereits ein anderes Back Fragment verarbeitet worden ist
     * @return True, wenn der Back Event verarbeitet worden ist
     */
    private boolean categoryFragmentBack(boolean processed) {
        // Keeps the given value when the fragment does not exist yet.
        CategoryFragment categoryFragment = mainPagerAdapter.getCategoryFragment();
        if (categoryFragment != null) {
            processed = categoryFragment.back();
        }
        return processed;
    }

    /**
     * Back handling für das ChatFragment
     *
     * @param processed Ob bereits ein anderes Back Fragment verarbeitet worden ist
     * @return True, wenn der Back Event verarbeitet worden ist
     */
    private boolean chatFragmentBack(boolean processed) {
        ChatFragment chatFragment = mainPagerAdapter.getChatFragment();
        if (chatFragment != null) {
            processed = chatFragment.back();
        }
        return processed;
    }


    /**
     * Updates the tab icon first so the new message state shows even before the overview reloads.
     */
    public void refreshChatOverview() {
        updateChatTabIcon();
        mainPagerAdapter.refreshChatOverview();
    }

    public void refreshEvents() {
        mainPagerAdapter.refreshEvents();
    }

    /**
     * Erzeugt die UI Elemente der App (Toolbar, Pager, Adapter, Tablayout)
     */
    private void initMainActivity() {
        // Toolbar erstellen
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // Called once from onCreate or later from userConfirmed, only after the email is
        // confirmed.
        setSupportActionBar(mainToolbar);

        // TabLayout initialisieren
        initTabLayout();

        // ViewPager initialisieren
        initViewPager();

        // Prüfe auf Extras Paramter
        checkExtras();
    }

    /**
     * Erzeugt einen ViewPager mit den Fragmenten der App
     */
    private void initViewPager() {
        // The adapter takes tabLayout, so initTabLayout must run before this method.
        mainPagerAdapter = new MainPagerAdapter(viewPager, getSupportFragmentManager(), tabLayout);
        viewPager.setAdapter(mainPagerAdapter);

        // Organisations start on the events page (3), all other users on page 1.
        if (StorageHelper.getUserType(this) == UserType.ORGANISATION) {
            viewPager.setCurrentItem(VIEW_PAGER_START_ITEM_ORGANISATION);
        } else {
            viewPager.setCurrentItem(VIEW_PAGER_START_ITEM);
        }
    }

    /**
     * Erzeugt das Tablayout mit seinem Adapter und den Listenern
     */
    private void initTabLayout() {
        // TabLayout vorbereiten
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Clearing first keeps tabs from being added twice if the main view is built again.
        tabLayout.removeAllTabs();
        // Tab order must match the pager pages: 0 home, 1 category, 2 chat, 3 events.
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_tab_home));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_tab_category));

        // Chat tab muss für nicht gelesene Nachrichten verändert werden
        chatTab = tabLayout.newTab()
                .setIcon(getChatTabIconId());
        // chatTab is kept so its icon can be swapped when messages are read or received.
        tabLayout.addTab(chatTab);

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_tab_events));

        // Listener für Switch des Viewpagers
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Item auswählen, wenn im Tablayout gedrückt
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position and pager page are the same index, so selecting a tab switches to
                // that page.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Entferne Fokus von dem Tab und verberge Keyboard
                hideSoftKeyboard(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Ändert das Chat Bild im Tablayout, wenn neue Nachrichten eingetroffen sind bzw. neue gelesen wurden
     */
    public void updateChatTabIcon() {
        // Tab-Chat-Icon updaten
        chatTab.setIcon(getChatTabIconId());
    }

    /**
     * Holt die Chat Icon Id abhängig davon, ob neue Nachrichten eingetroffen sind
     *
     * @return Icon Id im Tab Layout für Nachrichten
     */
    private int getChatTabIconId() {
        // Shows the plain icon unless at least one stored chat has new messages.
        int iconId = R.drawable.ic_tab_chats;
        for (Chat chat : StorageHelper.getCurrentChats(this)) {
            if (chat.getChatHistory().getNewMessages() > 0) {
                iconId = R.drawable.ic_tab_chats_newm;
                // The first chat with new messages is enough to decide, so the loop stops there.
                break;
            }
        }
        return iconId;
    }

    /**
     * Versteckt die Tastatur beim Verlassen eines Tabs
     */
    private void hideSoftKeyboard(TabLayout.Tab tab) {
        int index = tab.getPosition();
        // Only positions 0 to 3 belong to the four pages; -1 means the tab is not in the layout.
        if(index != -1 && index < MainPagerAdapter.NUMBER_OF_TABS) {
            Fragment wantedFragment = mainPagerAdapter.getCurrentItem(index);
            if (wantedFragment != null) {
                // The keyboard is hidden only if a view inside the left fragment still holds
                // focus.
                View focus = wantedFragment.getView().findFocus();
                if (focus != null) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Öffnet die Begrüßungsview, da die Nutzerdaten nicht auslesbar waren
     */
    private void openLogoActivity() {
        Intent intent = new Intent(this, LogoActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Prüfe, ob die Google Play Services auf dem gerät verfügbar sind und ob ggf. neue Tokens
     * überprüft werden sollen, diese werden im Hintergrund verarbeitet
     */
    private void checkConnectionWithGoogle() {
        if (NetworkUtils.checkPlayServices(this)) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        } else {
            GuiHelper.toast(this, getString(R.string.no_connection));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When activity is pulled from background
        boolean mailConfirmed = StorageHelper.getFlag(this, StorageConstants.EMAIL_CONFIRMED_FLAG)
                && StorageHelper.getFlag(this, StorageConstants.CONFIRM_DIALOG_SHOWING);
        if (mailConfirmed) {
            userConfirmed();
        }

        // mainPagerAdapter is null until the main view was built, so nothing is refreshed before
        // confirmation.
        if(mainPagerAdapter != null) {
            refreshEvents();
            refreshChatOverview();
            // Refresh location and update location marker on map
            if(mainPagerAdapter.getMapFragment() != null && mainPagerAdapter.getMapFragment().getLocationFragment() != null) {
                // Lets the location part read the position again when the activity comes back to
                // the front.
                mainPagerAdapter.getMapFragment().getLocationFragment().onResume();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is the one the location part uses when it asks for the location
        // permission.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            mainPagerAdapter.getMapFragment().getLocationFragment().requestPermissionResult();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the location selection result is handled; other request codes are ignored.
        if (requestCode == REQUEST_ID_MAIN_SELECT_LOCATION) {
            mainPagerAdapter.getMapFragment().getLocationFragment().activityResult(resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Lade Settingsview nach Klick auf Zahnradsymbol
     *
     * @param menuItem Menüelement der Settings
     */
    public void showSettings(MenuItem menuItem) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public MainPagerAdapter getMainPagerAdapter() {
        return mainPagerAdapter;
    }

    public void showMore(MenuItem item) {
        Intent intent = new Intent(this, MoreActivity.class);
        startActivity(intent);
    }

    private class ConfirmEmailCallback implements RestRequestCallback<Void> {

        @Override
        public void onRequestSuccess(Void result, String requestId) {
            userConfirmed();
        }

        @Override
        public void onRequestFail(Exception exception, String requestId) {
            safeDismiss(progressDialog);
            // A 401 answer means the code was wrong, so the input is cleared to let the user type
            // it again; any other failure shows a general message.
            if (exception instanceof RestServiceException && ((RestServiceException) exception).getResponseCode() == 401) {
                GuiHelper.showMessageDialog(MainActivity.this, getString(R.string.main_dialog_wrong_confirmation));
                clearDialogInput();
            } else {
                GuiHelper.showMessageDialog(MainActivity.this, getString(R.string.main_dialog_confirmation_went_wrong));
            }
        }
    }
}
