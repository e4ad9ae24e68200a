/*
 * An ImageView that can also draw a text string, horizontally centred near the bottom. The text is
 * drawn before super.onDraw, so the image's drawable is painted over it and the text shows only
 * where the drawable is transparent or absent.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.elbeza.ccnmsg.R;

/**
 * Initial image view
 */
public class InitialImageView extends ImageView {

	/** The initial text color : #C8C8C8 */
	private static final int INITIAL_TEXT_COLOR = 0xFFC8C8C8;
	
	/**
	 * Text to draw; null draws nothing extra.
	 */
	private String initial;
	private Paint initial_paint;
	
	public InitialImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initial = null;
		initial_paint = null;
	}

	public InitialImageView(Context context) {
		super(context);
		initial = null;
		initial_paint = null;
	}

	/**
	 * Set the initial
	 * @param str the initial
	 */
	public void setInitial(String str) {
		initial = str;
		// Redraws so the new text appears.
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas){

		if( initial != null ) {
			// The paint is created on the first draw with text and reused afterwards.
			if( initial_paint == null ) {
				initial_paint = new Paint();
				initial_paint.setColor(INITIAL_TEXT_COLOR);
				initial_paint.setTextAlign(Paint.Align.CENTER);
				final float ts = getContext().getResources().getDimension(R.dimen.cv_portrait_initial_text); 
				initial_paint.setTextSize(ts);
				initial_paint.setAntiAlias(true);
			}
			
			final int x = getWidth()/2;
			// The baseline sits half a text size above the bottom. Example: height 200 and text
			// size 40 give 180.
			final int y = (int) (getHeight()-(initial_paint.getTextSize()/2f));
			
			canvas.drawText(initial, x, y, initial_paint);
		}
		
		super.onDraw(canvas);
	}
	
}
