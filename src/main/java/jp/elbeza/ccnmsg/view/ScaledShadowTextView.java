/*
 * A text view that applies a shadow read from its styleable attributes, keeping the radius and
 * offsets so setShadowColor can reapply them with only the colour changed.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.elbeza.ccnmsg.R;

/*
 * テキスト・エリア
 */
public class ScaledShadowTextView extends TextView {

	private float radius, dx, dy;

	public ScaledShadowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaledShadowTextView);
		if (a != null) {
			// Styleable indexes: 0 is dx, 1 is dy, 2 is radius and 3 is colour, each defaulting to
			// 0.
			radius = a.getDimension(2, 0);
			dx = a.getDimension(0, 0);
			dy = a.getDimension(1, 0);
			int shadowColor = a.getColor(3, 0);

			setShadowLayer(radius, dx, dy, shadowColor);
		}
	}
	
	public void setShadowColor(int color) {
		setShadowLayer(radius, dx, dy, color);
	}

}
