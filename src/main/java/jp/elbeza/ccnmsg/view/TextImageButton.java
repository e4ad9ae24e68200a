/*
 * A button that, once given a drawable resource id, draws that drawable centred at its intrinsic
 * size in place of the normal text drawing; id 0 restores ordinary drawing.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class TextImageButton extends Button {

	private int imageResourceId = 0;
	
	public TextImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setImageResource(int resourceId) {
		imageResourceId = resourceId;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (imageResourceId == 0)
			super.onDraw(canvas);
		else {
			Drawable d = getResources().getDrawable(imageResourceId);
			// Centring example: width 100 and a drawable 60 pixels wide give left 20.
			int left = (getWidth() - d.getIntrinsicWidth())/2;
			int top = (getHeight() - d.getIntrinsicHeight())/2;
			d.setBounds(left
					, top, 
					d.getIntrinsicWidth() + left, 
					d.getIntrinsicHeight() + top);
			d.draw(canvas);
			
		}
	}
}
