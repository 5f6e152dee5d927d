/*
 * Base class for the start screen's pages that gives each page the pager adapter it reports to,
 * set directly or taken from a hosting StartActivity.
 */
package de.tornevan.beto.gui.start;

import android.support.v4.app.Fragment;

import de.tornevan.beto.gui.activities.StartActivity;

public abstract class AbstractStartFragment extends Fragment {

    private StartPagerAdapter startPagerAdapter;

    protected StartPagerAdapter getStartPagerAdapter(){
        // If no adapter was set, the activity's adapter is returned on each call without being
        // cached; outside a StartActivity this returns null.
        if(startPagerAdapter == null && getActivity() instanceof StartActivity ) {
            return ((StartActivity) getActivity()).getStartPagerAdapter();
        }

        return startPagerAdapter;
    }

    public void setStartPagerAdapter(StartPagerAdapter startPagerAdapter) {
        this.startPagerAdapter = startPagerAdapter;
    }

}
