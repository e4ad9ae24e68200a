/*
 * ImageView whose onDraw can clip the image to the largest circle centred in the view, switched by
 * setEnableCircularClipping. init puts the view on a software layer so that clipPath takes effect.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that can clip its image to a circle (same clipping as PortraitView).
 */
public class CircularImageView extends ImageView {

	/**
	 * Reused and reset on every draw, so onDraw allocates no Path.
	 */
	private Path path;
	private boolean circular_clipping = false;

	public CircularImageView(Context context) {
		super(context);
		init();
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// clipPath needs the software layer on hardware-accelerated pipelines.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		path = new Path();
	}

	/**
	 * true draws the image clipped to a circle, false draws it as a plain ImageView.
	 */
	public void setEnableCircularClipping(boolean enable) {
		circular_clipping = enable;
		// invalidate makes the view redraw with the new setting.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(circular_clipping){
			float cx = getWidth()/2f, cy = getHeight()/2f;
			path.reset();
			// The radius is half the shorter side: a 200x100 view clips to a circle centred at
			// (100, 50) with radius 50.
			path.addCircle(cx, cy, Math.min(cx, cy), Path.Direction.CW);
			canvas.clipPath(path);
		}
		super.onDraw(canvas);
	}
}
