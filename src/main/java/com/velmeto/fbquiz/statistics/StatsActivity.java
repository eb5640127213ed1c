/*
 * Fills the statistics screen from the QuizStats singleton. It shows a session line of right over
 * answered and one row per string with its kept counts and rounded-down percentage. It adds one
 * row per note number that has been answered at least once. Notes are named as the "useSharps" and
 * "useABC" extras say, by default flats in ABC letters. When "showSuccessAnimation" is set, the
 * success view is made visible and faded in over one second.
 */
package com.velmeto.fbquiz.statistics;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.velmeto.fbquiz.R;

import model.NotePosition;
import stats.QuizStats;

/**
 * Statistics screen: the session's result and the kept results per string and per note, notes
 * named in the style that the extras give.
 */
public class StatsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats);

		boolean useSharps = getIntent().getBooleanExtra("useSharps", false);
		boolean useABC = getIntent().getBooleanExtra("useABC", true);
		QuizStats stats = QuizStats.getInstance();

		((TextView) findViewById(R.id.stats_session)).setText(getString(R.string.stats_session,
				stats.getCorrectCount(), stats.getAnsweredCount()));

		StringBuilder strings = new StringBuilder(getString(R.string.stats_strings));
		for (int i = 0; i < 6; i += 1) {
			int[] result = stats.getStringResult(i);
			strings.append('\n').append(getString(R.string.stats_string_row,
					i + 1, result[0], result[1], stats.getPercent(i)));
		}
		((TextView) findViewById(R.id.stats_strings)).setText(strings);

		StringBuilder notes = new StringBuilder(getString(R.string.stats_notes));
		for (int n = 0; n < NotePosition.frequencies.length; n += 1) {
			int[] result = stats.getNoteResult(n);
			// Notes never answered are skipped, so with no kept results only the heading shows.
			if (result[1] > 0) {
				// The octave is the note number divided by 12, minus 1, so note 40 becomes "E2"
				// with ABC letters and note 69 "A4".
				String name = new NotePosition(n).getNoteName(useSharps, useABC) + (n / 12 - 1);
				notes.append('\n').append(getString(R.string.stats_note_row,
						name, result[0], result[1]));
			}
		}
		((TextView) findViewById(R.id.stats_notes)).setText(notes);

		if (getIntent().getBooleanExtra("showSuccessAnimation", false)) {
			View success = findViewById(R.id.stats_success);
			success.setVisibility(View.VISIBLE);
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(1000);
			success.startAnimation(fadeIn);
		}
	}
}
