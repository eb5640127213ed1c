/*
 * Runs the main screen of a tuner and note quiz, and mirrors the state of the shared QuizEngine in
 * its views. onStart checks the audio permission and loads stats. onResume reconfigures the engine
 * with this activity and its preferences, then pauses a running quiz, restarts the tuner, or just
 * refreshes the UI. onPause pauses the engine and saves stats. Engine callbacks update the views.
 * The errorShown flag blocks most of those updates and most button actions until the permission is
 * granted.
 */
package com.velmeto.fbquiz.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velmeto.fbquiz.R;
import com.velmeto.fbquiz.preferences.PreferencesActivity;
import com.velmeto.fbquiz.statistics.StatsActivity;

import app.billing.PremiumManager;
import model.NotePosition;
import prefs.PrefsHelper;
import stats.QuizStats;
import app.util.DialogUtils;

public class MainActivity extends Activity implements QuizEngine.QuizListener {

	/**
	 * Request codes matched in onRequestPermissionsResult and onActivityResult; they only need to
	 * differ from each other.
	 */
	private static final int PERMISSION_RECORD_AUDIO = 443;
	private static final int RC_PREFERENCES = 232;

	private ImageView glyphImage;
	private TextView tunerText;
	private View wrongNote;
	private View successNote;
	private ProgressBar progressBar;
	private TextView startText;
	private TextView quizText;
	private TextView sessionCounter;
	private LinearLayout quizContainer;

	private int textColor;
	private int highlightColor;

	/**
	 * Shared singleton; it is fetched again in onResume, so this field always points at the
	 * current engine instance.
	 */
	private QuizEngine quizModel; // model
	private PremiumManager premiumManager;

	/**
	 * Set by showError and cleared by clearError or initViews; while true, refreshMode, the answer
	 * and update callbacks, and the click handlers return early so the error message stays on
	 * screen.
	 */
	private boolean errorShown = false;
	/**
	 * True when the app was first installed more than five days ago; resizeTexts uses it to pick
	 * the layout.
	 */
	boolean installedLongAgo = false;
	/**
	 * Tick count for the current question, reset in showQuestion and raised by onTimerTick.
	 */
	private int timerTicks = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PrefsHelper.getPreferences(this);

		// Init Model
		quizModel = QuizEngine.getInstance();

		// The listener body is empty, so a premium change does not alter this screen.
		premiumManager = new PremiumManager(this, prefs, new PremiumManager.PremiumListener() {
			@Override
			public void onPremiumChanged() {
			}
		});

		// Init Views
		initViews();

		PremiumManager.getState(prefs);

		premiumManager.restorePurchases(this);
	}

	/*
	 * Takes user preferences and starts the quiz
	 */
	private void startQuiz() {
		// Preferences are read again on every start, so settings changed since the last quiz take
		// effect.
		quizModel.startQuiz(PrefsHelper.getPreferences(this));
	}

	private void showQuizState() {

		// The quiz container is not shown here; updateQuizText chooses between the text container
		// and the glyph image.
		progressBar.setVisibility(View.VISIBLE); // show Timer

		tunerText.setText(R.string.lbl_tune);
		startText.setVisibility(View.INVISIBLE);

		updateQuizText();
		updateCounter();
	}

	private void showPausedState() {

		progressBar.setVisibility(View.INVISIBLE);

		tunerText.setText(R.string.lbl_tune);
		startText.setText(R.string.lbl_start);

		quizContainer.setVisibility(View.INVISIBLE);
		glyphImage.setVisibility(View.INVISIBLE);

		startText.setVisibility(View.VISIBLE);

		updateCounter();
	}

	private void showTunerState() {

		progressBar.setVisibility(View.INVISIBLE);

		tunerText.setText(R.string.lbl_quiz);
		startText.setText(R.string.lbl_tune);

		quizContainer.setVisibility(View.INVISIBLE);
		glyphImage.setVisibility(View.INVISIBLE);

		startText.setVisibility(View.VISIBLE);

		hideCounter();
	}

	private void updateCounter() {

		// The counter is made visible in any state but tuner, but with an empty session it is
		// drawn in a transparent color, so it keeps its place in the layout without showing text.
		if (sessionCounter.getVisibility() != View.VISIBLE) {
			sessionCounter.setVisibility(View.VISIBLE);
		}

		if (quizModel.getSessionSize() > 0) {
			sessionCounter.setTextColor(getColor(R.color.colorEnabledString));
			updateCounterText();
		} else {
			sessionCounter.setTextColor(Color.TRANSPARENT);
		}
	}

	private void updateCounterText() {
		// Shows correct over answered, e.g. 7 correct of 10 answered gives "7/10".
		sessionCounter.setText(quizModel.getCorrectCount() + "/" + quizModel.getAnsweredCount());
	}


	private static boolean hasPermission(Context c, String permission) {
		// Before API 23 permissions are granted at install time, so the default of granted is kept
		// there.
		int permissionCheck = PackageManager.PERMISSION_GRANTED;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionCheck = ContextCompat.checkSelfPermission(c, permission);
		}

		return (permissionCheck == PackageManager.PERMISSION_GRANTED);
	}

	private void hideNoteFeedback() {

		wrongNote.setVisibility(View.INVISIBLE);
		successNote.setVisibility(View.INVISIBLE);
	}

	private Drawable loadDrawable(String drawableName) {

		// The drawable is looked up by name at runtime, so the name built in updateQuizText must
		// match a drawable resource.
		int id =
				getResources().getIdentifier(drawableName,
						"drawable",
						getPackageName());
		return getDrawable(id);
	}

	private void hideCounter() {
		sessionCounter.setVisibility(View.INVISIBLE);
	}

	/*
	 * Initializes views, colors and text resizing
	 */
	private void initViews() {


		// The layout must be set before any findViewById call below.
		setContentView(R.layout.activity_main);

		// A fresh layout has no error shown, so the flag is reset along with the views.
		errorShown = false;

		progressBar = findViewById(R.id.progress_bar);
		successNote = findViewById(R.id.note_success);
		wrongNote = findViewById(R.id.note_wrong);
		startText = findViewById(R.id.note_text_start);
		quizText = findViewById(R.id.note_text_quiz);
		tunerText = findViewById(R.id.tuner);
		sessionCounter = findViewById(R.id.session_counter);
		quizContainer = findViewById(R.id.container_quiz);
		glyphImage = findViewById(R.id.note_glyph_view);

		textColor = ContextCompat.getColor(this, R.color.colorText);
		highlightColor = ContextCompat.getColor(this, R.color.colorHightFretNote);

		installedLongAgo = false;
		try {
			PackageManager pm = getPackageManager();
			long timeIns = pm.getPackageInfo(getPackageName(), 0).firstInstallTime;
			// 1000 * 60 * 60 * 24 * 5 is 432,000,000 ms, five days, which fits in an int; if the
			// package info cannot be read, the flag stays false.
			if (System.currentTimeMillis() - timeIns > (1000 * 60 * 60 * 24 * 5)) {
				installedLongAgo = true;
			}
		} catch (PackageManager.NameNotFoundException e) {

		}

		// View heights are zero until the first layout, so resizing waits for the first global
		// layout, and the listener removes itself so it runs only once.
		startText.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						resizeTexts();
						startText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});

		// Asked for at view setup; the result arrives in onRequestPermissionsResult.
		requestAudioPermission();
	}

	private void refreshMode() {

		// While the error is shown, the engine state is not drawn over it.
		if (errorShown)
			return;

		QuizEngine.QuizState state = quizModel.getState();

		// Feedback from a previous answer is cleared before the views for the new state are shown.
		hideNoteFeedback();

		if (state == QuizEngine.QuizState.TUNER) {
			// show TUNER info
			showTunerState();
		} else if (state == QuizEngine.QuizState.PAUSED) {
			// show PAUSED info
			showPausedState();
		} else if (state == QuizEngine.QuizState.QUIZING_NOTE) {
			// show QUIZ UI info
			showQuizState();
		}

	}

	private void invalidateStrings() {
		// update the UI
		findViewById(R.id.stringsview).invalidate();
	}


	private void resizeTexts() {

		// Sizes are set in pixels from measured heights, e.g. a start text 200 px high gets a 90
		// px font.
		int newSize;

		// Long-installed users lose the play view and the quiz text takes 60% of the container
		// height (500 px gives 300 px); otherwise the play view text takes 75% of its own height
		// and the quiz text 70% of its own.
		if (installedLongAgo) {
			findViewById(R.id.view_play).setVisibility(View.GONE);
			newSize = (int) (quizContainer.getHeight() * 0.6);
		} else {

			TextView view = findViewById(R.id.view_play);
			newSize = (int) (view.getHeight() * 0.75);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

			newSize = (int) (quizText.getHeight() * 0.7);
		}

		quizText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

		newSize = (int) (startText.getHeight() * 0.45);
		startText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
	}


	private void requestAudioPermission() {
		if (!hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
			ActivityCompat
					.requestPermissions(this,
							new String[]{Manifest.permission.RECORD_AUDIO},
							PERMISSION_RECORD_AUDIO);
		}
	}

	private void showError(String msg) {

		// Hides the quiz content and shows the message with an "Error: " prefix; it stays until
		// clearError.
		errorShown = true;

		findViewById(R.id.container_quiz).setVisibility(View.INVISIBLE);
		findViewById(R.id.note_text_start).setVisibility(View.INVISIBLE);
		findViewById(R.id.note_glyph_view).setVisibility(View.INVISIBLE);

		TextView tv = findViewById(R.id.myerror);
		tv.setText("Error: " + msg);
		tv.setVisibility(View.VISIBLE);
	}

	private void updateQuizText() {
		// Only ABC passes true for ABC names in the text branch; the GLYPH branch always asks for
		// ABC names to build a file name.
		boolean abcStyle = (quizModel.getNoteNames() == QuizEngine.NoteNameStyle.ABC);
		if (quizModel.getNoteNames() == QuizEngine.NoteNameStyle.GLYPH) {
			// E.g. a high note named "C♯" gives "ic_note_2_c_sharp": the prefix picks the octave
			// image set, the name is lowercased, and the sharp and flat signs are replaced by
			// words allowed in resource names.
			String drawable =
					"ic_note_" +
							(quizModel.isHighNote() ? "2_" : "1_") +
							quizModel.getCurrentNote()
									.getNoteName(quizModel.isUseSharps(), true)
									.toLowerCase()
									.replace("\u266f", "_sharp")
									.replace("\u266d", "_flat");
			glyphImage.setImageDrawable(loadDrawable(drawable));
			quizContainer.setVisibility(View.INVISIBLE);
			glyphImage.setVisibility(View.VISIBLE);
		} else {
			String note = quizModel.getCurrentNote().getNoteName(quizModel.isUseSharps(), abcStyle);
			// High notes use the highlight color, so the two octaves can be told apart in text
			// mode.
			quizText.setTextColor(quizModel.isHighNote() ? highlightColor : textColor);
			quizText.setText(note);
			quizContainer.setVisibility(View.VISIBLE);
			glyphImage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The engine is paused before stats are saved, so the saved stats do not change while the
		// activity is in the background.
		quizModel.pause();
		QuizStats.getInstance().save(PrefsHelper.getPreferences(this));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// reload
		SharedPreferences prefs = PrefsHelper.getPreferences(this);

		// Reconfiguring with the current state passes this activity and fresh preferences to the
		// engine while keeping the mode it was in.
		quizModel = QuizEngine.getInstance();
		quizModel.configure(this, prefs, quizModel.getState());

		// pause mode if Quiz was running on resume
		if (quizModel.getState() == QuizEngine.QuizState.QUIZING_NOTE) {
			quizModel.pause();
		}
		// start new Tuner if Tuner was running on resume
		else if (quizModel.getState() == QuizEngine.QuizState.TUNER) {
			quizModel.startTuner();
		}
		// or refresh
		else {
			refreshState();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs before onResume, so the error is in place before refreshState can draw over
		// it; stats are loaded here and saved in onPause.
		if (!hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
			showError("Audio permissions not granted");
		}

		QuizStats.getInstance().load(PrefsHelper.getPreferences(this));
	}

	/****************************************
	 * QuizListener delegates
	 ****************************************/

	@Override
	public void onNoteChanged() {
		// update the UI
		invalidateStrings();
	}

	@Override
	public void showQuestion(int string, NotePosition note, int waitSeconds) {

		// Update quiz text when Note has changed
		updateQuizText();
		// Each new question redraws the strings so the target string and fret are shown.
		invalidateStrings();

		// Start the progress bar
		timerTicks = 0;
		// timerTicks is reset for each question. For example, waitSeconds 300 gives a max of 2990
		// ticks.
		progressBar.setMax(waitSeconds * 10 - 10);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE); // show Timer
	}

	@Override
	public void onInvalid() {

		// An invalid note selection shows the paused UI and then asks the user to select more
		// notes.
		onPaused();

		DialogUtils.showMessageDialog(this,
				getResources().getString(R.string.pls_select_more_notes));
	}

	@Override
	public void onQuizStarted() {
		showQuizState();
	}

	@Override
	public void clearFeedback() {

		View noteMsg = findViewById(R.id.note_wrong);

		if (noteMsg.getVisibility() == View.VISIBLE) {
			noteMsg.setVisibility(View.INVISIBLE);
		}

		noteMsg = findViewById(R.id.note_success);

		if (noteMsg.getVisibility() == View.VISIBLE) {
			noteMsg.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onWrongAnswer() {

		if (errorShown)
			return;

		// show feedback for wrong answer

		View noteMsg = findViewById(R.id.note_wrong);

		noteMsg.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTimerTick() {

		// Pre-increment, so the first tick shows progress 1.
		progressBar.setProgress(++timerTicks);
	}

	@Override
	public void onCorrectAnswer() {

		if (errorShown)
			return;

		View noteMsg;

		// The timer bar is hidden once the answer is right, so the remaining time no longer shows.
		progressBar.setVisibility(View.INVISIBLE); // hide timer

		// show feedback for the correct answer

		noteMsg = findViewById(R.id.note_success);

		noteMsg.setVisibility(View.VISIBLE);
	}


	@Override
	public void onTunerStarted() {

		showTunerState();
		invalidateStrings();
	}

	@Override
	public void onPaused() {

		showPausedState();
		invalidateStrings();
	}

	@Override
	public void onQuizUpdated() {

		if (errorShown)
			return;

		// Update counter when Note has answered
		updateCounterText();

		// A full session opens the statistics screen without a click.
		if (quizModel.isSessionFull()) {
			openStats();
		}
	}

	@Override
	public void runOnMainThread(Runnable r) {

		// Lets the engine hand work to this activity to run on the UI thread, where views may be
		// changed.
		runOnUiThread(r);
	}

	/*
	 * Executed when Permission is granted
	 */
	public void clearError() {

		errorShown = false;

		// The hidden quiz views are not shown again here; refreshState after this call shows the
		// views for the current state.
		findViewById(R.id.myerror).setVisibility(View.INVISIBLE);
	}


	public void refreshState() {

		invalidateStrings();
		refreshMode();
	}

	/*
	 * LifeCycle override methods
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		if (requestCode == PERMISSION_RECORD_AUDIO) {
			// Only one permission is requested, so only the first result is checked; an empty
			// array means the request was cancelled.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				clearError();
				refreshState();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// process when returned from Settings
		if (requestCode == RC_PREFERENCES && resultCode == PreferencesActivity.RESULT_REMOVE_ADS) {
			premiumManager.purchaseRemoveAds();
		}
	}


	/**
	 * Handle onclick event delegates
	 */

	// Settings button click
	public void onPrefsClick(View v) {

		Intent intent = new Intent(this, PreferencesActivity.class);
		// Brings an existing preferences screen to the front instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		startActivityForResult(intent, RC_PREFERENCES);
	}

	// Change Tuner-Quiz mode button click
	public void onModeButtonClick(View view) {

		if (errorShown)
			return;
		// From the tuner a quiz starts; from any other state, paused or quizzing, the tuner
		// starts.
		if (quizModel.getState() == QuizEngine.QuizState.TUNER) {
			// start Quiz
			startQuiz();
		} else {
			// else start the Tuner
			quizModel.startTuner();
		}
	}

	// Start / Stop start note button click
	public void onClickNoteBtn(View view) {
		if (errorShown)
			return;
		// Only quizzing and paused states react; in tuner or invalid states the button does
		// nothing.
		QuizEngine.QuizState state = quizModel.getState();

		// stop the Quiz
		if (state == QuizEngine.QuizState.QUIZING_NOTE) {
			quizModel.pause();
		}
		// start quiz from paused mode
		else if (state == QuizEngine.QuizState.PAUSED) {
			// start the current quiz mode
			startQuiz();
		}
	}

	// Open Session statistics when clicks in main button area
	public void onSessionClick(View v) {

		if (errorShown)
			return;
		openStats();
	}

	// Open session statistics
	public boolean openStats() {

		// No statistics exist in tuner or invalid states; false tells the caller nothing was
		// opened.
		if (quizModel.getState() == QuizEngine.QuizState.TUNER
				|| quizModel.getState() == QuizEngine.QuizState.INVALID) {
			return false;
		}

		Intent intent = new Intent(this, StatsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		Bundle b = new Bundle();
		b.putBoolean("useSharps", quizModel.isUseSharps());
		// useABC is true for both ABC and GLYPH styles, since only DOREMI uses syllable names.
		b.putBoolean("useABC", (quizModel.getNoteNames() != QuizEngine.NoteNameStyle.DOREMI));
		b.putBoolean("showSuccessAnimation", quizModel.isSessionPassed());
		intent.putExtras(b);

		startActivity(intent);

		return true;
	}
}
