/*
 * Supplies the four main tabs (map, aid categories, chats, events) to a ViewPager and keeps a
 * reference to each page's fragment so the activity can call into it. getItem and instantiateItem
 * both update those fields, so a fresh page and a page restored from saved state are reachable the
 * same way. Navigation goes through the TabLayout by tab index, bounded by getCount. The refresh
 * helpers skip pages that are null or have no context, while showEventInfo and hideInfoOverlay
 * expect the map page to exist already.
 */
package de.tornevan.beto.gui.main;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import de.tornevan.beto.gui.event.EventFragment;
import de.tornevan.beto.model.event.EventInfo;

import java.util.Locale;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page indexes, which are also the tab indexes used by setCurrentItem. They run from 0 to
     * NUMBER_OF_TABS - 1.
     */
    public static final int POS_MAP_FRAGMENT = 0;
    public static final int POS_AID_FRAGMENT = 1;
    public static final int POS_CHAT_FRAGMENT = 2;
    public static final int POS_EVENT_FRAGMENT = 3;

    public static final int NUMBER_OF_TABS = 4;

    private ChatFragment chatFragment;
    private EventFragment eventFragment;
    private MapFragment mapFragment;
    private CategoryFragment categoryFragment;

    /**
     * Holds the page most recently created by getItem.
     */
    private AbstractMainFragment fragment;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    public MainPagerAdapter(ViewPager viewPager, FragmentManager fm, TabLayout tabLayout) {
        super(fm);
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
    }

    /**
     * Decides direction from the first character of the default locale's display name. If that
     * character has right-to-left or Arabic right-to-left directionality, the result is true,
     * otherwise false.
     */
    public boolean isRTL() {
        int directionality = Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Called by the pager whenever a page is created anew, so each field is replaced by the new
     * instance. Until a page has been created or restored, its field is null.
     */
    @Override
    public Fragment getItem(final int position) {
        switch (position) {
            case POS_MAP_FRAGMENT:
                mapFragment = new MapFragment();
                fragment = mapFragment;
                break;
            case POS_AID_FRAGMENT:
                categoryFragment = new CategoryFragment();
                fragment = categoryFragment;
                break;
            case POS_CHAT_FRAGMENT:
                chatFragment = new ChatFragment();
                fragment = chatFragment;
                break;
            case POS_EVENT_FRAGMENT:
                eventFragment = new EventFragment();
                fragment = eventFragment;
                break;
            default:
                throw new IllegalStateException();
        }

        return fragment;
    }

    /**
     * Pages restored from saved state (after the activity was recreated) skip getItem, so their
     * fields are set here too.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        // Any position other than the first three is taken as the event page.
        switch (position) {
            case POS_MAP_FRAGMENT:
                mapFragment = (MapFragment) page;
                break;
            case POS_AID_FRAGMENT:
                categoryFragment = (CategoryFragment) page;
                break;
            case POS_CHAT_FRAGMENT:
                chatFragment = (ChatFragment) page;
                break;
            default:
                eventFragment = (EventFragment) page;
        }
        return page;
    }

    /**
     * Moves one tab right. On the last tab (index 3, next 4 equals getCount) nothing happens.
     */
    public void navigateForth() {
        int nextItem = viewPager.getCurrentItem() + 1;
        if (nextItem < this.getCount()) {
            setCurrentItem(nextItem);
        }
    }

    /**
     * Selects the tab rather than the pager page, so the TabLayout's selection handling is what
     * moves the pager.
     */
    private void setCurrentItem(int nextItem) {
        tabLayout.getTabAt(nextItem).select();
    }

    /**
     * Moves one tab left and does nothing on the first tab, where the index would be -1.
     */
    public void navigateBack() {
        int nextItem = viewPager.getCurrentItem() - 1;
        if (nextItem >= 0) {
            setCurrentItem(nextItem);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return NUMBER_OF_TABS;
    }

    public void refreshChatOverview() {
        // A fragment without a context is not attached to an activity, so its views and storage
        // access are not used.
        if (chatFragment != null && chatFragment.getContext() != null) {
            chatFragment.refreshChatOverview();
        }
    }

    public MapFragment getMapFragment() {
        return mapFragment;
    }

    public void refreshEvents() {
        if (eventFragment != null && eventFragment.getContext() != null) {
            eventFragment.updateEventList();
        }
    }

    /**
     * Switches to the map tab first, then passes the info to the map fragment, which must already
     * have been created or restored.
     */
    public void showEventInfo(EventInfo eventInfo) {
        setCurrentItem(POS_MAP_FRAGMENT);
        mapFragment.showEventInfo(eventInfo);
    }

    public void hideInfoOverlay() {
        mapFragment.hideInfoOverlay();
    }

    /**
     * Returns the stored fragment for the position without creating it, so the result is null for
     * a page that has not been created or restored yet.
     */
    public Fragment getCurrentItem(int position) {
        AbstractMainFragment fragment;
        switch (position) {
            case POS_MAP_FRAGMENT:
                fragment = mapFragment;
                break;
            case POS_AID_FRAGMENT:
                fragment = categoryFragment;
                break;
            case POS_CHAT_FRAGMENT:
                fragment = chatFragment;
                break;
            case POS_EVENT_FRAGMENT:
                fragment = eventFragment;
                break;
            default:
                throw new IllegalStateException();
        }

        return fragment;
    }

    public ChatFragment getChatFragment() {
        return chatFragment;
    }

    public CategoryFragment getCategoryFragment() {
        return categoryFragment;
    }
}
