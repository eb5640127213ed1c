/*
 * Holds the fixed list of six-string tunings; the "tuning" setting stores an index into it, so the
 * order of rows must stay stable.
 */
package app.util;

import model.StringTuning;

/**
 * The tunings that the "tuning" setting indexes, standard tuning first.
 */
public final class GuitarTunings {

	private GuitarTunings() {}

	/**
	 * Each row lists note numbers from string 1 to string 6, so the first row runs from 64, the
	 * high E, down to 40, the low E.
	 */
	public static final StringTuning[] tunings = {
			new StringTuning(64, 59, 55, 50, 45, 40), // E A D G B E
			new StringTuning(64, 59, 55, 50, 45, 38), // drop D
			new StringTuning(63, 58, 54, 49, 44, 39), // half step down
			new StringTuning(62, 57, 53, 48, 43, 38), // whole step down
			new StringTuning(62, 57, 55, 50, 45, 38), // D A D G A D
			new StringTuning(62, 59, 55, 50, 43, 38), // open G
			new StringTuning(62, 57, 54, 50, 45, 38), // open D
	};
}
