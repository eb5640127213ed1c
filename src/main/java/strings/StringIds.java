/*
 * Holds fixed integer string resource ids as named constants, one per label or message.
 */
package strings;

public final class StringIds {
	
	public StringIds() {}
	
	public static final int lblQuiz = 2131689476;
	
	public static final int lblTune = 2131689762;
	
	public static final int lblStart = 2131689774;
	
	public static final int msgSelectMoreNotes = 2131689775;
}
