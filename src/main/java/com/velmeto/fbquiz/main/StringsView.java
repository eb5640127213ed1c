package com.velmeto.fbquiz.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.velmeto.fbquiz.R;

import stats.QuizStats;

/**
 * Draws six strings as vertical columns. The look depends on the quiz state: tuner, quiz, or
 * paused/other.
 */
class StringsView extends View {

	// drawing
	private Paint strokePaint;
	private Paint textPaint;

	// grays for strings
	private int textGrayColor = 0;
	private int enabledColor = 0;
	private int activeQuizColor = 0;
	private int highlightColor = 0;

	// states for feedback area
	private int successColor = 0;
	private int wrongColor = 0;

	private int fontSize = 40;

	private QuizEngine quizModel;
	private Drawable bellIcon;
	private Drawable bellIconActive;
	private Context context;
	private Paint accentPaint;

	private int smoothedCents = 0;
	private int lastNote = 0;


	private void initPaints(Context context) {

		this.context = context;

        // Get bell icon
        bellIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bell1, null);
        bellIconActive = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bell, null);

		// Init draw material
		strokePaint =
				new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint =
				new Paint(Paint.ANTI_ALIAS_FLAG);

		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeCap(Cap.ROUND);
		strokePaint.setStyle(Style.STROKE);

		textPaint.setAntiAlias(true);
		textPaint.setStrokeCap(Cap.ROUND);
		textPaint.setStyle(Style.STROKE);

		// Gather state and colors
		quizModel = QuizEngine.getInstance();

		textGrayColor = ContextCompat.getColor(context, R.color.colorTextGray);
		enabledColor = ContextCompat.getColor(context, R.color.colorEnabledString);
		activeQuizColor = ContextCompat.getColor(context, R.color.colorActiveQuizString);
		highlightColor = ContextCompat.getColor(context, R.color.colorHightFretNote);
		successColor = ContextCompat.getColor(context, R.color.colorNoteBtnSuccess);
		wrongColor = ContextCompat.getColor(context, R.color.colorNoteBtnWrong);

		// Paint for proper Audio Level visualization
		accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		accentPaint.setAntiAlias(true);
		accentPaint.setStyle(Style.STROKE);
		accentPaint.setColor(wrongColor);

		// Font size
		fontSize = context.getResources()
				.getDimensionPixelSize(R.dimen.main_font_size);
	}

	public StringsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaints(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int w = getWidth(), h = getHeight();

		// Always six strings, indexed 0 to 5.
		for (int i = 0; i < 6; i++) {

			drawStringRow(canvas, i, w, h, fontSize);
		}
	}

	/*
		Dispatch the touch for health statistics
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Consumes every touch event. Each event of a gesture calls openStats, which does nothing
		// in TUNER or INVALID.
		super.onTouchEvent(e);

		if (context instanceof MainActivity) {

			((MainActivity) context).openStats();
		}

		return true;
	}

	/*
		Accessibility is important
	 */
	@Override
	public boolean performClick() {
		// Calls the super implementation, which generates an AccessibilityEvent
		// and calls the onClick() listener on the view, if any
		super.performClick();

		return true;
	}


	private void drawStringRow(Canvas canvas, int stringNum, int canvasWidth, int canvasHeight, int fontSize) {

		/*** Coloring begins ****/

		// Get the current state of the quiz
		QuizEngine.QuizState state = quizModel.getState();

		// Calculate the fret position
		int xpos = canvasWidth / 7;
		// The width is split into sevenths, so the strings sit at 1 to 6 times xpos. For example,
		// width 700 gives right-handed string 0 at x=600 and string 5 at x=100. Left-handed mode
		// reverses this.
		int left = quizModel.isLeftHanded() ? (stringNum + 1) : (6 - stringNum);
		left *= xpos;

		if (state == QuizEngine.QuizState.TUNER) {
			drawTunerString(canvas, stringNum, left, xpos, canvasHeight, fontSize);
		} else if (state == QuizEngine.QuizState.QUIZING_NOTE) {
			drawQuizString(canvas, stringNum, left, xpos, canvasHeight, fontSize);
		} else {
			// PAUSED state
			drawOpenString(canvas, stringNum, left, xpos, canvasHeight, fontSize);
		}
	}

	private void drawOpenString(Canvas canvas,
								int stringNum, int left, int xpos, int height, int fontSize) {
		drawFret(true, canvas, stringNum, left, xpos, height, fontSize);
	}

	private void drawQuizString(Canvas canvas,
								int stringNum, int left, int xpos, int height, int fontSize) {
		drawFret(false, canvas, stringNum, left, xpos, height, fontSize);
	}

	private void drawFret(boolean openString, Canvas canvas,		// Drawing material
						  int stringNum, int left, int xpos,			// Additional info
						  int height, int fontSize) {		// Sizes

		int stringTxt = stringNum + 1;

		int guessNote;
		// set when the target fret line has already been drawn
		boolean targetFretDrawn = false;

		// Thicker lines for higher string numbers: string 0 gives (int)1.9+9 = 10, and string 5
		// gives (int)11.4+9 = 20.
		int strokeWidth = (int) (stringTxt * 1.9) + 9;
		int labelShiftX;
		int labelShiftY;

		// Line size of the string
		strokePaint.setStrokeWidth(strokeWidth);

		// Compose the string and the note
		if (openString) {
			strokePaint.setColor(enabledColor);
			textPaint.setColor(enabledColor);

		} else if (quizModel.getCurrentString() == stringNum) {

			guessNote = quizModel.getGuessNote();

			// draw target fret
			if (guessNote == 0) {
				if (quizModel.isHighNote()) {
					textPaint.setColor(highlightColor);
					strokePaint.setColor(textGrayColor);
					canvas.drawLine(left,
							(int) (fontSize * 2.2),
							left,
							height - fontSize * 2,
							strokePaint);
					//draw highlighted fret
					strokePaint.setStrokeWidth(20);
					strokePaint.setColor(highlightColor);
					canvas.drawLine(left, height / 2, left, height - fontSize * 2, strokePaint);
				} else {
					textPaint.setColor(activeQuizColor);
					strokePaint.setColor(textGrayColor);
					canvas.drawLine(left,
							(int) (fontSize * 2.2),
							left,
							height - fontSize * 2,
							strokePaint);
					//draw highlighted fret
					strokePaint.setStrokeWidth(20);
					strokePaint.setColor(activeQuizColor);
					canvas.drawLine(left, (int) (fontSize * 2.2), left, height / 2, strokePaint);
				}

				targetFretDrawn = true;
			} else if (guessNote == quizModel.getCurrentNote().getNumber()) {
				strokePaint.setColor(successColor);
				textPaint.setColor(successColor);
			} else {
				strokePaint.setColor(wrongColor);
				textPaint.setColor(wrongColor);
			}
		} else {
			strokePaint.setColor(textGrayColor);
			textPaint.setColor(textGrayColor);
		}

		if (!targetFretDrawn) {
			canvas.drawLine(left,
					(int) (fontSize * 2.2),
					left,
					height - fontSize * 2,
					strokePaint);
		}

		// Calculate the size of the label of line
		labelShiftX = fontSize / 3;
		labelShiftY = 26;

		// Draw string number at x-position left
		if (quizModel.getCurrentString() == stringNum) {
			// The current string's number is drawn 1.5 times larger and shifted further left, to
			// stay centered over the wider text.
			textPaint.setTextSize(fontSize * 1.5F);
			labelShiftX = fontSize / 2;
			labelShiftY = 22;
		} else {
			textPaint.setTextSize(fontSize);
		}
		textPaint.setStrokeWidth(2);
		canvas.drawText(Integer.toString(stringTxt),
				left - labelShiftX,
				((fontSize * 2)
						- labelShiftY),
				textPaint);

		// Draw fret bell icon or statistics depending on the mode
		if (openString || quizModel.getCurrentString() != stringNum) {

			// Show the health statistics when user isn't busy
			int percentShift = (int) (fontSize / 1.8);
			textPaint.setTextSize((float) (fontSize * 0.7));
			int percent = QuizStats.getInstance().getPercent(stringNum);

			// A percentage of 0 is not drawn at all.
			if (percent > 0) {
				canvas.drawText(String.format("%d%%", percent),
						left - percentShift,
						height - fontSize,
						textPaint);
			}

		} else {

			// Show the bell icon when busy
			int size = (int) (fontSize * 1.5);
			// The bell sits at the bottom edge, centered on the string's x position.
			int top = height - size;

			if (quizModel.isHighNote()) {
				bellIconActive.setBounds(left - size / 2, top, left + size / 2, top + size);
				bellIconActive.draw(canvas);
			} else {
				bellIcon.setBounds(left - size / 2, top, left + size / 2, top + size);
				bellIcon.draw(canvas);
			}
		}
	}

	private void drawTunerString(Canvas canvas,							// Drawing dep
								 int stringNum, int left, int xpos,		// additional
								 int height,
								 int fontSize) {						// sizes

		int labelShiftX;
		int labelShiftY;

		int strokeWidth = (int) ((stringNum + 1) * 1.9) + 9;

		// Set string width
		strokePaint.setStrokeWidth(strokeWidth);

		// Tuning offset of the current string
		int cents = 0;

		if (quizModel.getCurrentString() == stringNum) {

			int filtered;

			// Reset smoothing when the note changes
			int current = quizModel.getCurrentNote().getNumber();
			// A jump of more than one note discards the smoothing history.
			if (Math.abs(current - lastNote) > 1) {
				smoothedCents = 0;
			}
			lastNote = current;

			cents = quizModel.getCurrentCents();

			// Clamped to ±99 so the label never exceeds two digits.
			if (cents > 99) {
				cents = 99;
			} else if (cents < -99) {
				cents = -99;
			}

			// Smooth out sudden changes:
			if (smoothedCents == 0) {
				filtered = cents;
			} else {
				filtered = (cents + smoothedCents) / 2;
			}
			smoothedCents = filtered;
			cents = smoothedCents;

			// When accuracy is OK set color to success string
			if (Math.abs(cents) < 13) {
				strokeWidth = 17;
				strokePaint.setColor(successColor);
				textPaint.setColor(successColor);

			} else {
				strokePaint.setColor(highlightColor);
				textPaint.setColor(highlightColor);
			}


			// No meter within ±5. Its width is |value|*screenGap/90, capped at screenGap. For
			// example, xpos 100 gives screenGap 66, so 45 gives 33 and 99 gives 72, capped to 66.
			// The meter is drawn on the side matching the sign.
			if (Math.abs(cents) > 5) {
				// Draw level meter
				int screenGap = (int) (xpos / 1.5);
				int meterWidth = Math.abs(cents) * screenGap / 90;
				meterWidth = meterWidth > screenGap ? screenGap : meterWidth;
				int leftOffset = (strokeWidth / 2);
				int meterX = cents < 0 ? (left - leftOffset - meterWidth / 2) : (left + leftOffset + meterWidth / 2);
				accentPaint.setStrokeWidth(meterWidth);
				canvas.drawLine(meterX,
						(int) (fontSize * 2.2),
						meterX,
						height - fontSize * 2,
						accentPaint);
			}

		} else {
			// Change the color of this string to enabled
			strokePaint.setColor(enabledColor);
			textPaint.setColor(enabledColor);
		}


		// Draw vertical bar
		canvas.drawLine(left,
				(int) (fontSize * 2.2),
				left,
				height - fontSize * 2,
				strokePaint);

		// Calculate the size of the label of line
		labelShiftX = fontSize / 3;
		labelShiftY = 26;

		// DOREMI names are wider, so the label is shifted further left.
		if (quizModel.getNoteNames() == QuizEngine.NoteNameStyle.DOREMI) {
			labelShiftX = (int) (fontSize / 1.4);
		}

		// Draw tuning note at x-position left
		String openNoteName = quizModel.getTuning()
				.getOpenStrings()[stringNum]
				.getNoteName(quizModel.isUseSharps(),
						quizModel.getNoteNames() != QuizEngine.NoteNameStyle.DOREMI);
		textPaint.setTextSize(fontSize);
		textPaint.setStrokeWidth(2);
		canvas.drawText(openNoteName, left - labelShiftX,
				((fontSize * 2)
						- labelShiftY)
				, textPaint);

		// Draw cents offsets
		if (quizModel.getCurrentString() == stringNum) {

			String centsText;

			int centsShift;
			int tuneDifference = Math.abs(cents);
			// Horizontal shift by label width: fontSize/4.8 for "0", /2.4 for one digit, /1.5 for
			// two digits. With fontSize 48 that is 10, 20 and 32px.
			if (cents == 0) {
				centsShift = (int) (fontSize / 4.8);
				centsText = "0";
			} else if (cents > 0) {
				centsShift = (int) (tuneDifference < 10 ? fontSize / 2.4 : fontSize / 1.5);
				// Positive values get an explicit plus. Negative values already carry their minus
				// from valueOf.
				centsText = String.format("+%d", cents);
			} else {
				centsShift = (int) (tuneDifference < 10 ? fontSize / 2.4 : fontSize / 1.5);
				centsText = String.valueOf(cents);
			}

			textPaint.setTextSize((float) (fontSize * 0.8));

			canvas.drawText(centsText, left - centsShift, height - fontSize, textPaint);
		}

	}
}
