package de.tornevan.beto.backend.rest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import de.tornevan.beto.gui.application.Beto;

/**
 * This class can be used to re-send requests after a former request has failed. It also checks the availability of
 * the internet connection to make sure to only retry a request when it is likely to be successful.
 * To delay repeated retries, a delay will be increased every time you try again, up to a maximum delay.
 */
public class ConnectivityRetryManager {

    /**
     * The first retry waits 10 seconds, because retryLater doubles the delay before scheduling it.
     */
    private static final int INITIAL_DELAY_MILLISECONDS = 5000;
    /**
     * Cap of 5 minutes. 5000 doubled six times is 320000, so the seventh and later retries wait
     * exactly 300000.
     */
    private static final int MAX_DELAY_MILLISECONDS = 5 * 60 * 1000;

    /** The id assigned by the application when registering this manager */
    private int id;

    /** Your current delay before the next retry */
    private int delay;

    /** The application context, used to register receivers and the manager itself */
    private Context context;

    /** Our internal retry receiver, which handles internet availabilty before executing the retryRestRequest */
    private RetryReceiver retryReceiver;

    public ConnectivityRetryManager(Context context) {
        this.context = context.getApplicationContext();
        // The id this returns is later passed back to unregisterRetryManager when the retry runs.
        id = ((Beto) this.context).registerRetryManager(this);
        reset();
    }

    public int getId() {
        return id;
    }

    /**
     * An IllegalArgumentException is swallowed, so this can be called when no receiver is
     * registered, or after the receiver has already unregistered itself.
     */
    public void unregisterReceiver() {
        try {
            context.unregisterReceiver(retryReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * This only restores the delay. A pending retry keeps the delay it was scheduled with.
     */
    public void reset() {
        delay = INITIAL_DELAY_MILLISECONDS;
    }

    /**
     * This method will wait for the internet connection to become available (if it is not) and then retry
     * the actual request.
     * @param retryRestRequest The request to retry
     * @param params The params to delegate to the request
     */
    public void retryLater(RestRequestTask retryRestRequest, Object ... params) {
        boolean isInternetAvailable = isInternetAvailable();
        // When online, the delay doubles up to the cap. When offline, the delay jumps straight to
        // the cap, and the connectivity broadcast is expected to trigger the retry sooner.
        delay = isInternetAvailable ? Math.min(delay * 2, MAX_DELAY_MILLISECONDS) : MAX_DELAY_MILLISECONDS;
        // Only the newest receiver is kept for unregisterReceiver. An earlier pending receiver
        // stays registered until it runs.
        retryReceiver = new RetryReceiver(isInternetAvailable, retryRestRequest, params);
    }

    /**
     * This method will wait for the internet connection to become available (if it is not) and then retry
     * the actual request.
     * @param retryRestRequest The request to retry
     * @param params The params to delegate to the request
     */
    public void retryLater(RestRequestTask retryRestRequest, RestRequestCallback callback, Object ... params) {
        boolean isInternetAvailable = isInternetAvailable();
        delay = isInternetAvailable ? Math.min(delay * 2, MAX_DELAY_MILLISECONDS) : MAX_DELAY_MILLISECONDS;
        // The callback parameter is not used, and this receiver is not kept, so unregisterReceiver
        // cannot reach it.
        new RetryReceiver(isInternetAvailable, retryRestRequest, params);
    }

    /**
     * Checks the current internet availability.
     */
    public boolean isInternetAvailable() {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The BroadcastReceiver which waits for an internet connection and repeats the actual request when necessary.
     */
    private class RetryReceiver extends BroadcastReceiver implements Runnable {

        /**
         * The Handler binds to the looper of the constructing thread. It is built while the task
         * finishes, so the retry runs on that thread.
         */
        private final Handler handler = new Handler();
        private final RestRequestTask retryRestRequest;
        private boolean isInternetAvailable;
        private Object[] params;

        public RetryReceiver(boolean isInternetAvailable, RestRequestTask retryRestRequest, Object[] params) {
            this.retryRestRequest = retryRestRequest;
            this.isInternetAvailable = isInternetAvailable;
            this.params = params;
            // The delay is read when the receiver is built. Later changes to the delay do not move
            // this timeout.
            handler.postDelayed(this, delay);
            // Registering can deliver the current connectivity state at once. Because
            // isInternetAvailable was already set, this only fires a retry if the network came up
            // in between.
            context.registerReceiver(this,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasInternetAvailable = this.isInternetAvailable;
            isInternetAvailable = isInternetAvailable(); //Updating the status of the Internet connection
            // The retry fires only on an offline to online transition, not on every connectivity
            // broadcast.
            if (isInternetAvailable && !wasInternetAvailable) {
                //When the internet connection was not available before but it now is, we run the retry immediately.
                reset();
                // The retry is posted rather than run directly, so the timeout and the broadcast
                // both go through run(), which cancels the other path.
                handler.post(this);
            }
        }

        @Override
        public void run() {
            // Whichever trigger comes first, the timeout or connectivity, removes the other, so
            // the request runs once.
            handler.removeCallbacks(this);
            // unregisterReceiver may have unregistered it already.
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
            }
            ((Beto) context).unregisterRetryManager(id);
            // An AsyncTask can only be executed once. This is why retryRequest builds a fresh task
            // for every attempt.
            retryRestRequest.execute(params);
        }
    }
}
