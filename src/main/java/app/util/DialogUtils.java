/*
 * Shows a plain message dialog whose only button, OK, dismisses it and does nothing else.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;

public final class DialogUtils {

	private DialogUtils() {}

	/** Shows the message with an OK button. */
	public static void showMessageDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
