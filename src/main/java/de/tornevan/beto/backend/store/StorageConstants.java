/*
 * Gathers string constants, mostly prefixed with "store", which serve as keys so that code writing
 * a value and code reading it agree on the exact text.
 */
package de.tornevan.beto.backend.store;

public class StorageConstants {

    public static final String CHANGE_LOCATION_STRING_FLAG = "storeChangeLocationStringFlag";
    public static final String LANGUAGES = "storeLanguages";
    public static final String SELECTED_SUB_CATEGORIES = "storeSelectedSubcategories";
    public static final String LOCATION = "storeLocation";
    public static final String USER = "storeUser";
    public static final String REG_ID_TOKEN = "storeRegIdToken";
    public static final String SYNC = "storeSync";
    public static final String NEAR_EVENTS = "storeNearEvents";
    public static final String OWN_EVENTS = "storeOwnEvents";
    public static final String CHAT_LIST = "storeChatList";
    public static final String PARTNER_LOCATIONS = "storePartnerLocations";
    public static final String MAP_DISPLAYED = "storeMapDisplayed";
    public static final String AID_REQUESTS = "storeAidRequests";
    public static final String DISCLAIMER_SHOWN = "storeDisclaimerShown";
    public static final String DATE_EVENTS_SAVED = "storeDateEventsSaved";
    public static final String LOCATION_SUMMARY = "storeLocationSummary";
    public static final String EVENT_LOCATION = "storeEventLocation";
    /**
     * Holds a %d placeholder for an integer, as used by String.format, giving one key per number;
     * for example, formatting with 7 yields storeEventChatCreationFailed_7.
     */
    public static final String EVENT_CHAT_CREATION_FAILED = "storeEventChatCreationFailed_%d";
    /**
     * Also a pattern with a %d placeholder, so each integer filled in produces a separate key.
     */
    public static final String CHAT_LOCATION_SENT = "storeChatLocationSent_%d";
    public static final String CONFIRM_DIALOG_SHOWING = "storeConfirmDialogShowing";
    public static final String EMAIL = "storeEmail";
    public static final String PASSWORD = "storePassword";
    public static final String EMAIL_CONFIRMED_FLAG = "storeEmailConfirmedFlag";
    public static final String SEND_REQUEST_FLAG = "storeSendRequestFlag";
    public static final String INFO_MESSAGE_FLAG = "storeInfoMessageFlag";
    public static final String INFO_MESSAGE_CONTENT = "storeInfoMessageContent";

    /**
     * The only key here without the store prefix, so rules that assume that prefix do not hold for
     * it.
     */
    public static final String USER_ACTIVE = "pref_active";

}
