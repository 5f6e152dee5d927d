/*
 * Supplies the two start pages, login at position 0 and user type at position 1, and passes itself
 * to each page so the pages can report back. It also holds the sign-up state that the pages write:
 * whether email and password were accepted, the Facebook login data, and the chosen user type.
 * navigateForth and navigateBack move the ViewPager by one page within bounds. StartViewPager
 * calls isForwardScrollAllowed on each touch to block forward swipes until the user has logged in.
 */
package de.tornevan.beto.gui.start;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import de.tornevan.beto.gui.activities.StartActivity;
import de.tornevan.beto.model.user.FacebookLoginData;
import de.tornevan.beto.model.user.UserType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StartPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * These counts are caps for getMaxItemAllowed; with two pages, the value for a missing user
     * type equals the total, so only the login state lowers the cap.
     */
    private static final int FRAGMENT_COUNT_TOTAL = 2;
    private static final int FRAGMENT_COUNT_NO_EMAIL = 1;
    private static final int FRAGMENT_COUNT_NO_USER_TYPE = 2;

    public static final int POS_LOGIN_FRAGMENT = 0;
    public static final int POS_TYPE_FRAGMENT = 1;

    private LoginFragment loginFragment;
    private NameFragment nameFragment;

    private UserType userType;
    private boolean emailAndPwdSet;
    private ViewPager viewPager;
    private FacebookLoginData facebookLogin;

    private StartActivity startActivity;

    public StartPagerAdapter(ViewPager viewPager, FragmentManager fm, StartActivity startActivity) {
        super(fm);
        this.viewPager = viewPager;
        this.startActivity = startActivity;
    }

    @Override
    public Fragment getItem(int position) {
        AbstractStartFragment fragment;
        switch (position) {
            case POS_LOGIN_FRAGMENT:
                // A new LoginFragment is created each time this position is built, and the field
                // always holds the most recent one for getLoginFragment; positions other than 0
                // and 1 throw an exception.
                loginFragment = new LoginFragment();
                fragment = loginFragment;
                break;
            case POS_TYPE_FRAGMENT:
                fragment = new TypeFragment();
                break;
            default:
                throw new IllegalStateException();
        }
        fragment.setStartPagerAdapter(this);
        return fragment;
    }

    /**
     * This only checks getCount and not getMaxItemAllowed, so a call here moves forward even where
     * a swipe would be blocked; on the last page, 1 + 1 = 2 is not below 2, so the pager stays.
     */
    public void navigateForth() {
        int nextItem = viewPager.getCurrentItem() + 1;

        if(nextItem < getCount()) {
            viewPager.setCurrentItem(nextItem, true);
        }
    }

    public void navigateBack() {
        int nextItem = viewPager.getCurrentItem() - 1;

        if(nextItem >= 0) {
            viewPager.setCurrentItem(nextItem, true);
        }
    }

    @Override
    public int getCount() {
        return FRAGMENT_COUNT_TOTAL;
    }

    /**
     * The smallest applicable cap wins. Before any login, min(2, 1, 2) = 1, so on page 0 the next
     * index 1 is not below 1 and forward swipes are blocked. After login, min(2, 2) = 2 allows the
     * move to page 1.
     */
    private int getMaxItemAllowed() {
        List<Integer> maxCount = new ArrayList<>();
        maxCount.add(FRAGMENT_COUNT_TOTAL);
        if(!emailAndPwdSet && facebookLogin == null) {
            maxCount.add(FRAGMENT_COUNT_NO_EMAIL);
        }
        if(userType == null) {
            maxCount.add(FRAGMENT_COUNT_NO_USER_TYPE);
        }

        return Collections.min(maxCount);
    }

    public boolean isForwardScrollAllowed() {
        int nextItem = viewPager.getCurrentItem() + 1;
        return nextItem < getMaxItemAllowed();
    }

    public void setEmailAndPwdSet(boolean emailAndPwdSet) {
        this.emailAndPwdSet = emailAndPwdSet;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
        // Both setters call notifyDataSetChanged; setUserName does not keep the name it is given.
        notifyDataSetChanged();
    }

    public void setUserName(String userName) {
        notifyDataSetChanged();
    }

    public UserType getUserType() {
        return userType;
    }

    public void setBetoLogoVisibility(int visibility) {
        startActivity.setBetoLogoVisibility(visibility);
    }

    public void setFacebookLogin(FacebookLoginData facebookLogin) {
        this.facebookLogin = facebookLogin;
    }

    public LoginFragment getLoginFragment() {
        return loginFragment;
    }

    public FacebookLoginData getFacebookLogin() {
        return facebookLogin;
    }
}
