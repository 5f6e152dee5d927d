package de.tornevan.beto.gui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.tornevan.beto.R;

/**
 * Problem with Preference is that they can't choose from radiobuttons directly. A certain trick is
 * necessary. This class contains all items necessary to choose from 3 possibilities.
 * This excludes all possibilities for different radiobutton numbers. Therfore each preference XML
 * needs to be changed in case another number is needed
 *
 */
public class RadioPreference extends Preference {

    private String first;
    private String second;
    private String third;
    private RadioButton firstButton;
    private RadioButton secondButton;
    private RadioButton thirdButton;
    /**
     * Defaults to 0, so the first button is checked when a view is built before setSelectedItem is
     * called.
     */
    private int position;
    private RadioGroup radioGroup;
    private RadioGroup.OnCheckedChangeListener listener;

    public RadioPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = layoutInflater.inflate(R.layout.preference_radio_layout, parent, false);
        // The group is set up before the buttons so its listener is attached when setSelection
        // checks a button and fires for that selection too.
        initRadioGroup(view);
        initRadioButtons(view);

        return view;
    }

    private void initRadioButtons(View view) {
        firstButton = (RadioButton) view.findViewById(R.id.pref_radio_first);
        firstButton.setText(first);
        secondButton = (RadioButton) view.findViewById(R.id.pref_radio_second);
        secondButton.setText(second);
        thirdButton = (RadioButton) view.findViewById(R.id.pref_radio_third);
        thirdButton.setText(third);

        // Applied on every new view, because the buttons of earlier views are dropped with them.
        setSelection(position);
    }

    private void initRadioGroup(View view) {
        radioGroup = (RadioGroup) view.findViewById(R.id.pref_radio_group);
        if(listener != null) {
            radioGroup.setOnCheckedChangeListener(listener);
        }
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        // Kept for every radio group a later view makes, too.
        this.listener = listener;
        if(radioGroup != null){
            radioGroup.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * The buttons exist only after onCreateView. Until then the position is just stored and
     * applied when the view is built.
     */
    public void setSelectedItem(int position) {
        this.position = position;
        if(firstButton != null && secondButton != null && thirdButton != null) {
            setSelection(position);
        }
    }

    /**
     * Positions outside 0 to 2 check nothing and leave the group unchanged.
     */
    private void setSelection(int position) {
        switch (position) {
            case 0 :
                firstButton.setChecked(true);
                break;

            case 1:
                secondButton.setChecked(true);
                break;

            case 2:
                thirdButton.setChecked(true);
                break;
        }
    }

    /**
     * Texts stay null until set. They are kept so a view built later shows them as well.
     */
    public void setTexts(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;

        if(firstButton != null && secondButton != null && thirdButton != null) {
            firstButton.setText(first);
            secondButton.setText(second);
            thirdButton.setText(third);
        }
    }

    /**
     * Get the position for a radiobutton with a certain ID to check more easily which one is
     * chosen according to the id
     * @param id id of the radiobutton
     * @return position of the radiobutton
     */
    public int getPosition(int id) {
        // Needs a created view, because the buttons are null before onCreateView. An id of none of
        // the three buttons gives -1.
        int pos = -1;
        if(id == firstButton.getId()) {
            pos = 0;
        } else if(id == secondButton.getId()) {
            pos = 1;
        } else if(id == thirdButton.getId()) {
            pos = 2;
        }

        return pos;
    }
}
