/*
 * Robolectric tests of the tuner mode: one feeds the fixture a tone or note and waits for the
 * engine's nearest string and cents offset, the other runs a PitchDetector on a thread, stops it
 * and runs it again to check that it stays stopped.
 */
package com.velmeto.fbquiz.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmeto.fbquiz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.NotePosition;

@RunWith(RobolectricTestRunner.class)
public class TunerTest extends AppFixture {

	@Test
	public void playedNotesLightTheNearestStringWithTheirOffset() throws Exception {
		open(true);
		activity.findViewById(R.id.tuner).performClick();
		assertEquals(QuizEngine.QuizState.TUNER, engine().getState());

		tone.frequency = 110; // A, string 5
		// Strings are indexed from 0, so string 5 is index 4; 110 Hz sits exactly on its pitch,
		// hence the 2-cent bound below.
		waitFor(() -> engine().getCurrentString() == 4);
		assertTrue(Math.abs(engine().getCurrentCents()) <= 2);

		tone.frequency = 81.5; // low E a little flat, string 6
		waitFor(() -> engine().getCurrentString() == 5);
		assertTrue(engine().getCurrentCents() < -10);

		play(47); // B, two semitones above string 5: pinned to the limit
		waitFor(() -> engine().getCurrentCents() == NotePosition.maxDeviation);
		assertEquals(4, engine().getCurrentString());
	}

	@Test
	public void aDetectorWhoseRecorderWasReleasedStaysStopped() throws Exception {
		PitchDetector detector = new PitchDetector();
		detector.initRecorder();
		Thread reading = new Thread(detector);
		reading.start();
		// Spins until the thread has started reading, so the stop below lands on a live recording
		// rather than racing the start.
		while (detector.isStopped()) {
			Thread.sleep(1);
		}
		detector.stopRecording(); // releases the recorder
		reading.join();
		detector.run(); // a start that was queued behind the stop
		assertTrue(detector.isStopped());
		detector.stopRecording(); // so this does not stop the released recorder again
	}
}
