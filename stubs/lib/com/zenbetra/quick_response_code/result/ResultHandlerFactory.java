// Part of the bundled QR scanner library com.zenbetra.quick_response_code (missing from the tree,
// written here as a working replacement): makes the ResultHandler of a decoded barcode, parsed
// with zxing core's ResultParser. Only the member the app calls.
package com.zenbetra.quick_response_code.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

/**
 * Makes the handler of a decode result.
 */
public final class ResultHandlerFactory {

	private ResultHandlerFactory() { }

	public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
		// This ignores the activity and always gives one plain handler, whereas zxing's factory
		// picks a handler subclass by the parsed result's type.
		return new ResultHandler(ResultParser.parseResult(rawResult));
	}
}
