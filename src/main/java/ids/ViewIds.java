/*
 * Holds fixed integer view ids as named constants.
 */
package ids;

public final class ViewIds {
	
	public ViewIds() {}
	
	public static final int noteGlyph = 2131296352;
	
	public static final int containerQuiz = 2131296442;
	
	public static final int tunerView = 2131296503;
}
