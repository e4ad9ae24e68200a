// Part of the bundled QR scanner library com.zenbetra.quick_response_code (missing from the tree,
// written here as a working replacement): the scanning screen's handler. It runs the decode
// thread, asks the camera for preview frames and reports decoded barcodes to the screen.
package com.zenbetra.quick_response_code;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zenbetra.quick_response_code.camera.CameraManager;

import java.util.Collection;

import jp.elbeza.ccnmsg.R;

/**
 * Lives on the screen's (main) thread. Frames go to the decode thread one at a time: a failed
 * frame asks for the next one, a decoded one stops scanning until
 * {@link #restartPreviewAndDecode()}.
 */
public final class DecoderActivityHandler extends Handler {

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final IDecoderActivity activity;
	private final DecodeThread decodeThread;
	private final CameraManager cameraManager;
	private State state;

	/**
	 * Starts the decode thread and the camera preview, and asks for the first frame.
	 *
	 * @param decodeFormats the formats to look for; null or empty means QR codes
	 * @param characterSet the character set of the barcodes, or null
	 */
	public DecoderActivityHandler(IDecoderActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet, CameraManager cameraManager) {
		this.activity = activity;
		this.decodeThread = new DecodeThread(activity, decodeFormats, characterSet, cameraManager);
		this.decodeThread.start();
		this.state = State.SUCCESS;

		this.cameraManager = cameraManager;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.auto_focus:
			if (this.state == State.PREVIEW)
				this.cameraManager.requestAutoFocus(this, R.id.auto_focus);
			break;
		case R.id.restart_preview:
			restartPreviewAndDecode();
			break;
		case R.id.decode_succeeded:
			this.state = State.SUCCESS;
			Bitmap barcode = (Bitmap) message.getData().getParcelable(DecodeThread.BARCODE_BITMAP);
			this.activity.handleDecode((Result) message.obj, barcode);
			break;
		case R.id.decode_failed:
			this.state = State.PREVIEW;
			this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), R.id.decode);
			break;
		}
	}

	/**
	 * Stops the preview and the decode thread, and drops the results still queued.
	 */
	public void quitSynchronously() {
		this.state = State.DONE;
		this.cameraManager.stopPreview();
		Message quit = Message.obtain(this.decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			this.decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	/**
	 * After a decode, asks for the next preview frame to decode and clears the viewfinder.
	 */
	public void restartPreviewAndDecode() {
		if (this.state == State.SUCCESS) {
			this.state = State.PREVIEW;
			this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), R.id.decode);
			this.cameraManager.requestAutoFocus(this, R.id.auto_focus);
			this.activity.getViewfinder().drawViewfinder();
		}
	}
}
