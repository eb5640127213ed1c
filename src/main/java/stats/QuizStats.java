/*
 * Keeps quiz results in one process-wide instance. Session counts live only in memory, while right
 * and answered counts per string and per note number are copied to and from preferences by load
 * and save. record updates all of them at once. A later load replaces the per-string and per-note
 * counts with the stored ones.
 */
package stats;

import android.content.SharedPreferences;

import model.NotePosition;

/**
 * The quiz's results: the current session's counts, and the results per string and per note that
 * are kept in the app's preferences.
 */
public class QuizStats {

	private static QuizStats instance;

	private int correctCount = 0;
	private int answeredCount = 0;

	// Index 0 is the number right, 1 the number answered.
	private final int[][] byString = new int[2][6];
	/**
	 * One column per note number 0 to 88, the range of the frequency table.
	 */
	private final int[][] byNote = new int[2][NotePosition.frequencies.length];

	private QuizStats() {
	}

	public static QuizStats getInstance() {
		if (instance == null) {
			instance = new QuizStats();
		}
		return instance;
	}

	/** Reads the kept results and begins a new session. */
	public void load(SharedPreferences prefs) {
		// Only the session counts reset, and save never writes them, so each load starts a session
		// at zero while the kept totals carry on.
		correctCount = 0;
		answeredCount = 0;
		read(prefs, "stats_string_", byString);
		read(prefs, "stats_note_", byNote);
	}

	public void save(SharedPreferences prefs) {
		SharedPreferences.Editor e = prefs.edit();
		write(e, "stats_string_", byString);
		write(e, "stats_note_", byNote);
		// All keys go through one editor, and apply updates the in-memory preferences at once and
		// writes to disk in the background.
		e.apply();
	}

	/** Counts an answer about a note on a string; results are kept by note number. */
	public void record(boolean correct, String label, int number, int string) {
		int right = correct ? 1 : 0;
		correctCount += right;
		answeredCount += 1;
		byString[0][string] += right;
		byString[1][string] += 1;
		byNote[0][number] += right;
		byNote[1][number] += 1;
	}

	public int getCorrectCount() {
		return correctCount;
	}

	public int getAnsweredCount() {
		return answeredCount;
	}

	/** {right, answered} for string index 0 (string 1) to 5. */
	public int[] getStringResult(int string) {
		return new int[]{byString[0][string], byString[1][string]};
	}

	/** {right, answered} for a note number. */
	public int[] getNoteResult(int number) {
		return new int[]{byNote[0][number], byNote[1][number]};
	}

	/** The string's right answers in percent, 0 when it has none answered. */
	public int getPercent(int string) {
		int answered = byString[1][string];
		// Integer division rounds down: 2 right of 3 gives 66. None answered returns 0 instead of
		// dividing by zero.
		return answered == 0 ? 0 : byString[0][string] * 100 / answered;
	}

	private static void read(SharedPreferences prefs, String prefix, int[][] counts) {
		for (int i = 0; i < counts[0].length; i += 1) {
			// A missing key reads as 0, so a first run starts every count at zero. Keys are the
			// prefix, "correct" or "answered", then the index, for example "stats_note_correct45".
			counts[0][i] = prefs.getInt(prefix + "correct" + i, 0);
			counts[1][i] = prefs.getInt(prefix + "answered" + i, 0);
		}
	}

	private static void write(SharedPreferences.Editor e, String prefix, int[][] counts) {
		for (int i = 0; i < counts[0].length; i += 1) {
			e.putInt(prefix + "correct" + i, counts[0][i]);
			e.putInt(prefix + "answered" + i, counts[1][i]);
		}
	}
}
