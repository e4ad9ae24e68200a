/*
 * Stamp strip for the scaling scroller: the list holds StampModel items, each holder shows the
 * stamp's image from the icon cache at the stamp size, and holders sit with no gap between them.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.stamp.StampModel;
import jp.elbeza.ccnmsg.utility.IconImageCacheManager;

public class StampScrollerView extends
		ScaledImageScrollerView<ScalableImageView> {
	
	private IconImageCacheManager cacheManager;

	public StampScrollerView(Context context) {
		super(context);
	}

	public StampScrollerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setImageCacheManager(IconImageCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	@Override
	protected void setImage(ScalableImageView imageView, int position) {
		StampModel stamp = (StampModel) getData(position);
		int size = getContext().getResources().getDimensionPixelSize(R.dimen.cv_stamp_size);
		// setImageCacheManager must be called before setList, because setList rebinds the holders
		// through this method straight away; a missing bitmap falls back to a placeholder
		// drawable.
		Bitmap photo = cacheManager.getImageBitmapFromUrlInSize(stamp.image, imageView, size, size, false);
		if (photo != null) {
			imageView.setImageBitmap(photo);
		} else {
			imageView.setImageResource(R.drawable.img_n_no_photo_large);
		}
	}

	protected int getBaseImageSize()
	{
		return getContext().getResources().getDimensionPixelSize(R.dimen.cv_stamp_size);
	}

	
	protected int getBaseMarginSize()
	{
		return 0;
	}

	@Override
	protected void initImageHolders() {
		// Seven slots, matching the holders that the base constructor creates.
		images = new ScalableImageView[2 * SIDE_IMAGE_COUNT + 1];
	}

	@Override
	protected ScalableImageView newImageView(Context context) {
		ScalableImageView imageView = new ScalableImageView(context);
		return imageView;
	}
}
