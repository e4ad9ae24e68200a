/*
 * Draws a filled pie wedge that starts at twelve o'clock and sweeps clockwise by the angle given
 * to setAngle, stretched over the view's measured bounds, in a color taken from a layout attribute
 * or red by default.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.elbeza.ccnmsg.R;

public class PieShapeView extends View {
	private RectF oval = null;
	private float sweepAngle = 0.0f;
	private Paint paint;
	
	public PieShapeView(Context context) {
		super(context);
		
		createPaint(Color.RED);
	}
	public PieShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.PieShapeView);
		if(attrArray != null){
			// The color is read from attribute index 0 of the PieShapeView styleable.
			createPaint(attrArray.getColor(0, Color.RED));
			
			attrArray.recycle();
		}
	}
	
	private void createPaint(int color){
		paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if(oval == null)
			oval = new RectF();
		// Left and top stay 0, so the oval spans from the origin to the measured width and height.
		oval.right = w;
		oval.bottom = h;
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// -90 degrees is the top, so setAngle(90) fills the quarter from twelve to three o'clock
		// and 360 fills a full disc.
		canvas.drawArc(oval, -90.0f, sweepAngle, true, paint);
	}
	
	public void setAngle(float angle){
		sweepAngle = angle;
		invalidate();
	}
}
