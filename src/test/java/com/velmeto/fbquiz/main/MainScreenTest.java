/*
 * Checks how the main screen handles the microphone permission and how the quiz state survives
 * taps and activity lifecycle changes.
 */
package com.velmeto.fbquiz.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.velmeto.fbquiz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppFixture {

	@Test
	public void aRefusedMicrophoneShowsTheErrorUntilItIsGranted() {
		// Opened without the permission: RECORD_AUDIO is requested, the error shows, and neither
		// the tuner button nor a tap leaves PAUSED.
		open(false);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
		TextView error = activity.findViewById(R.id.myerror);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Error: Audio permissions not granted", error.getText().toString());
		activity.findViewById(R.id.tuner).performClick();
		tapNoteArea();
		assertEquals(QuizEngine.QuizState.PAUSED, engine().getState());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Replays the permission callback with a grant, as after a tap on Allow. The error then
		// turns INVISIBLE, not GONE, and the tuner can start.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(View.INVISIBLE, error.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.note_text_start).getVisibility());
		activity.findViewById(R.id.tuner).performClick();
		assertEquals(QuizEngine.QuizState.TUNER, engine().getState());
	}

	@Test
	public void tappingOrLeavingPausesAndComingBackKeepsTheMode() throws Exception {
		open(true);
		tapNoteArea();
		assertEquals(QuizEngine.QuizState.QUIZING_NOTE, engine().getState());
		tapNoteArea();
		assertEquals(QuizEngine.QuizState.PAUSED, engine().getState());
		tapNoteArea();
		// After a third tap, leaving the activity must still end in PAUSED, and coming back shows
		// the start text.
		controller.pause().stop();
		assertEquals(QuizEngine.QuizState.PAUSED, engine().getState());
		controller.restart().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.note_text_start).getVisibility());

		activity.findViewById(R.id.tuner).performClick();
		// A full leave-and-return keeps the tuner on. 110 Hz is note 45, the open note of string 5
		// (index 4) in standard tuning, so reaching index 4 shows the microphone is read again.
		controller.pause().stop().restart().resume();
		assertEquals(QuizEngine.QuizState.TUNER, engine().getState());
		tone.frequency = 110; // the tuner listens again
		waitFor(() -> engine().getCurrentString() == 4);
	}
}
