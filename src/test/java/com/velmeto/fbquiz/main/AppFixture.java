/*
 * Base for the main-screen tests. Before each test it clears the QuizEngine and QuizStats
 * singletons and routes Robolectric's microphone to a Tone the test can retune. After each test it
 * pauses the engine and detaches the source. Tests open MainActivity with open and set a pitch
 * with play or tone.frequency. They then poll with waitFor while readings arrive, or jump the main
 * looper's clock with advance. prefs gives the app's own store, so settings written before open
 * apply at startup.
 */
package com.velmeto.fbquiz.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.velmeto.fbquiz.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import model.NotePosition;
import prefs.PrefsHelper;
import stats.QuizStats;

/** Opens MainActivity as the app starts and plays tones into its microphone. */
abstract class AppFixture {

	/** A sine tone at 44100 Hz, kept in phase from read to read; 0 Hz is silence. */
	static final class Tone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Volatile because the test thread changes it while reads may run on another thread.
		 */
		volatile double frequency;
		private double phase;

		@Override
		public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			// Phase advance per sample at 44100 Hz. At 0 Hz the step is 0, which gives silence.
			// The phase carries over, so consecutive buffers join without a jump.
			double step = 2 * Math.PI * frequency / 44100;
			for (int i = 0; i < size; i += 1) {
				data[offset + i] = (short) (step > 0 ? 8000 * Math.sin(phase) : 0);
				phase += step;
			}
			try {
				// Pauses each read so the reading loop gets buffers at a steady pace instead of
				// spinning.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}

	final Tone tone = new Tone();
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void freshApp() throws Exception {
		// The app's singletons outlive a test in Robolectric: each test starts as a new process.
		for (Class<?> c : new Class<?>[]{QuizEngine.class, QuizStats.class}) {
			// Each class holds its singleton in a private static field named "instance"; setting
			// it to null makes the next getInstance build a new one.
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		ShadowAudioRecord.setSource(tone);
	}

	@After
	public void closeApp() {
		QuizEngine.getInstance().pause(); // stops the microphone
		ShadowAudioRecord.clearSource();
	}

	SharedPreferences prefs() {
		return PrefsHelper.getPreferences(RuntimeEnvironment.getApplication());
	}

	MainActivity open(boolean grantMicrophone) {
		if (grantMicrophone) {
			// Granted before setup so MainActivity finds the microphone allowed as it starts.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		}
		// setup runs create, start, post-create, resume and visible in turn.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	QuizEngine engine() {
		return QuizEngine.getInstance();
	}

	void tapNoteArea() {
		((View) activity.findViewById(R.id.note_text_start).getParent()).performClick();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void play(int note) {
		tone.frequency = NotePosition.frequencies[note];
	}

	/** Lets the microphone's readings reach the app until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to ten seconds. Each round runs the main looper's queued work so posted
		// updates take effect. The last assertion reports "timed out" if the condition still
		// fails.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static void advance(long millis) {
		// Moves the paused main looper's clock forward and runs the tasks due in that span, which
		// reaches timeouts and delays without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
