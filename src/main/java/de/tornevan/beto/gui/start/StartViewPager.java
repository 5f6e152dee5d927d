/*
 * A ViewPager that refuses a forward, leftward drag while the adapter says the user may not move
 * forward yet, and still lets backward drags and taps through. setStartPagerAdapter must be called
 * before any touch arrives, because both touch handlers read the adapter.
 */
package de.tornevan.beto.gui.start;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class StartViewPager extends ViewPager {

    private StartPagerAdapter startPagerAdapter;
    private float initialXValue;

    public StartViewPager(Context context) {
        super(context);
    }

    public StartViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The same check guards interception, so a blocked drag is not taken over from child views
        // either.
        if (startPagerAdapter.isForwardScrollAllowed() || isSwipeAllowed(ev)) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (startPagerAdapter.isForwardScrollAllowed() || isSwipeAllowed(ev)) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    public void setStartPagerAdapter(StartPagerAdapter startPagerAdapter) {
        this.startPagerAdapter = startPagerAdapter;
        setAdapter(startPagerAdapter);
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        boolean isAllowed = true;
        // ACTION_DOWN records the start x. An ACTION_MOVE to the left of it, for example from 300
        // to 250 (a difference of -50), is refused, and every other action is allowed.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE){
            if(event.getX() - initialXValue < 0) {
                isAllowed = false;
            }
        }

        return isAllowed;
    }
}
