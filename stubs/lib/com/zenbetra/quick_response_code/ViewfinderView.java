// Part of the bundled QR scanner library com.zenbetra.quick_response_code (missing from the tree,
// written here as a working replacement): the overlay above the camera preview.
package com.zenbetra.quick_response_code;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.zenbetra.quick_response_code.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

import jp.elbeza.ccnmsg.R;

/**
 * Dims everything outside the camera manager's framing rectangle and draws the frame, a laser line
 * across its middle and the possible result points the decoder found.
 */
public final class ViewfinderView extends View {

	private static final int MAX_RESULT_POINTS = 20;
	private static final int POINT_SIZE = 6;

	private final Paint paint;
	private final int maskColor;
	private final int frameColor;
	private final int laserColor;
	private final int resultPointColor;
	private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
	private CameraManager cameraManager;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.maskColor = getResources().getColor(R.color.viewfinder_mask);
		this.frameColor = getResources().getColor(R.color.viewfinder_frame);
		this.laserColor = getResources().getColor(R.color.viewfinder_laser);
		this.resultPointColor = getResources().getColor(R.color.possible_result_points);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (this.cameraManager == null)
			return;
		Rect frame = this.cameraManager.getFramingRect();
		if (frame == null)
			return;
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		this.paint.setColor(this.maskColor);
		canvas.drawRect(0, 0, width, frame.top, this.paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, this.paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, this.paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, this.paint);

		this.paint.setColor(this.frameColor);
		canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, this.paint);
		canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, this.paint);
		canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, this.paint);
		canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, this.paint);

		this.paint.setColor(this.laserColor);
		int middle = frame.height() / 2 + frame.top;
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, this.paint);

		Rect previewFrame = this.cameraManager.getFramingRectInPreview();
		if (previewFrame != null) {
			float scaleX = frame.width() / (float) previewFrame.width();
			float scaleY = frame.height() / (float) previewFrame.height();
			this.paint.setColor(this.resultPointColor);
			synchronized (this.possibleResultPoints) {
				for (ResultPoint point : this.possibleResultPoints) {
					canvas.drawCircle(frame.left + (int) (point.getX() * scaleX), frame.top + (int) (point.getY() * scaleY), POINT_SIZE, this.paint);
				}
			}
		}
	}

	/**
	 * Clears the points of the last frame and redraws.
	 */
	public void drawViewfinder() {
		synchronized (this.possibleResultPoints) {
			this.possibleResultPoints.clear();
		}
		invalidate();
	}

	/**
	 * Called from the decode thread with a point of a possible barcode (crop coordinates).
	 */
	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (this.possibleResultPoints) {
			this.possibleResultPoints.add(point);
			if (this.possibleResultPoints.size() > MAX_RESULT_POINTS)
				this.possibleResultPoints.remove(0);
		}
		postInvalidate();
	}
}
