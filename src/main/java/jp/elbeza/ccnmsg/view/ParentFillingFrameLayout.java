/*
 * Resizes itself to exactly its parent's measured width and height, once, and expects a
 * FrameLayout parent because its layout params are cast to FrameLayout's.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class ParentFillingFrameLayout extends RelativeLayout{
	public ParentFillingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Posting delays the resize until after the parent has been measured.
		post(checkAgain);
	}
	
	private Runnable checkAgain = new Runnable() {
		@Override
		public void run() {
			ViewGroup parent = (ViewGroup)getParent();
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
			params.width = parent.getMeasuredWidth();
			params.height = parent.getMeasuredHeight();
			setLayoutParams(params);
		}
	};
}
