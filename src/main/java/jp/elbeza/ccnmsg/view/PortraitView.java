/*
 * Shows an image clipped to a circle with a thin grey outline. When edit mode is on, a translucent
 * bar across the bottom quarter carries an edit caption in shadowed white text. Size and edit mode
 * come from layout attributes, and the size scale also drives getPortraitPixelSize. Nothing is
 * drawn when the layout editor renders the view.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import jp.elbeza.ccnmsg.R;

public class PortraitView extends ScalableImageView {
	private Path path;
	private Paint paint, button_paint, button_text_paint;
	private String edit_label;
	private boolean in_edit_mode = false;
	
	public PortraitView(Context context) {
		super(context);
		init(context);
	}
	
	public PortraitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.PortraitView);
		if(attrArray != null){
			// Attribute 0 is an ImageSize ordinal with MEDIUM as the default, and attribute 1
			// turns on the edit bar. Both are read before init, so the label gets loaded.
			size = ImageSize.values()[attrArray.getInt(0, ImageSize.MEDIUM.ordinal())];
			
			in_edit_mode = attrArray.getBoolean(1, false);
		}
		init(context);
	}
	
	private void init(Context context){
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			// A software layer lets canvas.clipPath in onDraw work when hardware acceleration is
			// on.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if(in_edit_mode)
			edit_label = context.getString(R.string.l_common_edit);
		
		setScaleType(ScaleType.FIT_CENTER);
		
		path = new Path();
		
		paint = new Paint();
		paint.setColor(0xFFC6C6C6);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(context.getResources().getDimension(R.dimen.cv_dp_1));
	}
	
	public int getPortraitPixelSize(){
		// For example, LARGE gives 1.25 times the base portrait dimension.
		return (int)((float)getContext().getResources().getDimensionPixelSize(R.dimen.cv_portrait_size) * size.getScale());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(!isInEditMode()){
			float cx = getWidth()/2f, cy = getHeight()/2f;
			// Subtracting 1 keeps the outline inside the view.
			float radius = Math.min(cx, cy) - 1f;
			// The unclipped bounds are kept so the clip can be restored before the outline is
			// drawn.
			Rect bound = canvas.getClipBounds();
			path.reset();
			path.addCircle(cx, cy, radius, Path.Direction.CW);
			canvas.clipPath(path);
			super.onDraw(canvas);
			
			
			if(in_edit_mode){
				if(button_paint == null){
					button_paint = new Paint();
					button_paint.setColor(0x55000000);
					button_text_paint = new Paint();
					button_text_paint.setColor(Color.WHITE);
					button_text_paint.setTextAlign(Paint.Align.CENTER);
					float text_size = getContext().getResources().getDimension(R.dimen.cv_portrait_edit_text);
					button_text_paint.setTextSize(text_size);
					button_text_paint.setAntiAlias(true);
				}
				
				int button_height = getHeight() / 4;
				canvas.drawRect(0, getHeight() - button_height, getWidth(), getHeight(), button_paint);
				// The label is drawn twice: first in translucent black one pixel lower as a
				// shadow, then in white.
				button_text_paint.setColor(0x99000000);
				
				//高さを中央揃えに
				int y_pos = (int) (getHeight() -
						getContext().getResources().getDimension(R.dimen.cv_portrait_edit_offset) - 
						(button_height - button_text_paint.getTextSize()) / 2f);
				// For a height of 200, the bar is 50 tall. With text size 20, the baseline sits 15
				// pixels above the bottom, less the edit offset dimension.
				canvas.drawText(edit_label, cx, y_pos + 1f, button_text_paint);
				button_text_paint.setColor(Color.WHITE);
				canvas.drawText(edit_label, cx, y_pos, button_text_paint);
			}
			
			// REPLACE restores the full clip, so the stroke, which straddles the circle's edge, is
			// not cut off by the circular clip.
			canvas.clipRect(bound, Region.Op.REPLACE);
			canvas.drawCircle(cx, cy, radius, paint);
		}
	}
	
	
}
