/*
 * Collects a name of up to 24 characters that may contain only letters, digits and spaces, and
 * forwards each edit to the StartPagerAdapter. The Done key on the soft keyboard moves the pager
 * forward instead of adding a new line. Focus changes and hardware-keyboard changes hide or show
 * the logo through the adapter. The info and prompt texts switch to the organisation wording when
 * the adapter's user type is ORGANISATION.
 */
package de.tornevan.beto.gui.start;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.model.user.UserType;

public class NameFragment extends AbstractStartFragment implements TextWatcher, View.OnFocusChangeListener {

    /**
     * Public so that other code can use the same limit; in this class it is enforced through the
     * LengthFilter in getInputFilter.
     */
    public static final int NAME_MAX_LENGTH = 24;

    private EditText editUserName;
    private TextView startNameInfo;
    private TextView startNameChoose;

    private void setFields(View view) {
        editUserName = (EditText) view.findViewById(R.id.start_user_name);
        startNameInfo = (TextView) view.findViewById(R.id.start_name_info);
        startNameChoose = (TextView) view.findViewById(R.id.start_name_choose);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start_name, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setFields(view);

        // setFields must run before the two init calls, because both of them use the fields it
        // assigns.
        initEditText();

        initInfoTexts();
    }

    private void initEditText() {
        editUserName.addTextChangedListener(this);
        editUserName.setOnFocusChangeListener(this);

        editUserName.setFilters(getInputFilter());

        editUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for any other action leaves that action to the editor's default
                // handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Navigate to next view with done button instead of new line
                    getStartPagerAdapter().navigateForth();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * The null check covers hosts where no adapter can be found; for every type other than
     * ORGANISATION, the layout's default texts stay in place.
     */
    private void initInfoTexts() {
        // Change the text respective to the userType
        if(getStartPagerAdapter() != null && getStartPagerAdapter().getUserType() == UserType.ORGANISATION) {
            startNameInfo.setText(R.string.start_name_info_organization);
            startNameChoose.setText(R.string.start_name_choose_organization);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The adapter does not keep the name; setUserName only calls notifyDataSetChanged, so the
        // text stays in this EditText.
        getStartPagerAdapter().setUserName(s.toString());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus) {
            getStartPagerAdapter().setBetoLogoVisibility(View.GONE);
        } else {
            getStartPagerAdapter().setBetoLogoVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // HARDKEYBOARDHIDDEN_NO means a hardware keyboard is available, so the logo is hidden; if
        // the state is undefined, the visibility is left unchanged.
        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            getStartPagerAdapter().setBetoLogoVisibility(View.GONE);
        } else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            getStartPagerAdapter().setBetoLogoVisibility(View.VISIBLE);
        }
    }

    private InputFilter[] getInputFilter() {
        // Only letters, digits and spaces allowed as name
        final InputFilter characterFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // A single bad character rejects the whole inserted chunk, because "" is returned
                // instead of a stripped copy: pasting "Ann-Marie" inserts nothing, while "Ann
                // Marie" is kept. Character.isLetterOrDigit also accepts non-Latin letters such as
                // "é", and only the plain space U+0020 passes the second test, so tabs are
                // rejected. Returning null tells the framework to accept the input unchanged.
                boolean keepOriginal = true;
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.toString(source.charAt(i)).equals(" ")) {
                        keepOriginal = false;
                        break;
                    }
                }
                return keepOriginal ? null : "";
            }

        };
        // The length filter comes first, so text beyond 24 characters is cut off before the
        // character check runs.
        return new InputFilter[]{new InputFilter.LengthFilter(NAME_MAX_LENGTH), characterFilter};
    }

}
