// Part of the bundled QR scanner library com.zenbetra.quick_response_code (missing from the tree,
// written here as a working replacement): the scanner's settings. Only the member the app reads.
package com.zenbetra.quick_response_code.data;

/**
 * Scanner settings.
 */
public class Preferences {

	/**
	 * Whether preview frames are mirrored horizontally before decoding.
	 */
	public static boolean KEY_REVERSE_IMAGE = false;
}
