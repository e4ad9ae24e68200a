// Part of the bundled QR scanner library com.zenbetra.quick_response_code (missing from the tree,
// written here as a working replacement on zxing core): the screen that hosts a camera decode.
package com.zenbetra.quick_response_code;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.zenbetra.quick_response_code.camera.CameraManager;

/**
 * What {@link DecoderActivityHandler} needs from the screen that scans.
 */
public interface IDecoderActivity {

	ViewfinderView getViewfinder();

	/**
	 * @return the screen's {@link DecoderActivityHandler}, which receives the decode results
	 */
	Handler getHandler();

	CameraManager getCameraManager();

	/**
	 * Called on the handler's thread when a preview frame was decoded.
	 *
	 * @param rawResult the contents of the barcode
	 * @param barcode a greyscale bitmap of the decoded part of the frame
	 */
	void handleDecode(Result rawResult, Bitmap barcode);
}
