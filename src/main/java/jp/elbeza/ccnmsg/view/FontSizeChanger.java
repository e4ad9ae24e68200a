/*
 * A popup control that sweeps a font size from 14 up to 48 while a touch is held, drawing a red
 * radius and arc that turn a quarter circle as the size grows. startChanging records the start
 * time and posts a message. The Handler then recomputes the size from elapsed time, rotates the
 * inner RotatingImageView and reports the size, reposting itself until the sweep completes; after
 * that the arrow wobbles near 90 degrees. A touch up, cancel or outside stops the loop, reports
 * the last size through onFontSet and hides the view. view_size, taken from the background's
 * intrinsic width, scales the unit-square paths.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.elbeza.ccnmsg.R;

public class FontSizeChanger extends FrameLayout {
	private static final float ROTATION_ANGLE = 90;
	private static final float FONT_SIZE_DIFFERENCE = 48 - 14;
	private static final long ANIMATION_DURATION = 700;
	private int view_size;
	private Interpolator interpolator = new AnticipateOvershootInterpolator();
	private boolean changing = false;
	private long init_time;
	private TextView button;
	private float size;
	private OnFontSetListener listener;

	/**
	 * Each message reposts itself with no delay, so updates run as fast as the looper delivers
	 * them until changing is false or t reaches 1.
	 */
	private Handler animationHandler = new Handler() {

		@Override
		 public void handleMessage(Message msg) {
			 if(changing) {
				 long diff = System.currentTimeMillis() - init_time;

				 // t is linear time over 700 ms, then bent twice: above 0.5 it advances at half
				 // speed, and above 0.75 at a third of that. E.g. at 1400 ms the raw t of 2.0
				 // becomes 1.25, then 0.9167; t reaches 1 only at a raw 2.5, after 1750 ms.
				 float t = (float)diff / FontSizeChanger.ANIMATION_DURATION;

				 // 進むにつれて変化を緩やかにする
				 if(t > 0.5f) {
					t -= 0.5f;
					t = 0.5f + t / 2.0f;
				 }
				 if(t > 0.75f) {
				 	t = 0.75f + (t - 0.75f) / 3.0f;
				 }
				 if(t > 1.0f) t = 1.0f;

				 // Size is linear in t from 14 to 48; at t 0.9167 it is about 45.2.
				 size = 14 + FONT_SIZE_DIFFERENCE * t;

				 // At t 1 the message chain ends without a last onFontChanging call; the size, now
				 // 48, is delivered by onFontSet when the touch ends.
				 if(t < 1.0f) {
					 arrow.rotate(ROTATION_ANGLE * t);
					 sendEmptyMessage(1);
					 if(listener != null) listener.onFontChanging(size);
				 } else {
					 arrow.finishAnimation();
				 }
			 }
		}
	};

	/**
	 * Draws in a unit square scaled by bMatrix to view_size pixels: a radius from the centre to
	 * the left edge and the lower half of a circle, both turned together by matrix.
	 */
	private class RotatingImageView extends View {
		private Matrix matrix;
		private Path arrow;
		private Paint arrowPaint;

		private Path trace;
		private Paint tracePaint;
		private Path dArrow;
		private Path dTrace;
		private Matrix bMatrix;

		private float center;

	    /* セットアップ */
	    public RotatingImageView(Context context) {
	        super(context);

	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    	}

	        // Reads view_size, so the outer view must set it before building this one; the
	        // division is on ints, e.g. 101 gives 50.
	        center = view_size / 2;
	        bMatrix = new Matrix();
	        bMatrix.setScale(view_size, view_size);

	        dArrow = new Path();
	        dTrace = new Path();

	        arrow = new Path();
	        arrow.moveTo(0.5f, 0.5f);
	        arrow.lineTo(0, 0.5f);
	        arrowPaint = new Paint();
	        arrowPaint.setColor(0xFFBB3648);
	        arrowPaint.setStrokeWidth(2);
	        arrowPaint.setStyle(Paint.Style.STROKE);
	        arrowPaint.setAntiAlias(true);

	        trace = new Path();
	        trace.addArc(new RectF(0.02f, 0.02f, 0.98f, 0.98f), 0, 180);
	        tracePaint = new Paint();
	        tracePaint.setColor(0xFFBB3648);
	        tracePaint.setStrokeWidth(8);
	        tracePaint.setStyle(Paint.Style.STROKE);
	        tracePaint.setAntiAlias(true);

	        matrix = new Matrix();
	    }

	    public void rotate(float angle) {
	    	matrix.setRotate(angle, center, center);
	    	invalidate();
	    }

	    /**
	     * Resets the rotation and stops any wobble left from an earlier sweep.
	     */
	    public void beginAnimation() {
	    	matrix.setRotate(0, center, center);
	    	bounce_init_time = 0;
	    }

	    public void finishAnimation() {
	    	bounce_init_time = System.currentTimeMillis();
	    	invalidate();
	    }

	    private long bounce_init_time = 0;
	    private static final long BOUNCE_DURATION = 200;
	    private static final float BOUNCE_ANGLE = 5;

	    /* 描画 */
	    @Override
	    public void draw(Canvas canvas) {
	        super.draw(canvas);

	        // After finishAnimation each frame sets the angle to 90 minus a small wobble. dt
	        // cycles every 200 ms, and how far the overshoot interpolator departs from linear
	        // time, times 5 degrees, offsets the angle. postInvalidate keeps requesting frames
	        // while bounce_init_time is nonzero.
	        if(bounce_init_time > 0) {
	        	long dt = (System.currentTimeMillis() - bounce_init_time) % BOUNCE_DURATION;
	            float tRatio = (float)dt / BOUNCE_DURATION;
	            float ratio = interpolator.getInterpolation(tRatio);
	            matrix.setRotate(ROTATION_ANGLE - BOUNCE_ANGLE * (ratio - tRatio), center, center);
	            postInvalidate();
	        }

	        // The shapes are rebuilt from the unit paths every frame, so transforms never pile up
	        // across frames.
	        arrow.transform(bMatrix, dArrow);
	        trace.transform(bMatrix, dTrace);
	        dArrow.transform(matrix);
	        dTrace.transform(matrix);
	        canvas.drawPath(dArrow, arrowPaint);
	        canvas.drawPath(dTrace, tracePaint);
	    }
	}

	public FontSizeChanger(Context context) {
		super(context);
		init(context);
	}

	public FontSizeChanger(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private RotatingImageView arrow;

	private void init(Context context) {
		setBackgroundResource(R.drawable.bgi_n_font_changer);

		// view_size must be set before RotatingImageView is built, because its constructor reads
		// it.
		view_size = getBackground().getIntrinsicWidth();

		arrow = new RotatingImageView(context);

		FrameLayout.LayoutParams params;

		params = new FrameLayout.LayoutParams(view_size, view_size);
		addView(arrow, params);
	}

	/**
	 * Anchors to the bottom right and uses negative margins to centre this view on a target, where
	 * location holds its x and y, outRect its size and windowRect the window. The parent must be a
	 * FrameLayout for the cast to work. E.g. view_size 200 and a target 100 wide at x 300 in a 480
	 * window leave an 80 gap, so rightMargin is -((200 - 100) / 2 - 80) = 30, centring both at
	 * 350.
	 */
	public void setPosition(int[] location, Rect outRect, Rect windowRect) {
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) getLayoutParams();
		flp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		flp.rightMargin = -((view_size - outRect.width()) / 2 - (windowRect.width() - location[0] - outRect.width()));
		flp.bottomMargin = -((view_size - outRect.height()) / 2 - (windowRect.bottom - location[1] - outRect.height()));
		setLayoutParams(flp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch(e.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			// Clearing changing makes the Handler stop at its next message.
			changing = false;
			if(listener != null) listener.onFontSet(size);
			setVisibility(View.GONE);
			break;
		}
		return super.onTouchEvent(e);
	}

	public void startChanging() {
		// Ignored while a sweep is running, so repeated calls do not restart the timer.
		if(!changing) {
			changing = true;
			size = 14;
			init_time = System.currentTimeMillis();
			arrow.beginAnimation();
			animationHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * onFontChanging is called on each animation step with the current size, and onFontSet when
	 * the touch ends.
	 */
	public interface OnFontSetListener {
		public void onFontChanging(float size);
		public void onFontSet(float size);
	}

	public void setOnFontSetListener(OnFontSetListener listener) {
		this.listener = listener;
	}
}
