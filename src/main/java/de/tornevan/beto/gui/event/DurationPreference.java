/*
 * Lets the user pick a duration of hours and minutes in a preference dialog and stores it as a
 * string such as "1:05". The value is kept in three places at once: the persisted string, the
 * timeString field, and the parsed lastHour and lastMinute. setText, onSetInitialValue and a
 * positive dialog close keep these in step. Each time the dialog opens, onCreateDialogView builds
 * fresh hour and minute pickers and onBindDialogView loads them from lastHour and lastMinute.
 * getDuration turns those same two fields into a count of minutes.
 */
package de.tornevan.beto.gui.event;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog for duration selection.
 */
@TargetApi(11)
public class DurationPreference extends DialogPreference
{
    private static final String DEFAULT_VALUE = "0:00";

    private static final int HOUR_IN_MINUTES = 60;

    /**
     * Time format.
     */
    public static final String TIME_FORMAT = "%d:%02d";

    /**
     * Last accepted value in TIME_FORMAT, returned by getText; null until onSetInitialValue or
     * setText assigns it.
     */
    private String timeString;

    /**
     * Parsed hour and minute of timeString; they seed the pickers when the dialog opens and feed
     * getDuration.
     */
    private int lastHour = 0;

    private int lastMinute = 0;

    /**
     * Null until onCreateDialogView first runs, and replaced by new pickers each time it runs.
     */
    private CustomNumberPicker hourPicker = null;

    private CustomNumberPicker minutePicker = null;

    private CharSequence mSummary;

    /**
     * @param context
     *            context
     * @param attrs
     *            set of attributes
     */
    public DurationPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView()
    {
        hourPicker = createHourPicker();
        minutePicker = createMinutePicker();

        // Lets keyboard focus move from the hour picker straight to the minute picker.
        hourPicker.setNextFocusForwardId(minutePicker.getId());

        TextView timePartitioner = new TextView(getContext());
        timePartitioner.setText(":");
        timePartitioner.setTextSize(20.0f);
        timePartitioner.setTypeface(null, Typeface.BOLD);

        LinearLayout view = new LinearLayout(getContext());
        view.setGravity(Gravity.CENTER);
        view.setOrientation(LinearLayout.HORIZONTAL);

        view.addView(hourPicker);
        view.addView(timePartitioner);
        view.addView(minutePicker);

        // Focus is placed on the colon label, so neither picker holds it when the dialog opens.
        timePartitioner.setFocusable(true);
        timePartitioner.requestFocus();
        return view;
    }

    @NonNull
    private CustomNumberPicker createMinutePicker()
    {
        CustomNumberPicker minutePicker = new CustomNumberPicker(getContext(), true);
        minutePicker.setMinValue(0);
        // Range 0..59, so the minutes never reach a full hour.
        minutePicker.setMaxValue(59);

        return minutePicker;
    }

    @NonNull
    private CustomNumberPicker createHourPicker()
    {
        CustomNumberPicker hourPicker = new CustomNumberPicker(getContext(), false);
        hourPicker.setMinValue(0);
        // Hours are capped at 99, so the longest duration is "99:59", which is 5999 minutes.
        hourPicker.setMaxValue(99);

        return hourPicker;
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        // The pickers are new on each opening, so they must be loaded from the last accepted
        // values here.
        hourPicker.setValue(lastHour);
        minutePicker.setValue(lastMinute);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (positiveResult)
        {
            lastHour = hourPicker.getValue();
            lastMinute = minutePicker.getValue();

            String timeval = formatTime(lastHour, lastMinute);
            // A change listener can veto the value; only timeString and the stored string depend
            // on its answer, while lastHour and lastMinute are already set from the pickers.
            if (callChangeListener(timeval))
            {
                timeString = timeval;
                persistString(timeval);
            }
        }
    }

    /**
     * Formats the given hour and minutes into the time format.
     * 
     * @param hour
     *            hour to format
     * @param minute
     *            minute to format
     * @return formatted hour and minute
     */
    @NonNull
    public static String formatTime(int hour, int minute)
    {
        // Minutes are zero-padded to two digits and hours are not: formatTime(1, 5) gives "1:05"
        // and formatTime(12, 30) gives "12:30".
        return String.format(TIME_FORMAT, hour, minute);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // Reads the XML default as a string, which onSetInitialValue then receives as
        // defaultValue.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        timeString = null;

        // When restoring, the stored string wins, and the XML default (or "0:00" without one) is
        // only the fallback; otherwise the default is taken as it is.
        if (restoreValue)
        {
            if (defaultValue == null)
            {
                timeString = getPersistedString(DEFAULT_VALUE);
            }
            else
            {
                timeString = getPersistedString(defaultValue.toString());
            }
        }
        else
        {
            timeString = defaultValue.toString();
        }

        // The string must hold a colon with an integer on each side, or the parsing here throws.
        lastHour = getHour(timeString);
        lastMinute = getMinute(timeString);
    }

    /**
     * Updates the text.
     * 
     * @param value
     *            new text
     */
    public void setText(String value)
    {
        // Dependents are notified only when shouldDisableDependents flips between its answer
        // before and after the new value is stored.
        final boolean wasBlocking = shouldDisableDependents();

        timeString = value;
        lastHour = getHour(value);
        lastMinute = getMinute(value);
        persistString(value);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking)
        {
            notifyDependencyChange(isBlocking);
        }
    }

    /**
     * Gets the text.
     * 
     * @return current text
     */
    public String getText()
    {
        return timeString;
    }

    @Override
    public CharSequence getSummary()
    {
        return mSummary;
    }

    @Override
    public void setSummary(CharSequence summary)
    {
        // Only a real change, including one to or from null, stores the summary and calls
        // notifyChanged to refresh the shown preference.
        if (summary == null && mSummary != null || summary != null && !summary.equals(mSummary))
        {
            mSummary = summary;
            notifyChanged();
        }
    }

    /**
     * Gets the hour from the formatted time.
     * 
     * @param timeval
     *            formatted time string
     * @return hour
     */
    public static int getHour(String timeval)
    {
        // Splits at the colon and parses the first part: "12:30" gives 12.
        String[] pieces = timeval.split(":");

        return (Integer.parseInt(pieces[0]));
    }

    /**
     * Gets the minute from the formatted time.
     * 
     * @param timeval
     *            formatted time string
     * @return minute
     */
    public static int getMinute(String timeval)
    {
        String[] pieces = timeval.split(":");

        // Parses the part after the colon: "12:30" gives 30, and a string with no colon throws
        // ArrayIndexOutOfBoundsException.
        return (Integer.parseInt(pieces[1]));
    }

    /**
     * Gets the duration in minutes.
     * 
     * @return duration in minutes
     */
    public int getDuration()
    {
        // Uses the parsed fields rather than timeString: "1:05" gives 1 * 60 + 5 = 65.
        return (lastHour * HOUR_IN_MINUTES + lastMinute);
    }
}
