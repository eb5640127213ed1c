/*
 * Builds the settings screen and binds each control straight to a preference key. Every change is
 * written with apply, so the screen has no save step. Check boxes store booleans, and spinners
 * store the selected position as an int. The tuning labels are generated from GuitarTunings, so a
 * stored tuning position is a row of that array. Note and string check boxes are created at run
 * time under keys "n0" upward and "str0" to "str5", all checked by default. The remove-ads button
 * ends the screen with a result code rather than buying anything itself.
 */
package com.velmeto.fbquiz.preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velmeto.fbquiz.R;

import app.util.GuitarTunings;
import model.NotePosition;
import model.StringTuning;
import prefs.PrefsHelper;

/**
 * Settings screen. Each setting is saved as it is changed, with the defaults that
 * QuizEngine.configure uses.
 */
public class PreferencesActivity extends Activity {

	/** MainActivity asks PremiumManager for the remove-ads purchase on this result. */
	public static final int RESULT_REMOVE_ADS = 2413;
	private static final int FRETS = 24;

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		prefs = PrefsHelper.getPreferences(this);

		bindCheck(findViewById(R.id.usesharps), "usesharps", false);
		bindCheck(findViewById(R.id.lefthand), "lefthand", false);

		// The choices are "0" to "24", so a stored position equals the fret number; the high end
		// defaults to position 11.
		String[] frets = new String[FRETS + 1];
		for (int i = 0; i <= FRETS; i += 1) {
			frets[i] = Integer.toString(i);
		}
		bindSpinner(R.id.frets_range_low, "frets_range_low", 0, frets);
		bindSpinner(R.id.frets_range_high, "frets_range_high", 11, frets);
		bindSpinner(R.id.time_wait, "time_wait", 4, getResources().getStringArray(R.array.time_wait));
		bindSpinner(R.id.session, "session", 2, getResources().getStringArray(R.array.session));
		bindSpinner(R.id.note_names, "note_names", 0,
				getResources().getStringArray(R.array.note_names));

		// Each tuning is named by its open notes from string 6 to string 1.
		String[] tunings = new String[GuitarTunings.tunings.length];
		for (int t = 0; t < tunings.length; t += 1) {
			NotePosition[] open = GuitarTunings.tunings[t].getOpenStrings();
			StringBuilder name = new StringBuilder();
			// Walks from index 5 down to 0, so names read from the thickest string, in flats and
			// ABC: the standard row gives "E A D G B E" and the third row "E♭ A♭ D♭ G♭ B♭ E♭",
			// with a space after every note but the last.
			for (int i = open.length - 1; i >= 0; i -= 1) {
				name.append(open[i].getNoteName(false, true)).append(i > 0 ? " " : "");
			}
			tunings[t] = name.toString();
		}
		bindSpinner(R.id.tuning, "tuning", 0, tunings);

		String[] notes = getResources().getStringArray(R.array.note_classes);
		LinearLayout notesView = findViewById(R.id.notes);
		for (int i = 0; i < notes.length; i += 1) {
			addCheck(notesView, notes[i], "n" + i);
		}
		LinearLayout stringsView = findViewById(R.id.strings);
		// Key "str0" is string 1, the thinnest, while the label shows i + 1.
		for (int i = 0; i < 6; i += 1) {
			addCheck(stringsView, getString(R.string.pref_string, i + 1), "str" + i);
		}
	}

	// Remove ads button click
	public void onRemoveAdsClick(View v) {
		// The screen finishes with this code instead of OK; the purchase itself is left to the
		// caller.
		setResult(RESULT_REMOVE_ADS);
		finish();
	}

	private void addCheck(LinearLayout parent, String label, String key) {
		CheckBox box = new CheckBox(this);
		box.setText(label);
		parent.addView(box);
		// Bound with a default of true, so a key that was never written counts as selected.
		bindCheck(box, key, true);
	}

	private void bindCheck(CheckBox box, final String key, boolean defaultValue) {
		box.setChecked(prefs.getBoolean(key, defaultValue));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				prefs.edit().putBoolean(key, checked).apply();
			}
		});
	}

	private void bindSpinner(int id, final String key, int defaultIndex, String[] choices) {
		Spinner spinner = findViewById(id);
		ArrayAdapter<String> adapter =
				new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, choices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The stored int is used as a position in choices, not as the shown value.
		spinner.setSelection(prefs.getInt(key, defaultIndex));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				prefs.edit().putInt(key, position).apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
