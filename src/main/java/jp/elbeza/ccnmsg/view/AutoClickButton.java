/*
 * A Button that tints itself while pressed and pales while disabled, using colour filters. On
 * touch down it lays a translucent black over the background and every compound drawable. On up,
 * cancel or outside it clears those filters, then hands the event to Button for normal click
 * handling. setEnabled applies or clears a translucent white over the background only.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class AutoClickButton extends Button
{
	/**
	 * Alpha 0x66 is about 40 percent; SRC_ATOP draws the colour only over the drawable's existing
	 * pixels.
	 */
	private static final int DISABLE_OVERLAY_COLOR = 0x66ffffff;
	private static final int CLICK_OVERLAY_COLOR = 0x66000000;

	public AutoClickButton(Context context)
	{
		super(context);
	}

	public AutoClickButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// A disabled button keeps its white filter, because the press tint is skipped here.
		if (!isEnabled()) return super.onTouchEvent(e);

		Drawable background = getBackground();
		Drawable[] drawables = getCompoundDrawables();
		boolean changed = false;

		switch (e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (background != null)
				{
					background.setColorFilter(CLICK_OVERLAY_COLOR, PorterDuff.Mode.SRC_ATOP);
					changed = true;
				}
				if (drawables != null)
				{
					for (Drawable drawable : drawables)
					{
						if (drawable != null)
						{
							drawable.setColorFilter(CLICK_OVERLAY_COLOR, PorterDuff.Mode.SRC_ATOP);
							changed = true;
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				if (background != null)
				{
					background.clearColorFilter();
					changed = true;
				}
				if (drawables != null)
				{
					for (Drawable drawable : drawables)
					{
						if (drawable != null)
						{
							drawable.clearColorFilter();
							changed = true;
						}
					}
				}
				break;
			default:
				break;
		}

		if (changed) invalidate();

		// Every event still reaches Button, so click listeners fire as usual.
		return super.onTouchEvent(e);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		Drawable background = getBackground();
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
