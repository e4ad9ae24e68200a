/*
 * List of recommended friends, each row showing a nickname, a portrait and an add button. getView
 * fills a row from the FriendModel at its position and stores that position as the tag on the row
 * and on the button. The two shared click handlers read the tag back and look up the model in the
 * same list. They report a row click with flag 1 and an add-button click with flag 2 to the
 * AdapterListener.
 */
package jp.elbeza.ccnmsg.activity.main.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.utility.IconImageCacheManager;
import jp.elbeza.ccnmsg.view.PortraitView;

public class RecommendListAdapter extends BaseAdapter {

	// ========================================================================
	// Interfaces
	// ========================================================================
	public interface AdapterListener {
		/**
		 * The flag is 1 for a click on the row itself and 2 for a click on its add button.
		 */
		public void onClick(int flag, FriendModel model);
	}
	
	// ========================================================================
	// Variables
	// ========================================================================
	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * Kept by reference, so changes to this list show only after notifyDataSetChanged.
	 */
	private ArrayList<FriendModel> list;
	private IconImageCacheManager cacheManager;
	
	private AdapterListener mAdapterListener;
	
	// ========================================================================
	// Constructors
	// ========================================================================
	public RecommendListAdapter(Activity activity, ArrayList<FriendModel> list, IconImageCacheManager cacheManager) {
		this.inflater     = LayoutInflater.from(activity);
		this.activity     = activity;
		this.list         = list;
		this.cacheManager = cacheManager;
	}

	// ========================================================================
	// Overrides
	// ========================================================================
	@Override
	public int getCount() {
		// A null list counts as empty, so getView is not asked for rows and can index the list
		// without a null check.
		return this.list == null ? 0 : this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list == null ? null : this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not tied to a particular friend once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// 1. init convert
		
		if( convertView == null ) {
			convertView = (View)this.inflater.inflate(R.layout.itm_n_recommend_list, null);
		}
		
		// 2. set content to views
		FriendModel person = this.list.get(position);
		
		((TextView)convertView.findViewById(R.id.i_txt_nickname)).setText( person.nickname );
		
		PortraitView portrait = (PortraitView)convertView.findViewById(R.id.i_img_portrait);
		// Requests the bitmap at the portrait dimension for both width and height, truncated to
		// whole pixels.
		int portraitSize = (int)this.activity.getResources().getDimension(R.dimen.cv_portrait_size);
		Bitmap bm = this.cacheManager.getImageBitmapFromUrlInSize(person.photothumburl, portrait, portraitSize, portraitSize, true);
		
		// A null bitmap shows the no-photo image, which also replaces any portrait left on a
		// recycled row.
		if( bm != null ) {
			portrait.setImageBitmap( bm );
		} else {						
			portrait.setImageResource( R.drawable.img_n_no_photo );
		}
		
		// 3. set action listener
		convertView.setTag( position );
		// The position tag and the listeners are set on every call, so a recycled row and its
		// button always point at the position they now show. The click handlers cast the tag back
		// to Integer.
		convertView.setOnClickListener( this.item_clicker );
		
		((View)convertView.findViewById(R.id.i_btn_add)).setTag( position );
		((View)convertView.findViewById(R.id.i_btn_add)).setOnClickListener(this.button_clicker);
		
		return convertView;
	}

	// ========================================================================
	// Public Methods
	// ========================================================================
	public void setAdapterListener( AdapterListener listener ) {
		mAdapterListener = listener;
	}

	// ========================================================================
	// Callbacks
	// ========================================================================
	private View.OnClickListener item_clicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( mAdapterListener != null ) {
				// Looks up the model when the click happens. If the list has changed since the row
				// was drawn without a redraw, the stored position may point at a different friend
				// or fall outside the list.
				mAdapterListener.onClick(1, list.get( (Integer)v.getTag() ));
			}
		}
	};
	
	private View.OnClickListener button_clicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( mAdapterListener != null ) {
				mAdapterListener.onClick(2, list.get( (Integer)v.getTag() ));
			}
		}
	};
}
