/*
 * Gives an ImageButton the same press and disabled tinting as AutoClickButton, but on a single
 * drawable: the background if one is set, otherwise the image. Touch down applies a translucent
 * black filter, and up, cancel or outside clears it. setEnabled applies or clears a translucent
 * white filter on that same drawable.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class AutoClickImageButton extends ImageButton
{
	private static final int DISABLE_OVERLAY_COLOR = 0x66ffffff;
	private static final int CLICK_OVERLAY_COLOR = 0x66000000;

	public AutoClickImageButton(Context context)
	{
		super(context);
	}

	public AutoClickImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if (!isEnabled()) return super.onTouchEvent(e);

		boolean changed = false;

		Drawable background = getBackground();
		if (background == null) background = getDrawable();
		// With neither drawable there is nothing to tint, but the event still goes to ImageButton.
		if (background == null) return super.onTouchEvent(e);

		switch (e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				background.setColorFilter(CLICK_OVERLAY_COLOR, PorterDuff.Mode.SRC_ATOP);
				changed = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				background.clearColorFilter();
				changed = true;
				break;
			default:
				break;
		}

		if (changed) invalidate();

		return super.onTouchEvent(e);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		Drawable background = getBackground();
		if (background == null) background = getDrawable();
		if (background != null)
		{
			if (enabled)
				background.clearColorFilter();
			else
				background.setColorFilter(DISABLE_OVERLAY_COLOR, PorterDuff.Mode.SRC_ATOP);
			invalidate();
		}
	}
}
