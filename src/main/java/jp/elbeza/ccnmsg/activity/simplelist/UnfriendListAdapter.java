/*
 * Builds the rows of SimpleListActivity's blocked and hidden lists from a list of FriendModel.
 * Each row shows a rounded thumbnail loaded through Universal Image Loader, or the nickname's
 * first character when there is no photo URL, plus two buttons whose clicks reach the parent list
 * through performItemClick with id 1 or 2. The hiddenList flag set at construction hides the first
 * button and labels the second for unhiding; otherwise they read delete and unblock.
 */
package jp.elbeza.ccnmsg.activity.simplelist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.friends.FriendModel;

/**
 * This adapter belongs to view-layer
 */
public class UnfriendListAdapter extends SearchableAdapter {

	// forwards a click on an item's button to the list, with 1 as the item id
	private View.OnClickListener				action1_clicker	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View convertView = (View) v.getParent();
			int position = convertView.getId();
			((ListView) convertView.getTag()).performItemClick(convertView, position, 1);
		}
	};

	// forwards a click on an item's button to the list, with 2 as the item id
	private View.OnClickListener				action2_clicker	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View convertView = (View) v.getParent();
			int position = convertView.getId();
			((ListView) convertView.getTag()).performItemClick(convertView, position, 2);
		}
	};

	private Context								context;
	private LayoutInflater						inflater;
	private List								list;
	private DisplayImageOptions mDefaultImageOptions;

	private boolean								hiddenList;

	public UnfriendListAdapter(Context context, List list, boolean hiddenList) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		this.hiddenList = hiddenList;

		// The rounded display uses the base item image size from resources as its corner value.
		final int imageSize = context.getResources().getDimensionPixelSize(R.dimen.friend_list_item_image_base_size);

		// options are reusable.
		mDefaultImageOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .displayer(new RoundedBitmapDisplayer(imageSize))
        .showImageForEmptyUri(R.drawable.shape_no_image_background)
        .showImageOnFail(R.drawable.shape_no_image_background)
        .showStubImage(R.drawable.shape_no_image_background)
        .build();
	}

	@Override
	public int getCount() {
		// A null list, which the block-list fetch can hand over, shows as zero rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns null for every position; callers index their own list by position instead.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.itm_n_unfriend_list, null);
		}

		FriendModel friend = (FriendModel) list.get(position);

		final ImageView i_img_portrait = (ImageView) convertView.findViewById(R.id.i_img_portrait);
		final TextView profileTextView = (TextView) convertView.findViewById(R.id.profile_text_view);


		ImageLoader imageLoader = ImageLoader.getInstance();
    imageLoader.displayImage(friend.photothumburl, i_img_portrait, mDefaultImageOptions);

		String nickname;
		if (TextUtils.isEmpty(friend.local_nickname)) {
			nickname = friend.nickname;
		} else {
			nickname = friend.local_nickname;
		}
		((TextView) convertView.findViewById(R.id.i_txt_nickname)).setText(nickname);

		// Cleared first because a recycled row may still hold the previous friend's initial.
		profileTextView.setText("");
		if (TextUtils.isEmpty(friend.photothumburl)) {
			String text = nickname;
			// Only nicknames longer than one non-blank character are cut to their first character:
			// "Ken" shows "K", while "A" is shown whole.
			if (TextUtils.getTrimmedLength(nickname) > 1) {
				text = TextUtils.substring(nickname, 0, 1);
			}

			profileTextView.setText(text);
		}

		Button action1, action2;
		action1 = (Button) convertView.findViewById(R.id.i_btn_action1);
		action2 = (Button) convertView.findViewById(R.id.i_btn_action2);

		// Listeners are rebound on every call so a recycled row reports its current position; the
		// button itself is passed as the clicked view.
		action1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((AbsListView) parent).performItemClick(v, position, 1);
			}
		});

		action2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((AbsListView) parent).performItemClick(v, position, 2);
			}
		});

		if (hiddenList) {
			action1.setVisibility(View.GONE);
			action2.setText(R.string.l_manage_friends_unhidden);
		} else {
			action1.setText(R.string.l_manage_friends_delete);
			action2.setText(R.string.l_manage_friends_unblock);
		}

		// Stores the position as the row's id and the list as its tag, the values action1_clicker
		// and action2_clicker read back from a button's parent.
		convertView.setId(position);
		convertView.setTag(parent);

		return convertView;
	}
}
