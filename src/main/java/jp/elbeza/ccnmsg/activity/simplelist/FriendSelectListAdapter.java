/*
 * Shows friends as selectable rows filtered by the search string held in SearchableAdapter. Each
 * row shows a check state from ui_edit, a rounded thumbnail loaded through Universal Image Loader,
 * and a display name. When there is no thumbnail URL, the row also shows the name's first letter.
 * Rows that fail the filter stay in the adapter with their content container set to GONE, so the
 * count and positions still include them. Calling setSearchString re-runs the filter, because it
 * notifies the list to redraw every row.
 */
package jp.elbeza.ccnmsg.activity.simplelist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.Locale;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.friends.FriendModel;

public class FriendSelectListAdapter extends SearchableAdapter {

	private static final String TAG = FriendSelectListAdapter.class.getSimpleName();

    private LayoutInflater mLayoutInflater;
    private List<FriendModel> mList;
    private DisplayImageOptions mDisplayImageOptions;
    

	public FriendSelectListAdapter(Context context, List<FriendModel> list) {
		mLayoutInflater = LayoutInflater.from(context);
        mList = list;
        
        int imagePixelSize = context.getResources().getDimensionPixelSize(R.dimen.friend_list_item_image_size_middle);
        // Images are cached in memory and on disk and drawn rounded with a corner radius equal to
        // the item image size in pixels; the same fill drawable stands in while loading, on
        // failure and for an empty URI.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(imagePixelSize))
        .showImageForEmptyUri(R.drawable.shape_no_image_background_fill)
        .showImageOnFail(R.drawable.shape_no_image_background_fill)
        .showStubImage(R.drawable.shape_no_image_background_fill).build();;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when the list order or the filter result
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
        // The ViewHolder stored in the tag lets each inflated row do its findViewById lookups
        // once; recycled rows fetch it back from the tag.
        if(convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.itm_n_friend_select_list, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        }

        boolean isVisible;
        
        FriendModel model = mList.get(position);        
        // The filter key is local_nickname whenever it is non-null, even if empty, while the
        // display name below falls back to nickname on an empty value. With local_nickname "" and
        // nickname "Ann", the row displays "Ann" but is filtered on "".
        if (model.local_nickname!= null) {
        	isVisible = isVisible(model.local_nickname);
        }else{
        	isVisible = isVisible(model.nickname);
        }
        
        if (isVisible) {        	        	   	
            // VISIBLE is set again because a recycled row may have been hidden for an earlier
            // position.
            viewHolder.componentContainer.setVisibility(View.VISIBLE);
            viewHolder.checkBoxImageView.setSelected(model.ui_edit);
            
            // Profile Image
            //UIL
        	ImageLoader iamgeLoader = ImageLoader.getInstance();

        	// A null or empty photothumburl makes the loader show the empty-URI drawable
        	// configured above.
        	iamgeLoader.displayImage(model.photothumburl, viewHolder.profileImageView,mDisplayImageOptions);
        	
            // Profile Text
            String nickname;
            if (TextUtils.isEmpty(model.local_nickname)) {
                nickname = model.nickname;
            } else {
                nickname = model.local_nickname;
            }
            viewHolder.nicknameTextView.setText(nickname);  
            // The initial letter is shown only when there is no thumbnail URL; otherwise it is
            // cleared so a recycled row does not keep a letter over an image.
            if (TextUtils.isEmpty(model.photothumburl)) {
            	String firstletter;
            	if (TextUtils.isEmpty(nickname)) {
            		// An empty or null nickname gives an empty letter.
            		firstletter = "";
            	}else{
            		// Takes the first character, which is upper-cased below with the default
            		// locale; "alice" becomes "A".
            		firstletter = TextUtils.substring(nickname, 0, 1);
            	}
            	viewHolder.profileTextView.setText(firstletter.toUpperCase(Locale.getDefault()));
            }
            else{
            	viewHolder.profileTextView.setText("");
            }
            
            
        } else {
            // Hidden rows keep their slot in the adapter; GONE collapses the content so the row
            // takes no height from it.
            viewHolder.componentContainer.setVisibility(View.GONE);
        }

        return convertView;
	}

	private class ViewHolder {
        public View componentContainer;
        public ImageView checkBoxImageView;
        public ImageView profileImageView;
        public TextView profileTextView;
        public TextView nicknameTextView;

        public ViewHolder(View view) {
            componentContainer = view.findViewById(R.id.i_lay_data);
            checkBoxImageView = (ImageView) view.findViewById(R.id.i_btn_check);
            profileImageView = (ImageView) view.findViewById(R.id.thumbnail_image_view);
            profileTextView = (TextView) view.findViewById(R.id.thumbnail_text_view);
            nicknameTextView = (TextView) view.findViewById(R.id.nickname_text_view);
        }
    }

}
