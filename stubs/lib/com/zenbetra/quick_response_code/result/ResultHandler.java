// Part of the bundled QR scanner library com.zenbetra.quick_response_code (missing from the tree,
// written here as a working replacement): a decoded barcode as zxing core parsed it.
// Only the member the app calls.
package com.zenbetra.quick_response_code.result;

import com.google.zxing.client.result.ParsedResult;

/**
 * Gives the text of a decoded barcode for display.
 */
public class ResultHandler {

	private final ParsedResult result;

	ResultHandler(ParsedResult result) {
		this.result = result;
	}

	/**
	 * @return the parsed contents, without carriage returns
	 */
	public CharSequence getDisplayContents() {
		String contents = this.result.getDisplayResult();
		return contents.replace("\r", "");
	}
}
