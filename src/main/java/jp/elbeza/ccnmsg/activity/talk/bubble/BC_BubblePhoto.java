/*
 * Shows a photo message as a fixed-size thumbnail clipped to a nine-patch mask, with a spinning
 * loading icon while the image loads. setContentData chooses the mask by sender side and loads the
 * thumbnail through Universal Image Loader. It prefers a local copy in the cache's photo_temp
 * directory over the remote thumbnail URL. The loader callbacks and setImageBitmap toggle
 * isLoading, which draw reads on every frame. Tapping opens SimpleViewActivity on the full image.
 * The static helpers write and locate the same photo_temp files that setContentData checks.
 */
package jp.elbeza.ccnmsg.activity.talk.bubble;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

import org.json.JSONException;
import org.json.JSONObject;

public class BC_BubblePhoto extends ImageView implements IBubbleContentView{

	
	private static CharSequence[] edit_items = null;
	private TT_TalkBubble bubble;
	
	private Path path = null;
	private NinePatchDrawable mask = null;
	/**
	 * Off-screen ARGB buffer and its canvas, created on the first draw and then reused and cleared
	 * on later frames.
	 */
	private Bitmap sketcher = null;
	private Canvas sketch_book = null;
	private PorterDuffXfermode mode;
	private Rect storedRect;
	
	/**
	 * Spinner bitmap and its transform, built on the first draw that happens while loading; the
	 * matrix keeps adding rotation across frames.
	 */
	private Bitmap loading_drawable = null;
	private Matrix matrix = null;
	
	private boolean isLoading = false;
	
	private boolean isMine;
	private TalkModels.TalkMessageModel my_data;
	private JSONObject mdata;
	private DisplayImageOptions imageOptions;
	
	
	public BC_BubblePhoto(Context con) {
		super(con);
	    imageOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 80 into photo_temp; returns false only when the file
	 * cannot be opened for writing.
	 */
	public static boolean createTempPhotoThumb(final Context context, Bitmap smallBitmap, String image_name) {
		File f = createTempPhotoThumbFile(context, image_name);
		try {
			smallBitmap.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(f));
			return true;
		} catch (FileNotFoundException e) {
			return false;
		}
	}
	
	public static File createTempPhotoThumbFile(final Context context, String image_name) {
		File dir = new File(context.getCacheDir(), "photo_temp/");
		if(!dir.exists()) dir.mkdirs();
		return new File(dir,image_name);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and uses the fixed thumbnail width and height from
		// dimension resources.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.cv_talk_photo_thumb_width), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.cv_talk_photo_thumb_height), MeasureSpec.EXACTLY));
	}
	
	@Override
	public int getType() {
		// photo message type
		return 4;
	}
	
	@Override
	public BackgroundMode getBackgroundMode() {
		return BackgroundMode.NONE;
	}

	@Override
	public void setBubble(TT_TalkBubble bubble) {
		this.bubble = bubble;
	}

	@Override
	public void setContentData(TalkModels.TalkMessageModel data, TalkRoomUiSetting.BubbleColorTheme bg_theme, final boolean isMine) {
		my_data = data;
		this.isMine = isMine;
		if(isMine) {
			mask = (NinePatchDrawable) getResources().getDrawable(R.drawable.bgi_n_photo_mask_mine);
		} else {
			mask = (NinePatchDrawable) getResources().getDrawable(R.drawable.bgi_n_photo_mask_other);
		}
		mask.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the photo already drawn in the buffer only where the mask is opaque, so
		// draw clips the image to the mask's shape.
		mask.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		try {
			mdata = new JSONObject(data.mdata).getJSONObject("photo");
			String url = null;
			String locachefile = mdata.getString("locachefile");
			if(locachefile != null) {
				// Only the file name after the last '/' is used; for example "x/y/img.jpg" is
				// looked up as photo_temp/img.jpg in this context's cache directory.
				String imagePath = locachefile.substring(locachefile.lastIndexOf('/') + 1);
				String filename = getContext().getCacheDir().toString() + "/" + "photo_temp/" + imagePath;
				File f_temp = new File(filename);
				if(f_temp.exists()) url = "file://" + filename;
			}
			// Without a local copy the remote "t_imgurl" is used; if that key is also missing, the
			// JSONException skips loading entirely.
			if(url == null) url = mdata.getString("t_imgurl");
			
			// Clears the previous image first, so the old photo is not shown while the new one
			// loads.
			setImageBitmap(null);
		    ImageLoader.getInstance().displayImage(url,this, imageOptions, new ImageLoadingListener() {
		        @Override
		        public void onLoadingStarted(String imageUri, View view) {
		              isLoading = true;
		              invalidate();
		        }
		        @Override
		        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		              isLoading = false;
		              invalidate();
		        }
		        @Override
		        public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
		              isLoading = false;
		              invalidate();
		        }
		        @Override
		        public void onLoadingCancelled(String imageUri, View view) {
		              isLoading = false;
		              invalidate();
		        }
		  });
			// This runs after displayImage, so a message whose sta is "W" keeps the spinner even
			// if a callback already cleared the flag during that call.
			if(data.sta.equals("W")) isLoading = true;
		} catch (JSONException e) {}
	}
	
	
	
	@Override
	public void onClicked(boolean inSecretMode,long lockTime) {
		// Only "imgurl" is required; when it is missing, or no bind has parsed mdata, the tap does
		// nothing.
		if(mdata != null) {
			String url = null;
			try {
				url = mdata.getString("imgurl");
			} catch (JSONException e1) {}
			if(url != null) {
				Intent intent = new Intent(getContext(), SimpleViewActivity.class);
				intent.putExtra("viewer_type", SimpleViewActivity.ViewType.IMAGE_VIEWER);
				intent.putExtra("animation_init", new int[]{R.anim.enter_from_bottom,R.anim.exit_to_back});
				intent.putExtra("animation_end", new int[]{R.anim.enter_from_back,R.anim.exit_to_bottom});
				intent.putExtra("ba_url", url);
				try {
					String local = mdata.getString("locachefile");
					// The local path is passed only when present and not the literal "null"; the
					// viewer also receives the caller's lock flag and expiry time.
					if(local != null && !local.equals("null")) intent.putExtra("ba_local_uri", local);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("ba_option", true);	
				intent.putExtra("ba_lock", inSecretMode);	
				intent.putExtra("ba_expire_time", lockTime);	
				intent.putExtra("ba_title", getContext().getString(R.string.l_talk_photo_title));
				bubble.getActivity().startActivity(intent);
			}
		}
	}

	@Override
	public boolean unlockContent(TalkModels.TalkMessageModel message) {
		return false;
	}

	@Override
	public CharSequence[] getEditItems() {
		if(edit_items == null) {
			edit_items = new CharSequence[1];
			edit_items[0] = getContext().getString(R.string.l_talk_edit_delete);
		}
		return edit_items;
	}

	@Override
	public void doEditButtonAction(int index) {
		if(index == 0) bubble.deleteBubbleMessage(true, true);
	}

	@Override
	public View getInteractiveView() {
		return null;
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		if(sketcher == null) {
			// The size is taken at the first draw, and the buffer keeps that size on later frames.
			sketcher = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			sketch_book = new Canvas(sketcher);
		}
		// Cleared every frame so that pixels from an earlier image or mask do not show through.
		sketch_book.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		
		Drawable srcDrawable = getDrawable();
		if(srcDrawable != null) {
			srcDrawable.setBounds(0,0,getWidth(),getHeight());
			srcDrawable.draw(sketch_book);
			mask.setBounds(0,0,getWidth(),getHeight());
			mask.draw(sketch_book);
		}
		canvas.drawBitmap(sketcher, 0, 0, null);
		
		if(isLoading) {
			if(loading_drawable == null) {
				loading_drawable = ((BitmapDrawable)getResources().getDrawable(R.drawable.ico_n_photo_loading)).getBitmap();
				matrix = new Matrix();
				// The translation centers the icon once; with a 200-pixel canvas and a 40-pixel
				// icon, it starts at 80,80.
				matrix.setTranslate((canvas.getWidth() - loading_drawable.getWidth()) / 2, (canvas.getHeight() - loading_drawable.getHeight()) / 2);
			}
			// Each frame adds 10 degrees around the view's center, so 36 frames make a full turn.
			// invalidate asks for the next frame for as long as isLoading stays true.
			matrix.postRotate(10,getWidth() / 2, getHeight() / 2);
			canvas.drawBitmap(loading_drawable, matrix, null);
			invalidate();
		}
		
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A real bitmap ends the loading state; null, as passed in setContentData, leaves the flag
		// untouched.
		if(bm != null) isLoading = false;
	}
	
	@Override
	public void displayUnlockedState(FrameLayout content_pane) {
		
	}
}
