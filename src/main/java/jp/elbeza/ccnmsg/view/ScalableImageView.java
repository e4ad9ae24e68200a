/*
 * An ImageView that measures itself as a square whose side is the bitmap's width times a scale,
 * taken from ImageSize or from a custom factor. setImageSize and setImageScale store the choice
 * and request a new layout, so onMeasure applies it.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ScalableImageView extends ImageView{
	protected ImageSize size = ImageSize.MEDIUM;
	protected float custom_scale;
	
	public enum ImageSize{
		NONE(0f),
		TINY(0.5f),
		SMALL(0.75f),
		MEDIUM(1.0f),
		LARGE(1.25f),
		HUGE(1.5f),
		CUSTOM(0.0f);
		
		private float scale;
		private ImageSize(float scale){
			this.scale = scale;
		}
		public float getScale(){
			return scale;
		}
		public float getScaledValue(float value){
			return scale * value;
		}
	}
	
	public ScalableImageView(Context context) {
		super(context);
	}
	public ScalableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Bitmap image = getBitmap();
		// With no drawable, the parent's width spec passes through unchanged and still sets the
		// height.
		if(image != null){
			
			// A zero scale, as in CUSTOM and also NONE, falls back to custom_scale. For example,
			// an 80-pixel-wide bitmap at LARGE measures 100 by 100.
			float scale = size.scale == 0.0f ? custom_scale : size.scale;
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)(image.getWidth() * scale), View.MeasureSpec.EXACTLY);
		}
		//幅の指定を高さにも使う
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
	
	private Bitmap getBitmap(){
		// Any drawable that is set must be a BitmapDrawable.
		BitmapDrawable bd = (BitmapDrawable) getDrawable();
		return bd==null ? null : ((BitmapDrawable)getDrawable()).getBitmap();
	}
	
	public void setImageSize(ImageSize size){
		this.size = size;
		requestLayout();
	}
	
	public void setImageScale(float scale){
		this.size = ImageSize.CUSTOM;
		this.custom_scale = scale;
		requestLayout();
	}
}
