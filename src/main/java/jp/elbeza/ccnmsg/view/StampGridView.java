/*
 * Builds a fixed grid of six stamp thumbnail cells as rows of image views, and reports taps and
 * long presses by cell index. The caller can clear the grid, then fill single cells from image
 * URLs through an icon cache. initGridView has to run first, since it sets the column count and
 * the cache that the other methods use; the attribute-set constructor leaves that call to the
 * caller.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.utility.IconImageCacheManager;

public class StampGridView extends LinearLayout {

	private int columns;
	private int icon_view_size;
	private IconImageCacheManager iconCacheManager;
	/**
	 * Set on API level 10 or lower and passed through to the cache manager when loading
	 * thumbnails.
	 */
	private boolean mIsGingerBread = false;
	
	private StampGridView.OnGridItemEventListener mOnGridItemEventListener = null;

	public StampGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			mIsGingerBread = true;
		}
	}
	
	public StampGridView(Context context, int item_count_columns, int spacing, IconImageCacheManager iconCacheManager) {
		super(context);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			mIsGingerBread = true;
		}
		initGridView(item_count_columns, spacing, iconCacheManager);
	}

	public void initGridView(int item_count_columns, int spacing, IconImageCacheManager iconCacheManager) {
		Context context = getContext();
		setOrientation(LinearLayout.VERTICAL);
		
		this.columns = item_count_columns;
		this.iconCacheManager = iconCacheManager;

		icon_view_size = context.getResources().getDimensionPixelSize(R.dimen.cv_stamp_thumb_size);
		
		int item_count 	= 6;		//アイテムの総数
		// Ceiling division: six items in 4 columns give (6 + 3) / 4 = 2 rows, and the last row
		// still gets a full set of columns.
		int rows =  (item_count + columns - 1) / columns;
		
		//アイテムを格納するレイアウトを作成する
		for(int i = 0; i < rows; i++) {
			LinearLayout sub_line = new LinearLayout(context);
			sub_line.setOrientation(LinearLayout.HORIZONTAL);
			
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT
					, LayoutParams.WRAP_CONTENT);
			lp.topMargin = spacing;
			
			addView(sub_line, lp);
			for(int j = 0; j < columns; j++) {
				ImageView iv = new ImageView(context);
				// Row-major position captured for each cell, so row 1, column 2 of a 3-column grid
				// reports 5.
				final int index = i * columns + j;
				iv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (mOnGridItemEventListener != null)
							mOnGridItemEventListener.onGridItemClicked(index);
					}
				});
				iv.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View v) {
						boolean bResult = false;
						// A long press is consumed only when a listener receives it.
						if (mOnGridItemEventListener != null) {
							mOnGridItemEventListener.onGridItemLongClicked(index);
							bResult = true;
						}
						return bResult;
					}

				});

				LayoutParams sublp = new LayoutParams(icon_view_size, icon_view_size);
				sublp.leftMargin = spacing;
				sub_line.addView(iv, sublp);
				
			}
		}
	}

	/**
	 * Blanks every cell, counting validImageSize down one per cell in row-major order. A cell
	 * stays INVISIBLE, keeping its space, while the count is not negative and becomes GONE after
	 * that. A row whose count is zero or less at its start is hidden, and only setStampImage shows
	 * rows again.
	 */
	public void resetStampImages(int validImageSize) {
		Bitmap b;
		int rows = getChildCount();
		for (int i=0; i<rows; i++) {		
			LinearLayout line = (LinearLayout) getChildAt(i);
			if (validImageSize <= 0) {
				line.setVisibility(View.GONE);
			}
			
			int cols = line.getChildCount();
			for (int j=0; j<cols; j++) {
				ImageView iv = (ImageView) line.getChildAt(j);
				b = null;
				iv.setImageBitmap(b);
				
				if (validImageSize < 0) {
					iv.setVisibility(View.GONE);
				} else {
					iv.setVisibility(View.INVISIBLE);
				}				
				validImageSize--;
			}
		}

	}

	public void setStampImage(int stampIndex, String imageUrl) {
		// Indexes past the six built cells are ignored; the cell is found at row index / columns
		// and column index % columns.
		if (stampIndex < 6) {
			int rowIndex = stampIndex / columns;
			int columnIndex = stampIndex % columns;
			
			LinearLayout line = (LinearLayout) getChildAt(rowIndex);
			if (line != null) {
				ImageView iv = (ImageView) line.getChildAt(columnIndex);
		
		        Bitmap imageBitmap = iconCacheManager.getImageBitmapFromUrlInSize(imageUrl, iv, icon_view_size, icon_view_size, true, mIsGingerBread);
		        iv.setImageBitmap(imageBitmap);
		        
		        // Showing the row undoes any GONE set by resetStampImages.
		        line.setVisibility(View.VISIBLE);
		        iv.setVisibility(View.VISIBLE);
				
			}
		}
		
	}

	public void setOnGridItemEventListener(StampGridView.OnGridItemEventListener onGridItemEventListener) {
		mOnGridItemEventListener = onGridItemEventListener;
	}

	/*
	 * グリッド上のイベント通知リスナ
	 */
	public interface OnGridItemEventListener {
		void onGridItemClicked(int pos);
		void onGridItemLongClicked(int pos);
	}

}
