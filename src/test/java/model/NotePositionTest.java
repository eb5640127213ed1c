/*
 * Tests NotePosition's frequency table and note naming, and StringTuning.locate on the first
 * preset tuning; note numbers follow MIDI, so 40 is E2 and 45 is A at 110 Hz.
 */
package model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.util.GuitarTunings;

public class NotePositionTest {

	@Test
	public void frequenciesGiveTheNearestNoteAndCentsOrMinusOneOutOfRange() {
		assertArrayEquals(new int[]{45, 0}, NotePosition.fromFrequency(110f));
		// 81.46 Hz against E2's 82.41 Hz gives 1200 x log2(81.46 / 82.41), about -20.1, which
		// rounds to -20 cents.
		assertEquals(-20, NotePosition.fromFrequency(81.46f)[1]);
		assertEquals(40, NotePosition.fromFrequency(81.46f)[0]);
		assertEquals(41, NotePosition.fromFrequency(86f)[0]); // nearer to F than to E
		float top = NotePosition.frequencies[NotePosition.frequencies.length - 1];
		assertEquals(NotePosition.frequencies.length - 1, NotePosition.fromFrequency(top)[0]);
		// A factor of 1.06 is just over one semitone (about 1.0595), so this lies beyond the last
		// table entry and gives the -1 sentinel.
		assertEquals(-1, NotePosition.fromFrequency(top * 1.06f)[0]);
		assertEquals(-1, NotePosition.fromFrequency(0f)[0]);
		assertEquals(-1, NotePosition.fromFrequency(Float.NaN)[0]);
	}

	@Test
	public void locateFindsTheNearestStringAndTheSideOfIt() {
		StringTuning standard = GuitarTunings.tunings[0];
		assertArrayEquals(new int[]{5, 0}, standard.locate(40));
		assertArrayEquals(new int[]{5, -1}, standard.locate(38));
		// locate returns {string index, side}: 47 is nearer to string 4's note and lies above it,
		// while 48 is nearer to string 3's note and lies below it.
		assertArrayEquals(new int[]{4, 1}, standard.locate(47));
		assertArrayEquals(new int[]{3, -1}, standard.locate(48));
		assertArrayEquals(new int[]{0, 1}, standard.locate(80));
		assertEquals(-1, standard.locate(-1)[0]);
	}

	@Test
	public void namesFollowSharpsOrFlatsAndAbcOrDoReMi() {
		NotePosition cSharp = new NotePosition(61);
		assertEquals("C\u266f", cSharp.getNoteName(true, true));
		assertEquals("D\u266d", cSharp.getNoteName(false, true));
		assertEquals("Do\u266f", cSharp.getNoteName(true, false));
		assertEquals("Re\u266d", cSharp.getNoteName(false, false));
		assertEquals("Sol", new NotePosition(43).getNoteName(true, false));
		assertEquals("E2", new NotePosition(40).getLabel());
		assertEquals(4, NotePosition.pitchClass(40));
	}
}
