package de.tornevan.beto.backend.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.model.user.User;

/**
 * Stores the push token and, once a user exists, sends it to the backend.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = getToken();
        // Saved before the user lookup, so the token is kept even when no user is stored and the
        // update below is skipped.
        StorageHelper.saveString(this, token, StorageConstants.REG_ID_TOKEN);
        try {
            User user = StorageHelper.getUser(this);
            UserService userService = new UserServiceImpl(new ConnectivityRetryManager(this));
            userService.updateRegId(token, user);
            // Set only after updateRegId returned; an IllegalStateException from the lookup or the
            // update skips it.
            StorageHelper.saveFlag(this, true, QuickstartPreferences.SENT_TOKEN_TO_SERVER);
        } catch (IllegalStateException e) {
            // No user stored yet: StartActivity sends the stored token when it creates one.
        }
        // Sent in every case, whether or not the token reached the server.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    /**
     * @return the push token, or "null" when there is none
     */
    public String getToken() {
        return String.valueOf(FirebaseInstanceId.getInstance().getToken());
    }
}
