/*
 * Checks how the statistics screen is reached and filled. While quizzing, it opens from the
 * session counter or a touch on the strings view, but not in tuner mode. It opens by itself after
 * a fully right session. Per-string results must survive a restart.
 */
package com.velmeto.fbquiz.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velmeto.fbquiz.R;
import com.velmeto.fbquiz.statistics.StatsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import model.NotePosition;
import stats.QuizStats;

@RunWith(RobolectricTestRunner.class)
public class StatsTest extends AppFixture {

	private void touchStrings() {
		long now = SystemClock.uptimeMillis();
		// Sends only a down event at (10, 10); the test relies on that alone to open the
		// statistics.
		activity.findViewById(R.id.stringsview).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private Activity openStarted() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(StatsActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the started intent, so the naming extras that MainActivity set reach
		// StatsActivity.
		return Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
	}

	private String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void theCounterOpensTheSessionsResultsNamedAsSet() {
		// note_names position 1 names notes in Do-Re-Mi, and time_wait 0 gives 3 s answers, so two
		// 3 s steps are two timeouts: "0 of 2".
		prefs().edit().putInt("note_names", 1).putInt("time_wait", 0).apply();
		open(true);
		tapNoteArea();
		NotePosition first = engine().getCurrentNote();
		int string = engine().getCurrentString();
		advance(3000);
		advance(3000);
		activity.findViewById(R.id.session_counter).performClick();
		Activity stats = openStarted();
		assertEquals("Session: 0 of 2 right", text(stats, R.id.stats_session));
		assertTrue(text(stats, R.id.stats_strings).contains("String " + (string + 1) + ": 0 of "));
		// No sharps are set, so a row name is the flat solfège name plus its octave, for example
		// "Mi2" for note 40.
		assertTrue(text(stats, R.id.stats_notes).contains(
				first.getNoteName(false, false) + (first.getNumber() / 12 - 1) + ": 0 of "));
		assertEquals(View.GONE, stats.findViewById(R.id.stats_success).getVisibility());

		touchStrings(); // the strings open it too, outside the tuner
		openStarted();
		// In tuner mode, neither the counter nor the strings start the statistics.
		activity.findViewById(R.id.tuner).performClick();
		activity.findViewById(R.id.session_counter).performClick();
		touchStrings();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aSessionAllRightOpensTheSuccessMessageByItself() throws Exception {
		prefs().edit().putInt("session", 1).apply(); // 30 answers
		open(true);
		tapNoteArea();
		for (int i = 0; i < 30; i += 1) {
			// Each note is played, confirmed, silenced and given the 500 ms delay, so all 30
			// answers are right.
			play(engine().getCurrentNote().getNumber());
			waitFor(() -> shown(R.id.note_success));
			tone.frequency = 0;
			advance(500);
		}
		Activity stats = openStarted();
		assertEquals("Session: 30 of 30 right", text(stats, R.id.stats_session));
		assertEquals(View.VISIBLE, stats.findViewById(R.id.stats_success).getVisibility());
	}

	@Test
	public void resultsAreKeptWhenTheAppIsClosedAndOpenedAgain() throws Exception {
		open(true);
		tapNoteArea();
		play(engine().getCurrentNote().getNumber());
		waitFor(() -> QuizStats.getInstance().getCorrectCount() == 1);
		tone.frequency = 0;
		advance(500);
		advance(20000);
		int[] percents = new int[6];
		for (int i = 0; i < 6; i += 1) {
			percents[i] = QuizStats.getInstance().getPercent(i);
		}
		// One answer is right and one timed out. On the same string that string shows 50; on two
		// strings they show 100 and 0, so the sum is at least 50 either way.
		assertTrue(percents[0] + percents[1] + percents[2] + percents[3] + percents[4] + percents[5] >= 50);
		controller.pause().stop().destroy();

		// freshApp clears the singletons as a new process would, so the reopened app must read the
		// percentages back from preferences.
		freshApp();
		open(true);
		int[] kept = new int[6];
		for (int i = 0; i < 6; i += 1) {
			kept[i] = QuizStats.getInstance().getPercent(i);
		}
		assertArrayEquals(percents, kept);
		// Session counts are not kept, so the new session starts with none answered.
		assertEquals(0, QuizStats.getInstance().getAnsweredCount());
	}
}
