// Part of the bundled QR scanner library com.zenbetra.quick_response_code (missing from the tree,
// written here as a working replacement): the thread that decodes preview frames with zxing core.
package com.zenbetra.quick_response_code;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.zenbetra.quick_response_code.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.elbeza.ccnmsg.R;

/**
 * A looper thread whose handler decodes the frames sent as {@code R.id.decode} and answers the
 * screen's handler with {@code R.id.decode_succeeded} (obj = Result, data = the crop's bitmap) or
 * {@code R.id.decode_failed}. {@code R.id.quit} ends it.
 */
final class DecodeThread extends Thread {

	static final String BARCODE_BITMAP = "barcode_bitmap";

	private final IDecoderActivity activity;
	private final CameraManager cameraManager;
	private final Map<DecodeHintType, Object> hints;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(final IDecoderActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet, CameraManager cameraManager) {
		this.activity = activity;
		this.cameraManager = cameraManager;
		this.hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats == null || decodeFormats.isEmpty())
			decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
		this.hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null)
			this.hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		this.hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
			@Override
			public void foundPossibleResultPoint(ResultPoint point) {
				ViewfinderView viewfinder = activity.getViewfinder();
				if (viewfinder != null)
					viewfinder.addPossibleResultPoint(point);
			}
		});
	}

	/**
	 * @return the decode handler, once the thread has made it
	 */
	Handler getHandler() {
		try {
			this.handlerInitLatch.await();
		} catch (InterruptedException e) {
			// continue
		}
		return this.handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		this.handler = new DecodeHandler(this.activity, this.cameraManager, this.hints);
		this.handlerInitLatch.countDown();
		Looper.loop();
	}

	private static final class DecodeHandler extends Handler {

		private final IDecoderActivity activity;
		private final CameraManager cameraManager;
		private final MultiFormatReader multiFormatReader;
		private boolean running = true;

		DecodeHandler(IDecoderActivity activity, CameraManager cameraManager, Map<DecodeHintType, Object> hints) {
			this.activity = activity;
			this.cameraManager = cameraManager;
			this.multiFormatReader = new MultiFormatReader();
			this.multiFormatReader.setHints(hints);
		}

		@Override
		public void handleMessage(Message message) {
			if (!this.running)
				return;
			switch (message.what) {
			case R.id.decode:
				decode((byte[]) message.obj, message.arg1, message.arg2);
				break;
			case R.id.quit:
				this.running = false;
				Looper.myLooper().quit();
				break;
			}
		}

		private void decode(byte[] data, int width, int height) {
			Result rawResult = null;
			PlanarYUVLuminanceSource source = this.cameraManager.buildLuminanceSource(data, width, height);
			if (source != null) {
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				try {
					rawResult = this.multiFormatReader.decodeWithState(bitmap);
				} catch (ReaderException re) {
					// no barcode in this frame
				} finally {
					this.multiFormatReader.reset();
				}
			}

			Handler activityHandler = this.activity.getHandler();
			if (activityHandler == null)
				return;
			if (rawResult != null) {
				Message message = Message.obtain(activityHandler, R.id.decode_succeeded, rawResult);
				Bundle bundle = new Bundle();
				bundle.putParcelable(BARCODE_BITMAP, source.renderCroppedGreyscaleBitmap());
				message.setData(bundle);
				message.sendToTarget();
			} else {
				Message.obtain(activityHandler, R.id.decode_failed).sendToTarget();
			}
		}
	}
}
