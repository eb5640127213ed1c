/*
 * Models a pitch as an integer note number and converts between numbers, names and frequencies. A
 * static table precomputes equal-tempered frequencies for numbers 0 to 88. fromFrequency inverts
 * that table by rounding to the nearest semitone and giving the rest in cents. Names come from a
 * pitch class of 0 to 11, spelled with sharps or flats, with the letter optionally swapped for its
 * solfège syllable.
 */
package model;

/**
 * A note by its number: 69 is A at 440 Hz and 40 is the low E string, one number a semitone.
 */
public class NotePosition {

	/** The highest note that a tuning reaches: E on string 1 at the 24th fret. */
	private static final int HIGHEST_NOTE = 88;

	/** Hz by note number, from 0 up to the highest note. */
	public static final float[] frequencies = new float[HIGHEST_NOTE + 1];

	/** The largest deviation in cents that a note can show: half a semitone. */
	public static final int maxDeviation = 50;

	private static final String[] SHARP_NAMES =
			{"C", "C\u266f", "D", "D\u266f", "E", "F", "F\u266f", "G", "G\u266f", "A", "A\u266f", "B"};
	private static final String[] FLAT_NAMES =
			{"C", "D\u266d", "D", "E\u266d", "E", "F", "G\u266d", "G", "A\u266d", "A", "B\u266d", "B"};
	private static final String[] SOLFEGE = {"Do", "Re", "Mi", "Fa", "Sol", "La", "Si"};

	static {
		for (int i = 0; i < frequencies.length; i += 1) {
			// Each semitone multiplies by the twelfth root of 2 from A at 440 Hz, so number 57
			// gives 220 Hz and 45 gives 110 Hz.
			frequencies[i] = (float) (440.0 * Math.pow(2, (i - 69) / 12.0));
		}
	}

	private final int number;

	public NotePosition(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	/** The note's name in ABC with sharps and its octave, e.g. "E2" for note 40. */
	public String getLabel() {
		return getNoteName(true, true) + (number / 12 - 1);
	}

	/** For example C♯ or D♭ in ABC, Do♯ or Re♭ in Do-Re-Mi. */
	public String getNoteName(boolean useSharps, boolean abc) {
		String name = (useSharps ? SHARP_NAMES : FLAT_NAMES)[pitchClass(number)];
		if (abc) {
			return name;
		}
		// The letter's place in "CDEFGAB" picks the syllable, and the accidental after the letter
		// is kept, so flat-spelled 61, "D♭", becomes "Re♭".
		return SOLFEGE["CDEFGAB".indexOf(name.charAt(0))] + name.substring(1);
	}

	/** 0 for C up to 11 for B. */
	public static int pitchClass(int number) {
		// floorMod keeps negative numbers in 0 to 11: -1 gives 11, where % would give -1.
		return Math.floorMod(number, 12);
	}

	/**
	 * The nearest note and how far the frequency lies from it in cents; the note is -1 when the
	 * frequency is outside the table.
	 */
	public static int[] fromFrequency(float freq) {
		double semitones = 12 * Math.log(freq / 440.0) / Math.log(2);
		// A zero, negative or NaN frequency fails freq > 0, and an infinite one gives infinite
		// semitones; both return note -1.
		if (!(freq > 0) || Double.isInfinite(semitones)) {
			return new int[]{-1, 0};
		}
		// Rounding to the nearest semitone leaves about half a semitone for the cents. 110 Hz
		// gives -24 semitones, so note 45 with 0 cents. 4000 Hz gives about 107, above 88, so -1.
		long number = Math.round(semitones) + 69;
		if (number < 0 || number >= frequencies.length) {
			return new int[]{-1, 0};
		}
		int cents = (int) Math.round(1200 * Math.log(freq / frequencies[(int) number]) / Math.log(2));
		return new int[]{(int) number, cents};
	}
}
