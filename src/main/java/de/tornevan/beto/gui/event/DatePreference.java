package de.tornevan.beto.gui.event;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Dialog for date selection; the date is stored as text in DATE_FORMAT.
 */
public class DatePreference extends DialogPreference
{
    /**
     * One instance shared by every DatePreference; SimpleDateFormat keeps state while working, so
     * use it from one thread only.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Last stored date; now until a value is set.
     */
    private Calendar calendar = Calendar.getInstance();

    private DatePicker datePicker = null;

    public DatePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView()
    {
        datePicker = new DatePicker(getContext());
        return datePicker;
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        // DatePicker counts months from 0 as Calendar does, so no shift is needed.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (positiveResult)
        {
            // getMonth is 0-based like Calendar's month, e.g. March is 2.
            Calendar picked = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                    datePicker.getDayOfMonth());
            String dateval = DATE_FORMAT.format(picked.getTime());
            // A rejected date (e.g. one in the past) is neither kept nor stored.
            if (callChangeListener(dateval))
            {
                // Kept only when the listener accepted, so the dialog reopens on the last stored
                // date.
                calendar = picked;
                persistString(dateval);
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
        String dateString = restoreValue ? getPersistedString(null) : defaultValue.toString();
        try
        {
            calendar.setTime(DATE_FORMAT.parse(dateString));
        }
        catch (ParseException e)
        {
            // Text not in DATE_FORMAT leaves calendar as it was, now unless a date was set before.
            e.printStackTrace();
        }
    }

    /**
     * Gets a copy of the selected date, so callers may change its fields.
     * 
     * @return selected date
     */
    public Calendar getCalendarDate()
    {
        return (Calendar) calendar.clone();
    }
}
