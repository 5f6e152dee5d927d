/*
 * Application class that sets the default font at start, exposes the application context
 * statically, tracks the current activity and keeps a list of registered ConnectivityRetryManager
 * instances. Managers are added through registerRetryManager and removed by id. On termination a
 * sync flag records whether any were still registered, and every remaining manager's receiver is
 * unregistered.
 */
package de.tornevan.beto.gui.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.FontsOverride;

import java.util.ArrayList;
import java.util.List;

public class Beto extends Application {
    /**
     * Set in onCreate; getAppContext returns null until then.
     */
    private static Context context;
    private Activity mCurrentActivity = null;
    private List<ConnectivityRetryManager> retryManagers;
    private int id = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets Blogger Sans as default font
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Blogger Sans.ttf");
        retryManagers = new ArrayList<>();
        context = getApplicationContext();
    }

    @Override
    public void onTerminate() {
        saveSyncFlag(retryManagers.size() > 0);

        unregisterRetryReceivers();

        super.onTerminate();
    }

    private void unregisterRetryReceivers() {
        for (ConnectivityRetryManager retryManager : retryManagers) {
            retryManager.unregisterReceiver();
        }
    }

    private void saveSyncFlag(boolean sync) {
        StorageHelper.saveFlag(this, sync, StorageConstants.SYNC);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }


    public int registerRetryManager(ConnectivityRetryManager retryManager) {
        retryManagers.add(retryManager);
        // Returns the counter before incrementing it, so the first registration gets 0, the next
        // 1, and so on.
        return id++;
    }

    public void unregisterRetryManager(int id) {
        // Rebuilds the list from a copy, keeping each manager whose getId differs from the given
        // id. All matches are dropped, and an unknown id leaves the list unchanged.
        List<ConnectivityRetryManager> copy = new ArrayList<>(retryManagers);
        retryManagers.clear();

        for (ConnectivityRetryManager retryManager : copy) {
            if (retryManager.getId() != id) {
                retryManagers.add(retryManager);
            }
        }
    }

    public static Context getAppContext() {
        return context;
    }

}
