/*
 * Drives quiz questions with generated tones and clock jumps. It checks the right/answered
 * counter, the feedback views clearing within 500 ms, timeouts and the repeat of a missed note. It
 * also covers the glyph display style, the dialog for too few notes and the end of a full session.
 */
package com.velmeto.fbquiz.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.velmeto.fbquiz.R;
import com.velmeto.fbquiz.statistics.StatsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class QuizTest extends AppFixture {

	/**
	 * The counter reads "right/answered", for example "1/2".
	 */
	private String counter() {
		return ((TextView) activity.findViewById(R.id.session_counter)).getText().toString();
	}

	@Test
	public void rightWrongAndTimeoutAreCountedAndAMissedNoteComesBack() throws Exception {
		open(true);
		tapNoteArea();
		assertEquals(QuizEngine.QuizState.QUIZING_NOTE, engine().getState());
		int asked = engine().getCurrentNote().getNumber();
		TextView quizText = activity.findViewById(R.id.note_text_quiz);
		// The default settings give flat-spelled ABC names, so the question text equals
		// getNoteName(false, true).
		assertEquals(engine().getCurrentNote().getNoteName(false, true), quizText.getText().toString());

		play(asked);
		waitFor(() -> shown(R.id.note_success));
		assertEquals("1/1", counter());
		// The tone is silenced before the clock moves, so later readings do not carry the answered
		// pitch.
		tone.frequency = 0;
		advance(500);
		assertTrue(!shown(R.id.note_success));

		int missedString = engine().getCurrentString();
		int missed = engine().getCurrentNote().getNumber();
		// Three semitones away is a different note, so it is counted as wrong.
		play(missed + 3);
		waitFor(() -> shown(R.id.note_wrong));
		assertEquals("1/2", counter());
		tone.frequency = 0;

		advance(20000); // the answer time runs out: counted as a wrong answer
		assertEquals("1/3", counter());

		play(engine().getCurrentNote().getNumber());
		waitFor(() -> shown(R.id.note_success));
		tone.frequency = 0;
		advance(500);
		// After a right answer and the feedback delay, the note and string missed earlier are
		// asked again.
		assertEquals(missedString, engine().getCurrentString());
		assertEquals(missed, engine().getCurrentNote().getNumber());
	}

	@Test
	public void theTunerOrAPauseWithinTheFeedbackDelayIsKept() throws Exception {
		open(true);
		tapNoteArea();
		play(engine().getCurrentNote().getNumber());
		waitFor(() -> shown(R.id.note_success));
		tone.frequency = 0;
		// The tuner is switched on inside the feedback delay, and the delayed next-question step
		// must not pull the engine back into quizzing.
		activity.findViewById(R.id.tuner).performClick();
		advance(500);
		assertEquals(QuizEngine.QuizState.TUNER, engine().getState());

		activity.findViewById(R.id.tuner).performClick();
		play(engine().getCurrentNote().getNumber() + 3);
		waitFor(() -> shown(R.id.note_wrong));
		// A pause inside the feedback delay must hold too; the private detector field is read by
		// reflection to check that it stopped.
		tapNoteArea();
		advance(500);
		Field detector = QuizEngine.class.getDeclaredField("detector");
		detector.setAccessible(true);
		assertTrue(((PitchDetector) detector.get(engine())).isStopped()); // the microphone stays off
	}

	@Test
	public void glyphStyleShowsTheAskedNotesImage() {
		// Fret 12 only, with note_names 2 and sharps, so every question is a high note drawn as an
		// image.
		prefs().edit().putInt("note_names", 2).putBoolean("usesharps", true)
				.putInt("frets_range_low", 12).putInt("frets_range_high", 12).apply();
		open(true);
		tapNoteArea();
		assertTrue(engine().isHighNote()); // from the 12th fret on
		assertTrue(shown(R.id.note_glyph_view));
		assertTrue(!shown(R.id.container_quiz));
		// The expected drawable is "ic_note_2_" plus the lower-case sharp name with the sharp sign
		// spelled "_sharp", for example "ic_note_2_c_sharp".
		String name = engine().getCurrentNote().getNoteName(true, true).toLowerCase()
				.replace("\u266f", "_sharp");
		int expected = activity.getResources().getIdentifier(
				"ic_note_2_" + name, "drawable",
				activity.getPackageName());
		ImageView glyph = activity.findViewById(R.id.note_glyph_view);
		assertEquals(expected, shadowOf(glyph.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tooFewNotesShowTheDialogAndNoQuizStarts() {
		// A fret range of 0 to 0 with "str1" to "str5" off leaves only string 1 open, a single
		// note, and the app answers with the dialog at startup.
		prefs().edit().putInt("frets_range_high", 0).putBoolean("str1", false).putBoolean("str2", false)
				.putBoolean("str3", false).putBoolean("str4", false).putBoolean("str5", false).apply();
		open(true);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.pls_select_more_notes),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tapNoteArea();
		// The state stays INVALID after a tap, and the start text remains.
		assertEquals(QuizEngine.QuizState.INVALID, engine().getState());
		assertTrue(shown(R.id.note_text_start));
	}

	@Test
	public void aFullSessionStopsCountingAndOpensTheStatistics() {
		prefs().edit().putInt("session", 1).putInt("time_wait", 0).apply(); // 30 answers, 3 s each
		open(true);
		tapNoteArea();
		// Each 3 s step is one unanswered timeout, and no activity starts before the 30th.
		for (int i = 0; i < 30; i += 1) {
			assertNull(shadowOf(activity).getNextStartedActivity());
			advance(3000);
		}
		assertEquals("0/30", counter());
		assertTrue(engine().isSessionFull());
		assertEquals(StatsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A further timeout after the session is full is not counted.
		advance(3000);
		assertEquals("0/30", counter());
	}
}
