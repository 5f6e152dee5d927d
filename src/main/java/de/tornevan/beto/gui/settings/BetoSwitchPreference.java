/*
 * A preference row drawn from a custom layout, holding a toggle button whose checked state is read
 * from the stored flag under the preference's key. A change listener may be set before or after
 * the view exists; both paths hand it to the current toggle.
 */
package de.tornevan.beto.gui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;

public class BetoSwitchPreference extends Preference {

	private CompoundButton.OnCheckedChangeListener listener;
	private ToggleButton toggleButton;

	public BetoSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The base view is created but discarded; the returned row comes only from
		// preference_switch_layout.
		super.onCreateView(parent);
		LayoutInflater li = (LayoutInflater)
				getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.preference_switch_layout, parent, false);
		initToggleButton(view);
		return view;
	}

	private void initToggleButton(View view) {
		toggleButton = (ToggleButton)view.findViewById(R.id.switch_preference_toggle);
		if (listener != null) {
			toggleButton.setOnCheckedChangeListener(listener);
		}
		// The toggle is checked from storage each time a view is created, so a rebuilt row shows
		// the saved flag rather than any earlier toggle state.
		toggleButton.setChecked(StorageHelper.getFlag(getContext(), getKey()));
	}

	/**
	 * The listener is kept and attached in initToggleButton to every toggle a view makes; a toggle
	 * that exists already gets it at once.
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		this.listener = listener;
		if (toggleButton != null) {
			toggleButton.setOnCheckedChangeListener(listener);
		}
	}
}
