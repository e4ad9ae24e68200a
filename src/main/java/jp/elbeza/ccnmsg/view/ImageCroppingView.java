/*
 * Shows a bitmap behind a fixed, centred guide rectangle of a set aspect ratio. The user pans with
 * one finger, pinches with two and rotates in 90-degree steps, and the image is always pushed back
 * so it keeps covering the guide. onMeasure sizes the guide from the view and the ratio, and
 * createImageMatrix fits the image to cover the guide. The touch handlers post changes onto
 * img_matrix, refresh image_bound with remapImageBound and correct edge gaps with
 * adjustSideAnchor. createClippedImage maps the guide back into bitmap pixels. In no-resize mode
 * the image fits the view width, and neither the guide nor touch input is used.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.elbeza.ccnmsg.R;

public class ImageCroppingView extends View {

	private static final int LINE_COLOR = 0xFFB93547;
	
	private Bitmap bitmap;
	
	/**
	 * When true, the image fits the view width, no guide is drawn and touches are declined.
	 */
	private boolean no_resize = false;
	private Matrix img_matrix;
	private Paint line_paint;
	private float guide_w;
	private float guide_h;
	/**
	 * Guide aspect ratio, square by default; setGuideRatio changes it only for the next onMeasure.
	 */
	private float ratio_h = 1.0f;
	private float ratio_w = 1.0f;
	/**
	 * Last single-finger position; a pan moves by the change since the previous move.
	 */
	private float lastx;
	private float lasty;
	private float view_width;
	private float view_height;
	private RectF guide_bound;
	private float guide_line_width;
	/**
	 * Finger distance at the last applied pinch scale; -1 means no pinch has started. A value of 0
	 * or more also blocks panning until ACTION_UP.
	 */
	private double last_length = -1.0;
	/**
	 * Bitmap bounds mapped into view space, refreshed by remapImageBound.
	 */
	private RectF image_bound;
	/**
	 * Rotation in degrees: 0, 90, 180 or 270.
	 */
	private float rotation;
	
	public ImageCroppingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		guide_line_width = context.getResources().getDimension(R.dimen.cv_dp_3);
		line_paint = new Paint();
		line_paint.setStrokeWidth(guide_line_width);
		line_paint.setColor(LINE_COLOR);
		line_paint.setStyle(Paint.Style.STROKE);
		
		image_bound = new RectF();
		rotation = 0.0f;
	}

	public void setImageBitmap(Bitmap b) {
		bitmap = b;
		createImageMatrix();
	}
	
	public void setGuideRatio(float w, float h) {
		ratio_w = w;
		ratio_h = h;
	}
	
	public void rotateImage() {
		
		// Wraps from 270 back to 0; rebuilding the matrix drops any pan or zoom.
		rotation += 90.0f;
		if( rotation >= 360.0f ) {
			rotation = 0.0f;
		}
		createImageMatrix();
		invalidate();
	}
	
	public float getRotation() {
		return rotation;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		
		view_width = MeasureSpec.getSize(widthMeasureSpec);
		view_height = MeasureSpec.getSize(heightMeasureSpec);

		// A view at least as tall as wide starts from the full width; otherwise it starts from the
		// full height, and the other side shrinks if the ratio overflows it. Example: view
		// 1080x1920 with ratio 4:3 gives a 1080x810 guide.
		if( view_height >= view_width ){
			guide_w = view_width;
			guide_h = ratio_h * guide_w / ratio_w;
			if( guide_h > view_height ){
				guide_h = view_height;
				guide_w = ratio_w * guide_h / ratio_h;
			}
		}
		else {
			guide_h = view_height;
			guide_w = ratio_w * guide_h / ratio_h;
			if( guide_w > view_width ){
				guide_w = view_width;
				guide_h = ratio_h * guide_w / ratio_w;
			}
		}
		
		if( guide_bound == null ){
			guide_bound = new RectF();
		}
		float center_x = view_width / 2f;
		float center_y = view_height / 2f;
		float width_half = guide_w / 2f;
		float height_half = guide_h / 2f;
		
		guide_bound.left = center_x-width_half;
		guide_bound.right = center_x+width_half;
		guide_bound.top = center_y-height_half;
		guide_bound.bottom = center_y+height_half;
		
		createImageMatrix();
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void createImageMatrix() {
		
		if( bitmap != null ){

			if( img_matrix == null ) {
				img_matrix = new Matrix();
			}
			img_matrix.reset();

			final int bitmap_width = bitmap.getWidth();
			final int bitmap_height = bitmap.getHeight();

			// Centre first, then scale and rotate about the view centre.
			img_matrix.setTranslate((view_width-bitmap_width)/2f, (view_height-bitmap_height)/2f);

			float f = 0.0f;
			if( no_resize ) {

				// At 90 or 270 degrees the bitmap's height runs along the view width.
				if( rotation == 90.0f || rotation == 270.0f ){
					f = view_width/bitmap_height;
				}
				else {
					f = view_width/bitmap_width;
				}
			}
			else if( guide_bound != null ){
				float f1;
				float f2;
				
				// f1 and f2 fill the guide's width and height; the larger one makes the image
				// cover the guide on both axes. Example: guide 1080x810 and bitmap 2000x1000 at 0
				// degrees give 0.54 and 0.81, so 0.81, and the image is 1620x810.
				if( rotation == 90.0f || rotation == 270.0f ) {
					f1 = guide_bound.width() / bitmap_height;
					f2 = guide_bound.height() / bitmap_width;
				}
				else{
					f1 = guide_bound.width() / bitmap_width;
					f2 = guide_bound.height() / bitmap_height;
				}
				
				if( f2 > f1 ){
					f = f2;
				}
				else {
					f = f1;
				}
			}
			float px = view_width / 2.0f;
			float py = view_height / 2.0f;
			
			img_matrix.postScale(f, f, px, py);
			img_matrix.postRotate(rotation, px, py);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if( !isInEditMode() ){

			canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
			
			if( bitmap != null ) {
				canvas.drawBitmap(bitmap, img_matrix, null);
			}
			
			if( !no_resize ){
				// Inset by half the stroke so the whole line is drawn inside the guide.
				float line_offset = guide_line_width / 2f;
				canvas.drawRect(guide_bound.left+line_offset, guide_bound.top+line_offset, guide_bound.right-line_offset, guide_bound.bottom-line_offset, line_paint);
			}
			
			super.onDraw(canvas);
		}
	}
	
	public void setNoResizeMode(boolean is_no_resize) {
		no_resize = is_no_resize;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Returning false declines the gesture.
		if( no_resize ) {
			return false;
		}
		
		final int action = event.getAction();
		
		if( event.getPointerCount() == 1 ){
			
			final float x = event.getX();
			final float y = event.getY();
			
			switch( action ) {
			case MotionEvent.ACTION_DOWN:
				lastx = x;
				lasty = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// Panning stays off after a pinch until ACTION_UP resets last_length.
				if( last_length < 0 ) {
					
					img_matrix.postTranslate(x-lastx, y-lasty);
					lastx = x;
					lasty = y;
					
					// Remap before anchoring, since adjustSideAnchor reads image_bound.
					remapImageBound();
					adjustSideAnchor();
					
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				last_length = -1.0;
				break;
			}
		}
		else if( event.getPointerCount() == 2 ){
			
			float f;
			
			switch( action ) {
			
			case MotionEvent.ACTION_MOVE:
				{
					float diff_x = event.getX(1) - event.getX(0);
					float diff_y = event.getY(1) - event.getY(0);
					float center_x = (event.getX(1) + event.getX(0)) / 2f;
					float center_y = (event.getY(1) + event.getY(0)) / 2f;
					double length = Math.sqrt((diff_x*diff_x)+(diff_y*diff_y));
					// The first two-finger move only records the distance.
					if( last_length < 0 ) {
						last_length = length;
					}
					else {
						// Ratio of the new distance to the last one; 300 to 330 gives 1.1.
						f = (float)(length / last_length);
						img_matrix.postScale(f, f, center_x, center_y);
						
						remapImageBound();
						
						// Undo the scaling if the image would become smaller than the guide
						if( image_bound.width() < guide_bound.width() || image_bound.height() < guide_bound.height() ){
							// Reverses the scale; last_length is kept, so the next move compares
							// with the older distance.
							f = 1f / f;
							img_matrix.postScale(f, f, center_x, center_y);
						}
						else {
							adjustSideAnchor();
							
							last_length = length;
							invalidate();
						}
					}
				}
				break;
			}
		}
		
		return true;
	}
	
	/**
	 * mapRect returns the axis-aligned bounds of the mapped bitmap rectangle, so this also works
	 * when the image is rotated.
	 */
	private void remapImageBound() {
		
		image_bound.top = image_bound.left = 0f;
		image_bound.right = bitmap.getWidth();
		image_bound.bottom = bitmap.getHeight();
		img_matrix.mapRect(image_bound);
	}
	
	/**
	 * Shifts the image so that on each axis no image edge sits inside the guide. Only one side per
	 * axis is corrected, which is enough while the image is at least the guide's size. image_bound
	 * is not updated here.
	 */
	private void adjustSideAnchor() {
		
		if( image_bound.left > guide_bound.left ){
			img_matrix.postTranslate(guide_bound.left-image_bound.left, 0f);
		}
		else if( image_bound.right < guide_bound.right ){
			img_matrix.postTranslate(guide_bound.right-image_bound.right, 0f);
		}
		if( image_bound.top > guide_bound.top ){
			img_matrix.postTranslate(0f, guide_bound.top-image_bound.top);
		}
		else if( image_bound.bottom < guide_bound.bottom ){
			img_matrix.postTranslate(0f, guide_bound.bottom-image_bound.bottom);
		}
	}
	
	public Bitmap createClippedImage(int desired_width, int desired_height) {
		
		// The inverted matrix turns the guide into bitmap pixel coordinates.
		RectF guide_rect = new RectF(guide_bound);
		
		Matrix matrix = new Matrix();
		img_matrix.invert(matrix);
		matrix.mapRect(guide_rect);
		
		float scale_ratio;
		// At 90 or 270 degrees the guide's view width matches the height of the bitmap rectangle.
		if( rotation == 90.0f || rotation == 270.0f ) {
			scale_ratio = desired_width / guide_rect.height();
		}
		else {
			scale_ratio = desired_width / guide_rect.width();
		}
		
		matrix.reset();
		matrix.setScale(scale_ratio, scale_ratio);
		// Rotates the output so it matches what was shown on screen.
		matrix.postRotate(rotation);
		
		Bitmap ret = null;
		// Any exception from createBitmap, such as a source rectangle outside the bitmap, leaves
		// null as the result.
		try {
			ret = Bitmap.createBitmap(bitmap, Math.round(guide_rect.left), Math.round(guide_rect.top), Math.round(guide_rect.width()), Math.round(guide_rect.height()), matrix, true);
		}
		catch( Exception e ){
			;
		}
		
		return ret;
	}
}
