/*
 * Supplies friend portraits to the scaled-image scroller. For each position it looks up the
 * FriendModel, loads its picture into a PortraitView through Universal Image Loader, and greys the
 * picture out when relation is 0. Image size and spacing come from dimension resources, and the
 * holder array has seven slots.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.friends.FriendModel;

public class PortraitScrollerView extends ScaledImageScrollerView<PortraitView> {	
	private ColorMatrixColorFilter gray_filter;
	/**
	 * Pictures are cached in memory and on disc. The same no-photo drawable shows while loading,
	 * for an empty path, and on failure.
	 */
	private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new SimpleBitmapDisplayer())
			.showImageForEmptyUri(R.drawable.img_n_no_photo_large) // resource or drawable
			.showImageOnFail(R.drawable.img_n_no_photo_large) // resource or drawable
			.showStubImage(R.drawable.img_n_no_photo_large)
			.build();
	
	public PortraitScrollerView(Context context) {
		this(context, null);
	}
	
	public PortraitScrollerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void setImage(ScalableImageView view, int position) {
		FriendModel friend = (FriendModel)getData(position);
		String path = "";
		
		// Relation 200 loads profile.jpg from the app's files directory, and the path stays empty
		// if that file is absent. Other friends use photourl, which also leaves the path empty
		// when it is null, so the loader shows the no-photo image.
		if(friend.relation == 200){
			File my_profile_icon_file = new File(getContext().getFilesDir(), "profile.jpg");
			if(my_profile_icon_file.exists()){
				path = "file:///" + my_profile_icon_file.getAbsolutePath();
			}
		}else if(friend.photourl != null){
			path  = friend.photourl;
		}
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(path,
				view, mDisplayImageOptions);
		
		//relation が 0 なら灰色に
		if(friend.relation == 0){
			// The saturation-0 greyscale filter is built once and shared by all views.
			if(gray_filter == null){
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0);
				gray_filter = new ColorMatrixColorFilter(cm);
			}
			
			// Other relations clear the filter, so grey set on this view by an earlier call does
			// not remain.
			view.setColorFilter(gray_filter);
		}else
			view.clearColorFilter();
	}
	
	@Override
	protected int getBaseImageSize() {
		return getContext().getResources().getDimensionPixelSize(R.dimen.cv_portrait_size_large);
	}
	
	@Override
	protected int getBaseMarginSize() {
		return getContext().getResources().getDimensionPixelSize(R.dimen.cv_margin_portrait_scroller);
	}
	
	@Override
	protected void initImageHolders() {
		images = new PortraitView[7];
	}
	
	@Override
	protected PortraitView newImageView(Context context) {
		PortraitView new_view = new PortraitView(context);
		// The placeholder shows until setImage loads a picture.
		new_view.setImageResource(R.drawable.img_n_no_photo_large);
		return new_view;
	}
}
