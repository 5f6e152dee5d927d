package de.tornevan.beto.gui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.exception.RestServiceException;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.ServiceHelper;
import de.tornevan.beto.gui.application.BetoBasePrefActivity;
import de.tornevan.beto.gui.dialog.TwoButtonDialogCallback;
import de.tornevan.beto.gui.settings.BetoSwitchPreference;
import de.tornevan.beto.gui.settings.RadioPreference;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.Language;
import de.tornevan.beto.model.Languages;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserType;

import java.util.List;
import java.util.Map;

/**
 * Shows the settings screens that match the stored user type. It checks user-type changes, reacts
 * to a failed activation of the user, and keeps the location and language summaries up to date.
 */
public class SettingsActivity extends BetoBasePrefActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        RestRequestCallback<Void>, TwoButtonDialogCallback {

    /**
     * Define the ids for the different two button dialogs used in this activity
     */
    private static final int DIALOG_LOCATION_MISSES = 1;
    /**
     * Dialog ids, chosen in the positive and negative button handlers. Any other id throws
     * IllegalStateException there.
     */
    private static final int DIALOG_CHANGE_TYPE_SURE = 2;
    /**
     * Define the ListPreference user type
     */
    private static final String PREF_KEY_LIST_USER_TYPE = "list_user_type";
    /**
     * Underlying value identifying the location screen
     */
    private static final String PREF_KEY_LOCATION = "pref_screen_location";
    /**
     * Underlying value identifying the language screen
     */
    private static final String PREF_KEY_LANGUAGE = "pref_screen_language";

    /**
     * Underlying value identifying the switch for user active
     */
    public static final String PREF_KEY_ACTIVE = "pref_active";
    /**
     * Underlying value identifying the radio for displayed
     */
    private static final String PREF_KEY_DISPLAYED = "pref_displayed";

    /**
     * Id for the activity for result for LocationSettingsActivity
     */
    private static final int LOCATION_SETTING_RESULT = 1;
    /**
     * Id for the activity for result for LocationSettingsActivity that has been called because location
     * has still been null
     */
    private static final int LOCATION_NULL_SETTING_RESULT = 2;

    /**
     * Id for the activity for result for LocationSettingsActivity that has been opened because activating
     * the user failed due to a missing location
     */
    private static final int LOCATION_USER_ACTIVE_RESULT = 4;

    /**
     * Id for the activity for result for the LanguageSettingsActivity
     */
    private static final int LANGUAGE_SETTING_RESULT = 3;
    /**
     * Id for the not found code in a rest response
     */
    private static final int NOT_FOUND = 404;

    /**
     * Shared preferences for this application
     */
    private SharedPreferences preferences;

    /**
     * Saved user is set in on create
     */
    private User user;
    /**
     * Service for server requests concerning the user
     */
    private UserService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        userService = new UserServiceImpl(new ConnectivityRetryManager(this));
        // Throws IllegalStateException if no user has been stored. The preferences listener below
        // reads this field.
        user = getUser(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLanguageSummary();
    }

    @Override
    protected void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Within this preference listener, the user type change is validated. If the type is changed in reality
     * it is only allowed when the conditions of isAllowedToChange are met, otherwise an error dialog is shown
     * and the preference is reset.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes that only reset the list back to the saved type fail isRealUserTypeChange, so
        // resetting the preference does not show the dialogs again.
        if (key.equals(PREF_KEY_LIST_USER_TYPE) && isRealUserTypeChange() && !isFinishing()) {
            if (isAllowedToChange()) {
                showChangeTypeSureDialog();
            } else {
                // The new type is read before the reset, because resetting writes the old ordinal
                // back to the preference.
                boolean newTypeIsOrganisation = newTypeIsOrganisation();
                resetUserTypePreference();
                showNotAllowedToChangeDialog(newTypeIsOrganisation);
            }
        }
    }

    private void showNotAllowedToChangeDialog(boolean newTypeIsOrganisation) {
        String message;
        if (StorageHelper.getUserType(this) == UserType.ORGANISATION) {
            message = getString(R.string.settings_dialog_no_change_type_organisation);
        } else if (newTypeIsOrganisation) {
            message = getString(R.string.settings_dialog_no_change_type_user_to_orga);
        } else {
            message = getString(R.string.settings_dialog_no_change_type_user);
        }
        GuiHelper.showMessageDialog(this, message);
    }

    /**
     * Returns the conditions that needs to be checked in order to modify the user. Currently they are the following:
     * <ol>
     * <li>User must not be type organisation and new type not organisation, or the user has no own events</li>
     * <li>The user must not have a pending aid request</li>
     * </ol>
     */
    private boolean isAllowedToChange() {
        // && binds tighter than ||. So the user may change if (the stored type is not organisation
        // and the new type is not organisation) or there are no own events; and in either case
        // there must be no pending aid request.
        return (StorageHelper.getUserType(this) != UserType.ORGANISATION && !newTypeIsOrganisation()
                || StorageHelper.getOwnEvents(this).isEmpty())
                && !StorageHelper.hasPendingAidRequest(this);
    }

    /**
     * Returns if the current preference for the user type is orga
     */
    private boolean newTypeIsOrganisation() {
        return getNewUserTypeOrdinal() == UserType.ORGANISATION.ordinal();
    }

    /**
     * Compares the new user type stored in preferences with the saved one. If they are different
     * true is returned, otherwise false
     *
     * @return true if types are different, false otherwise
     */
    private boolean isRealUserTypeChange() {
        int ordinal = getNewUserTypeOrdinal();
        return user.getUserType().ordinal() != ordinal;
    }

    /**
     * Gets the current value of the changed userType from the preferences
     */
    private int getNewUserTypeOrdinal() {
        // The list value is the ordinal stored as a string. If the key is missing it is treated as
        // ordinal 0.
        return Integer.parseInt(preferences.getString(PREF_KEY_LIST_USER_TYPE, "0"));
    }

    /**
     * Rebuilds the preference screen to display other settings
     */
    private void refreshActivity() {
        // Clears the screen first because addPreferencesFromResource adds to the existing screen
        // instead of replacing it.
        setPreferenceScreen(null);
        setupPreferencesScreen();
    }

    /**
     * Change the user's type on server and local
     */
    private void changeUserType() {
        int ordinal = getNewUserTypeOrdinal();
        // Assumes the list values match the UserType ordinals. A value out of range would throw
        // ArrayIndexOutOfBoundsException.
        user.setUserType(UserType.values()[ordinal]);
        userService.updateUserType(user);
        SharedPreferences.Editor edit = preferences.edit();
        // Writes the user under the same key that getUser reads, so the next onCreate sees the new
        // type.
        edit.putString(StorageConstants.USER, new Gson().toJson(user));
        edit.commit();
    }

    private void resetUserTypePreference() {
        ListPreference userTypePreference = (ListPreference) findPreference(PREF_KEY_LIST_USER_TYPE);
        // Sets the list back to the saved type. The change listener then sees no real change and
        // does nothing more.
        userTypePreference.setValueIndex(user.getUserType().ordinal());
        refreshActivity();
    }

    private void setActiveToTrue() {
        StorageHelper.saveUserActive(this, true);
        BetoSwitchPreference userActive = (BetoSwitchPreference) findPreference(PREF_KEY_ACTIVE);
        userActive.setEnabled(true);
        refreshActivity();
    }

    /**
     * Set the user preference for active to the not set state
     */
    private void resetUserActivePreference() {
        BetoSwitchPreference userActive = (BetoSwitchPreference) findPreference(PREF_KEY_ACTIVE);
        userActive.setEnabled(false);
        refreshActivity();
    }

    private void showChangeTypeSureDialog() {
        GuiHelper.showTwoButtonDialog(this, getString(R.string.settings_change_type_sure),
                R.string.button_yes, R.string.button_no, this, DIALOG_CHANGE_TYPE_SURE);
    }

    @Override
    public void onRequestSuccess(Void result, String requestId) {
        // do nothing
    }

    @Override
    public void onRequestFail(Exception exception, String requestId) {
        // Default true: if the key is missing, the failure is handled as if activation had been
        // attempted.
        boolean active = preferences.getBoolean(PREF_KEY_ACTIVE, true);
        if (active) {
            disableUserActivePreference();

            if (exception instanceof RestServiceException
                    && ((RestServiceException) exception).getResponseCode() == NOT_FOUND) {
                showLocationMissesDialog();
            } else {
                GuiHelper.showMessageDialog(this, getString(R.string.unknown_error));
            }
        }
    }

    private void disableUserActivePreference() {
        saveSharedPreferenceUserActive(false);
    }

    @Override
    public void onPositiveButtonClicked(int dialogId) {
        switch (dialogId) {
            case DIALOG_CHANGE_TYPE_SURE:
                changeUserType();
                // Rebuilds the screens so the preference files for the new type are loaded.
                refreshActivity();
                break;
            case DIALOG_LOCATION_MISSES:
                openLocationSettingsActivityAfterUserSetActive();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public void onNegativeButtonClicked(int dialogId) {
        switch (dialogId) {
            case DIALOG_LOCATION_MISSES:
                resetUserActivePreference();
                break;
            case DIALOG_CHANGE_TYPE_SURE:
                resetUserTypePreference();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    private void showLocationMissesDialog() {
        GuiHelper.showTwoButtonDialog(this, getString(R.string.settings_activation_failed_dialog_message),
                R.string.button_yes, R.string.button_cancel, this, DIALOG_LOCATION_MISSES);
    }

    private static User getUser(Context context) {
        String userString = PreferenceManager.getDefaultSharedPreferences(context).getString(StorageConstants.USER, null);
        if (userString == null) {
            throw new IllegalStateException("User must be created before settings can be shown.");
        }
        return new Gson().fromJson(userString, User.class);
    }

    private void openLocationSettingsActivityAfterUserSetActive() {
        Intent intent = new Intent(this, LocationSettingsActivity.class);
        startActivityForResult(intent, LOCATION_USER_ACTIVE_RESULT);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            result = true;
            // Falls back to navigating up only when the superclass did not handle the home item.
            // The home item is always reported as handled.
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this);
            }
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen is built in onPostCreate rather than onCreate, after setContentView has
        // completed.
        setupPreferencesScreen();
    }

    private void addPreferenceListener() {
        Preference pref = findPreference(PREF_KEY_LOCATION);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                B2GLocation location = StorageHelper.getLocation(SettingsActivity.this);
                if (location == null) {
                    // Different request codes let onActivityResult also mark the user active when
                    // a location is set for the first time.
                    startActivityForResult(preference.getIntent(), LOCATION_NULL_SETTING_RESULT);
                } else {
                    startActivityForResult(preference.getIntent(), LOCATION_SETTING_RESULT);
                }
                return true;
            }
        });
        Preference languagePref = findPreference(PREF_KEY_LANGUAGE);
        languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivityForResult(preference.getIntent(), LANGUAGE_SETTING_RESULT);
                return true;
            }
        });

        BetoSwitchPreference switchPreference = (BetoSwitchPreference) findPreference(PREF_KEY_ACTIVE);
        if (switchPreference != null) {
            switchPreference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saves the value locally before the server call. onRequestFail turns it back
                    // off if the call fails.
                    saveSharedPreferenceUserActive(isChecked);
                    userService.setActive(isChecked, user, SettingsActivity.this);
                }
            });
        }
        final RadioPreference displayedPreference = (RadioPreference) findPreference(PREF_KEY_DISPLAYED);
        if (displayedPreference != null) {
            displayedPreference.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    StorageHelper.saveMapDisplayed(SettingsActivity.this, displayedPreference.getPosition(checkedId));
                }
            });
        }
    }

    private void saveSharedPreferenceUserActive(boolean active) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(PREF_KEY_ACTIVE, active);
        edit.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.w("SettingsActivity", "REQUEST CODE: " + requestCode + ", RESULT: " + resultCode);
        if (resultCode == RESULT_OK && requestCode == LOCATION_SETTING_RESULT) {
            updateLocationSummary();
        } else if (resultCode == RESULT_OK && requestCode == LOCATION_NULL_SETTING_RESULT) {
            updateLocationSummary();
            setActiveToTrue();
        } else if (requestCode == LOCATION_USER_ACTIVE_RESULT) {
            B2GLocation location = StorageHelper.getLocation(getApplicationContext());
            if (location == null) {
                resetUserActivePreference();
            } else {
                setActiveToTrue();
                updateLocationSummary();
            }
        }
    }

    private void setupPreferencesScreen() {
        addPreferencesFromResource(R.xml.pref_general);
        switch (user.getUserType()) {
            case VOLUNTEER:
                addPreferencesFromResource(R.xml.pref_volunteer);
                break;
            case REFUGEE:
                addPreferencesFromResource(R.xml.pref_refugee);
                break;
            case ORGANISATION:
                addPreferencesFromResource(R.xml.pref_organization);
                break;
            default:
                break;
        }
        initLocationSummary();
        updateLanguageSummary();
        initDisplayedPreference();
        // Sets the list index before binding the summary, so the first summary shows the saved
        // type.
        ListPreference userTypePreference = (ListPreference) findPreference(PREF_KEY_LIST_USER_TYPE);
        userTypePreference.setValueIndex(user.getUserType().ordinal());
        bindPreferenceSummaryToValue(userTypePreference);
        addPreferenceListener();
    }

    private void initDisplayedPreference() {
        RadioPreference displayedPreference = (RadioPreference) findPreference(PREF_KEY_DISPLAYED);
        if (displayedPreference != null) {
            displayedPreference.setTexts(getString(R.string.pref_displayed_all),
                    getString(R.string.pref_displayed_my),
                    getString(R.string.pref_displayed_location));
            displayedPreference.setSelectedItem(StorageHelper.getMapDisplayed(this));
        }
    }

    /**
     * Sets the current location as summary text
     */
    private void initLocationSummary() {
        PreferenceScreen locationPreference = (PreferenceScreen) findPreference(PREF_KEY_LOCATION);
        String summary = StorageHelper.getString(this, StorageConstants.LOCATION_SUMMARY);
        // if there is no summary update it first
        if (summary == null) {
            updateLocationSummary();
        } else {
            locationPreference.setSummary(summary);
        }
    }

    /**
     * Updates location summary, gets new location string and updates saved string
     */
    private void updateLocationSummary() {
        PreferenceScreen locationPreference = (PreferenceScreen) findPreference(PREF_KEY_LOCATION);
        B2GLocation location = StorageHelper.getLocation(getApplicationContext());
        if (location != null) {
            String locationString = ServiceHelper.getLocationString(this, location.getLatitude(), location.getLongitude());
            StorageHelper.saveString(this, locationString, StorageConstants.LOCATION_SUMMARY);
            locationPreference.setSummary(locationString);
        }
    }

    /**
     * Updates the language summary: Create a summary String for the language preference
     */
    private void updateLanguageSummary() {
        PreferenceScreen languagePreference = (PreferenceScreen) findPreference(PREF_KEY_LANGUAGE);
        List<Language> languages = StorageHelper.getLanguages(getApplicationContext());
        String summary = "";
        // When no languages are set, a fixed message is shown instead of an empty summary.
        if (!(languages.size() > 0)) {
            summary = getString(R.string.settings_no_language_set);
        } else {
            Map<Language, String> languageValueMap = Languages.getLanguageValueMap(this);
            for (Language lang : languages) {
                summary += languageValueMap.get(lang) + ", ";
            }
            // Removes the trailing ", ". For example, "German, English, " becomes "German,
            // English".
            summary = summary.substring(0, summary.length() - 2);
        }
        languagePreference.setSummary(summary);
    }

    /**
     * Defines the listener to update the summary
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for an unknown value, and the summary is then
                // cleared to null.
                int index = listPreference.findIndexOfValue(stringValue);
                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index]
                                : null);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be saved.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the preference's value is changed, its summary
     * (line of text below the preference title) is updated to reflect the value.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Trigger the listener immediately with the preference's current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }
}
