/*
 * Sets a single length filter on a text view.
 */
package jp.elbeza.ccnmsg.utility;

import android.text.InputFilter;
import android.widget.TextView;

/**
 * Helpers for text input views.
 */
public class TextUtility {

	private static final String TAG = TextUtility.class.getSimpleName();

	/**
	 * Limits the input to maxLength characters; replaces any filters already set.
	 */
	public static void setInputLengthLimit(TextView view, int maxLength) {
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(maxLength);
		// Any filters set before are dropped; LengthFilter cuts typed or pasted text beyond
		// maxLength characters.
		view.setFilters(filters);
	}
}
