/*
 * Checks the settings round trip. The main screen opens PreferencesActivity for a result, and the
 * quiz and tuner read back changes made there. The remove-ads result must leave the purchase
 * unowned. Purchases owned at the store are restored at start, and an old fret setting is
 * migrated. Both screens share one preferences file, so changes apply once the main activity
 * resumes.
 */
package com.velmeto.fbquiz.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velmeto.fbquiz.R;
import com.velmeto.fbquiz.preferences.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.billing.PremiumManager;
import billing.StoreService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppFixture {

	/** Taps the settings button; the main screen leaves for the settings screen. */
	private ShadowActivity.IntentForResult openSettings() {
		((ViewGroup) activity.findViewById(R.id.tuner).getParent()).getChildAt(2).performClick();
		// Started for a result with request code 232; the main controller is then paused, as the
		// screen leaving would.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(232, started.requestCode);
		assertEquals(PreferencesActivity.class.getName(), started.intent.getComponent().getClassName());
		controller.pause();
		return started;
	}

	@Test
	public void changedSettingsChangeTheQuizAndTheTuner() throws Exception {
		open(true);
		ShadowActivity.IntentForResult started = openSettings();
		// Built from the very intent MainActivity started.
		Activity settings = Robolectric.buildActivity(PreferencesActivity.class, started.intent).setup().get();
		((CheckBox) settings.findViewById(R.id.usesharps)).setChecked(true);
		((CheckBox) ((LinearLayout) settings.findViewById(R.id.strings)).getChildAt(0)).setChecked(false);
		((Spinner) settings.findViewById(R.id.note_names)).setSelection(1);
		((Spinner) settings.findViewById(R.id.tuning)).setSelection(2); // half a step down
		((Spinner) settings.findViewById(R.id.time_wait)).setSelection(0);
		// Runs queued main-looper work so the spinners' selection callbacks, which write the
		// preferences, have run before the screen closes.
		shadowOf(Looper.getMainLooper()).idle();
		settings.finish();
		controller.resume();

		tapNoteArea();
		// String 1 was unchecked, so index 0 never comes up. Note_names position 1 with sharps
		// shows names as getNoteName(true, false).
		for (int i = 0; i < 10; i += 1) {
			assertNotEquals(0, engine().getCurrentString());
			assertEquals(engine().getCurrentNote().getNoteName(true, false),
					((TextView) activity.findViewById(R.id.note_text_quiz)).getText().toString());
			advance(3000);
		}

		activity.findViewById(R.id.tuner).performClick();
		// The tone uses the table's exact frequency, so only rounding is left, within 2 cents.
		play(44); // A flat: string 5 in this tuning
		waitFor(() -> engine().getCurrentString() == 4);
		assertTrue(Math.abs(engine().getCurrentCents()) <= 2);
	}

	@Test
	public void removeAdsAsksTheStoreWhichAnswersUnpaid() {
		open(true);
		ShadowActivity.IntentForResult started = openSettings();
		Activity settings = Robolectric.buildActivity(PreferencesActivity.class, started.intent).setup().get();
		// The button finishes the screen with result code 2413 instead of starting a purchase
		// itself.
		settings.findViewById(R.id.remove_ads).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(2413, shadowOf(settings).getResultCode());

		// Handing 2413 back and resuming must leave the stored premium flag false, as the store
		// here does not report the product owned.
		shadowOf(activity).receiveResult(started.intent, 2413, null);
		controller.resume();
		assertFalse(PremiumManager.getState(prefs()));
	}

	@Test
	public void purchasesOwnedAtTheStoreAreRestoredAtStart() {
		// Marked owned before opening, so the restore at startup stores premium; the finally
		// clears it even when the assertion fails.
		StoreService.setOwned("remove_ads", true);
		try {
			open(true);
			assertTrue(PremiumManager.getState(prefs()));
		} finally {
			StoreService.setOwned("remove_ads", false);
		}
	}

	@Test
	public void theOldFretRangeSettingIsMigrated() {
		// An old "frets_range" of 1 is expected to become "frets_range_high" 20 at startup, with
		// the old key removed.
		prefs().edit().putInt("frets_range", 1).apply();
		open(true);
		assertEquals(20, prefs().getInt("frets_range_high", 0));
		assertFalse(prefs().contains("frets_range"));
	}
}
