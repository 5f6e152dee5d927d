/*
 * A spinner whose first entry is a choose-language prompt, followed by the display labels of a
 * given language list; the chosen label is mapped back to its Language. Position 0 stands for no
 * choice, and the language at index i of the list sits at position i + 1.
 */
package de.tornevan.beto.gui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.tornevan.beto.R;
import de.tornevan.beto.model.Language;
import de.tornevan.beto.model.Languages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageSpinner extends Spinner {

	// ----------------------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------------------

	private Map<String, Language> languageMap = new HashMap<>();
	private List<Language> languages;

	// ----------------------------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------------------------

	public LanguageSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ----------------------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------------------

	public void setLanguages(List<Language> languages) {
		this.languages = languages;
		refreshLanguages(languages, null);
	}

	public void refreshLanguages(List<Language> languages, Language selectedLanguage) {
		this.languages = languages;
		// The label map is rebuilt along with the adapter. The prompt label maps to null, so
		// getSelectedLanguage returns null while the prompt is selected.
		languageMap.clear();
		List<String> languageValues = new ArrayList<>();
		languageValues.add(getContext().getString(R.string.settings_choose_language));
		languageMap.put(getContext().getString(R.string.settings_choose_language), null);
		// display labels of the languages
		Map<Language, String> valueMap = Languages.getLanguageValueMap(getContext());
		for (Language language: languages) {
			String languageValue = valueMap.get(language);
			languageValues.add(languageValue);
			languageMap.put(languageValue, language);
		}
		// Setting a new adapter resets the selection, so a language to keep is selected again
		// below.
		setAdapter(new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, languageValues));
		if (selectedLanguage != null) {
			setSelectedLanguage(selectedLanguage);
		}
	}

	public Language getSelectedLanguage() {
		String selectedItem = (String) getSelectedItem();
		return languageMap.get(selectedItem);
	}

	public void setSelectedLanguage(Language language) {
		if (language != null) {
			// The index is offset by one for the prompt; a language missing from the list gives
			// indexOf -1 and so selects the prompt at position 0.
			setSelection(languages.indexOf(language) + 1);
		}
	}
}
