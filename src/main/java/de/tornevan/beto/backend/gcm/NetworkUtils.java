/*
 * Checks whether Google Play services are usable on the device and returns false on any failure. A
 * problem the user can fix shows the library's resolution dialog; any other failure is logged and
 * the activity is finished.
 */
package de.tornevan.beto.backend.gcm;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class NetworkUtils {
    /**
     * Request code attached to the resolution dialog, under which its result returns to the
     * activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e("API_ERROR", "This device is not supported. Newer API needed.");
                activity.finish();
            }
            return false;
        }
        return true;
    }
}
