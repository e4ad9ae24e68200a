/*
 * Shows a bitmap scaled to the view's width and centred, lays a translucent square guide with a
 * handle on each corner over it, and cuts the guided area out of the bitmap. setImageBitmap must
 * be called before the view is measured, because onMeasure builds all the drawing state from the
 * bitmap: the bitmap-to-view matrix, a pre-scaled copy with its top-left position, and the
 * starting guide square. onDraw paints that state. onTouchEvent snapshots the guide on ACTION_DOWN
 * and picks the grabbed part with isButtonPressed. Each move then passes the total offset since
 * the down to doMoveAction, which rebuilds the guide from the snapshot. createClippedImage inverts
 * the matrix to turn the guide into bitmap pixels.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.elbeza.ccnmsg.R;

/**
 * Image clipping view
 */
public class ImageClippingView extends View {
	
	/** Line color : #b93547 */
	private static final int LINE_COLOR = 0xFFB93547;
	/** Fill color : #22000000 */
	private static final int FILL_COLOR = 0x22000000;
	
	/**
	 * Part of the guide grabbed by the current gesture; NONE makes move events do nothing.
	 */
	private enum ControlButton {
		NONE,
		LEFT_TOP,
		RIGHT_TOP,
		LEFT_BOTTOM,
		RIGHT_BOTTOM,
		GUIDE_BOX
	}
	/**
	 * Set on ACTION_DOWN by isButtonPressed and reset to NONE on ACTION_UP.
	 */
	private ControlButton last_pressed = ControlButton.NONE;
	
	private Paint line_paint;
	private Paint fill_paint;
	/**
	 * Half the handle size: the distance from a corner to the edge of its handle and also the hit
	 * radius in isButtonPressed.
	 */
	private int button_half_size;
	/**
	 * Full handle size, also the smallest side a corner drag can shrink the guide to.
	 */
	private int button_full_size;
	/**
	 * Drawn on the top-left and bottom-right corners.
	 */
	private Drawable guide_button_rd2lu;
	/**
	 * Drawn on the bottom-left and top-right corners.
	 */
	private Drawable guide_button_ld2ru;
	private Bitmap bitmap;
	/**
	 * Maps original bitmap pixels to view coordinates; read only in createClippedImage, inverted.
	 */
	private Matrix img_matrix;
	/**
	 * View width divided by bitmap width, set in onMeasure.
	 */
	private float image_scale;
	/**
	 * View-space top-left of temp_bitmap_bg; with that bitmap's width and height it bounds every
	 * guide move.
	 */
	private float bitmap_left;
	private float bitmap_top;
	/**
	 * Scaled copy of the bitmap drawn on each frame; created on the first measure with a bitmap
	 * and released on detach.
	 */
	private Bitmap temp_bitmap_bg;
	private Matrix temp_bg_matrix;
	/**
	 * Guide square in view coordinates.
	 */
	private RectF guide_rect;
	
	/**
	 * Touch position at ACTION_DOWN; moves are measured from here, not from the previous event.
	 */
	private float initx;
	private float inity;
	/**
	 * Copy of guide_rect taken at ACTION_DOWN; each move rebuilds the guide from it, so clamping
	 * does not build up over events.
	 */
	private RectF touch_init_rect;
	
	public ImageClippingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		guide_button_ld2ru = context.getResources().getDrawable(R.drawable.btn_n_image_guide_ld2ru);
		guide_button_rd2lu = context.getResources().getDrawable(R.drawable.btn_n_image_guide_rd2lu);
		button_full_size = context.getResources().getDimensionPixelSize(R.dimen.cv_image_clipper_button_size);
		// Integer division, so an odd size such as 45 gives 22.
		button_half_size = button_full_size / 2;
		
		line_paint = new Paint();
		line_paint.setStrokeWidth(context.getResources().getDimension(R.dimen.cv_dp_3));
		line_paint.setColor(LINE_COLOR);
		line_paint.setStyle(Paint.Style.STROKE);
		
		fill_paint = new Paint();
		fill_paint.setColor(FILL_COLOR);
		fill_paint.setStyle(Paint.Style.FILL);
		
	}

	/**
	 * Set the bitmap that is shown in this view
	 * 
	 * @param b - bitmap of image
	 */
	public void setImageBitmap(Bitmap b) {
		// Only stores the bitmap; all derived state is computed on the next onMeasure.
		bitmap = b;
	}
	
	/**
	 * Does nothing; rotation is not supported by this view
	 */
	public void rotateImage() {
		;
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();

		// Frees the scaled copy's pixels; nulling the field lets a later onMeasure create it
		// again.
		if( temp_bitmap_bg != null && !temp_bitmap_bg.isRecycled()){
			temp_bitmap_bg.recycle();
		}
		temp_bitmap_bg = null;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		if( bitmap != null ){
			if( img_matrix == null ){
				img_matrix = new Matrix();
			}
			// Cleared because the same matrix is reused on every measure pass.
			img_matrix.reset();
			
			final int view_width = MeasureSpec.getSize(widthMeasureSpec);
			final int view_height = MeasureSpec.getSize(heightMeasureSpec);
			
			int bitmap_width = bitmap.getWidth();
			int bitmap_height = bitmap.getHeight();
			
			// Centres the bitmap at natural size, then scales it about the view centre. Example:
			// view 1080x1920, bitmap 540x960 gives translate (270,480), scale 2, and the bitmap
			// then covers (0,0)-(1080,1920).
			img_matrix.setTranslate((view_width-bitmap_width)/2, (view_height-bitmap_height)/2);
			// Fits the width; the same factor is used for the height, which can end up larger or
			// smaller than the view.
			image_scale = ((float)view_width)/((float)bitmap_width);
			img_matrix.postScale(image_scale, image_scale, view_width/2, view_height/2);
			
			bitmap_width = (int)(bitmap.getWidth() * image_scale);
			bitmap_height = (int)(bitmap.getHeight() * image_scale);
			// Made only when absent, so later measure passes reuse the first copy.
			if( temp_bitmap_bg == null ){
				temp_bitmap_bg = Bitmap.createScaledBitmap(bitmap, bitmap_width, bitmap_height, true);
			}
			
			if( temp_bg_matrix == null ){
				temp_bg_matrix = new Matrix();
			}
			temp_bg_matrix.reset();
			
			bitmap_left = (view_width-bitmap_width)/2;
			bitmap_top = (view_height-bitmap_height)/2;
			temp_bg_matrix.setTranslate(bitmap_left, bitmap_top);
			
			if( guide_rect == null ){
				guide_rect = new RectF();
			}
			final int guide_init_size;
			// The guide side is the shorter scaled side minus one handle size, so the handles of
			// the centred square stay over the image. Example: scaled 1080x810 with 60 px handles
			// gives a side of 750.
			if( bitmap_width > bitmap_height ){
				guide_init_size = bitmap_height-button_half_size-button_half_size;
			}
			else {
				guide_init_size = bitmap_width-button_half_size-button_half_size;
			}
			
			// Centred on the view, as the image is, so the square starts inside the image.
			guide_rect.left = (view_width-guide_init_size)/2;
			guide_rect.right = guide_rect.left + guide_init_size;
			guide_rect.top = (view_height-guide_init_size)/2;
			guide_rect.bottom = guide_rect.top + guide_init_size;
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if( !isInEditMode() ) {
			
			// Clears the canvas to transparent before drawing.
			canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
			
			canvas.drawBitmap(temp_bitmap_bg, temp_bg_matrix, null);
			
			// Fill first and outline second, so the outline stays on top.
			canvas.drawRect(guide_rect, fill_paint);
			canvas.drawRect(guide_rect, line_paint);
			
			// Bottom left
			guide_button_ld2ru.setBounds((int)guide_rect.left-button_half_size, (int)guide_rect.bottom-button_half_size, (int)guide_rect.left+button_half_size, (int)guide_rect.bottom+button_half_size);
			guide_button_ld2ru.draw(canvas);
			// Top right
			guide_button_ld2ru.setBounds((int)guide_rect.right-button_half_size, (int)guide_rect.top-button_half_size, (int)guide_rect.right+button_half_size, (int)guide_rect.top+button_half_size);
			guide_button_ld2ru.draw(canvas);
			
			// Top left
			guide_button_rd2lu.setBounds((int)guide_rect.left-button_half_size, (int)guide_rect.top-button_half_size, (int)guide_rect.left+button_half_size, (int)guide_rect.top+button_half_size);
			guide_button_rd2lu.draw(canvas);
			// Bottom right
			guide_button_rd2lu.setBounds((int)guide_rect.right-button_half_size, (int)guide_rect.bottom-button_half_size, (int)guide_rect.right+button_half_size, (int)guide_rect.bottom+button_half_size);
			guide_button_rd2lu.draw(canvas);
			
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// The action is not masked, so secondary-pointer down and up actions match no case and are
		// ignored.
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		
		switch( action ) {
		case MotionEvent.ACTION_DOWN:
			initx = x;
			inity = y;
			// Snapshot of the guide at the start of the gesture, used by every later move.
			touch_init_rect = new RectF(guide_rect);
			last_pressed = isButtonPressed(x, y);
			break;
		case MotionEvent.ACTION_UP:
			last_pressed = ControlButton.NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves only act when the down landed on a handle or inside the guide.
			if( last_pressed != ControlButton.NONE ){
				
				doMoveAction(x-initx, y-inity);
				invalidate();
			}
			break;
		}
		
		// Consumes every event so the view receives the whole gesture.
		return true;
	}
	
	/**
	 * Sets guide_rect from touch_init_rect plus the clamped offset since ACTION_DOWN. Corner drags
	 * use only the horizontal offset and apply it to both axes, so the square keeps equal sides.
	 * Each corner clamps first against the horizontal limits and then the vertical ones, and the
	 * vertical clamp replaces the value. Example for LEFT_TOP: left 100, top 300, bitmap_left 0,
	 * bitmap_top 200, mvx -150; the left check gives -100, top 200 passes, and the guide becomes
	 * left 0, top 200.
	 */
	private void doMoveAction(float mvx, float mvy) {
		
		float moving_distance = mvx;
		
		switch( last_pressed ){
		
		// A positive offset moves the left and top edges inward, shrinking the square, down to
		// button_full_size.
		case LEFT_TOP:
			if( touch_init_rect.left+moving_distance < bitmap_left ){
				moving_distance = bitmap_left - touch_init_rect.left;
			}
			else if( touch_init_rect.left+moving_distance > (touch_init_rect.right-button_full_size) ) {
				moving_distance = (touch_init_rect.right-button_full_size) - touch_init_rect.left;
			}
			if( touch_init_rect.top+moving_distance < bitmap_top ) {
				moving_distance = bitmap_top - touch_init_rect.top;
			}
			else if( touch_init_rect.top+moving_distance > (touch_init_rect.bottom-button_full_size) ) {
				moving_distance = (touch_init_rect.bottom-button_full_size) - touch_init_rect.top;
			}
			guide_rect.left = touch_init_rect.left + moving_distance;
			guide_rect.top = touch_init_rect.top + moving_distance;
			
			break;
		// A positive offset moves the right edge out and the top edge up by the same amount,
		// growing the square.
		case RIGHT_TOP:
			if( touch_init_rect.right+moving_distance > bitmap_left+temp_bitmap_bg.getWidth() ){
				moving_distance = bitmap_left+temp_bitmap_bg.getWidth()-touch_init_rect.right;
			}
			else if( touch_init_rect.right+moving_distance < (touch_init_rect.left+button_full_size) ){
				moving_distance = (touch_init_rect.left+button_full_size)-touch_init_rect.right;
			}
			// The top edge moves by the negative of the offset, so these checks subtract it.
			if( touch_init_rect.top-moving_distance < bitmap_top ) {
				moving_distance = touch_init_rect.top - bitmap_top;
			}
			else
			if( touch_init_rect.top-moving_distance > (touch_init_rect.bottom-button_full_size) ) {
				moving_distance = touch_init_rect.top - touch_init_rect.bottom + button_full_size;
			}
			
			guide_rect.right = touch_init_rect.right + moving_distance;
			guide_rect.top = touch_init_rect.top - moving_distance;
			
			break;
		// A positive offset moves the left edge inward and the bottom edge up, shrinking the
		// square.
		case LEFT_BOTTOM:

			if( touch_init_rect.left+moving_distance < bitmap_left ){
				moving_distance = bitmap_left - touch_init_rect.left;
			}
			else if( touch_init_rect.left+moving_distance > (touch_init_rect.right-button_full_size) ){
				moving_distance = (touch_init_rect.right-button_full_size) - touch_init_rect.left;
			}

			// The bottom edge moves by the negative of the offset, so these limits are written
			// with subtraction.
			if( touch_init_rect.bottom-moving_distance > bitmap_top+temp_bitmap_bg.getHeight() ){
				moving_distance = touch_init_rect.bottom - bitmap_top - temp_bitmap_bg.getHeight();
			}
			else if( touch_init_rect.bottom-moving_distance < (touch_init_rect.top+button_full_size) ){
				moving_distance = touch_init_rect.bottom - touch_init_rect.top - button_full_size;
			}
			
			guide_rect.left = touch_init_rect.left + moving_distance;
			guide_rect.bottom = touch_init_rect.bottom - moving_distance;
			
			break;
		// A positive offset grows the square to the right and downward.
		case RIGHT_BOTTOM:
			if( touch_init_rect.right+moving_distance > bitmap_left+temp_bitmap_bg.getWidth() ){
				moving_distance = bitmap_left+temp_bitmap_bg.getWidth() - touch_init_rect.right;
			}
			else if( touch_init_rect.right + moving_distance < (touch_init_rect.left+button_full_size) ){
				moving_distance = (touch_init_rect.left+button_full_size) - touch_init_rect.right;
			}
			
			if( touch_init_rect.bottom+moving_distance > bitmap_top+temp_bitmap_bg.getHeight() ) {
				moving_distance = bitmap_top+temp_bitmap_bg.getHeight() - touch_init_rect.bottom;
			}
			else if( touch_init_rect.bottom+moving_distance < (touch_init_rect.top+button_full_size) ) {
				moving_distance = (touch_init_rect.top+button_full_size) - touch_init_rect.bottom;
			}
			
			guide_rect.right = touch_init_rect.right + moving_distance;
			guide_rect.bottom = touch_init_rect.bottom + moving_distance;
			
			break;
		// Moves the whole box using both offsets separately and leaves its size unchanged; each
		// axis is clamped so the box stays over the image.
		case GUIDE_BOX:
			if( touch_init_rect.left+mvx < bitmap_left ){
				mvx = bitmap_left - touch_init_rect.left;
			}
			else if( touch_init_rect.right+mvx > bitmap_left+temp_bitmap_bg.getWidth() ){
				mvx = bitmap_left+temp_bitmap_bg.getWidth() - touch_init_rect.right;
			}
			if( touch_init_rect.top+mvy < bitmap_top ) {
				mvy = bitmap_top - touch_init_rect.top;
			}
			else if( touch_init_rect.bottom+mvy > bitmap_top+temp_bitmap_bg.getHeight() ) {
				mvy = bitmap_top+temp_bitmap_bg.getHeight()-touch_init_rect.bottom;
			}
			
			guide_rect.left = touch_init_rect.left+mvx;
			guide_rect.top = touch_init_rect.top+mvy;
			guide_rect.right = touch_init_rect.right+mvx;
			guide_rect.bottom = touch_init_rect.bottom+mvy;
			
			break;
		}
		
	}
	
	/**
	 * Hit-tests the corners in the order top-left, top-right, bottom-left, bottom-right, each as
	 * an open square of side button_full_size centred on the corner, and then the guide's
	 * interior. The first match wins, so a touch inside the guide near a corner grabs the corner,
	 * and overlapping handles on a small guide go to the earlier corner.
	 */
	private ControlButton isButtonPressed(float x, float y) {
		
		float diffx = guide_rect.left - x;
		float diffy = guide_rect.top - y;
		
		if( diffx < button_half_size && diffx > -button_half_size && diffy < button_half_size && diffy > -button_half_size ) {
			return ControlButton.LEFT_TOP;
		}
		
		diffx = guide_rect.right - x;
		diffy = guide_rect.top - y;
		if( diffx < button_half_size && diffx > -button_half_size && diffy < button_half_size && diffy > -button_half_size ) {
			return ControlButton.RIGHT_TOP;
		}
		diffx = guide_rect.left - x;
		diffy = guide_rect.bottom - y;
		if( diffx < button_half_size && diffx > -button_half_size && diffy < button_half_size && diffy > -button_half_size ) {
			return ControlButton.LEFT_BOTTOM;
		}
		
		diffx = guide_rect.right - x;
		diffy = guide_rect.bottom - y;
		if( diffx < button_half_size && diffx > -button_half_size && diffy < button_half_size && diffy > -button_half_size ) {
			return ControlButton.RIGHT_BOTTOM;
		}
		
		// Strict bounds, so a touch exactly on an edge outside every handle returns NONE.
		if( guide_rect.left < x && guide_rect.right > x && guide_rect.top < y && guide_rect.bottom > y ){
			return ControlButton.GUIDE_BOX;
		}
		
		return ControlButton.NONE;
	}
	
	/**
	 * Maps the guide back into original bitmap pixels with the inverse of img_matrix and scales
	 * the cut so its width is desired_width. Example: image_scale 2 and a 600 px guide cover 300
	 * bitmap pixels; desired_width 480 gives a scale of 2*480/600 = 1.6, and 300*1.6 = 480.
	 */
	public Bitmap createClippedImage(int desired_width) {
		
		Matrix image_matrix = new Matrix();
		img_matrix.invert(image_matrix);
		
		RectF clipping_rect = new RectF(guide_rect);
		image_matrix.mapRect(clipping_rect);
		
		Matrix matrix2 = new Matrix();
		final float scale_ratio = image_scale * (((float)desired_width)/((float)guide_rect.width()));
		matrix2.setScale(scale_ratio, scale_ratio);
		
		// The float rectangle is truncated to ints for the source area.
		return Bitmap.createBitmap(bitmap, (int)clipping_rect.left, (int)clipping_rect.top, (int)clipping_rect.width(), (int)clipping_rect.height(), matrix2, true);
	}
}
