/*
 * A button that reads shadow radius, offsets and colour from the ScaledShadowTextView styleable in
 * its layout attributes and applies them as a text shadow when it is constructed.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import jp.elbeza.ccnmsg.R;

public class ScaledShadowTextButton extends AutoClickButton {

	public ScaledShadowTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaledShadowTextView);
		if (a != null) {
			float shadowRadius = a.getDimension(2, 0);
			float shadowDx = a.getDimension(0, 0);
			float shadowDy = a.getDimension(1, 0);
			int shadowColor = a.getColor(3, 0);
			
			setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
		}
		
	}

}
