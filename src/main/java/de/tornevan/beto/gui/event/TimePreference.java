/*
 * Edits a time of day in a 24-hour TimePicker dialog and keeps it as the lastHour and lastMinute
 * fields beside the persisted text. onSetInitialValue parses the stored or default string through
 * DurationPreference into the fields, onBindDialogView loads them into the picker, and
 * onDialogClosed reads the picker back, formats it with DurationPreference.formatTime and persists
 * the text once the change listener accepts it. getDuration turns the fields into minutes.
 */
package de.tornevan.beto.gui.event;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Dialog for time selection; the time is stored as text like "9:05" (DurationPreference's
 * TIME_FORMAT).
 */
public class TimePreference extends DialogPreference
{
    private static final String DEFAULT_VALUE = "0:00";

    private static final int HOUR_IN_MINUTES = 60;

    private int lastHour = 0;

    private int lastMinute = 0;

    private TimePicker timePicker = null;

    public TimePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView()
    {
        timePicker = new TimePicker(getContext());
        // The 24-hour view shows hours 0 to 23 as they are, with no AM/PM choice.
        timePicker.setIs24HourView(true);
        return timePicker;
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        timePicker.setCurrentHour(lastHour);
        timePicker.setCurrentMinute(lastMinute);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (positiveResult)
        {
            lastHour = timePicker.getCurrentHour();
            lastMinute = timePicker.getCurrentMinute();

            // Example: hour 9 and minute 5 become the text "9:05", the form getHour and getMinute
            // read back.
            String timeval = DurationPreference.formatTime(lastHour, lastMinute);
            if (callChangeListener(timeval))
            {
                persistString(timeval);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // With nothing persisted, DEFAULT_VALUE "0:00" gives hour 0 and minute 0; without restore,
        // defaultValue is the string onGetDefaultValue read from the attributes.
        String timeString = restoreValue ? getPersistedString(DEFAULT_VALUE) : defaultValue.toString();
        lastHour = DurationPreference.getHour(timeString);
        lastMinute = DurationPreference.getMinute(timeString);
    }

    public int getLastHour()
    {
        return lastHour;
    }

    public int getLastMinute()
    {
        return lastMinute;
    }

    /**
     * Gets the time in minutes.
     * 
     * @return time in minutes
     */
    public int getDuration()
    {
        // Example: 9:05 gives 9 * 60 + 5 = 545 minutes.
        return lastHour * HOUR_IN_MINUTES + lastMinute;
    }
}
