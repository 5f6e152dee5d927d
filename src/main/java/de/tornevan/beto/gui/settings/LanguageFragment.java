/*
 * Lets the user pick any number of languages through a column of spinners: one per saved language,
 * plus an empty one at the end. The list is saved after every change. Every spinner reports its
 * selections and touches to this fragment. A selection removes a spinner reset to empty while
 * another empty one exists, or adds an empty one when none is left. A touch narrows each spinner's
 * list so a language chosen elsewhere is not offered again. The create-user button shows once at
 * least one language is chosen.
 */
package de.tornevan.beto.gui.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.start.AbstractStartFragment;
import de.tornevan.beto.model.Language;
import de.tornevan.beto.model.Languages;
import de.tornevan.beto.model.user.UserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageFragment extends AbstractStartFragment implements AdapterView.OnItemSelectedListener, View.OnTouchListener {


	// ----------------------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------------------

	private LinearLayout linearLayout;
	/**
	 * Every language from Languages.LANGUAGES, given to each new spinner as its starting list.
	 */
	private List<Language> languages;
	private TextView languagesInfo;
	private Button createUserButton;

	// ----------------------------------------------------------------------------------------
	// Initializers
	// ----------------------------------------------------------------------------------------

	private void setFields(View view) {
		linearLayout = (LinearLayout)view.findViewById(R.id.start_language_layout);
		languagesInfo = (TextView)view.findViewById(R.id.start_languages_text);
		createUserButton = (Button)view.findViewById(R.id.start_languages_create_user);
	}

	// ----------------------------------------------------------------------------------------
	// Lifecycle
	// ----------------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list is built before inflation because addSpinner, run later from onViewCreated,
		// hands it to every spinner.
		initLanguageArray();
		View rootView =  inflater.inflate(R.layout.fragment_start_language, container, false);
		return rootView;
	}

	private void initLanguageArray() {
		languages = new ArrayList<>(Arrays.asList(Languages.LANGUAGES));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setFields(view);
		initInfoText();
		initSpinners();
	}

	private void initInfoText() {
		UserType userType;
		// Inside the start pager the user type chosen there is used; elsewhere the stored user
		// type is read.
		if (getStartPagerAdapter() != null) {
			userType = getStartPagerAdapter().getUserType();
		} else {
			userType = StorageHelper.getUserType(getActivity());
		}
		// Only organisations get a different text; other types keep the layout's default.
		if (userType == UserType.ORGANISATION) {
			languagesInfo.setText(R.string.start_languages_organization);
		}
	}

	// ----------------------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------------------

	private void initSpinners() {
		List<Language> selectedLanguages = StorageHelper.getLanguages(getContext());
		for (Language language: selectedLanguages) {
			addSpinner(language);
		}
		// An empty spinner is appended after the saved ones so a further language can be picked;
		// with nothing saved it is the only spinner.
		addSpinner(null);
		// Saving at once stores the list as read back from the spinners and sets the button
		// visibility to match.
		updateLanguages();
	}

	private void updateButtonVisibility(List<Language> selectedLanguages) {
		if (selectedLanguages.size() > 0) {
			createUserButton.setVisibility(View.VISIBLE);
		} else {
			createUserButton.setVisibility(View.GONE);
		}
	}

	private void addSpinner(Language selectedLanguage) {
		// Inflated without a parent, so wrap-content layout params are set explicitly before the
		// spinner is added to the column.
		LanguageSpinner spinner = (LanguageSpinner)getActivity().getLayoutInflater()
				.inflate(R.layout.language_spinner, null);
		spinner.setLanguages(languages);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		spinner.setOnItemSelectedListener(this);
		spinner.setOnTouchListener(this);
		// setSelectedLanguage ignores null, leaving a new spinner on its placeholder at position
		// 0.
		spinner.setSelectedLanguage(selectedLanguage);
		linearLayout.addView(spinner);
	}

	private void refreshSpinners() {
		List<Language> selectedLanguages = getSelectedLanguages();
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			if (linearLayout.getChildAt(i) instanceof LanguageSpinner) {
				LanguageSpinner languageSpinner = (LanguageSpinner) linearLayout.getChildAt(i);
				// Each spinner gets all languages minus those chosen in the other spinners,
				// keeping its own choice: with German and French chosen, the German spinner lists
				// everything except French.
				List<Language> languagesToRemove = new ArrayList<>(selectedLanguages);
				Language spinnerLanguage = languageSpinner.getSelectedLanguage();
				languagesToRemove.remove(spinnerLanguage);
				ArrayList<Language> languageList = new ArrayList<>(Arrays.asList(Languages.LANGUAGES));
				languageList.removeAll(languagesToRemove);
				languageSpinner.refreshLanguages(languageList, spinnerLanguage);
			}
		}
	}

	@NonNull
	public List<Language> getSelectedLanguages() {
		// Spinners on the placeholder return null and are skipped, so the result holds only real
		// choices, in column order.
		List<Language> selectedLanguages = new ArrayList<>();
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			if (linearLayout.getChildAt(i) instanceof LanguageSpinner) {
				LanguageSpinner languageSpinner = (LanguageSpinner) linearLayout.getChildAt(i);
				Language selectedLang = languageSpinner.getSelectedLanguage();
				if (selectedLang != null) {
					selectedLanguages.add(selectedLang);
				}
			}
		}
		return selectedLanguages;
	}

	// ----------------------------------------------------------------------------------------
	// Listeners
	// ----------------------------------------------------------------------------------------

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// Do nothing
	}

	@Override
	public void onItemSelected(AdapterView<?> spinner, View v, final int pos, long id) {
		int availableSpinners = 0;
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			if (linearLayout.getChildAt(i) instanceof LanguageSpinner) {
				// Counts the spinners now on the placeholder, including the one just changed.
				if (((LanguageSpinner) linearLayout.getChildAt(i)).getSelectedItemPosition() == 0) {
					availableSpinners++;
				}
			}
		}
		// A spinner reset to the placeholder is removed only if another empty one remains. For
		// example, with German and an empty spinner, resetting German makes the count 2 and
		// removes it, leaving the single empty spinner.
		if (pos == 0 && availableSpinners > 1) {
			linearLayout.removeView(spinner);
		}
		// When the last empty spinner has just received a language the count is 0, so a fresh
		// empty one is added at the end.
		if (availableSpinners == 0) {
			addSpinner(null);
		}
		updateLanguages();
	}

	private void updateLanguages() {
		List<Language> selectedLanguages = getSelectedLanguages();
		StorageHelper.saveLanguages(getContext(), selectedLanguages);
		updateButtonVisibility(selectedLanguages);
	}

	@Override
	public boolean onTouch(View view, MotionEvent arg1) {
		refreshSpinners();
		// Returning false lets the spinner still handle the touch and open its list, now
		// refreshed.
		return false;
	}
}
