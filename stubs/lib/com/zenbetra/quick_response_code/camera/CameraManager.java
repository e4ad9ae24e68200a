// Part of the bundled QR scanner library com.zenbetra.quick_response_code (missing from the tree,
// written here as a working replacement): drives the device camera through android.hardware.Camera
// for the decoder (preview, one-shot preview frames, auto focus) and holds the framing rectangle.
package com.zenbetra.quick_response_code.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.zenbetra.quick_response_code.PlanarYUVLuminanceSource;
import com.zenbetra.quick_response_code.data.Preferences;

import java.io.IOException;

/**
 * Opens the camera and hands single preview frames to a handler. The framing rectangle is in
 * screen pixels; {@link #getFramingRectInPreview()} maps it onto the preview frame by scaling each
 * axis by preview size / screen size.
 */
public final class CameraManager {

	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private final Point screenResolution;
	private final PreviewCallback previewCallback = new PreviewCallback();
	private final AutoFocusCallback autoFocusCallback = new AutoFocusCallback();
	private Camera camera;
	private Point cameraResolution;
	private boolean useAutoFocus;
	private boolean previewing;
	private Rect framingRect;
	private Rect framingRectInPreview;

	public CameraManager(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		this.screenResolution = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	/**
	 * Opens the camera (once) and shows its preview in the given surface.
	 *
	 * @throws IOException if the camera cannot be opened or the surface cannot be used
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		Camera theCamera = this.camera;
		if (theCamera == null) {
			theCamera = Camera.open();
			if (theCamera == null)
				throw new IOException("No camera");
			this.camera = theCamera;

			Camera.Parameters parameters = theCamera.getParameters();
			if (parameters.getSupportedFocusModes() != null
					&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				theCamera.setParameters(parameters);
			}
			String focusMode = parameters.getFocusMode();
			this.useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
					|| Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
			Camera.Size previewSize = parameters.getPreviewSize();
			this.cameraResolution = new Point(previewSize.width, previewSize.height);
			this.framingRectInPreview = null;
		}
		theCamera.setPreviewDisplay(holder);
	}

	public void closeDriver() {
		if (this.camera != null) {
			this.camera.release();
			this.camera = null;
			this.previewing = false;
			this.framingRectInPreview = null;
		}
	}

	public void startPreview() {
		if (this.camera != null && !this.previewing) {
			this.camera.startPreview();
			this.previewing = true;
		}
	}

	public void stopPreview() {
		if (this.camera != null && this.previewing) {
			if (this.useAutoFocus)
				this.camera.cancelAutoFocus();
			this.camera.stopPreview();
			this.previewCallback.setHandler(null, 0);
			this.autoFocusCallback.setHandler(null, 0);
			this.previewing = false;
		}
	}

	/**
	 * Sends the next preview frame to the handler as message {@code what} with arg1/arg2 = frame
	 * width/height and obj = the NV21 data.
	 */
	public void requestPreviewFrame(Handler handler, int what) {
		if (this.camera != null && this.previewing) {
			this.previewCallback.setHandler(handler, what);
			this.camera.setOneShotPreviewCallback(this.previewCallback);
		}
	}

	/**
	 * Starts an auto focus; when it ends, message {@code what} is sent to the handler after a pause.
	 */
	public void requestAutoFocus(Handler handler, int what) {
		if (this.camera != null && this.previewing && this.useAutoFocus) {
			this.autoFocusCallback.setHandler(handler, what);
			try {
				this.camera.autoFocus(this.autoFocusCallback);
			} catch (RuntimeException re) {
				// The camera refused; the next request tries again.
			}
		}
	}

	/**
	 * @return the open camera, or null while the driver is closed
	 */
	public Camera getCamera() {
		return this.camera;
	}

	/**
	 * @return the scanning square on the screen, or null before it is set
	 */
	public Rect getFramingRect() {
		return this.framingRect;
	}

	/**
	 * @return the scanning square in preview frame coordinates, or null while the camera is closed
	 */
	public Rect getFramingRectInPreview() {
		if (this.framingRectInPreview == null) {
			if (this.framingRect == null || this.cameraResolution == null)
				return null;
			Rect rect = new Rect(this.framingRect);
			rect.left = rect.left * this.cameraResolution.x / this.screenResolution.x;
			rect.right = rect.right * this.cameraResolution.x / this.screenResolution.x;
			rect.top = rect.top * this.cameraResolution.y / this.screenResolution.y;
			rect.bottom = rect.bottom * this.cameraResolution.y / this.screenResolution.y;
			if (!rect.intersect(0, 0, this.cameraResolution.x, this.cameraResolution.y))
				return null;
			this.framingRectInPreview = rect;
		}
		return this.framingRectInPreview;
	}

	/**
	 * Sets the scanning rectangle: width x height, centred on the screen and moved down by offsetY
	 * pixels (up when negative).
	 */
	public void setManualFramingRect(int width, int height, int offsetY) {
		int left = (this.screenResolution.x - width) / 2;
		int top = (this.screenResolution.y - height) / 2 + offsetY;
		this.framingRect = new Rect(left, top, left + width, top + height);
		this.framingRectInPreview = null;
	}

	/**
	 * @return the scanning rectangle of a preview frame, or null when there is none
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		if (rect == null)
			return null;
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), Preferences.KEY_REVERSE_IMAGE);
	}

	private final class PreviewCallback implements Camera.PreviewCallback {
		private Handler handler;
		private int what;

		void setHandler(Handler handler, int what) {
			this.handler = handler;
			this.what = what;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Handler theHandler = this.handler;
			Point resolution = cameraResolution;
			if (theHandler != null && resolution != null) {
				Message message = theHandler.obtainMessage(this.what, resolution.x, resolution.y, data);
				message.sendToTarget();
				this.handler = null;
			}
		}
	}

	private static final class AutoFocusCallback implements Camera.AutoFocusCallback {
		private Handler handler;
		private int what;

		void setHandler(Handler handler, int what) {
			this.handler = handler;
			this.what = what;
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (this.handler != null) {
				Message message = this.handler.obtainMessage(this.what, success);
				this.handler.sendMessageDelayed(message, AUTO_FOCUS_INTERVAL_MS);
				this.handler = null;
			}
		}
	}
}
