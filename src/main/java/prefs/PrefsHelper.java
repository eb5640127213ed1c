/*
 * Opens the app's private preferences under the package name plus "_preferences", the name
 * Android's default shared preferences use, so every screen and test reads the same store.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {

	private PrefsHelper() {}

	/** The app's settings and kept statistics. */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
	}
}
