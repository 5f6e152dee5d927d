package de.tornevan.beto.gui.event;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * Number picker that shows its values with two digits when asked to, as for minutes.
 */
public class CustomNumberPicker extends NumberPicker
{
    public CustomNumberPicker(Context context, boolean twoDigits)
    {
        super(context);
        if (twoDigits)
        {
            setFormatter(new Formatter()
            {
                @Override
                public String format(int value)
                {
                    // Pads to at least two digits, e.g. 5 shows as "05"; 100 stays "100".
                    return String.format("%02d", value);
                }
            });
        }
    }
}
