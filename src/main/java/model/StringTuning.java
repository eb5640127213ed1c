/*
 * Holds a tuning's open notes and finds the open string nearest to a note number, as a string
 * index plus a direction.
 */
package model;

/**
 * The open notes of the six strings.
 */
public class StringTuning {

	private final NotePosition[] openStrings;

	/** Open note numbers from string 1, the thinnest, to string 6. */
	public StringTuning(int... numbers) {
		openStrings = new NotePosition[numbers.length];
		for (int i = 0; i < numbers.length; i += 1) {
			openStrings[i] = new NotePosition(numbers[i]);
		}
	}

	/** Index 0 is string 1, the thinnest. */
	public NotePosition[] getOpenStrings() {
		return openStrings;
	}

	/**
	 * The string whose open note is nearest to the note, and the direction of the note from it:
	 * 1 above, -1 below, 0 on it. A negative note, out of range, gives string -1.
	 */
	public int[] locate(int number) {
		if (number < 0) {
			return new int[]{-1, 0};
		}
		int best = 0;
		// Starts at string 1 and moves only to a strictly nearer string, so a tie keeps the
		// thinner string. In standard tuning, note 44 is 1 from 45 and 4 from 40, giving {4, -1}.
		for (int i = 1; i < openStrings.length; i += 1) {
			if (Math.abs(number - openStrings[i].getNumber())
					< Math.abs(number - openStrings[best].getNumber())) {
				best = i;
			}
		}
		return new int[]{best, Integer.signum(number - openStrings[best].getNumber())};
	}
}
